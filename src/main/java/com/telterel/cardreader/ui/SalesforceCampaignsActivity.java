/*
 * Shows the campaigns stored in the local database as a list sorted by name, with a checkbox that
 * stores a show-campaigns preference. While the activity is started, mObserver watches the
 * campaigns content URI and reloads the whole list on every change; it is registered in onStart
 * and removed in onStop. If AccountUtils.getFullContactAccount returns null at start, the activity
 * finishes instead of loading. The refresh menu action runs a SalesforceDataAsyncTask with
 * LOAD_CAMPAIGNS, and the non-null task field marks a refresh in progress, which swaps the refresh
 * item for a progress item.
 */
package com.telterel.cardreader.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Campaign;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.SalesforceUtils;

import java.util.ArrayList;
import java.util.List;

public class SalesforceCampaignsActivity extends BaseActivity {

    /**
     * Backing list read directly by CampaignsAdapter; it is created once and refilled in place, so
     * the adapter always sees this same instance.
     */
    private List<Campaign> mCampaigns;
    private CampaignsAdapter mAdapter;
    private CardReaderDatabase mDatabase;
    private Preferences mPreferences;
    private SalesforceDataAsyncTask mRefreshAsyncTask;
    /**
     * The Handler is built while the activity is constructed on the main thread, so onChange runs
     * there and may safely touch the adapter.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateCampaignsLists();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);

        setContentView(R.layout.activity_salesforce_campaigns);
        mDatabase = CardReaderDatabase.getInstance();
        mCampaigns = new ArrayList<Campaign>();

        ListView listview = (ListView)findViewById(android.R.id.list);
        mAdapter = new CampaignsAdapter();
        listview.setAdapter(mAdapter);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_show_campaigns);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        checkBox.setChecked(mPreferences.getShowCampaigns());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.setShowCampaigns(isChecked);
            }
        });
    }

    /**
     * Rebuilds the list from a fresh cursor; clearing first keeps repeated calls from onStart and
     * from every observer change from duplicating rows.
     */
    private void updateCampaignsLists() {
        mCampaigns.clear();

        Cursor cursor = mDatabase.getCampaigns();
        while (cursor.moveToNext()) {
            mCampaigns.add(CardReaderDatabase.mapToCampaign(cursor));
        }
        cursor.close();

        // Sorting happens before the notify so the list view only ever draws the sorted order.
        SalesforceUtils.sortCampaignsAlphabetically(mCampaigns);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With no account nothing is loaded and the observer is not registered.
        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            updateCampaignsLists();

            // Passing true also reports changes to URIs below the campaigns URI, and each report
            // reloads the full list.
            this.getContentResolver().registerContentObserver(CardReaderDatabase.CAMPAIGNS_CONTENT_URI,
                    true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no reloads run while the activity is stopped.
        this.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salesforce_campaigns, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshAction = menu.findItem(R.id.action_refresh);
        MenuItem refreshProgress = menu.findItem(R.id.action_refresh_progress);
        // A non-null mRefreshAsyncTask means a refresh is running: only the progress item shows
        // until it clears.
        refreshAction.setVisible(mRefreshAsyncTask == null);
        refreshProgress.setVisible(mRefreshAsyncTask != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The null check stops a second refresh from starting while one is still running.
                if (mRefreshAsyncTask == null) {
                    mRefreshAsyncTask = new SalesforceDataAsyncTask(this) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Invalidating makes the framework call onPrepareOptionsMenu again,
                            // which now shows the progress item.
                            supportInvalidateOptionsMenu();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The field must be cleared before invalidating, or
                            // onPrepareOptionsMenu would still see a running task and keep the
                            // progress item.
                            mRefreshAsyncTask = null;
                            supportInvalidateOptionsMenu();
                        }
                    };
                    // The list is not updated here; it only reloads through mObserver when the
                    // campaigns data changes.
                    mRefreshAsyncTask.execute(SalesforceDataAsyncTask.LOAD_CAMPAIGNS);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Reads mCampaigns directly, so it must be notified after each rebuild; the row position
     * serves as the item id.
     */
    protected class CampaignsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCampaigns.size();
        }

        @Override
        public Campaign getItem(int position) {
            return mCampaigns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Recycled rows are reused and only rebound; a new row is inflated only when none
                // is offered.
                convertView = getLayoutInflater().inflate(R.layout.item_campaign, parent, false);
            }
            Campaign campaignItem = getItem(position);
            TextView label = (TextView)convertView.findViewById(R.id.label);
            label.setText(campaignItem.getName());

            return convertView;
        }
    }
}
