/*
 * Signs the user in to or out of Salesforce and chooses which synced data is configured. On start
 * the screen closes if getFullContactAccount returns none; otherwise updateSalesforceViews shows
 * the signed-in account and picks the leads (left) or contacts (right) side of the Switcher from
 * stored preferences and access flags. onSwitched then shows the entries for that side and saves
 * the choice. Sign-in runs SalesforceSignInActivity for a result. A successful result without
 * fields access is undone at once by signing out, which clears stored fields, picklist values,
 * campaigns and access preferences and then removes the account.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.widget.Switcher;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.UIUtils;

public class SalesforceIntegrationActivity extends BaseActivity implements View.OnClickListener,
        Switcher.OnSwitchListener {

    /**
     * Request code for SalesforceSignInActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SALESFORCE = 0;

    private Preferences mPreferences;

    Switcher mSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_salesforce_integration);

        findViewById(R.id.sign_in_out).setOnClickListener(this);
        findViewById(R.id.salesforce_fields).setOnClickListener(this);
        findViewById(R.id.salesforce_campaigns).setOnClickListener(this);
        findViewById(R.id.salesforce_contacts).setOnClickListener(this);
        findViewById(R.id.salesforce_accounts).setOnClickListener(this);

        mSwitcher = (Switcher) findViewById(R.id.leads_contacts_switcher);
        mSwitcher.setOnSwitchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_out:
                // A null account means signed out, so the same button either signs in or signs
                // out.
                Account sfAccount = AccountUtils.getSalesforceAccount(this);

                if (sfAccount == null) {
                    // Signing in and signing out both need a network; when offline, only an info
                    // dialog is shown and nothing changes.
                    if (ApplicationUtils.isNetworkAvailable(this)) {
                        Intent intent = new Intent(this, SalesforceSignInActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_SALESFORCE);
                    } else {
                        UIUtils.showInfoDialog(this, R.string.offline_salesforce_dialog_title, R.string.offline_salesforce_signin_dialog_message);
                    }
                } else {
                    if (ApplicationUtils.isNetworkAvailable(this)) {
                        showSalesforceSignOutDialog(sfAccount);
                    } else {
                        UIUtils.showInfoDialog(this, R.string.offline_salesforce_dialog_title, R.string.offline_salesforce_signout_dialog_message);
                    }
                }
                break;
            case R.id.salesforce_fields:
                startActivity(new Intent(this, SalesforceFieldsActivity.class));
                break;
            case R.id.salesforce_campaigns:
                startActivity(new Intent(this, SalesforceCampaignsActivity.class));
                break;
            case R.id.salesforce_contacts:
                startActivity(new Intent(this, SalesforceContactsActivity.class));
                break;
            case R.id.salesforce_accounts:
                startActivity(new Intent(this, SalesforceAccountsActivity.class));
                break;
        }
    }

    @Override
    public void onSwitched(boolean switchedToLeft) {
        // Left is the leads side, where only the fields entry shows. Right is the contacts side,
        // where contacts always shows and accounts shows only with accounts access.
        if (switchedToLeft) {
            findViewById(R.id.salesforce_fields).setVisibility(View.VISIBLE);
            findViewById(R.id.salesforce_contacts).setVisibility(View.GONE);
            findViewById(R.id.salesforce_accounts).setVisibility(View.GONE);
        } else {
            findViewById(R.id.salesforce_fields).setVisibility(View.GONE);
            findViewById(R.id.salesforce_contacts).setVisibility(View.VISIBLE);
            findViewById(R.id.salesforce_accounts).setVisibility(mPreferences.getAccountsAccess() ? View.VISIBLE : View.GONE);
        }

        // Campaigns depends only on campaigns access, on either side.
        findViewById(R.id.salesforce_campaigns).setVisibility(
                mPreferences.getCampaignsAccess() ? View.VISIBLE : View.GONE);

        // Saved so that updateSalesforceViews prefers the same side on the next start.
        mPreferences.setUseLeads(switchedToLeft);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            updateSalesforceViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sign-in is handled here; any other result goes to the superclass.
        if (requestCode == REQUEST_CODE_SALESFORCE && resultCode == RESULT_OK) {
            mPreferences.setForceRefreshToken(false);
            // An account without fields access is signed out at once and a dialog explains why.
            // The sign-out refreshes the views itself once the account is gone.
            if (!mPreferences.getFieldsAccess()) {
                salesforceSignOut(AccountUtils.getSalesforceAccount(this));
                showNoLeadsAccessDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The stored use-leads choice picks the preferred side. If that side lacks access, it is made
     * INVISIBLE and the other side is used instead. An account with neither fields nor contacts
     * access is only logged here: onActivityResult, which runs after onStart, signs it out.
     */
    private void updateSalesforceViews() {
        Account sfAccount = AccountUtils.getSalesforceAccount(this);
        // With an account, the button reads sign out and the configuration section shows; without
        // one, the section is hidden and the button reads sign in.
        if (sfAccount != null) {
            ((TextView) findViewById(R.id.salesforce_account)).setText(sfAccount.name);
            ((TextView) findViewById(R.id.sign_in_out)).setText(R.string.sign_out);

            findViewById(R.id.configuration_container).setVisibility(View.VISIBLE);

            boolean useFields = mPreferences.getUseLeads();
            boolean fieldsAccess = mPreferences.getFieldsAccess();
            boolean contactsAccess = mPreferences.getContactsAccess();

            // Worked case: use-leads is true, fields access is false and contacts access is true,
            // so the left side is hidden and the switcher moves right. If both access flags are
            // false, neither switch call runs.
            if (useFields) {
                if (fieldsAccess) {
                    mSwitcher.setLeftVisibility(View.VISIBLE);
                    mSwitcher.switchToLeft();
                } else {
                    mSwitcher.setLeftVisibility(View.INVISIBLE);
                    if (contactsAccess) {
                        mSwitcher.setRightVisibility(View.VISIBLE);
                        mSwitcher.switchToRight();
                    } else {
                        Log.e("Salesforce data access", "No both Salesforce leads and contacts access");
                    }
                }
            } else {
                if (contactsAccess) {
                    mSwitcher.setRightVisibility(View.VISIBLE);
                    mSwitcher.switchToRight();
                } else {
                    mSwitcher.setRightVisibility(View.INVISIBLE);
                    if (fieldsAccess) {
                        mSwitcher.setLeftVisibility(View.VISIBLE);
                        mSwitcher.switchToLeft();
                    } else {
                        Log.e("Salesforce data access", "No both Salesforce leads and contacts access");
                    }
                }
            }

        } else {
            ((TextView) findViewById(R.id.salesforce_account)).setText(R.string.salesforce);
            ((TextView) findViewById(R.id.sign_in_out)).setText(R.string.sign_in);

            findViewById(R.id.configuration_container).setVisibility(View.GONE);
        }
    }

    /**
     * Sign-out asks for confirmation first; cancel dismisses the dialog and does nothing.
     */
    private void showSalesforceSignOutDialog(final Account sfAccount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.salesforce_signout_dialog_title);
        builder.setMessage(R.string.salesforce_signout_dialog_message);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                salesforceSignOut(sfAccount);
            }
        });

        builder.show();
    }

    /**
     * Reuses the sign-out title because this dialog follows an automatic sign-out.
     */
    private void showNoLeadsAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.salesforce_signout_dialog_title);
        builder.setMessage(R.string.salesforce_no_leads_access_dialog_message);

        builder.setPositiveButton(R.string.ok, null);

        builder.show();
    }

    private void salesforceSignOut(Account sfAccount) {
        // Local Salesforce data is cleared before the account is removed, so nothing from the old
        // account remains when the views update.
        CardReaderDatabase db = CardReaderDatabase.getInstance();
        db.deleteFields();
        db.deletePicklistLastValues();
        db.deleteCampaigns();

        mPreferences.resetShowCampaigns();
        mPreferences.resetFieldsAccess();
        mPreferences.resetCampaignsAccess();

        // The callback runs once the account manager has finished removing the account, so
        // updateSalesforceViews then finds no account and hides the configuration section.
        AccountUtils.removeAccount(this, sfAccount, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                updateSalesforceViews();
            }
        });
    }
}
