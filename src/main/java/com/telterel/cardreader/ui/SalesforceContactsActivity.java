/*
 * Lists contact fields from the local database in two sections, standard and then custom, each
 * under its own header row, and lets the user choose which fields are visible. While the activity
 * is started, mObserver watches the contacts content URI and rebuilds both lists on every change;
 * it is registered in onStart and removed in onStop. If AccountUtils.getFullContactAccount returns
 * null at start, the activity finishes instead. The refresh action runs a SalesforceDataAsyncTask
 * with LOAD_CONTACTS, and the non-null task field marks a refresh in progress. Ticking a row's
 * checkbox writes its visibility to the database and flips the in-memory Contact.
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
import com.telterel.cardreader.data.Contact;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.SalesforceUtils;

import java.util.ArrayList;
import java.util.List;

public class SalesforceContactsActivity extends BaseActivity {

    /**
     * Both lists are read directly by ContactsAdapter and are refilled in place rather than
     * replaced.
     */
    private List<Contact> mStandardFields;
    private List<Contact> mCustomFields;
    private ContactsAdapter mAdapter;
    private CardReaderDatabase mDatabase;
    private SalesforceDataAsyncTask mRefreshAsyncTask;
    /**
     * The Handler is built on the main thread during construction, so the rebuild in onChange runs
     * there and may touch the adapter.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateFieldsLists();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_contacts);
        mDatabase = CardReaderDatabase.getInstance();
        mStandardFields = new ArrayList<Contact>();
        mCustomFields = new ArrayList<Contact>();

        ListView listview = (ListView)findViewById(android.R.id.list);
        mAdapter = new ContactsAdapter();
        listview.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            // With no account nothing is loaded and the observer is not registered.
            updateFieldsLists();

            // Passing true also reports changes below the contacts URI, each of which rebuilds
            // both lists.
            this.getContentResolver().registerContentObserver(CardReaderDatabase.CONTACTS_CONTENT_URI,
                    true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Each row goes to exactly one list by isCustom; both lists are cleared first so repeated
     * rebuilds do not duplicate rows.
     */
    private void updateFieldsLists() {
        mStandardFields.clear();
        mCustomFields.clear();

        Cursor cursor = mDatabase.getContacts();
        while (cursor.moveToNext()) {
            Contact field = CardReaderDatabase.mapToContact(cursor);

            if (field.isCustom()) {
                mCustomFields.add(field);
            } else {
                mStandardFields.add(field);
            }
        }
        cursor.close();

        SalesforceUtils.sortAlphabetically(mStandardFields);
        SalesforceUtils.sortAlphabetically(mCustomFields);
        // Notifying after both sorts makes the list view draw only the final order.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salesforce_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshAction = menu.findItem(R.id.action_refresh);
        MenuItem refreshProgress = menu.findItem(R.id.action_refresh_progress);
        refreshAction.setVisible(mRefreshAsyncTask == null);
        refreshProgress.setVisible(mRefreshAsyncTask != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The null check stops a second refresh from starting while one runs.
                if (mRefreshAsyncTask == null) {
                    mRefreshAsyncTask = new SalesforceDataAsyncTask(this) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            supportInvalidateOptionsMenu();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Cleared before invalidating so onPrepareOptionsMenu shows the
                            // refresh item again.
                            mRefreshAsyncTask = null;
                            supportInvalidateOptionsMenu();
                        }
                    };
                    mRefreshAsyncTask.execute(SalesforceDataAsyncTask.LOAD_CONTACTS);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Flattens the two lists into one sequence: position 0 is the standard header, then S standard
     * rows, then the custom header at S + 1, then the custom rows.
     */
    protected class ContactsAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Both headers are always counted, so with two empty lists the count is 2.
            return 1 + mStandardFields.size() + 1 + mCustomFields.size();
        }

        /**
         * Valid only for non-header positions; with S = 3 standard rows, position 2 maps to
         * standard index 1 and position 5 maps to custom index 5 - 2 - 3 = 0.
         */
        @Override
        public Contact getItem(int position) {
            return position < mStandardFields.size() + 1 ? mStandardFields.get(position - 1) : mCustomFields.get(position - 2 - mStandardFields.size());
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
            // Type 0 is a header at position 0 or S + 1; type 1 is a field row, so a recycled view
            // always matches its layout.
            return ((position == 0) || (position == mStandardFields.size() + 1)) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if (null == convertView) {
                if (viewType == 0) {
                    convertView = getLayoutInflater().inflate(R.layout.item_listview_header, parent, false);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
            }

            if (viewType == 0) {
                TextView label = (TextView) convertView.findViewById(R.id.label);
                // Position 0 is the standard header; the only other header is the custom one.
                label.setText((position == 0) ? R.string.salesforce_fields_standard : R.string.salesforce_fields_custom);
            } else {
                Contact contactItem = getItem(position);

                TextView label = (TextView) convertView.findViewById(R.id.label);
                label.setText(contactItem.getLabel());

                CheckBox visible = (CheckBox) convertView.findViewById(R.id.checkbox);
                // Required fields always show as checked and are disabled, so they cannot be
                // hidden from this screen.
                visible.setChecked(!contactItem.isHidden() || contactItem.isRequired());
                visible.setEnabled(!contactItem.isRequired());
                // The position is stored on the checkbox because this one listener is shared by
                // every row and rows are recycled.
                visible.setTag(position);
                visible.setOnClickListener(this);

                View required = convertView.findViewById(R.id.required);
                required.setVisibility(contactItem.isRequired() ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Recovers the row from the tag; a view with no tag is ignored.
            Integer position = (Integer) v.getTag();
            if (position != null) {
                Contact item = getItem(position);
                // The hidden flag read before the flip is passed as the new visible value, so a
                // hidden field becomes visible and a visible one hidden; the flip after it keeps
                // the in-memory Contact in step with the row.
                mDatabase.setContactVisible(item.getName(), item.isHidden());
                item.setHidden(!item.isHidden());
            }
        }
    }
}
