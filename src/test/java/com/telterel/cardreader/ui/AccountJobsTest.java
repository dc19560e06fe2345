/*
 * Covers the account flows screen by screen. Each activity is built directly with Robolectric,
 * fields are filled and menu actions tapped through the ShellTestCase helpers, and outcomes are
 * read from dialogs, activity results, the AccountManager and the server's user table. When a
 * screen starts another for a result, the chain is followed by hand: the started intent is taken
 * from the shadow, the next activity is built from it, and its result is fed back with
 * receiveResult. Server answers come back asynchronously, so each step waits for a dialog or for
 * the screen to finish before asserting.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, creating an account, resetting a password and the account screen. */
public class AccountJobsTest extends ShellTestCase {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = server();
        // Every test starts with this user; the values are password, first name and last name.
        mServer.users.put("ada@example.com", new String[]{"secret", "Ada", "Lovelace"});
    }

    /**
     * Fails unless an alert dialog is showing, and returns its message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Fails unless exactly one account of the app's account type exists, so a second sign-in must
     * leave one account, not two.
     */
    private Account onlyAccount() {
        Account[] accounts = AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_fullcontact_type));
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    /** Signs in on the sign-in screen and waits until it has finished. */
    private void signIn(FullContactSignInActivity signIn, String email, String password) throws Exception {
        // Typing enables the sign-in action, and the wait covers the asynchronous server check.
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        tap(signIn, R.id.action_sign_in);
        waitUntil(signIn::isFinishing);
    }

    @Test
    public void signInFromEntryScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_sign_in).performClick();
        FullContactSignInActivity signIn = next(main, FullContactSignInActivity.class);

        // Sign in stays disabled until both fields hold text.
        assertFalse(menu(signIn).findItem(R.id.action_sign_in).isEnabled());
        type(signIn, R.id.email, "ada@example.com");
        // A whitespace-only password counts as empty, so the action stays disabled.
        type(signIn, R.id.password, "  ");
        assertFalse(menu(signIn).findItem(R.id.action_sign_in).isEnabled());

        type(signIn, R.id.password, "wrong");
        tap(signIn, R.id.action_sign_in);
        // A wrong password shows the server's message in a dialog and adds no account.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid email or password.", dialogMessage());
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_fullcontact_type)).length);

        signIn(signIn, "ada@example.com", "secret");
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        Account account = onlyAccount();
        assertEquals("ada@example.com", account.name);
        // The stored access token resolves back to this user on the server.
        assertEquals("ada@example.com", mServer.userOf(AccountUtils.getFullContactAccessToken(mApp)));

        // Handing RESULT_OK back to the entry screen makes it finish and open Home.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        next(main, HomeActivity.class);
    }

    @Test
    public void createAccountShowsServerErrorThenJoins() throws Exception {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(create, R.id.first_name, "Grace");
        type(create, R.id.last_name, "Hopper");
        type(create, R.id.email, "ada@example.com");
        // Join stays disabled until the password is filled as well.
        assertFalse(menu(create).findItem(R.id.action_join).isEnabled());
        type(create, R.id.password, "cobol");
        tap(create, R.id.action_join);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The existing email is refused with the server's message.
        assertEquals("An account with the email ada@example.com already exists.", dialogMessage());

        // Only the email changes; the names and password keep their text for the second attempt.
        type(create, R.id.email, "grace@example.com");
        tap(create, R.id.action_join);
        waitUntil(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("grace@example.com", onlyAccount().name);
        // The new user is stored on the server as password, first name, last name.
        assertArrayEquals(new String[]{"cobol", "Grace", "Hopper"}, mServer.users.get("grace@example.com"));
    }

    @Test
    public void forgotPasswordSuccessAndFailure() throws Exception {
        FullContactSignInActivity signIn = Robolectric.buildActivity(FullContactSignInActivity.class).setup().get();
        type(signIn, R.id.email, "nobody@example.com");
        signIn.findViewById(R.id.forgot_password).performClick();
        // The email typed on sign-in goes along in the request and is prefilled on the
        // forgot-password screen.
        Intent request = shadowOf(signIn).getNextStartedActivityForResult().intent;
        FullContactForgotPasswordActivity forgot =
                Robolectric.buildActivity(FullContactForgotPasswordActivity.class, request).setup().get();
        assertEquals("nobody@example.com", text(forgot, R.id.email));

        shadowOf(forgot).setCurrentFocus(forgot.findViewById(R.id.email));
        tap(forgot, R.id.action_send);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An unknown address fails with a dialog titled Password not reset.
        assertEquals("Password not reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Reset clears the latest dialog, so the next wait looks for a new one rather than finding
        // this one.
        ShadowAlertDialog.reset();

        type(forgot, R.id.email, "ada@example.com");
        tap(forgot, R.id.action_send);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("We sent a link to reset your password to ada@example.com.", dialogMessage());
        // Confirming the success dialog finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(forgot::isFinishing);
        assertTrue(forgot.isFinishing());

        // The result carries the email back, and the sign-in screen fills it in.
        shadowOf(signIn).receiveResult(request, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertEquals("ada@example.com", text(signIn, R.id.email));
    }

    @Test
    public void accountScreenShowsAccountAndSwitches() throws Exception {
        mServer.users.put("grace@example.com", new String[]{"cobol", "Grace", "Hopper"});
        // Ada is signed in with a server token before the account screen is built.
        AccountUtils.addFullContactAccount(mApp, "ada@example.com", mServer.newToken("ada@example.com"));
        ActivityController<FullContactActivity> controller = Robolectric.buildActivity(FullContactActivity.class).setup();
        FullContactActivity screen = controller.get();
        ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
        // The avatar turning visible is the signal that the profile has loaded, after which name,
        // email and image are checked.
        waitUntil(() -> avatar.getVisibility() == View.VISIBLE);

        assertEquals("Ada Lovelace", text(screen, R.id.name));
        assertEquals("ada@example.com", text(screen, R.id.fullcontact_account));
        assertNotNull(avatar.getDrawable());

        screen.findViewById(R.id.switch_account).performClick();
        // The first item of the switch dialog starts sign-in for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        FullContactSignInActivity signIn = Robolectric.buildActivity(FullContactSignInActivity.class, request).setup().get();
        signIn(signIn, "grace@example.com", "cobol");
        // The screen is stopped before the result arrives and restarted after, as when the sign-in
        // screen covered it; the switched account shows once it resumes.
        controller.pause().stop();
        shadowOf(screen).receiveResult(request, shadowOf(signIn).getResultCode(), null);
        controller.restart().start().resume();

        assertEquals("grace@example.com", onlyAccount().name);
        assertEquals("grace@example.com", text(screen, R.id.fullcontact_account));
    }
}
