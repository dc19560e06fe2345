/*
 * Shows the Salesforce accounts stored in the local database, sorted by name, and a checkbox that
 * saves the show-accounts preference. The list is rebuilt in onStart and whenever the content
 * observer reports a change under ACCOUNTS_CONTENT_URI. The observer is registered in onStart and
 * removed in onStop, so the list follows changes only while the screen is visible. The refresh
 * menu item starts a SalesforceDataAsyncTask that loads accounts, and while it runs the menu shows
 * a progress item instead.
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
import com.telterel.cardreader.data.Account;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.SalesforceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with list of SalesForce accounts
 */
public class SalesforceAccountsActivity  extends BaseActivity {

    /**
     * Backing list of the adapter; it is cleared and refilled in place so the adapter keeps
     * reading the same instance.
     */
    private List<Account> mAccounts;
    private AccountsAdapter mAdapter;
    private CardReaderDatabase mDatabase;
    /**
     * The Handler is built on the thread that constructs the activity, normally the main thread,
     * so onChange can safely touch the list and adapter.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateAccountsLists();
        }
    };
    private Preferences mPreferences;
    /**
     * Non-null exactly while a refresh runs; it decides which menu item is visible and blocks a
     * second refresh.
     */
    private SalesforceDataAsyncTask mRefreshAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_salesforce_accounts);

        mDatabase = CardReaderDatabase.getInstance();
        mAccounts = new ArrayList<Account>();

        ListView listview = (ListView) findViewById(android.R.id.list);
        mAdapter = new AccountsAdapter();
        listview.setAdapter(mAdapter);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_show_accounts);
        // The checkbox starts from the stored value, and each toggle is written at once; this
        // screen reads it back nowhere else.
        checkBox.setChecked(mPreferences.getShowAccounts());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.setShowAccounts(isChecked);
            }
        });
    }

    /**
     * Rebuilds the whole list: clear, map every cursor row to an Account, close the cursor, sort
     * by name, then notify the adapter. An empty table gives an empty list.
     */
    private void updateAccountsLists() {
        mAccounts.clear();
        Cursor cursor = mDatabase.getAccounts();
        while (cursor.moveToNext()) {
            mAccounts.add(CardReaderDatabase.mapToAccount(cursor));
        }
        cursor.close();
        SalesforceUtils.sortAccountsAlphabetically(mAccounts);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If no FullContact account - close the screen
        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            updateAccountsLists();
            // notifyForDescendants is true, so changes reported on child URIs of the accounts URI
            // also trigger a reload.
            getContentResolver().registerContentObserver(CardReaderDatabase.ACCOUNTS_CONTENT_URI, true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.salesforce_accounts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        MenuItem progress = menu.findItem(R.id.action_refresh_progress);
        // Exactly one of the two items is visible: refresh when idle, progress while the task
        // runs.
        refresh.setVisible(mRefreshAsyncTask == null);
        progress.setVisible(mRefreshAsyncTask != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A tap while a refresh is running is ignored but still counts as handled.
                if (mRefreshAsyncTask == null) {
                    mRefreshAsyncTask = new SalesforceDataAsyncTask(this) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Invalidating the menu makes onPrepareOptionsMenu run again, which
                            // swaps the refresh item for the progress item.
                            supportInvalidateOptionsMenu();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The field is cleared before the menu is invalidated, so
                            // onPrepareOptionsMenu sees the task as finished and shows refresh
                            // again.
                            mRefreshAsyncTask = null;
                            supportInvalidateOptionsMenu();
                        }
                    };
                    mRefreshAsyncTask.execute(SalesforceDataAsyncTask.LOAD_ACCOUNTS);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected class AccountsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAccounts.size();
        }

        @Override
        public Account getItem(int position) {
            return mAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ID is just the position, so it does not stay the same for an account after the
            // list is reloaded and sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its label text is replaced with the account
            // name.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_account, parent, false);
            }

            Account account = getItem(position);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            label.setText(account.getName());

            return convertView;
        }
    }
}
