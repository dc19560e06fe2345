/*
 * Shows the user's stored business cards as a list grouped by transcription status, and lets the
 * user filter, search, photograph new cards, delete cards and export them to a Google account. A
 * loader fills mAllCards. filterCards narrows that map by status group and by exportability into
 * mFilteredCards. onSearch then narrows it by text and hands the result to the adapter. Edit mode
 * (delete or export) switches the adapter to checkable rows and shows the actions bar. Both the
 * bar and the context menu put their target cards into mActionSelectedCards before delete or
 * export runs. Camera, gallery, account-picker and single-card export results all come back
 * through onActivityResult and are told apart by their request code.
 */
package com.telterel.cardreader.ui;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.CameraUIUtils;
import com.telterel.cardreader.utils.CardsLoader;
import com.telterel.cardreader.utils.DataUtils;
import com.telterel.cardreader.utils.EmailVCardUtils;
import com.telterel.cardreader.utils.ExportCardUtils;
import com.telterel.cardreader.utils.UIUtils;
import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class CardsActivity
        extends BaseActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<TreeMap<TranscriptionStatus.Group, List<Card>>> {

    /**
     * Bundle key that keeps the camera output Uri across activity recreation, so the result of the
     * native camera can still be found after this activity is rebuilt.
     */
    public static final String KEY_CAMERA_OUTPUT_URI = "com.telterel.cardreader.KEY.camera.output.uri";

    private static final String TAG = CardsActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult switches on these, so each value
     * must stay distinct.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE_NATIVE = 1;
    private static final int REQUEST_CODE_TAKE_PICTURE_APP = 2;
    private static final int REQUEST_CODE_TAKE_PICTURE_GALLERY = 3;
    private static final int REQUEST_CODE_UPLOAD_CARD = 4;
    private static final int REQUEST_CODE_PICK_ACCOUNT = 5;
    private static final int REQUEST_CODE_EXPORT_CARD = 6;

    private Preferences mPreferences;
    private CardReaderDatabase mDatabase;
    private CardsAdapter mCardsAdapter;

    private ViewGroup mFilterContainer;
    private ViewGroup mActionsContainer;
    private TextView mSelectAll;
    private TextView mDelete;
    private TextView mExport;

    /**
     * Uri returned by the camera launcher; the native camera result carries no data, so this saved
     * value is the only way to find the picture it took.
     */
    private Uri mCameraOutputUri;

    /**
     * Trimmed text of the search box; null until the user first types.
     */
    private String mSearchString;

    /**
     * Every loaded card keyed by status group; the TreeMap orders groups by the group type's
     * natural ordering, which sets the list order.
     */
    private TreeMap<TranscriptionStatus.Group, List<Card>> mAllCards;
    /**
     * mAllCards narrowed by the selected status group and, in export mode, by exportability;
     * filterCards may replace this instance, not just refill it.
     */
    private TreeMap<TranscriptionStatus.Group, List<Card>> mFilteredCards;
    /**
     * Total number of cards across all groups; this, not the group count, decides whether the
     * filter bar is shown.
     */
    private int mAllCardsCount;
    /**
     * Status group chosen in the filter bar, or null for all groups.
     */
    private TranscriptionStatus.Group mSelectedFilterGroup;
    /**
     * True only while edit mode was entered for export; limits the list to cards with contact info
     * that have no export date.
     */
    private boolean mFilterExportableOnly;

    /**
     * Cards that the next delete or export acts on; the bulk actions and the context menu both
     * refill it first.
     */
    private List<Card> mActionSelectedCards = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = new Preferences(this);

        setContentView(R.layout.activity_cards);

        // Filter bar
        mFilterContainer = (ViewGroup) findViewById(R.id.container_filter);

        // Actions bar
        mActionsContainer = (ViewGroup) findViewById(R.id.container_actions);
        mSelectAll = (TextView) findViewById(R.id.action_select_all);
        mDelete = (TextView) findViewById(R.id.action_delete);
        mExport = (TextView) findViewById(R.id.action_export);

        mSelectAll.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mExport.setOnClickListener(this);

        // Search
        findViewById(R.id.clear_search).setOnClickListener(this);

        findViewById(R.id.camera).setOnClickListener(this);

        // Filter bar click listeners
        findViewById(R.id.option_filter_added).setOnClickListener(this);
        findViewById(R.id.option_filter_not_added).setOnClickListener(this);
        findViewById(R.id.option_filter_queued).setOnClickListener(this);
        findViewById(R.id.option_filter_transcribing).setOnClickListener(this);

        // List view
        ListView list = (ListView) findViewById(android.R.id.list);
        // A tap outside edit mode opens the details screen and passes only the card id, so the
        // details screen looks the card up again by that id.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CardsActivity.this, CardDetailsActivity.class);

                Card card = (Card) parent.getItemAtPosition(position);
                intent.putExtra("com.telterel.cardreader.EXTRA.card.id", card.getId());

                startActivity(intent);
            }
        });
        // Long-press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The database is a shared instance; it is handed to the loader and used here for deletes
        // and export-date updates.
        mDatabase = CardReaderDatabase.getInstance();
        mCardsAdapter = new CardsAdapter(this);
        list.setAdapter(mCardsAdapter);

        // Cards trees
        mAllCards = new TreeMap<>();
        mFilteredCards = new TreeMap<>();

        // Search listener
        EditText searchInput = (EditText) findViewById(R.id.search);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only input counts as empty, so "  " shows every card
                // and hides the clear button, and " Ann " searches for "Ann".
                mSearchString = s.toString().trim();
                onSearch();

                findViewById(R.id.clear_search).setVisibility(mSearchString.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        // Starts or reconnects loader 0; results arrive in onLoadFinished, which may run again
        // each time the loader delivers new data.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<TreeMap<TranscriptionStatus.Group, List<Card>>> onCreateLoader(int id, Bundle args) {
        return new CardsLoader(this, mDatabase);
    }

    /**
     * Copies the loaded map into mAllCards rather than keeping a reference, then recounts the
     * cards; for example, groups holding 10 and 20 cards give mAllCardsCount 30, which is enough
     * to show the filter bar.
     */
    @Override
    public void onLoadFinished(Loader<TreeMap<TranscriptionStatus.Group, List<Card>>> loader,
                               TreeMap<TranscriptionStatus.Group, List<Card>> data) {
        mAllCards.clear();
        mAllCards.putAll(data);
        mAllCardsCount = 0;
        for (List<Card> cards : data.values()) {
            mAllCardsCount += cards.size();
        }
        updateCardLists();
    }

    @Override
    public void onLoaderReset(Loader<TreeMap<TranscriptionStatus.Group, List<Card>>> loader) {
        mAllCards.clear();
        updateCardLists();
    }

    /**
     * Refilters, then swaps between the empty layout and the list; the check is on the number of
     * groups in mAllCards, so any group present shows the list.
     */
    private void updateCardLists() {
        filterCards();

        // Toggle lists and empty layout
        if (mAllCards.size() > 0) {
            findViewById(R.id.container_empty).setVisibility(View.GONE);
            findViewById(R.id.container_cards).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.container_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.container_cards).setVisibility(View.GONE);
        }

        // Update filter bar
        updateFilterBar();
    }

    /**
     * The filter bar is hidden while a search is active or in edit mode, and also when there are
     * fewer than 25 cards in total.
     */
    private void updateFilterBar() {
        if (!TextUtils.isEmpty(mSearchString) || mCardsAdapter.isEditMode()) {
            mFilterContainer.setVisibility(View.GONE);
        } else {
            // display the filter only if the card count is at least 25
            if (mAllCardsCount < 25) {
                mFilterContainer.setVisibility(View.GONE);
                if (mSelectedFilterGroup != null) {
                    // reset the filter to NULL
                    mSelectedFilterGroup = null;
                    filterCards();
                }
            } else {
                mFilterContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs in three stages: by status group, then, in export mode, by exportability, and last by
     * search text through onSearch. Any change to the group, the export flag or the loaded data
     * must come through here so all stages stay in step.
     */
    private void filterCards() {
        // Filter by status
        mFilteredCards.clear();
        // A selected group with no loaded cards yields an empty map rather than a null entry.
        if (mSelectedFilterGroup != null) {
            if (mAllCards.get(mSelectedFilterGroup) != null) {
                mFilteredCards.put(mSelectedFilterGroup, mAllCards.get(mSelectedFilterGroup));
            }
        } else {
            // putAll copies the list references, so with no group filter mFilteredCards shares its
            // List objects with mAllCards.
            mFilteredCards.putAll(mAllCards);
        }

        // Filter by exportable (cards with contact info, which are not exported)
        if (mFilterExportableOnly) {
            TreeMap<TranscriptionStatus.Group, List<Card>> exportableCards = new TreeMap<>();

            for (List<Card> cards : mFilteredCards.values()) {
                for (Card card : cards) {
                    if (card.getExportDate() == null && card.getContactInfo() != null) {
                        List<Card> filteredCards = exportableCards.get(card.getStatus().getGroup());
                        if (filteredCards == null) {
                            filteredCards = new ArrayList<>();
                            exportableCards.put(card.getStatus().getGroup(), filteredCards);
                        }
                        filteredCards.add(card);
                    }
                }
            }

            mFilteredCards = exportableCards;
        }

        onSearch();
    }

    /**
     * Without the app's account the screen can't work, so it closes. Otherwise it refilters on
     * each start so the list shows current state after returning from other screens.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        } else {
            updateCardLists();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.camera:
                // Keeps the Uri the launcher returns; onActivityResult needs it when the native
                // camera finishes.
                mCameraOutputUri = CameraUIUtils.launchPreferedCamera(this, REQUEST_CODE_TAKE_PICTURE_NATIVE, REQUEST_CODE_TAKE_PICTURE_APP);
                break;

            case R.id.clear_search:
                EditText search = (EditText) findViewById(R.id.search);
                // Clearing the text fires afterTextChanged, which resets mSearchString and reruns
                // the search.
                search.setText("");
                break;

            // Each filter icon toggles its group through updateFilterSelection; refiltering must
            // follow, because the selection alone does not change the list.
            case R.id.option_filter_added:
                updateFilterSelection(TranscriptionStatus.Group.ADDED);
                filterCards();
                break;

            case R.id.option_filter_not_added:
                updateFilterSelection(TranscriptionStatus.Group.NOT_ADDED);
                filterCards();
                break;

            case R.id.option_filter_queued:
                updateFilterSelection(TranscriptionStatus.Group.PENDING);
                filterCards();
                break;

            case R.id.option_filter_transcribing:
                updateFilterSelection(TranscriptionStatus.Group.PROCESSING);
                filterCards();
                break;

            case R.id.action_select_all:
                // Marks every row the adapter holds, which after filtering and search may be fewer
                // than all loaded cards.
                mCardsAdapter.selectAll();
                mCardsAdapter.notifyDataSetChanged();
                break;

            case R.id.action_delete:
                // Rebuilds the selection from the adapter's checked rows. With nothing checked, no
                // dialog opens.
                updateActionSelectedCards();
                if (mActionSelectedCards.size() > 0) {
                    showAlertDelete();
                }
                break;

            case R.id.action_export:
                updateActionSelectedCards();
                if (mActionSelectedCards.size() > 0) {
                    exportCards();
                }
                break;
        }
    }

    /**
     * Turns the adapter's checked state, keyed by card id, into Card objects. Only cards in the
     * adapter's current map can be found, so a checked id that a filter or search has since hidden
     * is skipped.
     */
    private void updateActionSelectedCards() {
        mActionSelectedCards.clear();

        SparseBooleanArray checkedItems = mCardsAdapter.getCheckedItemIDs();
        TreeMap<TranscriptionStatus.Group, List<Card>> cards = mCardsAdapter.getCards();

        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                int cardId = checkedItems.keyAt(i);

                // stop at the first card with this id
                search:
                for (List<Card> cardlist : cards.values()) {
                    for (Card card : cardlist) {
                        if (card.getId() == cardId) {
                            mActionSelectedCards.add(card);
                            break search;
                        }
                    }
                }
            }
        }
    }

    /**
     * Selecting the group that is already selected clears it. For example, tapping ADDED twice
     * goes from ADDED back to null, and every icon returns to its unselected drawable.
     */
    private void updateFilterSelection(TranscriptionStatus.Group group) {
        mSelectedFilterGroup = (mSelectedFilterGroup == group) ? null : group;

        boolean isAddedSelected = (mSelectedFilterGroup == TranscriptionStatus.Group.ADDED);
        boolean isNotAddedSelected = (mSelectedFilterGroup == TranscriptionStatus.Group.NOT_ADDED);
        boolean isQueuedSelected = (mSelectedFilterGroup == TranscriptionStatus.Group.PENDING);
        boolean isTranscribingSelected = (mSelectedFilterGroup == TranscriptionStatus.Group.PROCESSING);

        ((ImageView) findViewById(R.id.option_filter_added)).setImageResource(isAddedSelected ? R.drawable.ic_status_added_selected : R.drawable.ic_status_added);
        ((ImageView) findViewById(R.id.option_filter_not_added)).setImageResource(isNotAddedSelected ? R.drawable.ic_status_not_added_selected : R.drawable.ic_status_not_added);
        ((ImageView) findViewById(R.id.option_filter_queued)).setImageResource(isQueuedSelected ? R.drawable.ic_status_pending_selected : R.drawable.ic_status_pending);
        ((ImageView) findViewById(R.id.option_filter_transcribing)).setImageResource(isTranscribingSelected ? R.drawable.ic_status_transcribing_selected : R.drawable.ic_status_transcribing);
    }

    /**
     * Inflates the per-card menu. Export, edit and email vCard are visible only for cards in the
     * ADDED group, or for the one status CALLBACK_MADE_SOURCE_UNPROCESSABLE. Delete visibility is
     * left to the menu resource.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        ListView list = (ListView) view;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Card card = (Card) list.getItemAtPosition(info.position);

        getMenuInflater().inflate(R.menu.card_context_menu, menu);

        if (card.getStatus().getGroup().equals(TranscriptionStatus.Group.ADDED)
                || card.getStatus().equals(TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE)) {
            menu.findItem(R.id.action_export).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(true);
            menu.findItem(R.id.action_email_vcard).setVisible(true);
        } else {
            menu.findItem(R.id.action_export).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_email_vcard).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Gets the card from the list by the long-pressed position, so this uses the adapter's
        // current contents.
        ListView list = (ListView) findViewById(android.R.id.list);
        Card card = (Card) list.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.action_delete:
                // A context action replaces any earlier selection with this one card. The
                // single-card export result later reads index 0 of this list.
                mActionSelectedCards.clear();
                mActionSelectedCards.add(card);
                showAlertDelete();
                break;

            case R.id.action_export:
                mActionSelectedCards.clear();
                mActionSelectedCards.add(card);
                exportCards();
                break;

            case R.id.action_edit:
                Intent intent = new Intent(this, EditCardActivity.class);
                intent.putExtra("com.telterel.cardreader.EXTRA.card.id", card.getId());
                startActivity(intent);
                break;

            case R.id.action_email_vcard:
                EmailVCardUtils.emailVCard(this, card);
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cards, menu);
        return true;
    }

    /**
     * Three menu groups swap with edit mode; the group that needs cards is shown only when the
     * adapter is non-empty and not in edit mode. The gallery item is hidden unless the native
     * camera mode preference is on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.actions_mode_default, !mCardsAdapter.isEditMode());
        menu.setGroupVisible(R.id.actions_mode_default_with_cards, !mCardsAdapter.isEmpty() && !mCardsAdapter.isEditMode());
        menu.setGroupVisible(R.id.actions_mode_edit, mCardsAdapter.isEditMode());

        if (!mPreferences.getCameraModeNative()) {
            menu.findItem(R.id.action_images).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            // The overflow delete and export items don't act at once; they enter edit mode so the
            // user can check cards first, and the actions bar then runs the action.
            case R.id.action_delete:
                enterEditMode(true);
                break;

            case R.id.action_export:
                enterEditMode(false);
                break;

            case R.id.action_camera:
                mCameraOutputUri = CameraUIUtils.launchPreferedCamera(this, REQUEST_CODE_TAKE_PICTURE_NATIVE, REQUEST_CODE_TAKE_PICTURE_APP);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_images:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE_GALLERY);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_cancel:
                exitEditMode();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Turns on checkable rows and shows the actions bar with only the button for the chosen
     * action. Export mode also limits the list to exportable cards. updateFilterBar runs after
     * edit mode is set, so the filter bar is hidden.
     */
    private void enterEditMode(boolean isDelete) {
        mCardsAdapter.setEditMode(true);
        mCardsAdapter.notifyDataSetChanged();

        if (!isDelete) {
            mFilterExportableOnly = true;
            filterCards();
        }

        mActionsContainer.setVisibility(View.VISIBLE);
        updateFilterBar();

        mExport.setVisibility(isDelete ? View.GONE : View.VISIBLE);
        mDelete.setVisibility(isDelete ? View.VISIBLE : View.GONE);

        // Rebuilds the options menu so onPrepareOptionsMenu swaps to the edit group.
        supportInvalidateOptionsMenu();
    }

    /**
     * Undoes enterEditMode. It refilters only if the export filter was on, so leaving delete mode
     * does no needless refilter.
     */
    private void exitEditMode() {
        mCardsAdapter.setEditMode(false);
        mCardsAdapter.notifyDataSetChanged();

        if (mFilterExportableOnly) {
            mFilterExportableOnly = false;
            filterCards();
        }

        mActionsContainer.setVisibility(View.GONE);
        updateFilterBar();

        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // The native camera writes to the Uri given at launch, so the saved mCameraOutputUri
            // is used rather than the result intent.
            case REQUEST_CODE_TAKE_PICTURE_NATIVE:
                if (resultCode == RESULT_OK && mCameraOutputUri != null) {
                    onImageUri(mCameraOutputUri, false);
                }
                break;

            // The in-app camera and the gallery both return the picture Uri in the result data;
            // the flag tells the edit screen whether it came from the gallery.
            case REQUEST_CODE_TAKE_PICTURE_APP:
                if (resultCode == RESULT_OK) {
                    onImageUri(data.getData(), false);
                }
                break;

            case REQUEST_CODE_TAKE_PICTURE_GALLERY:
                if (resultCode == RESULT_OK) {
                    onImageUri(data.getData(), true);
                }
                break;

            // Saves the picked account name and retries the export. exportCards should now find
            // the account and show the confirmation dialog.
            case REQUEST_CODE_PICK_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    mPreferences.setExportAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    exportCards();
                }
                break;

            // Only the single-card export path starts an activity with this code, so the exported
            // card is the first and only entry of mActionSelectedCards. On success its export date
            // is set and saved.
            case REQUEST_CODE_EXPORT_CARD:
                if (resultCode == RESULT_OK) {
                    mActionSelectedCards.get(0).setExportDate(new Date());
                    mDatabase.updateCard(mActionSelectedCards.get(0));
                    UIUtils.showExportResultToast(this, true);
                } else {
                    UIUtils.showExportResultToast(this, false);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Hands the image to the edit screen with the upload request code. No branch of
     * onActivityResult here handles that code, so its result goes to the superclass.
     */
    private void onImageUri(Uri uri, boolean fromGallery) {
        Intent intent = new Intent(this, EditCardActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra("com.telterel.cardreader.EXTRA.picture.taken.from.gallery", fromGallery);
        startActivityForResult(intent, REQUEST_CODE_UPLOAD_CARD);
    }

    /**
     * Matches the search text, upper-cased with the default locale, against the given, middle and
     * family names and then against each organization's title and name. Cards with no contact info
     * or no name never match. Matches are regrouped by status group. With an empty search,
     * mFilteredCards itself is shown.
     */
    private void onSearch() {
        TreeMap<TranscriptionStatus.Group, List<Card>> matches;

        if (!TextUtils.isEmpty(mSearchString)) {
            String search = mSearchString.toUpperCase(Locale.getDefault());

            matches = new TreeMap<>();

            for (List<Card> cardsList : mFilteredCards.values()) {
                for (Card card : cardsList) {

                    ContactInfo contactInfo = card.getContactInfo();
                    if (contactInfo != null && contactInfo.getName() != null) {
                        boolean hasMatch = false;

                        // Both sides are upper-cased, so matching ignores case. For example,
                        // search "ann" becomes "ANN" and matches family name "Hannon" as "HANNON".
                        String firstName = DataUtils.toUpperCase(contactInfo.getName().getGivenName());
                        String middleName = DataUtils.toUpperCase(contactInfo.getName().getMiddleName());
                        String lastName = DataUtils.toUpperCase(contactInfo.getName().getFamilyName());
                        if (DataUtils.contains(firstName, search) ||
                                DataUtils.contains(middleName, search) ||
                                DataUtils.contains(lastName, search)) {
                            hasMatch = true;
                        } else {
                            List<Organization> organizations = contactInfo.getOrganizations();
                            if (organizations != null) {
                                for (Organization organization : organizations) {
                                    String jobTitle = DataUtils.toUpperCase(organization.getTitle());
                                    String company = DataUtils.toUpperCase(organization.getName());

                                    if (DataUtils.contains(jobTitle, search) ||
                                            DataUtils.contains(company, search)) {
                                        // One matching organization is enough, so the loop stops
                                        // there.
                                        hasMatch = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hasMatch) {
                            List<Card> matchesCards = matches.get(card.getStatus().getGroup());
                            if (matchesCards == null) {
                                matchesCards = new ArrayList<>();
                                matches.put(card.getStatus().getGroup(), matchesCards);
                            }

                            matchesCards.add(card);
                        }
                    }
                }
            }
        } else {
            matches = mFilteredCards;
        }

        // Update search result layout and toggle lists and empty layouts
        updateFilterBar();

        mCardsAdapter.setCards(matches);
        mCardsAdapter.notifyDataSetChanged();

        // Rebuilds the options menu, because the visibility of the group that needs cards depends
        // on whether the adapter is now empty.
        supportInvalidateOptionsMenu();

        if (matches.isEmpty()) {
            TextView searchNoResultsFirstLine = (TextView) findViewById(R.id.search_no_results_first_text);
            TextView searchNoResultsSecondLine = (TextView) findViewById(R.id.search_no_results_second_text);

            // An empty result in export mode means no card is left to export, so the message says
            // so instead of the generic no-results text.
            if (mCardsAdapter.isEditMode() && mFilterExportableOnly) {
                searchNoResultsFirstLine.setText(R.string.cards_no_export_first_text);
                searchNoResultsSecondLine.setText(R.string.cards_no_export_second_text);
            } else {
                searchNoResultsFirstLine.setText(R.string.cards_no_result);
                searchNoResultsSecondLine.setText(null);
            }
        }

        findViewById(R.id.search_no_result_container).setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks before deleting. The selected count is passed twice: once to choose the plural form and
     * once as its format argument. On OK each card is marked deleted by id, and edit mode ends.
     * The loader is left to deliver the updated card set.
     */
    private void showAlertDelete() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_cards_delete_title))
                .setMessage(String.format(getResources().getQuantityString(R.plurals.dialog_cards_delete_message,
                        mActionSelectedCards.size(),
                        mActionSelectedCards.size())))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (Card card : mActionSelectedCards) {
                            mDatabase.markCardDeleted(card.getId());

                            // Dismiss the card's notification, if any
                            cancelNotification(card.getId());
                        }

                        exitEditMode();
                    }
                })
                .show();
    }

    /**
     * Confirms and runs the export. One card goes through exportSingleCard, which takes a request
     * code; its outcome comes back to onActivityResult. Several cards are exported one by one.
     * Each success stamps and saves an export date, and an exception counts as a failure. A false
     * return adds to neither count, so for example 5 cards with 3 successes, 1 false and 1
     * exception show 3 exported and 1 failed.
     */
    private void showAlertExport() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_cards_export_title))
                .setMessage(String.format(getResources().getQuantityString(R.plurals.dialog_cards_export_message,
                        mActionSelectedCards.size(),
                        mActionSelectedCards.size())))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int cardsExported = 0;
                        int cardsFailed = 0;

                        String accountType = "com.google";
                        String accountName = mPreferences.getExportAccount();

                        if (mActionSelectedCards.size() == 1) {
                            try {
                                ExportCardUtils.exportSingleCard(CardsActivity.this, mActionSelectedCards.get(0), accountType, accountName, REQUEST_CODE_EXPORT_CARD);
                            } catch (Exception e) {
                                // The single-card path shows a failure toast here only if starting
                                // the export throws; a normal outcome is reported by
                                // onActivityResult.
                                UIUtils.showExportResultToast(CardsActivity.this, false);
                            }
                        } else {
                            for (Card card : mActionSelectedCards) {
                                try {
                                    if (ExportCardUtils.exportCard(CardsActivity.this, card, accountType, accountName)) {
                                        card.setExportDate(new Date());
                                        mDatabase.updateCard(card);
                                        cardsExported++;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Unable to export card", e);
                                    cardsFailed++;
                                }
                            }

                            UIUtils.showExportResultToast(CardsActivity.this, cardsExported, cardsFailed);
                        }

                        // Edit mode ends straight after the dialog, even on the single-card path
                        // before its result arrives; mActionSelectedCards stays as it was, so that
                        // result still finds its card.
                        exitEditMode();
                    }
                })
                .show();
    }

    /**
     * Exports to the saved Google-type account. If that account no longer exists on the device,
     * the account picker opens, limited to that type, and the export resumes from onActivityResult
     * after a pick.
     */
    private void exportCards() {
        String accountType = "com.google";
        String accountName = mPreferences.getExportAccount();

        if (AccountUtils.findAccount(CardsActivity.this, accountType, accountName) == null) {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { accountType }, true, null, null, null, null);
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } else {
            showAlertExport();
        }
    }

    /**
     * Keeps the camera Uri as a string so a picture taken while this activity was destroyed can
     * still be found when the result arrives.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCameraOutputUri != null) {
            outState.putString(KEY_CAMERA_OUTPUT_URI, mCameraOutputUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the Uri only if one was saved; otherwise the current value, null on a fresh
        // instance, is kept.
        if (savedInstanceState.containsKey(KEY_CAMERA_OUTPUT_URI)) {
            mCameraOutputUri = Uri.parse(savedInstanceState.getString(KEY_CAMERA_OUTPUT_URI));
        }
    }

    private void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
