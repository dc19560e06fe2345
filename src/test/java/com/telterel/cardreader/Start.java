/*
 * Drives the app the way a launcher would: each screen is built and set up through Robolectric,
 * given two seconds to settle, and if it is finishing, the activity it started becomes the next
 * screen. The loop stops at the first screen that stays open. That screen's view tree is then
 * walked depth-first, and every visible, non-empty text is printed, with clickable ones tagged as
 * buttons.
 */
package com.telterel.cardreader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterel.cardreader.ui.ShellTestCase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher intent with the stand-in server running, follows the screens it
 * opens by itself, and prints what the last one shows. Run it alone (see README):
 * mvn test -Dtest=Start [-Dstart.email=EMAIL] -- with an email, that user is registered on the
 * stand-in server (password "start") and signed in on the device first.
 */
public class Start extends ShellTestCase {

    @Test
    public void start() throws Exception {
        StandInServer server = server();
        // An empty property, the default, skips registration, so the app starts with no account.
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) {
            // The array holds password, first name and last name, the same order the account tests
            // check against the server's user table.
            server.users.put(email, new String[]{"start", "Card", "Reader"});
            AccountUtils.addFullContactAccount(mApp, email, server.newToken(email));
        }

        // The package must have a launch intent; otherwise the loop never runs and activity is
        // still null at the print below.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // asSubclass throws ClassCastException at once if the started component is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Screens fill in from background tasks; give them a moment.
            long settled = System.currentTimeMillis() + 2000;
            waitUntil(() -> System.currentTimeMillis() >= settled);
            // A screen that is not finishing ends the loop. A finishing one hands over the next
            // activity it started, or null if it started none.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }

        StringBuilder out = new StringBuilder("\n== " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"\n");
        print(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // isShown also checks ancestors, so a hidden container prunes its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // TextView covers its subclasses such as Button, and empty labels are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "[button] " : "";
            out.append("  ").append(kind).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
