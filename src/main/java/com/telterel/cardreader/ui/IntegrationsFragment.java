/*
 * Lists four integrations, and tapping one opens its configuration activity. Each time the
 * fragment starts, it marks Zapier, Salesforce and webhooks as enabled or disabled, using the
 * local database for Zaps and webhooks and the account manager for Salesforce; the first container
 * has no status indicator.
 */
package com.telterel.cardreader.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telterel.cardreader.R;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;

public class IntegrationsFragment extends Fragment implements View.OnClickListener {

    private CardReaderDatabase mDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared database instance is used only by updateIntegrationsViews to count Zaps and
        // webhooks.
        mDatabase = CardReaderDatabase.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_integrations, container, false);

        rootView.findViewById(R.id.container_fullcontact).setOnClickListener(this);
        rootView.findViewById(R.id.container_zapier).setOnClickListener(this);
        rootView.findViewById(R.id.container_salesforce).setOnClickListener(this);
        rootView.findViewById(R.id.container_webhooks).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing in onStart means that, after the user returns from a configuration activity,
        // any changes made there are shown; getView() is already set because onCreateView runs
        // before onStart.
        updateIntegrationsViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_fullcontact:
                startActivity(new Intent(getActivity(), FullContactActivity.class));
                break;
            case R.id.container_zapier:
                startActivity(new Intent(getActivity(), ZapierIntegrationActivity.class));
                break;
            case R.id.container_salesforce:
                startActivity(new Intent(getActivity(), SalesforceIntegrationActivity.class));
                break;
            case R.id.container_webhooks:
                startActivity(new Intent(getActivity(), WebhooksIntegrationActivity.class));
                break;
        }
    }

    /**
     * Updates integrations background view highlighting enable/disable status
     */
    private void updateIntegrationsViews() {
        // Each service is enabled when it has at least one row or an account: zero Zaps, for
        // example, disables the Zapier view and hides its badge.
        Cursor cursor;
        boolean zapierEnabled;
        boolean webhooksEnabled;

        // Check if we have any Zaps
        cursor = mDatabase.getZaps();
        zapierEnabled = cursor.getCount() > 0;
        // Each cursor is closed as soon as its count is read, before the next query reuses the
        // variable.
        cursor.close();
        getView().findViewById(R.id.zapier).setEnabled(zapierEnabled);
        getView().findViewById(R.id.zapier_enabled).setVisibility(zapierEnabled ? View.VISIBLE : View.GONE);

        // Check SalesForce account
        boolean salesforceEnabled = AccountUtils.getSalesforceAccount(getActivity()) != null;
        getView().findViewById(R.id.salesforce).setEnabled(salesforceEnabled);
        getView().findViewById(R.id.salesforce_enabled).setVisibility(salesforceEnabled ? View.VISIBLE : View.GONE);

        // Check if we have any custom Webhooks
        cursor = mDatabase.getWebhooks();
        webhooksEnabled = cursor.getCount() > 0;
        cursor.close();
        getView().findViewById(R.id.webhooks).setEnabled(webhooksEnabled);
        getView().findViewById(R.id.webhooks_enabled).setVisibility(webhooksEnabled ? View.VISIBLE : View.GONE);
    }

}
