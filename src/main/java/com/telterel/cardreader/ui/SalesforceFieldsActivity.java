/*
 * Lists the stored Salesforce fields in two alphabetical sections, standard then custom, each
 * under a header row, and lets the user tick which ones are shown. updateFieldsLists rebuilds both
 * lists from CardReaderDatabase on start and whenever the fields content URI reports a change, and
 * FieldsAdapter lays out its rows from those same two lists. A checkbox click writes the new
 * visibility to the database and flips the in-memory Field. The refresh menu item runs a
 * SalesforceDataAsyncTask that loads fields, and a progress item replaces it while the task runs.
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
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.SalesforceUtils;

import java.util.ArrayList;
import java.util.List;

public class SalesforceFieldsActivity extends BaseActivity {

    /**
     * Built with a Handler while the activity is being constructed, so onChange is posted to the
     * UI thread's looper and can touch the lists and adapter directly.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateFieldsLists();
        }
    };

    /**
     * Both lists are allocated once in onCreate and then only cleared and refilled in place, so
     * the adapter always reads the current contents.
     */
    private List<Field> mStandardFields;
    private List<Field> mCustomFields;

    private CardReaderDatabase mDatabase;

    /**
     * Non-null exactly while a refresh task is in flight; both the menu setup and the refresh
     * click depend on this.
     */
    private SalesforceDataAsyncTask mRefreshAsyncTask;

    private FieldsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_fields);
        mDatabase = CardReaderDatabase.getInstance();
        mStandardFields = new ArrayList<Field>();
        mCustomFields = new ArrayList<Field>();

        ListView listview = (ListView) findViewById(android.R.id.list);
        mAdapter = new FieldsAdapter();
        listview.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With no account from getFullContactAccount, the screen closes before it loads data or
        // registers the observer.
        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            updateFieldsLists();

            // The true flag also delivers changes for URIs below FIELDS_CONTENT_URI; this
            // registration is paired with the unregister in onStop, so updates arrive only while
            // the activity is started.
            getContentResolver().registerContentObserver(CardReaderDatabase.FIELDS_CONTENT_URI, true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    private void updateFieldsLists() {
        // Clearing first means a database with no rows leaves both sections empty, though their
        // headers remain.
        mStandardFields.clear();
        mCustomFields.clear();
        Cursor cursor = mDatabase.getFields();

        while (cursor.moveToNext()) {
            Field f = CardReaderDatabase.mapToField(cursor);
            if (f.isCustom()) {
                mCustomFields.add(f);
            } else {
                mStandardFields.add(f);
            }
        }
        cursor.close();

        SalesforceUtils.sortAlphabetically(mStandardFields);
        SalesforceUtils.sortAlphabetically(mCustomFields);

        // Called only after both lists are filled and sorted, so the list is never drawn from a
        // half-built state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salesforce_fields, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        MenuItem refreshProgressItem = menu.findItem(R.id.action_refresh_progress);

        // Exactly one of the two items is visible: refresh when idle, progress while a task runs.
        refreshItem.setVisible(mRefreshAsyncTask == null);
        refreshProgressItem.setVisible(mRefreshAsyncTask != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:

                // Taps while a refresh is in flight are ignored, so this screen runs at most one
                // task at a time.
                if (mRefreshAsyncTask == null) {
                    mRefreshAsyncTask = new SalesforceDataAsyncTask(this) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Rebuilds the menu so onPrepareOptionsMenu sees the now non-null task
                            // and shows the progress item.
                            supportInvalidateOptionsMenu();
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // Cleared before the menu is rebuilt, so the refresh item comes back.
                            mRefreshAsyncTask = null;
                            supportInvalidateOptionsMenu();
                        }
                    };

                    mRefreshAsyncTask.execute(SalesforceDataAsyncTask.LOAD_FIELDS);
                }

                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Rows run header, standard fields, header, custom fields. With 3 standard and 2 custom
     * fields, position 0 is a header, 1 to 3 map to standard indices 0 to 2, 4 is the custom
     * header, and 5 to 6 map to custom indices 0 to 1.
     */
    protected class FieldsAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Both headers are always counted, so two empty lists still give 2 rows.
            return 1 + mStandardFields.size() + 1 + mCustomFields.size();
        }

        @Override
        public Field getItem(int position) {
            // getView and onClick call this only for field rows. With 3 standard fields, position
            // 5 is not below 4, so it reads custom index 5 - 2 - 3 = 0.
            return position < mStandardFields.size() + 1 ? mStandardFields.get(position
                    - 1) : mCustomFields.get(position - 2 - mStandardFields.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a header (position 0, or the row after the last standard field) and type 1
            // is a field row. Because getViewTypeCount reports 2, ListView recycles each type
            // separately, so getView can reuse convertView without checking its layout.
            return position == 0 || position == mStandardFields.size() + 1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            int viewType = getItemViewType(position);

            if (convertView == null) {
                if (viewType == 0) {
                    view = getLayoutInflater().inflate(R.layout.item_listview_header, parent,
                            false);
                } else {
                    view = getLayoutInflater().inflate(R.layout.item_field, parent, false);
                }
            } else {
                view = convertView;
            }

            if (viewType == 0) {
                TextView label = (TextView) view.findViewById(R.id.label);
                label.setText(position == 0 ? R.string.salesforce_fields_standard : R.string.salesforce_fields_custom);
            } else {
                Field item = getItem(position);

                TextView label = (TextView) view.findViewById(R.id.label);
                label.setText(item.getLabel());

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                // Required fields always show as checked and cannot be toggled, whatever their
                // hidden flag.
                checkBox.setChecked(!item.isHidden() || item.isRequired());
                checkBox.setEnabled(!item.isRequired());

                // The row position travels in the tag because one listener serves every recycled
                // checkbox.
                checkBox.setTag(position);
                checkBox.setOnClickListener(this);

                View requiredView = view.findViewById(R.id.required);
                requiredView.setVisibility(item.isRequired() ? View.VISIBLE : View.GONE);
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            if (position != null) {
                Field f = getItem(position);
                // The current hidden flag is passed as the new visible value, so a hidden field
                // becomes visible and the reverse. The local flag is then flipped so the row
                // matches without waiting for a reload.
                mDatabase.setFieldVisible(f.getName(), f.isHidden());
                f.setHidden(!f.isHidden());
            }
        }
    }
}
