/*
 * Displays or edits a field whose value must be one of the field's pick-list items. The chosen
 * item's value is kept in mValue, while the view shows that item's label. setValue(String) turns a
 * value into a list position through indexOf, and setValue(int) turns the position back into a
 * value and a label. Position -1 means nothing is chosen. The viewer only supplies a layout, while
 * the editor opens a single-choice dialog whose first row is a "none" entry, so dialog rows sit
 * one above list positions.
 */
package com.telterel.cardreader.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.PickListItem;

import java.util.List;

public abstract class PickListFieldHolder extends FieldHolder {

    /**
     * Stored separately from the view because the view shows the label, not the value; null
     * whenever no item is selected.
     */
    protected String mValue;

    protected PickListFieldHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    public static PickListFieldHolder newViewer(Context context, ViewGroup parent) {
        return new PickListFieldViewerHolder(context, parent);
    }

    public static PickListFieldHolder newEditor(Context context, ViewGroup parent) {
        return new PickListFieldEditorHolder(context, parent);
    }

    protected TextView getValueView() {
        return (TextView) mView.findViewById(R.id.value);
    }

    @Override public void setValue(String value) {
        setValue(indexOf(value));
    }

    protected void setValue(int index) {
        String text;

        // -1 comes from indexOf for an empty or unmatched value, or from the dialog's "none" row,
        // and clears both the stored value and the shown text.
        if (index == -1) {
            mValue = null;
            text = null;
        } else {
            PickListItem item = mField.getPicklist().get(index);
            mValue = item.getValue();
            text = item.getLabel();
        }

        getValueView().setText(text);
    }

    /**
     * Linear scan comparing item values with equals, returning the first match, so duplicate
     * values always resolve to the earliest item. A null or empty value returns -1 without reading
     * the list. Each item value checked must be non-null, or equals is called on null.
     */
    protected int indexOf(String value) {
        if (!TextUtils.isEmpty(value)) {
            List<PickListItem> picklist = mField.getPicklist();
            for (int i = 0; i < picklist.size(); i++) {
                PickListItem item = picklist.get(i);
                if (item.getValue().equals(value))
                    return i;
            }
            return -1;
        }
        return -1;
    }

    @Override public String getValue() {
        return mValue;
    }

    private static class PickListFieldViewerHolder extends PickListFieldHolder {

        protected PickListFieldViewerHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        /**
         * The viewer adds no click handling, so its value changes only through setValue.
         */
        @Override protected int getLayoutResource() {
            return R.layout.item_field_picklist;
        }
    }

    private static class PickListFieldEditorHolder extends PickListFieldHolder {

        protected PickListFieldEditorHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override protected int getLayoutResource() {
            return R.layout.item_field_picklist_edit;
        }

        @Override protected void initializeView(LayoutInflater inflater, ViewGroup parent) {
            super.initializeView(inflater, parent);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    // One extra slot: row 0 holds the "none" text and list item i goes in row i +
                    // 1, so a 3-item list gives 4 rows.
                    CharSequence[] items = new CharSequence[mField.getPicklist().size() + 1];
                    items[0] = mContext.getString(R.string.field_hint_none);
                    for (int i = 0; i < mField.getPicklist().size(); i++) {
                        items[i + 1] = mField.getPicklist().get(i).getLabel();
                    }

                    // Preselects indexOf(mValue) + 1, so an unset value (-1) checks row 0. On a
                    // click, which - 1 maps back to the list: row 0 gives -1 and clears the value,
                    // and row 2 selects item 1.
                    builder.setSingleChoiceItems(items, indexOf(mValue) + 1,  new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            setValue(which - 1);
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });
        }
    }
}
