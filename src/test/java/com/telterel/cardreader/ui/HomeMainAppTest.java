/*
 * Home's button for the main app offers either the store page or the installed app, and a second
 * button opens the post about the end of Card Reader. Each click must also record its own Flurry
 * event, read back with lastEvent. The test builds Home twice, before and after
 * SubscriptionsActivityTest.installMainApp, because the button's label and target are chosen when
 * Home is set up.
 */
package com.telterel.cardreader.ui;

import android.content.Intent;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.telterel.cardreader.R;
import com.telterel.cardreader.utils.AccountUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home's way to the main FullContact app and to the post about Card Reader's end. */
public class HomeMainAppTest extends ShellTestCase {

    /**
     * The newest Flurry event; an empty event list makes get(-1) throw.
     */
    private static String lastEvent() {
        List<String> events = FlurryAgent.getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void downloadOrOpenTheMainAppAndReadWhy() throws Exception {
        AccountUtils.addFullContactAccount(mApp, "ada@example.com", server().newToken("ada@example.com"));
        // Built before the main app is installed, so the button offers the download.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button button = (Button) home.findViewById(R.id.download_button);
        assertEquals(mApp.getString(R.string.home_download), button.getText().toString());
        button.performClick();
        // The download opens a store details page as an ACTION_VIEW intent.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telterel.ledene", store.getDataString());
        assertEquals("cr_sunset_download_clicked", lastEvent());

        home.findViewById(R.id.learn_more_button).performClick();
        assertEquals("https://www.telterel.com/blog/saying-goodbye-to-card-reader/",
                shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("cr_sunset_learn_more_clicked", lastEvent());

        // Installing the main app only counts for a Home built afterwards, so Home is built again.
        SubscriptionsActivityTest.installMainApp();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        button = (Button) home.findViewById(R.id.download_button);
        assertEquals("Open FullContact", button.getText().toString());
        button.performClick();
        // With the app installed, the button starts its package directly, with the "view" extra
        // set to "bizcards".
        Intent mainApp = shadowOf(home).getNextStartedActivity();
        assertEquals("com.telterel.ledene", mainApp.getComponent().getPackageName());
        assertEquals("bizcards", mainApp.getStringExtra("view"));
        assertEquals("cr_sunset_open_clicked", lastEvent());
    }
}
