/*
 * Shared helpers for the UI tests: polling the main looper while real background threads finish,
 * stepping the clock for timed uploader passes, reading and typing into text views, building the
 * options menu, and opening the activity a screen started. waitUntil is the base loop and
 * passUntil wraps it; tap builds on menu. All helpers are static and act on whatever activity the
 * test passes in.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.telterel.cardreader.CardReaderTestCase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for driving the app's screens: waiting for background tasks, typing, the menu. */
public abstract class ShellTestCase extends CardReaderTestCase {

    /** Runs the main looper until the condition holds (background tasks run on real threads); fails after 15 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only while the condition is false, so a condition that already
        // holds returns without a single pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep yields to the worker threads between looper passes instead of
            // spinning.
            Thread.sleep(20);
        }
        // One more idle after success, so callbacks posted together with the final change run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits as waitUntil while the clock moves a minute on every 200 ms, each minute bringing the
     * uploader's next pass (a pass running at a submit puts the submit's run off to the next one).
     */
    protected static void passUntil(BooleanSupplier condition) throws InterruptedException {
        // A one-element array so the lambda can update it; starting at 0 makes the first unmet
        // check advance the clock at once.
        long[] next = {0};
        waitUntil(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > next[0]) {
                ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
                // The next advance waits until currentTimeMillis passes now plus 200, so each
                // one-minute step is followed by several looper passes.
                next[0] = System.currentTimeMillis() + 200;
            }
            return false;
        });
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        // Focus is both requested on the view and recorded on the shadow activity, so code that
        // reads the activity's current focus sees this field.
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
        view.setText(text);
    }

    /** The options menu as the screen prepares it now. */
    protected static Menu menu(Activity activity) {
        // A new menu on every call, created and then prepared, so visibility and enabled states
        // reflect the screen's state at this moment.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps a menu item, which must be visible and enabled. */
    protected static void tap(Activity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
    }

    /** Builds and shows the activity the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The failure message prints the intent, or null when nothing was started; building with
        // that intent passes its extras on to the new screen.
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
