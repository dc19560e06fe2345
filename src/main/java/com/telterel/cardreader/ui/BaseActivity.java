/*
 * Base activity that ties analytics sessions and in-app messaging to the activity lifecycle and
 * identifies the messaging user when an account exists. onCreate copies the stored profile onto
 * the Appboy current user and switches to the stored id. If the id or the profile is not stored,
 * it starts AccountInfoAsyncTask instead. onStart and onStop open and close the Flurry,
 * EasyTracker and Appboy sessions, and onResume and onPause register and unregister the in-app
 * message manager. needsRefresh links the two pairs, so a new session leads to one message refresh
 * on the next resume.
 */
package com.telterel.cardreader.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.flurry.android.FlurryAgent;
import com.telterel.cardreader.AccountInfoAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.api.AccountInfo;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends ActionBarActivity {

    protected Appboy appboy;
    /**
     * Starts true, so the first onResume after creation requests a refresh even when openSession
     * returns false; onResume clears it after each refresh.
     */
    private boolean needsRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = new Preferences(this);

        appboy = Appboy.getInstance(this);

        // User identification runs only when an account is found; without one, nothing is set on
        // the messaging user.
        if (AccountUtils.getFullContactAccount(this) != null) {
            String appboyId = preferences.getAppboyId();
            AccountInfo accountInfo = preferences.getAccountInfo();

            // Both the stored id and the stored profile are needed; if either is missing, the else
            // branch starts AccountInfoAsyncTask and sets nothing on the user in this call.
            if (appboyId != null && accountInfo != null) {
                AppboyUser user = appboy.getCurrentUser();

                // Each profile value is copied only when non-null, so an absent field never
                // overwrites the user attribute with null.
                if (accountInfo.getEmail() != null) {
                    user.setEmail(accountInfo.getEmail());
                }
                if (accountInfo.getGivenName() != null) {
                    user.setFirstName(accountInfo.getGivenName());
                }
                if (accountInfo.getFamilyName() != null) {
                    user.setLastName(accountInfo.getFamilyName());
                }
                if (accountInfo.getPhotoUrl() != null) {
                    user.setAvatarImageUrl(accountInfo.getPhotoUrl());
                }

                appboy.changeUser(appboyId);

            } else {
                new AccountInfoAsyncTask(this).execute();
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        EasyTracker.getInstance(this).activityStart(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // openSession's boolean result flags a refresh for the next onResume; a false result
        // leaves the flag as it is.
        if (appboy.openSession(this)) {
            needsRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so in-app messages are shown only while
        // this activity is in the foreground.
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);

        if (needsRefresh) {
            appboy.requestInAppMessageRefresh();
            needsRefresh = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
        appboy.closeSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button closes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
