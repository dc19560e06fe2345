/*
 * Shows the zaps stored in CardReaderDatabase as a list and keeps that list current. onCreate
 * starts a ZapierAsyncTask refresh, and updateZaps rereads the database when that task finishes.
 * While the activity is started, a ContentObserver on ZAPS_CONTENT_URI also rereads it on every
 * change. mZaps is the shared list that updateZaps refills and ZapsAdapter reads.
 * mRefreshAsyncTask both blocks a second refresh and decides which refresh menu item is shown, and
 * tapping a row opens ZapActivity for that zap.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.ZapierAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ZapierIntegrationActivity extends BaseActivity
        implements View.OnClickListener,
                   AdapterView.OnItemClickListener {

    /**
     * The Handler is bound to the thread that builds the activity, so onChange, and with it
     * updateZaps, runs there and may touch the views.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateZaps();
        }
    };
    private CardReaderDatabase mDatabase;
    private List<Zap> mZaps;
    private ZapsAdapter mAdapter;
    /**
     * Non-null exactly while a refresh task runs, from its onPreExecute to its onPostExecute.
     */
    private AsyncTask<Void, Void, Void> mRefreshAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zapier_integration);

        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.get_started).setOnClickListener(this);

        mDatabase = CardReaderDatabase.getInstance();
        mZaps = new ArrayList<Zap>();

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        mAdapter = new ZapsAdapter();
        list.setAdapter(mAdapter);

        // A refresh starts once per creation, not on every onStart; later refreshes come only from
        // the refresh menu item.
        refreshZaps();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Account fcAccount = AccountUtils.getFullContactAccount(this);
        // When AccountUtils returns no account, the activity closes without loading the list or
        // registering the observer.
        if (fcAccount == null) {
            finish();
        } else {
            // Reread here because the observer was unregistered while stopped, so changes made in
            // that time were not seen.
            updateZaps();
            getContentResolver().registerContentObserver(CardReaderDatabase.ZAPS_CONTENT_URI, true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart; onStart registers it again on return.
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zapier, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        MenuItem refreshProgressItem = menu.findItem(R.id.action_refresh_progress);

        // The two items swap: the refresh item shows while idle and the progress item shows while
        // a task runs.
        refreshItem.setVisible(mRefreshAsyncTask == null);
        refreshProgressItem.setVisible(mRefreshAsyncTask != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshZaps();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void refreshZaps() {
        // AsyncTask.execute calls onPreExecute on the calling thread before it returns, so
        // mRefreshAsyncTask is set by the time this method ends and a second call does nothing.
        if (mRefreshAsyncTask == null) {
            new ZapierAsyncTask(this) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mRefreshAsyncTask = this;
                    // Rebuilds the menu so that onPrepareOptionsMenu swaps in the progress item.
                    supportInvalidateOptionsMenu();
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    mRefreshAsyncTask = null;
                    supportInvalidateOptionsMenu();

                    // The list is reloaded from the database only after the task has finished.
                    updateZaps();
                }
            }.execute();
        }
    }

    /**
     * Rebuilds mZaps from scratch, so a zap removed from the database also leaves the list. With
     * no rows, the help link and the list are hidden and the no-zaps container is shown; with at
     * least one row it is the reverse.
     */
    private void updateZaps() {
        mZaps.clear();

        Cursor cursor = mDatabase.getZaps();
        while (cursor.moveToNext()) {
            mZaps.add(CardReaderDatabase.mapToZap(cursor));
        }
        cursor.close();

        mAdapter.notifyDataSetChanged();
        findViewById(R.id.help).setVisibility(mZaps.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(android.R.id.list).setVisibility(mZaps.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.container_no_zaps).setVisibility(mZaps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help:
            case R.id.get_started:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.zapier_help_url))));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's Zap for this row.
        Zap zap = (Zap)parent.getItemAtPosition(position);

        Intent intent = new Intent(this, ZapActivity.class);
        // ZapActivity receives the zap as its name and URL, not as its database id.
        intent.putExtra("com.telterel.cardreader.EXTRA.zap.name", zap.getName());
        intent.putExtra("com.telterel.cardreader.EXTRA.zap.url", zap.getUrl());
        startActivity(intent);
    }

    /**
     * Holds no data of its own and reads mZaps directly, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    protected class ZapsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mZaps.size();
        }

        @Override
        public Zap getItem(int position) {
            return mZaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the zaps' own ids, and onItemClick receives that value as id.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as it is, and only its label text is replaced.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_zap, parent, false);
            }
            Zap zap = getItem(position);

            TextView label = (TextView)convertView.findViewById(R.id.label);
            label.setText(zap.getName());

            return convertView;
        }
    }
}
