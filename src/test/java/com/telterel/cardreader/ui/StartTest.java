/*
 * Launches MainActivity from the package's launcher intent and checks both start-up paths. With no
 * account it stays open and shows the sign-in, sign-up and learn-more buttons. With an account it
 * finishes and hands over to HomeActivity, which loads the remaining scan count and account
 * details from StandInServer in the background.
 */
package com.telterel.cardreader.ui;

import android.content.Intent;
import android.view.View;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

/** The app started from its launcher intent, as the home screen of a phone starts it. */
public class StartTest extends ShellTestCase {

    private MainActivity launch() {
        // Checking the component proves the launcher entry resolves to MainActivity before the
        // activity is built with that intent.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void withoutAccountShowsSignInOptions() {
        MainActivity main = launch();
        for (int id : new int[]{R.id.btn_sign_in, R.id.btn_sign_up, R.id.btn_learn_more}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertEquals("Sign in", text(main, R.id.btn_sign_in));
        assertFalse(main.isFinishing());
    }

    @Test
    public void withAccountOpensHomeWithRemainingScans() throws Exception {
        StandInServer server = server();
        server.users.put("ada@example.com", new String[]{"secret", "Ada", "Lovelace"});
        // With 3 cards recorded as used, the home screen is expected to show 7 left and to store 7
        // in Preferences.
        server.cardsUsed.put("ada@example.com", 3);
        AccountUtils.addFullContactAccount(mApp, "ada@example.com", server.newToken("ada@example.com"));

        MainActivity main = launch();
        assertTrue(main.isFinishing());
        HomeActivity home = next(main, HomeActivity.class);
        // The count text and the stored account info both come from background work, so the wait
        // covers both before the assertions below run.
        waitUntil(() -> "7".equals(text(home, R.id.cards_remaining_count))
                && new Preferences(mApp).getAccountInfo() != null);

        assertEquals("7", text(home, R.id.cards_remaining_count));
        assertEquals("cards left", text(home, R.id.cards_remaining_label));
        assertEquals(View.GONE, home.findViewById(R.id.home_choose_gallery).getVisibility());
        Preferences prefs = new Preferences(mApp);
        assertEquals("ada@example.com", prefs.getAccountInfo().getEmail());
        assertNotNull(prefs.getAppboyId());
        assertEquals(7, prefs.getRemainingCardsCount());
        assertEquals("Ada Lovelace", prefs.getAccountDetailName());
    }
}
