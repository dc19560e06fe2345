/*
 * Salesforce flows through Robolectric against the org routes of server(): sign-in through the
 * OAuth login page, the choice of login server, the metadata screens, sign-out, the check made at
 * launch and cards sent to an org. setUp signs the app into its own account before every test.
 * signInThroughIntegration drives the integration, sign-in and configure screens in the lifecycle
 * order Android uses. signedIn and load build an account and its metadata without screens. submit
 * and fetched follow a card through the editor and the uploader.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.service.UploadService;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.standin.CardReaderApi;
import com.telterel.standin.SalesforceRoutes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Salesforce: sign-in, login server, the org's metadata screens, sign-out and the launch check. */
public class SalesforceTest extends ShellTestCase {

    /**
     * The app user, also given to every org as its owner's email.
     */
    private static final String EMAIL = "ann@acme.example";

    private Preferences mPreferences;
    /**
     * The org routes of server(); tests add orgs, grant or revoke tokens and read leads through
     * it.
     */
    private SalesforceRoutes mSalesforce;

    @Before
    public void setUp() throws Exception {
        mPreferences = new Preferences(mApp);
        mSalesforce = SalesforceRoutes.of(server());
        AccountUtils.addFullContactAccount(mApp, EMAIL, server().newToken(EMAIL));
    }

    private SalesforceRoutes.Org org(String loginHost, String username) {
        // Every org gets the same password and owner names, so logIn only needs the org.
        return mSalesforce.addOrg(loginHost, username, "secret", EMAIL, "Ann", "Lee");
    }

    /** What the user does in the login page: posts the credentials, then the WebView sees the redirect (returned). */
    private static String logIn(SalesforceSignInActivity signIn, String loginUrl, SalesforceRoutes.Org org) throws Exception {
        WebView webView = (WebView) signIn.findViewById(R.id.webview);
        // The sign-in screen must have loaded the authorize page of the chosen login server into
        // its WebView.
        String authorize = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(loginUrl + "/services/oauth2/authorize?"));
        HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are not followed, so the OAuth callback stays in the Location header where the
        // app must see it.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = page.getOutputStream();
        // Only the username is URL-encoded; the password is posted as it stands.
        out.write(("username=" + URLEncoder.encode(org.username, "UTF-8") + "&password=" + org.password).getBytes("UTF-8"));
        out.close();
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        // The app must claim the callback URL, true here, rather than let the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        return redirect;
    }

    /**
     * Integration → sign-in (at loginUrl, after picking it in Configure if given) → back with the
     * result, in the order Android returns to a stopped screen.
     */
    private SalesforceIntegrationActivity signInThroughIntegration(SalesforceRoutes.Org org, String loginUrl,
                                                                   int serverButton) throws Exception {
        ActivityController<SalesforceIntegrationActivity> controller =
                Robolectric.buildActivity(SalesforceIntegrationActivity.class).setup();
        SalesforceIntegrationActivity integration = controller.get();
        assertEquals(mApp.getString(R.string.sign_in), text(integration, R.id.sign_in_out));
        integration.findViewById(R.id.sign_in_out).performClick();
        Intent signInIntent = shadowOf(integration).getNextStartedActivity();
        // Starting another screen pauses and stops the integration screen, as Android does.
        controller.pause().stop();
        final SalesforceSignInActivity signIn =
                Robolectric.buildActivity(SalesforceSignInActivity.class, signInIntent).setup().get();
        // 0 means keep the default login server and skip Configure.
        if (serverButton != 0) {
            tap(signIn, R.id.action_configure);
            Intent configureIntent = shadowOf(signIn).getNextStartedActivity();
            SalesforceConfigureActivity configure =
                    Robolectric.buildActivity(SalesforceConfigureActivity.class, configureIntent).setup().get();
            configure.findViewById(serverButton).performClick();
            tap(configure, R.id.action_done);
            assertTrue(configure.isFinishing());
            // Configure's result code is handed to sign-in, which then loads the chosen server's
            // login page.
            shadowOf(signIn).receiveResult(configureIntent, shadowOf(configure).getResultCode(), null);
        }
        logIn(signIn, loginUrl, org);
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Android restarts the screen, delivers the result, then resumes it; doing it in another
        // order would not show what the screen shows after a real sign-in.
        controller.restart();
        shadowOf(integration).receiveResult(signInIntent, Activity.RESULT_OK, null);
        controller.resume();
        // Runs the work the result started, such as loading the org's metadata.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return integration;
    }

    /** A Salesforce account for the org as a past sign-in left it (its metadata not loaded yet). */
    static String signedIn(Context context, SalesforceRoutes.Org org) throws Exception {
        // Grants a refresh token for the app's consumer key; the org then knows it as a valid
        // token.
        String refreshToken = SalesforceRoutes.of(server()).grant(org, context.getString(R.string.remoteAccessConsumerKey));
        AccountManager.get(context).addAccountExplicitly(new Account(org.username,
                context.getString(R.string.account_salesforce_type)),
                SalesforceSDKManager.encryptWithPasscode(refreshToken, null), null);
        // The raw token lets tests revoke it or compare it with what the uploader sends.
        return refreshToken;
    }

    /** Loads the org's metadata as Home does at launch. */
    private void load() throws Exception {
        final SalesforceDataAsyncTask task = new SalesforceDataAsyncTask(mApp);
        // The task runs asynchronously; the wait lasts until it reaches FINISHED.
        task.execute(1, 2, 8, 4);
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Taps the refresh action and waits until it is offered again. */
    private static void refresh(final Activity screen) throws Exception {
        tap(screen, R.id.action_refresh);
        // Right after the tap the progress item replaces the refresh item; the refresh item
        // returning means the load is done.
        assertTrue(menu(screen).findItem(R.id.action_refresh_progress).isVisible());
        waitUntil(() -> menu(screen).findItem(R.id.action_refresh).isVisible());
    }

    /** The labels of the list's rows. */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so section headers
            // such as "Standard fields" are counted as rows too.
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void signInAtTheSandboxAddsTheAccountAndLoadsTheOrg() throws Exception {
        // A sandbox org, so sign-in only works once Configure points at the test server.
        SalesforceRoutes.Org org = org("test.salesforce.com", "ann@acme.example.sandbox");
        org.leadFields.add(SalesforceRoutes.field("Met_At__c", "Met At", "string", false, true, true));
        org.leadFields.add(SalesforceRoutes.field("ns__Score__c", "Score", "double", false, true, false));
        // One campaign and one account, so each list loaded at sign-in holds one row.
        org.addCampaign("Spring Expo", "Conference", "Planned");
        org.addAccount("Acme");

        SalesforceIntegrationActivity integration = signInThroughIntegration(org,
                "https://test.salesforce.com", R.id.rb_salesforce_test_url);

        Account account = AccountUtils.getSalesforceAccount(mApp);
        assertEquals(org.username, account.name);
        // The refresh token the app stored must be one the org granted, and to this very org.
        assertSame(org, mSalesforce.orgOfRefreshToken(AccountUtils.getSalesforceRefreshToken(mApp)));
        assertEquals("https://test.salesforce.com", mPreferences.getSalesforceURL(mApp));
        // The instance host comes from the sign-in, not from the login server.
        assertEquals(org.instanceHost, mPreferences.getSalesforceDomain());
        CardReaderDatabase db = CardReaderDatabase.getInstance();
        // Editable Lead fields: Description, Employees, Annual Revenue, Lead Source, Met At
        assertEquals(5, count(db.getFields()));
        // Contact: Department, Assistant's Name, Contact Description, Lead Source
        assertEquals(4, count(db.getContacts()));
        assertEquals(1, count(db.getCampaigns()));
        assertEquals(1, count(db.getAccounts()));

        assertEquals(org.username, text(integration, R.id.salesforce_account));
        assertEquals(mApp.getString(R.string.sign_out), text(integration, R.id.sign_in_out));
        assertTrue(integration.findViewById(R.id.salesforce_fields).isShown());
        assertTrue(integration.findViewById(R.id.salesforce_campaigns).isShown());
        // Leads are chosen by default, so the contacts row is hidden.
        assertFalse(integration.findViewById(R.id.salesforce_contacts).isShown());
    }

    @Test
    public void orgWithoutLeadsOrContactsIsSignedOutWithTheDialog() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "bob@nolead.example");
        // Only Account and Opportunity remain, so the org gives access to neither leads nor
        // contacts.
        org.objects.retainAll(Arrays.asList("Account", "Opportunity"));

        SalesforceIntegrationActivity integration = signInThroughIntegration(org, "https://login.salesforce.com", 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.salesforce_no_leads_access_dialog_message),
                shadowOf(dialog).getMessage().toString());
        // After that dialog the app has already removed the Salesforce account again.
        assertNull(AccountUtils.getSalesforceAccount(mApp));
        assertEquals(mApp.getString(R.string.sign_in), text(integration, R.id.sign_in_out));
    }

    @Test
    public void signUpWhoseUserFetchFailsIsNoSuccess() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "carl@acme.example");
        // Sign-in here starts without the app's own account and without the integration screen.
        AccountManager.get(mApp).removeAccountExplicitly(AccountUtils.getFullContactAccount(mApp));
        SalesforceSignInActivity signIn = Robolectric.buildActivity(SalesforceSignInActivity.class).setup().get();
        String redirect = logIn(signIn, "https://login.salesforce.com", org);
        // The refresh token is revoked before the app fetches the user with it
        mSalesforce.revoke(Uri.parse(redirect.replace('#', '?')).getQueryParameter("refresh_token"));
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
    }

    @Test
    public void loginServerIsDefaultTestOrAnAnsweringCustomDomain() throws Exception {
        SalesforceConfigureActivity configure = Robolectric.buildActivity(SalesforceConfigureActivity.class).setup().get();
        // With nothing saved the default server is chosen.
        assertTrue(((CompoundButton) configure.findViewById(R.id.rb_salesforce_default_url)).isChecked());
        configure.findViewById(R.id.rb_salesforce_test_url).performClick();
        assertFalse(((CompoundButton) configure.findViewById(R.id.rb_salesforce_default_url)).isChecked());
        tap(configure, R.id.action_done);
        // Done saves the test server at once and returns RESULT_OK.
        assertEquals("https://test.salesforce.com", mPreferences.getSalesforceURL(mApp));
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        // A custom domain nobody answers for is refused and nothing is saved
        configure = Robolectric.buildActivity(SalesforceConfigureActivity.class).setup().get();
        // A new screen shows the saved choice, the test server.
        assertTrue(((CompoundButton) configure.findViewById(R.id.rb_salesforce_test_url)).isChecked());
        configure.findViewById(R.id.rb_salesforce_custom_url).performClick();
        type(configure, R.id.salesforce_server_custom_url, "nosuch.my");
        // The typed name is expanded to a full https address on salesforce.com.
        assertEquals("https://nosuch.my.salesforce.com", text(configure, R.id.salesforce_server_custom_url));
        tap(configure, R.id.action_done);
        // A final copy for the lambdas below.
        final SalesforceConfigureActivity checking = configure;
        // The custom domain is checked asynchronously; the refusal comes as a dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mApp.getString(R.string.salesforce_error_invalid_custom_domain),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(checking.isFinishing());
        // The refused domain leaves the saved server as it was.
        assertEquals("https://test.salesforce.com", mPreferences.getSalesforceURL(mApp));

        // One that answers is kept as the login server and as the custom domain
        type(configure, R.id.salesforce_server_custom_url, "login");
        tap(configure, R.id.action_done);
        waitUntil(checking::isFinishing);
        assertEquals("https://login.salesforce.com", mPreferences.getSalesforceURL(mApp));
        // The accepted address is saved both as the login server and as the custom domain.
        assertEquals("https://login.salesforce.com", mPreferences.getSalesforceURLCustom(null));
    }

    @Test
    public void switcherOffersTheSidesTheOrgAllows() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        // Without the Account object the accounts row must stay hidden on the contacts side.
        org.objects.remove("Account");
        signedIn(mApp, org);
        // signedIn leaves metadata unloaded, so it is loaded here before the screen is built.
        load();
        SalesforceIntegrationActivity integration = Robolectric.buildActivity(SalesforceIntegrationActivity.class).setup().get();
        assertTrue(integration.findViewById(R.id.salesforce_fields).isShown());
        assertTrue(integration.findViewById(R.id.salesforce_campaigns).isShown());

        // The right side of the switcher turns leads off and shows the contact options.
        integration.findViewById(R.id.right).performClick();
        assertFalse(mPreferences.getUseLeads());
        assertTrue(integration.findViewById(R.id.salesforce_contacts).isShown());
        assertFalse("no Account access", integration.findViewById(R.id.salesforce_accounts).isShown());
        assertFalse(integration.findViewById(R.id.salesforce_fields).isShown());
        integration.findViewById(R.id.salesforce_contacts).performClick();
        assertEquals(SalesforceContactsActivity.class.getName(),
                shadowOf(integration).getNextStartedActivity().getComponent().getClassName());

        // Without Lead access the leads side is hidden, whatever was chosen
        mPreferences.setUseLeads(true);
        // Leads chosen but no longer allowed: loading again must switch to contacts.
        org.objects.remove("Lead");
        load();
        integration = Robolectric.buildActivity(SalesforceIntegrationActivity.class).setup().get();
        // The leads side is INVISIBLE, not GONE, so the switcher keeps its layout.
        assertEquals(View.INVISIBLE, integration.findViewById(R.id.left).getVisibility());
        assertTrue(integration.findViewById(R.id.salesforce_contacts).isShown());
        assertFalse(mPreferences.getUseLeads());
    }

    @Test
    public void fieldListsShowAndHideFieldsAndRefresh() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        org.leadFields.add(SalesforceRoutes.field("Met_At__c", "Met At", "string", false, true, true));
        signedIn(mApp, org);
        SalesforceFieldsActivity fields = Robolectric.buildActivity(SalesforceFieldsActivity.class).setup().get();
        // Metadata is not loaded yet, so only the two section headers are listed.
        assertEquals(Arrays.asList("Standard fields", "Custom fields"), rows(fields));
        refresh(fields);
        // Fields are sorted by label within their section.
        assertEquals(Arrays.asList("Standard fields", "Annual Revenue", "Description", "Employees",
                "Lead Source", "Custom fields", "Met At"), rows(fields));

        // A required field stays shown; another one is hidden with its box, and stays so after a refresh
        CheckBox required = (CheckBox) row(fields, 6).findViewById(R.id.checkbox);
        assertTrue(required.isChecked() && !required.isEnabled());
        assertTrue(row(fields, 6).findViewById(R.id.required).getVisibility() == View.VISIBLE);
        // Row 2 is Description; clearing its box hides the field.
        row(fields, 2).findViewById(R.id.checkbox).performClick();
        assertFalse(((CheckBox) row(fields, 2).findViewById(R.id.checkbox)).isChecked());
        // Removing Met At, the last field added, makes the next refresh drop its row.
        org.leadFields.remove(org.leadFields.size() - 1);
        refresh(fields);
        assertEquals(Arrays.asList("Standard fields", "Annual Revenue", "Description", "Employees",
                "Lead Source", "Custom fields"), rows(fields));
        assertFalse(((CheckBox) row(fields, 2).findViewById(R.id.checkbox)).isChecked());
        // Description is hidden and Met At gone, so three fields stay visible: Annual Revenue,
        // Employees and Lead Source.
        assertEquals(3, count(CardReaderDatabase.getInstance().getVisibleFields()));

        // Contact fields: the same list, refreshed from the org
        SalesforceContactsActivity contacts = Robolectric.buildActivity(SalesforceContactsActivity.class).setup().get();
        refresh(contacts);
        assertEquals(Arrays.asList("Standard fields", "Assistant's Name", "Contact Description", "Department",
                "Lead Source", "Custom fields"), rows(contacts));
        org.contactFields.add(SalesforceRoutes.field("Badge__c", "Badge", "string", false, true, false));
        refresh(contacts);
        // Row 6 is the first custom contact field, Badge.
        assertEquals("Badge", rows(contacts).get(6));
        row(contacts, 6).findViewById(R.id.checkbox).performClick();
        // After clicking Badge's box, four contact fields are visible.
        assertEquals(4, count(CardReaderDatabase.getInstance().getVisibleContacts()));
    }

    @Test
    public void campaignsAndAccountsListAndRefresh() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        org.addCampaign("Webinar", "Webinar", "Completed");
        org.addCampaign("Spring Expo", "Conference", "Planned");
        org.addAccount("Zeta Ltd");
        signedIn(mApp, org);
        load();

        SalesforceCampaignsActivity campaigns = Robolectric.buildActivity(SalesforceCampaignsActivity.class).setup().get();
        // Campaigns are sorted by name.
        assertEquals(Arrays.asList("Spring Expo", "Webinar"), rows(campaigns));
        CheckBox show = (CheckBox) campaigns.findViewById(R.id.checkbox_show_campaigns);
        assertTrue(show.isChecked());
        // Turning the campaigns off only changes the preference; the list still refreshes.
        show.performClick();
        assertFalse(mPreferences.getShowCampaigns());
        org.addCampaign("Autumn Fair", "Conference", "Planned");
        refresh(campaigns);
        // The new campaign appears after the refresh and sorts first.
        assertEquals(Arrays.asList("Autumn Fair", "Spring Expo", "Webinar"), rows(campaigns));

        SalesforceAccountsActivity accounts = Robolectric.buildActivity(SalesforceAccountsActivity.class).setup().get();
        assertEquals(Arrays.asList("Zeta Ltd"), rows(accounts));
        ((CheckBox) accounts.findViewById(R.id.checkbox_show_accounts)).performClick();
        // Turning accounts off likewise only sets a preference.
        assertFalse(mPreferences.getShowAccounts());
        org.addAccount("Acme");
        refresh(accounts);
        assertEquals(Arrays.asList("Acme", "Zeta Ltd"), rows(accounts));
    }

    @Test
    public void signOutAsksFirstThenForgetsTheOrg() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        org.addCampaign("Spring Expo", "Conference", "Planned");
        signedIn(mApp, org);
        load();
        SalesforceIntegrationActivity integration = Robolectric.buildActivity(SalesforceIntegrationActivity.class).setup().get();

        integration.findViewById(R.id.sign_in_out).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.salesforce_signout_dialog_message), shadowOf(dialog).getMessage().toString());
        // Cancelling the sign-out dialog keeps the account.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(AccountUtils.getSalesforceAccount(mApp));

        integration.findViewById(R.id.sign_in_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out runs asynchronously, so the test waits for the account to go.
        waitUntil(() -> AccountUtils.getSalesforceAccount(mApp) == null);
        assertEquals(mApp.getString(R.string.sign_in), text(integration, R.id.sign_in_out));
        assertFalse(integration.findViewById(R.id.configuration_container).isShown());
        // Sign-out also clears the org's fields and campaigns and the field access flag.
        assertEquals(0, count(CardReaderDatabase.getInstance().getFields()));
        assertEquals(0, count(CardReaderDatabase.getInstance().getCampaigns()));
        assertFalse(mPreferences.getFieldsAccess());
    }

    /** Launches the app and returns Home as MainActivity opened it. */
    private HomeActivity launch() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes after starting Home; next returns the Home it started.
        waitUntil(main::isFinishing);
        return next(main, HomeActivity.class);
    }

    @Test
    public void launchRefreshesTheTokenAndReportsARevokedOne() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        String refreshToken = signedIn(mApp, org);

        launch();
        // A valid refresh token gives no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A login server out of reach counts as fine
        mPreferences.setSalesforceURL("https://offline.salesforce.com");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(AccountUtils.getSalesforceAccount(mApp));

        mPreferences.setSalesforceURL("https://login.salesforce.com");
        // Revoking the token on the reachable server makes the next launch report it as expired.
        mSalesforce.revoke(refreshToken);
        launch();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.salesforce_token_expired_dialog_message),
                shadowOf(expired).getMessage().toString());
        // The account is removed in the background after the dialog shows, hence the wait.
        waitUntil(() -> AccountUtils.getSalesforceAccount(mApp) == null);
        assertNull(AccountUtils.getSalesforceAccount(mApp));
        // Revoking also marks the token to be refreshed.
        assertTrue(mPreferences.isForceRefreshToken());
    }

    /** Fills the new card's editor: the row labelled label gets the text, or the picklist its choice. */
    private static void fill(Activity editor, String label, String value) {
        ViewGroup fields = (ViewGroup) editor.findViewById(R.id.container_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            TextView rowLabel = (TextView) row.findViewById(R.id.label);
            // An empty label matches a row whose label is empty; submit uses that for the campaign
            // choice.
            if (rowLabel != null && label.equals(rowLabel.getText().toString())) {
                View valueView = row.findViewById(R.id.value);
                if (valueView instanceof EditText) {
                    ((EditText) valueView).setText(value);
                } else {
                    // A row without an EditText is a picklist: clicking it shows a dialog of
                    // choices.
                    row.performClick();
                    AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
                    ListView items = choices.getListView();
                    for (int j = 0; j < items.getCount(); j++) {
                        // The item whose text equals the value is clicked; if none matches, the
                        // assert below fails.
                        if (value.equals(items.getItemAtPosition(j).toString())) {
                            shadowOf(choices).clickOnItem(j);
                        }
                    }
                    assertEquals(value, ((TextView) valueView).getText().toString());
                }
                return;
            }
        }
        // Reached only when no row carries the label.
        fail("no field " + label);
    }

    /** A new card from a picture, sent to Salesforce with the given field values. */
    private Card submit(String... labelsAndValues) throws Exception {
        Intent intent = new Intent(mApp, EditCardActivity.class)
                .putExtra(Intent.EXTRA_STREAM, EditCardActivityTest.picture(mApp, 400, 300));
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CheckBox salesforce = (CheckBox) editor.findViewById(R.id.integration_salesforce);
        // Clicks only when the box is unchecked, so Salesforce always ends checked.
        if (!salesforce.isChecked()) {
            salesforce.performClick();
        }
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            fill(editor, labelsAndValues[i], labelsAndValues[i + 1]);
        }
        int before = count(CardReaderDatabase.getInstance().getCards());
        tap(editor, R.id.action_submit);
        waitUntil(editor::isFinishing);
        // Cards are numbered in order, so the new card's id is the count before plus one.
        final int id = before + 1;
        // PROCESSING means the uploader has sent the card; the card is read back only then.
        passUntil(() -> CardReaderDatabase.getInstance().getCard(id).getStatus() == TranscriptionStatus.PROCESSING);
        return CardReaderDatabase.getInstance().getCard(id);
    }

    /** The uploader's next pass, a minute on, fetches what became of the card. */
    private static Card fetched(final int id) throws Exception {
        // Waits until the uploader has fetched a result and the card leaves PROCESSING.
        passUntil(() -> CardReaderDatabase.getInstance().getCard(id).getStatus() != TranscriptionStatus.PROCESSING);
        return CardReaderDatabase.getInstance().getCard(id);
    }

    @Test
    public void cardSentToSalesforceBecomesALeadOrReportsTheRefusal() throws Exception {
        SalesforceRoutes.Org org = org("login.salesforce.com", "ann@acme.example");
        org.leadFields.add(SalesforceRoutes.field("Met_At__c", "Met At", "string", false, true, true));
        String campaign = org.addCampaign("Spring Expo", "Conference", "Planned");
        String refreshToken = signedIn(mApp, org);
        load();
        // Created in the test, not in setUp, so the finally block destroys it.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UploadService.class), service.get().onBind(null));
        try {
            // Fills Met At and Lead Source and picks the campaign from the row with an empty
            // label.
            Card card = submit("Met At", "Booth 12", "Lead Source", "Web", "", "Spring Expo");
            CardReaderApi.Card remote = CardReaderApi.instance().cards.get(card.getCardId());
            // recordType "0" is sent for leads; the contact card below sends "1".
            assertEquals("0", remote.params.get("recordType"));
            assertEquals(org.instanceHost, remote.params.get("sfDomain"));
            assertEquals(refreshToken, remote.params.get("refreshToken"));
            // The Salesforce values travel as a JSON string: field values by API name plus the
            // chosen campaign's id.
            JsonObject sf = JsonParser.parseString(remote.params.get("sf")).getAsJsonObject();
            assertEquals("Booth 12", sf.get("Met_At__c").getAsString());
            assertEquals(campaign, sf.get("CampaignID").getAsString());

            // Transcribing the card makes the org create the lead from its transcription and the
            // sent values.
            CardReaderApi.instance().transcribe(card.getCardId(), "{\"name\":{\"givenName\":\"Ada\","
                    + "\"familyName\":\"Lovelace\"},\"organizations\":[{\"name\":\"Engines\",\"isPrimary\":true}]}");
            assertEquals(1, org.leads.size());
            Map<String, String> lead = org.leads.get(0);
            assertEquals("Booth 12", lead.get("Met_At__c"));
            assertEquals("Web", lead.get("LeadSource"));
            card = fetched(card.getId());
            assertEquals(TranscriptionStatus.CALLBACK_MADE, card.getStatus());
            assertNull(card.getErrorMessage());

            // A contact needs a last name, which this card lacks: Salesforce's refusal reaches the card
            mPreferences.setUseLeads(false);
            // No field values are needed to send a contact.
            card = submit();
            assertEquals("1", CardReaderApi.instance().cards.get(card.getCardId()).params.get("recordType"));
            CardReaderApi.instance().transcribe(card.getCardId(), "{\"name\":{\"givenName\":\"Cher\"}}");
            card = fetched(card.getId());
            assertEquals(TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE, card.getStatus());
            // Salesforce's refusal reaches the card as its error message, and the status says the
            // source could not be processed.
            assertEquals("Required fields are missing: [LastName]", card.getErrorMessage());
            assertTrue(org.contacts.isEmpty());
            final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            final int id = card.getId();
            // The notification about the refusal is posted under the card's id.
            waitUntil(() -> shadowOf(notifications).getNotification(id) != null);
            assertTrue(shadowOf(notifications).getNotification(card.getId()).extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString().contains("Required fields are missing"));
        } finally {
            service.destroy();
        }
    }
}
