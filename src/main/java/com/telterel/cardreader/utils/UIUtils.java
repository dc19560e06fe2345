package com.telterel.cardreader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telterel.cardreader.R;

public class UIUtils {
    /**
     * The view must be a TextView or a subclass; otherwise ClassCastException.
     */
    public static String getText(View textview) {
        return ((TextView)textview).getText().toString();
    }

    public static void setText(View textview, String text) {
        ((TextView)textview).setText(text);
    }

    public static void showInfoDialog(Context context, int title, int message) {
        // A resource id of 0 means that part is omitted from the dialog.
        String titleText = title == 0 ? null : context.getString(title);
        String messageText = message == 0 ? null : context.getString(message);
        showInfoDialog(context, titleText, messageText);
    }

    public static void showInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        // The OK button has no listener and only dismisses the dialog.
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Shows result of card export operation to the user with a toast.
     * @param context      Context to show the toast in.
     * @param successful   <code>true</code> indicates success, <code>false</code> otherwise.
     */
    public static void showExportResultToast(Context context, boolean successful) {
        // One result maps to counts: true becomes (1, 0) and false becomes (0, 1).
        showExportResultToast(context, successful ? 1 : 0, !successful ? 1 : 0);
    }

    /**
     * Shows result of card export operation to the user with a toast.
     * @param context      Context to show the toast in.
     * @param successCount Number of successfully exported cards.
     * @param failureCount Number of cards that failed to export.
     */
    public static void showExportResultToast(Context context, int successCount, int failureCount) {
        Toast exportToast;
        // Any failure wins. With 3 successes and 1 failure, only the failure message shows,
        // pluralised for 1. With both counts 0, the success message shows for 0.
        if (failureCount > 0) {
            String dialogMessage = context.getResources().getQuantityString(R.plurals
                    .dialog_cards_export_failure_message, failureCount, failureCount);
            exportToast = Toast.makeText(context, dialogMessage, Toast.LENGTH_SHORT);
        } else {
            String dialogMessage = context.getResources().getQuantityString(R.plurals
                    .dialog_cards_export_success_message, successCount, successCount);
            exportToast = Toast.makeText(context, dialogMessage, Toast.LENGTH_SHORT);
        }

        exportToast.show();
    }

}
