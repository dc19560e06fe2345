/*
 * Drives the settings screen under Robolectric with a signed-in account and checks that each
 * control either writes a preference or starts the expected picker, share sheet, web page, screen
 * or feedback flow. Every test seeds state first (account manager, Preferences, connectivity),
 * opens a fresh SettingsActivity through open(), clicks a view, and then reads back Preferences,
 * the shadow's queue of started intents, or library counters such as UserVoice launches and Flurry
 * events. Counters are read before the click and compared after, so counts left by other tests do
 * not matter.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends ShellTestCase {

    /**
     * Runs before every test so the screen always has an account; the feedback test relies on this
     * email reaching the UserVoice config.
     */
    @Before
    public void signIn() {
        AccountUtils.addFullContactAccount(mApp, "ada@example.com", "token");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are bound and
     * ready for clicks when the test gets it.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void exportAccountIsChosenWithTheAccountPicker() {
        // The test expects the picker to preselect this exact Account object, which matches the
        // name saved in Preferences below.
        Account stored = new Account("old@gmail.com", "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(stored);
        Preferences prefs = new Preferences(mApp);
        prefs.setExportAccount("old@gmail.com");
        SettingsActivity settings = open();
        assertEquals("old@gmail.com", text(settings, R.id.export_account));

        settings.findViewById(R.id.change_export_account).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is the Play services account chooser, opened for a result and limited to the
        // one account type.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        assertEquals(stored, picker.intent.getParcelableExtra("selectedAccount"));
        assertArrayEquals(new String[]{"com.google"}, picker.intent.getStringArrayExtra("allowableAccountTypes"));

        // A cancelled result must leave the saved name alone; only RESULT_OK carrying
        // KEY_ACCOUNT_NAME replaces it and also refreshes the label on screen.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("old@gmail.com", prefs.getExportAccount());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@gmail.com"));
        assertEquals("new@gmail.com", prefs.getExportAccount());
        assertEquals("new@gmail.com", text(settings, R.id.export_account));
    }

    @Test
    public void switchesAreStoredInPreferences() {
        // The values are written before open(), so the initial checkbox states show the screen
        // reads them rather than keeping its layout defaults.
        Preferences prefs = new Preferences(mApp);
        prefs.setShowNotifications(false);
        prefs.setCameraModeNative(true);
        SettingsActivity settings = open();
        CheckBox notifications = (CheckBox) settings.findViewById(R.id.checkbox_notifications);
        CheckBox nativeCamera = (CheckBox) settings.findViewById(R.id.checkbox_native_camera);
        assertFalse(notifications.isChecked());
        assertTrue(nativeCamera.isChecked());

        // Each click flips both the box and the stored flag: notifications go from false to true,
        // native camera from true to false.
        notifications.performClick();
        nativeCamera.performClick();
        assertTrue(prefs.getShowNotifications());
        assertFalse(prefs.getCameraModeNative());
    }

    @Test
    public void feedbackOpensUserVoiceOnlyWhenOnline() {
        SettingsActivity settings = open();
        // Launches are checked as a delta from this value, since the counter is shared across the
        // whole run.
        int launches = UserVoice.getLaunches();
        settings.findViewById(R.id.give_feedback).performClick();
        assertEquals(launches + 1, UserVoice.getLaunches());
        assertEquals("ada@example.com", CardReaderApplication.getUserVoiceConfig().getUserEmail());

        // Clearing the active network makes the device offline, so the next click must not launch
        // UserVoice and shows a dialog instead.
        shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.give_feedback).performClick();
        // Idling the main looper runs whatever the click posted, so the dialog is already showing
        // when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launches + 1, UserVoice.getLaunches());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.offline_uservoice_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void shareBlogAndSubscriptionOpenTheirScreens() {
        SettingsActivity settings = open();
        // The share click must add exactly one Flurry event, and that event must be last in the
        // list.
        int events = FlurryAgent.getEvents().size();
        settings.findViewById(R.id.share).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(mApp.getString(R.string.subject_text), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(mApp.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        List<String> logged = FlurryAgent.getEvents();
        assertEquals("cr_shared", logged.get(logged.size() - 1));
        assertEquals(events + 1, logged.size());

        // Each getNextStartedActivity call takes the intent off the queue, so the blog and
        // subscription clicks are each checked against their own intent.
        settings.findViewById(R.id.our_blog).performClick();
        Intent blog = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(mApp.getString(R.string.url_our_blog), blog.getDataString());

        settings.findViewById(R.id.subscription).performClick();
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
