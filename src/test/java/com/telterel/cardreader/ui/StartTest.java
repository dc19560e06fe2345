package com.telterel.cardreader.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The app started from its launcher intent, as the home screen of a phone starts it. */
public class StartTest extends ShellTestCase {

    private static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
        server.cardsUsed.put("ada@example.com", 3);
        Application app = RuntimeEnvironment.getApplication();
        AccountUtils.addFullContactAccount(app, "ada@example.com", server.newToken("ada@example.com"));

        MainActivity main = launch();
        assertTrue(main.isFinishing());
        HomeActivity home = next(main, HomeActivity.class);
        waitUntil(() -> "7".equals(text(home, R.id.cards_remaining_count))
                && new Preferences(app).getAccountInfo() != null);

        assertEquals("7", text(home, R.id.cards_remaining_count));
        assertEquals("cards left", text(home, R.id.cards_remaining_label));
        assertEquals(View.GONE, home.findViewById(R.id.home_choose_gallery).getVisibility());
        Preferences prefs = new Preferences(app);
        assertEquals("ada@example.com", prefs.getAccountInfo().getEmail());
        assertNotNull(prefs.getAppboyId());
        assertEquals(7, prefs.getRemainingCardsCount());
        assertEquals("Ada Lovelace", prefs.getAccountDetailName());
    }
}
