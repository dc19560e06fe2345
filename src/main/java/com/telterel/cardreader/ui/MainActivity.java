/*
 * Chooses the first route at launch. Without a signed-in account it shows sign-in, sign-up and
 * learn-more buttons and waits for a successful result. With one, it may first refresh the
 * Salesforce token in the background, then opens HomeActivity and passes whether that session
 * expired. A failed refresh clears the campaign data and access flags, removes the Salesforce
 * account and sets the force-refresh flag, so later launches go straight home with the expired
 * dialog until a successful sign-in clears the flag.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.telterel.cardreader.R;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;
import com.telterel.cardreader.utils.UIUtils;
import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.androidsdk.auth.OAuth2;

import java.io.IOException;
import java.net.URI;

/**
 * Entry screen. Signed-in users are sent to the home page, otherwise sign in or sign up options are shown
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both codes are handled the same way in onActivityResult; they stay distinct only to tell the
     * two launches apart.
     */
    private static final int REQUEST_CODE_FULLCONTACT = 0;
    private static final int REQUEST_CODE_CREATE_NEW_ACCOUNT = 1;

    private Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);
        FCAnalyticsUtils.logEvent(this, getString(R.string.flurry_application_used));

        if (AccountUtils.getFullContactAccount(this) != null) {
            // Once a refresh has failed, later launches skip the network call and go home with the
            // expired dialog again.
            if (mPreferences.isForceRefreshToken()) {
                goToHomePage(true);
            } else {
                final Account sfAccount = AccountUtils.getSalesforceAccount(this);
                if (sfAccount != null) {
                    // The splash layout is shown only while the token refresh runs; every other
                    // path leaves this activity before setting any content.
                    setContentView(R.layout.activity_main_splash);
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // The refreshed token is not used: only whether the call throws
                                // matters. An OAuth failure returns false, and any other outcome
                                // returns true.
                                OAuth2.refreshAuthToken(HttpAccess.DEFAULT, URI.create(mPreferences.getSalesforceURL(MainActivity.this)),
                                        getString(R.string.remoteAccessConsumerKey), AccountUtils.getSalesforceRefreshToken(MainActivity.this));
                            } catch (OAuth2.OAuthFailedException e) {
                                return false;
                            } catch (IOException e) {
                                // Network errors are treated as success
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean tokenValid) {
                            super.onPostExecute(tokenValid);
                            // tokenValid holds the refresh outcome: true means continue normally.
                            if (tokenValid) {
                                goToHomePage(false);
                            } else {
                                // On failure, campaigns and their access flags are cleared and the
                                // Salesforce account is removed before HomeActivity opens with
                                // expired set to true.
                                mPreferences.setForceRefreshToken(true);
                                CardReaderDatabase.getInstance().deleteCampaigns();
                                mPreferences.resetShowCampaigns();
                                mPreferences.resetFieldsAccess();
                                mPreferences.resetCampaignsAccess();
                                AccountUtils.removeAccount(MainActivity.this, sfAccount, null);
                                goToHomePage(true);
                            }
                        }
                    }.execute();
                } else {
                    goToHomePage(false);
                }
            }
        } else {
            showSignInOptions();
        }
    }

    /**
     * finish() removes this screen so Back from the home page does not return to the splash or
     * landing layout.
     */
    protected void goToHomePage(boolean sfdcExpired) {
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_SFDC_EXPIRED, sfdcExpired);
        startActivity(intent);
        finish();
    }

    private void showSignInOptions() {
        FCAnalyticsUtils.logEvent(this, getString(R.string.flurry_viewed_landing_page));
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        findViewById(R.id.btn_learn_more).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button needs the network, learn-more included; when offline only the dialog
        // appears and nothing is launched.
        if (ApplicationUtils.isNetworkAvailable(this)) {
            switch (v.getId()) {
                case R.id.btn_sign_in:
                    startActivityForResult(new Intent(this, FullContactSignInActivity.class), REQUEST_CODE_FULLCONTACT);
                    break;
                case R.id.btn_sign_up:
                    startActivityForResult(new Intent(this, CreateAccountActivity.class), REQUEST_CODE_CREATE_NEW_ACCOUNT);
                    break;
                case R.id.btn_learn_more:
                    Intent browserIntentLearnMore = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_learn_more)));
                    startActivity(browserIntentLearnMore);
                    break;
            }
        } else {
            UIUtils.showInfoDialog(this, R.string.offline_dialog_title, R.string.offline_dialog_message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FULLCONTACT || requestCode == REQUEST_CODE_CREATE_NEW_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful sign-in or sign-up clears the force-refresh flag; HomeActivity
                // opens without the expired extra, which then defaults to false.
                mPreferences.setForceRefreshToken(false);
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
