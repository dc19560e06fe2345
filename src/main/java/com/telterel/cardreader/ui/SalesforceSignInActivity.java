/*
 * Runs the Salesforce OAuth login in a WebView through the SDK's OAuthWebviewHelper, then loads
 * the user's configuration before returning. onCreate writes the login URL, scopes, client id and
 * callback URL into its own intent so LoginOptions can be built from them. loadLoginPage keeps a
 * loading view up until the page has fully loaded. When the helper reports completion through
 * OAuthWebviewListener.finish, mAccountCreated locks navigation, an account may be created from
 * the Salesforce user, and a SalesforceDataAsyncTask loads fields, campaigns, contacts and
 * accounts. RESULT_OK is set only if that succeeds, and it is what SalesforceIntegrationActivity
 * checks.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.User;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.SfdcApiUtils;
import com.telterel.cardreader.utils.UIUtils;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.ui.OAuthWebviewHelper;
import com.salesforce.androidsdk.util.EventsObservable;

import java.io.IOException;
import java.net.URL;

public class SalesforceSignInActivity extends BaseActivity {

    private WebView mWebView;

    private Preferences mPreferences;

    private OAuthWebviewHelper webviewHelper;

    /**
     * Set once OAuth completes and never cleared here; from then on it blocks back, up and the
     * options menu while configuration loads.
     */
    private boolean mAccountCreated = false;

    /**
     * Request code for SalesforceConfigureActivity, the server picker opened from the menu.
     */
    public static final int REQUEST_CODE_PICK_SERVER = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_sign_in_salesforce);


        // Extras read by LoginOptions.fromBundle below
        getIntent().putExtra("loginUrl", mPreferences.getSalesforceURL(this));
        getIntent().putExtra("oauthScopes", getResources().getStringArray(R.array.oauthScopes));
        getIntent().putExtra("oauthClientId", getString(R.string.remoteAccessConsumerKey));
        getIntent().putExtra("oauthCallbackUrl", getString(R.string.oauthRedirectURI));

        // Reads the extras just written, so those puts must stay before this line.
        ClientManager.LoginOptions loginOptions = ClientManager.LoginOptions.fromBundle(getIntent().getExtras());

        mWebView = (WebView) findViewById(R.id.webview);
        EventsObservable.get().notifyEvent(EventsObservable.EventType.AuthWebViewCreateComplete, mWebView);
        this.webviewHelper = getOAuthWebviewHelper(new OAuthWebviewListener(), loginOptions, mWebView,
                savedInstanceState);
        EventsObservable.get().notifyEvent(EventsObservable.EventType.LoginActivityCreateComplete, this);

        loadLoginPage();
    }

    private void loadLoginPage() {
        // The chrome client is installed again on every load because it removes itself once a page
        // finishes.
        setWebChromeClient();
        webviewHelper.loadLoginPage();
    }

    private void setWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the WebView stays hidden behind the loading container, so a partly
                // rendered page is never shown.
                if (newProgress < 100) {
                    view.setVisibility(View.GONE);
                    findViewById(R.id.container_loading).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.container_loading).setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);

                    // Removed so later progress inside the page no longer toggles visibility;
                    // loadLoginPage installs a new one for the next load.
                    mWebView.setWebChromeClient(null);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sign_in_salesforce, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Once the account is created, returning false keeps the menu, including the configure
        // item, from showing.
        return !mAccountCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // After sign-in, up is reported as unhandled and the activity is not finished
                // here.
                if (mAccountCreated)
                    handled = false;
                else
                    finish();
                break;
            case R.id.action_configure:
                Intent i = new Intent(this, SalesforceConfigureActivity.class);
                startActivityForResult(i, REQUEST_CODE_PICK_SERVER);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Protected factory so a subclass can supply a different helper; onCreate is its only caller
     * here.
     */
    protected OAuthWebviewHelper getOAuthWebviewHelper(OAuthWebviewHelper.OAuthWebviewHelperEvents callback,
                                                       ClientManager.LoginOptions loginOptions, WebView webView, Bundle savedInstanceState) {
        return new OAuthWebviewHelper(callback, loginOptions, webView, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets the helper restore its state when onCreate receives this bundle back.
        webviewHelper.saveState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_SERVER && resultCode == RESULT_OK) {
            // A new server was picked, so the helper's login URL is reset from preferences and the
            // page is loaded again.
            webviewHelper.setLoginUrl(mPreferences.getSalesforceURL(this));
            loadLoginPage();
        } else if (requestCode == 777 && resultCode == RESULT_OK) {
            webviewHelper.onNewPasscode();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while configuration loads, so the task's onPostExecute is what closes
        // the screen.
        if (!mAccountCreated) {
            super.onBackPressed();
        }
    }

    class OAuthWebviewListener implements OAuthWebviewHelper.OAuthWebviewHelperEvents {

        @Override
        public void loadingLoginPage(String loginUrl) {

        }

        @Override
        public void onLoadingProgress(int totalProgress) {
            // A known progress value replaces the indeterminate indicator.
            onIndeterminateProgress(false);
            setProgress(totalProgress);
        }

        @Override
        public void onIndeterminateProgress(boolean show) {
            setProgressBarIndeterminateVisibility(show);
            setProgressBarIndeterminate(show);
        }

        @Override
        public void onAccountAuthenticatorResult(Bundle authResult) {

        }

        @Override
        public void finish() {
            mAccountCreated = true;
            // Rebuilds the menu so onPrepareOptionsMenu, now seeing mAccountCreated, hides it.
            supportInvalidateOptionsMenu();

            mWebView.setVisibility(View.GONE);

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            View tv = findViewById(R.id.loading_text);
            UIUtils.setText(tv, getString(R.string.salesforce_loading_configuration));
            findViewById(R.id.container_loading).setVisibility(View.VISIBLE);

            new SalesforceDataAsyncTask(SalesforceSignInActivity.this) {

                /** Set when the user or the account could not be had; the sign-in then fails. */
                private boolean mFailed;

                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        Account acc = AccountUtils.getFullContactAccount(SalesforceSignInActivity.this);
                        // Only when no such account exists does this fetch the Salesforce user,
                        // using the host of the stored Salesforce URL and the refresh token, and
                        // add an account from the user's email and access token. Otherwise the
                        // task goes straight to the data load.
                        if (acc == null) {
                            // if empty Account then sign up was executed
                            String sfDomain = new URL(mPreferences.getSalesforceURL(SalesforceSignInActivity.this)).getHost();
                            User user = SfdcApiUtils.getUser(sfDomain, AccountUtils.getSalesforceRefreshToken(SalesforceSignInActivity.this));
                            AccountUtils.addFullContactAccount(SalesforceSignInActivity.this, user.getEmail(), user.getAccessToken());
                        }
                        // The superclass loads the data for the LOAD_ constants passed to execute.
                        return super.doInBackground(params);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mFailed = true;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (!mFailed) {
                        FCAnalyticsUtils.logEvent(SalesforceSignInActivity.this, getString(R.string.flurry_signed_up));
                        setResult(RESULT_OK);
                    }
                    // Finishes on success and on failure alike; the caller tells them apart by the
                    // result code.
                    SalesforceSignInActivity.this.finish();
                }
            }.execute(SalesforceDataAsyncTask.LOAD_FIELDS, SalesforceDataAsyncTask.LOAD_CAMPAIGNS,
                    SalesforceDataAsyncTask.LOAD_CONTACTS, SalesforceDataAsyncTask.LOAD_ACCOUNTS);
        }

    }
}
