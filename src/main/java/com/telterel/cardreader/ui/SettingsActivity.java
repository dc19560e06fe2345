/*
 * Shows the app's settings screen and applies each change as soon as it is made. Button taps go to
 * onClick, which opens the account picker, the subscriptions screen, UserVoice feedback, a share
 * sheet or the blog. Checkbox changes go to onCheckedChanged, which writes them to Preferences.
 * The chosen export account comes back through onActivityResult, is saved, and is shown again.
 * onStart closes the screen whenever AccountUtils.getFullContactAccount returns no account, so the
 * handlers below can rely on that account being present.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;
import com.telterel.cardreader.utils.UIUtils;
import com.google.android.gms.common.AccountPicker;
import com.uservoice.uservoicesdk.UserVoice;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Tags the account-picker launch so onActivityResult can tell its result apart from any other
     * request.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1;

    private Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view is bound, because the checkbox setup below and every handler
        // read or write through this field.
        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.change_export_account).setOnClickListener(this);
        findViewById(R.id.give_feedback).setOnClickListener(this);
        findViewById(R.id.subscription).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.our_blog).setOnClickListener(this);

        ((CheckBox)findViewById(R.id.checkbox_notifications)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkbox_native_camera)).setOnCheckedChangeListener(this);

        ((CheckBox)findViewById(R.id.checkbox_notifications)).setChecked(mPreferences.getShowNotifications());
        ((CheckBox)findViewById(R.id.checkbox_native_camera)).setChecked(mPreferences.getCameraModeNative());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only on create, so that returning to this screen after the
        // account has been removed closes it instead of showing stale data.
        Account fcAccount = AccountUtils.getFullContactAccount(this);
        if (fcAccount == null) {
            finish();
        } else {
            updateExportAccountViews();
        }
    }

    private void updateExportAccountViews() {
        ((TextView) findViewById(R.id.export_account)).setText(mPreferences.getExportAccount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_export_account:
                String accountType = "com.google";
                // The current export account is looked up among the Google accounts so the picker
                // can show it preselected; the true argument asks the picker to prompt even when
                // only one account exists.
                String username = mPreferences.getExportAccount();
                Account selectedAccount = AccountUtils.findAccount(this, accountType, username);
                Intent intent = AccountPicker.newChooseAccountIntent(selectedAccount, null,
                        new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
                break;
            case R.id.subscription:
                startActivity(new Intent(this, SubscriptionsActivity.class));
                break;
            case R.id.give_feedback:
                if(ApplicationUtils.isNetworkAvailable(this)) {
                    // The account name is passed as all three user-identity values for UserVoice;
                    // onStart has already made sure this account exists.
                    String email = AccountUtils.getFullContactAccount(this).name;
                    CardReaderApplication.getUserVoiceConfig().identifyUser(email, email, email);
                    UserVoice.launchUserVoice(this);
                } else {
                    UIUtils.showInfoDialog(this, R.string.offline_uservoice_dialog_title, R.string.offline_uservoice_dialog_message);
                }
                break;
            case R.id.share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                // Logged right after the share sheet opens, whether or not the user finishes
                // sharing.
                FCAnalyticsUtils.logEvent(SettingsActivity.this, getString(R.string.flurry_shared));
                break;
            case R.id.our_blog:
                Intent browserIntentOurBlog = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_our_blog)));
                startActivity(browserIntentOurBlog);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox maps to its own preference, and the change is saved on every toggle, with
        // no separate save step.
        switch(buttonView.getId()){
            case R.id.checkbox_notifications:
                mPreferences.setShowNotifications(isChecked);
                break;
            case R.id.checkbox_native_camera:
                mPreferences.setCameraModeNative(isChecked);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen account's name under
                // AccountManager.KEY_ACCOUNT_NAME. A cancelled pick (any result other than
                // RESULT_OK) leaves both the preference and the label as they were.
                mPreferences.setExportAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                updateExportAccountViews();
            }
        } else {
            // Only results for other request codes reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
