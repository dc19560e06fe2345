/*
 * Drives the cards list screen end to end. Each test makes cards through the upload path of
 * CardsTestCase, opens the activity, reads the list back with rows (one string per adapter
 * position), and acts through clicks, the context menu and confirmation dialogs. Loading and the
 * uploader run off the main thread, so every check after a change first waits for an expected row
 * count or database state. The last test drives CardsAdapter directly to check image loading in
 * rows that are reused.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.BitmapCache;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.standin.CardReaderApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static com.telterel.cardreader.data.TranscriptionStatus.CALLBACK_MADE;
import static com.telterel.cardreader.data.TranscriptionStatus.CALLBACK_MADE_NOT_PROCESSABLE;
import static com.telterel.cardreader.data.TranscriptionStatus.PROCESSING;
import static com.telterel.cardreader.data.TranscriptionStatus.QUEUED_LIMIT_REACHED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardsActivityTest extends CardsTestCase {

    @Test
    public void listsCardsByStatusAndRefreshesLive() throws Exception {
        // Capture order is processing, limited, then added. The six rows are three group headers,
        // each followed by its one card: the limited card under Pending and the processing card
        // under Transcribing.
        Card processing = card(PROCESSING, null);
        card(QUEUED_LIMIT_REACHED, null);
        card(CALLBACK_MADE, ADA);
        CardsActivity activity = open(6);
        assertEquals(Arrays.asList("Pending (1)", "Card limit reached", "Transcribing (1)", "Transcribing",
                "Added (1)", "Ada Lovelace"), rows(activity));
        // Row 5 is the added card; its second and third lines come from the ADA contact's primary
        // organization name and title.
        assertEquals("Analytical Engines", text(row(activity, 5), R.id.text_second_line));
        assertEquals("Engineer", text(row(activity, 5), R.id.text_third_line));

        // The uploader's pass brings the transcription back; the open list follows.
        CardReaderApi.instance().transcribe(processing.getCardId(), GRACE);
        // The processing card now carries the GRACE contact, so its Transcribing group empties and
        // disappears: 6 rows become 5, and both contacts sit under Added.
        passUntil(() -> mDatabase.getCard(processing.getId()).getStatus() == CALLBACK_MADE);
        waitUntil(() -> rows(activity).size() == 5);
        assertEquals(Arrays.asList("Pending (1)", "Card limit reached", "Added (2)", "Ada Lovelace", "Grace Hopper"),
                rows(activity));

        // A card held back by the plan's limit offers the upgrade.
        View limited = row(activity, 1);
        // Row 3 is now an added card, whose upgrade link stays hidden; only the limited card at
        // row 1 shows it.
        assertEquals(View.GONE, row(activity, 3).findViewById(R.id.upgrade_details).getVisibility());
        limited.findViewById(R.id.upgrade_details).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the click posted start the pricing activity before
        // it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pricing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        assertEquals("https://www.telterel.com/pricing", pricing.getDataString());
    }

    @Test
    public void searchesNamesTitlesAndCompanies() throws Exception {
        card(CALLBACK_MADE, ADA);
        card(CALLBACK_MADE, GRACE);
        card(PROCESSING, null);
        // Five rows: the Transcribing header and its card, then the Added header and the two
        // contacts.
        CardsActivity activity = open(5);

        // Each query matches a different field (name, title or company), ignoring case as
        // "ADMIRAL" shows. The card still transcribing has no contact and never matches.
        type(activity, R.id.search, "love");
        assertEquals(Arrays.asList("Added (1)", "Ada Lovelace"), rows(activity));
        type(activity, R.id.search, "ADMIRAL");
        assertEquals(Arrays.asList("Added (1)", "Grace Hopper"), rows(activity));
        type(activity, R.id.search, "engines");
        assertEquals(Arrays.asList("Added (1)", "Ada Lovelace"), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_search).getVisibility());

        type(activity, R.id.search, "nobody");
        // With no match even the headers go, leaving zero rows and the no-result message.
        assertEquals(0, rows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_no_result_container).getVisibility());
        assertEquals("No cards match your search", text(activity, R.id.search_no_results_first_text));

        activity.findViewById(R.id.clear_search).performClick();
        // Clearing restores all five rows and hides both the message and the clear button.
        assertEquals(5, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.search_no_result_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clear_search).getVisibility());
    }

    @Test
    public void filterBarShowsFromTwentyFiveCards() throws Exception {
        // in batches the account's card quota allows
        for (int batch : new int[]{10, 2}) {
            // Two rounds of 10 and 2 make 12 added and 12 processing cards; 24 cards plus two
            // headers give the 26 rows opened.
            cards(CALLBACK_MADE, GRACE, new Card[batch]);
            cards(PROCESSING, null, new Card[batch]);
        }
        CardsActivity activity = open(26);
        assertEquals(View.GONE, activity.findViewById(R.id.container_filter).getVisibility());

        // The 25th card, unreadable, forms a third group: 25 cards plus 3 headers give 28 rows,
        // and the filter bar appears.
        card(CALLBACK_MADE_NOT_PROCESSABLE, null);
        waitUntil(() -> rows(activity).size() == 28);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_filter).getVisibility());

        activity.findViewById(R.id.option_filter_added).performClick();
        // The Added filter shows its header and 12 cards, 13 rows, and the button switches to its
        // selected drawable.
        assertEquals(13, rows(activity).size());
        assertEquals("Added (12)", rows(activity).get(0));
        ImageView added = (ImageView) activity.findViewById(R.id.option_filter_added);
        assertEquals(R.drawable.ic_status_added_selected, shadowOf(added.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.option_filter_not_added).performClick();
        assertEquals(Arrays.asList("Not added (1)", "Card could not be read"), rows(activity));
        // A second click on the active filter turns it off and all 28 rows return.
        activity.findViewById(R.id.option_filter_not_added).performClick();
        assertEquals(28, rows(activity).size());

        type(activity, R.id.search, "grace");
        // Any search text hides the filter bar, even with 25 cards.
        assertEquals(View.GONE, activity.findViewById(R.id.container_filter).getVisibility());
    }

    @Test
    public void deletesSelectedCardsAndFromContextMenu() throws Exception {
        Card ada = card(CALLBACK_MADE, ADA);
        Card grace = card(CALLBACK_MADE, GRACE);
        Card processing = card(PROCESSING, null);
        // Rows: the Transcribing header, the processing card, the Added header, then the two added
        // cards at 3 and 4.
        CardsActivity activity = open(5);

        // Tapping delete enters selection mode: the action bar shows with export hidden, and row
        // checkboxes pick cards. The next delete click asks to confirm the count.
        tap(activity, R.id.action_delete);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_actions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.action_export).getVisibility());
        row(activity, 3).findViewById(R.id.item_card_checkbox).performClick();
        row(activity, 4).findViewById(R.id.item_card_checkbox).performClick();
        activity.findViewById(R.id.action_delete).performClick();
        confirm("Delete 2 cards?");
        waitUntil(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("Transcribing (1)", "Transcribing"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.container_actions).getVisibility());

        // Row 1 is the processing card; deleting it through the context menu empties the list.
        contextItem(activity, 1, "Delete");
        confirm("Delete 1 card?");
        waitUntil(() -> activity.findViewById(R.id.container_empty).getVisibility() == View.VISIBLE);

        // Marked only; the uploader's next pass removes them.
        assertTrue(mDatabase.getCard(ada.getId()).isDeleted());
        passUntil(() -> mDatabase.getCard(ada.getId()) == null);
        assertNull(mDatabase.getCard(ada.getId()));
        assertNull(mDatabase.getCard(grace.getId()));
        assertNull(mDatabase.getCard(processing.getId()));
    }

    @Test
    public void exportsOneCardThroughEditorAndSeveralByBatch() throws Exception {
        Card ada = card(CALLBACK_MADE, ADA);
        Card grace = card(CALLBACK_MADE, GRACE);
        card(PROCESSING, null);
        CardsActivity activity = open(5);

        // One card: no export account yet, so the account picker runs first.
        contextItem(activity, 4, "Export");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        Account google = new Account("ada@gmail.example", "com.google");
        // The account must be known to AccountManager before the picker's result names it.
        shadowOf(AccountManager.get(mApp)).addAccount(google);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name));
        confirm("Export 1 card to your contacts?");
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals("ada@gmail.example", editor.getStringExtra("account_name"));
        assertEquals("Ada Lovelace", editor.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // Only the first phone number, the Work one, goes to the editor, and the address parts are
        // joined with commas.
        assertEquals("+1 555 0100", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Analytical Engines", editor.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("1 Main St, London, N1, UK", editor.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        // An OK result from the contact editor stamps the export date and reports one card
        // exported.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        assertNotNull(mDatabase.getCard(ada.getId()).getExportDate());
        assertEquals("1 card exported", ShadowToast.getTextOfLatestToast());

        // Several: export mode lists only cards not exported yet that hold a contact.
        waitUntil(() -> rows(activity).size() == 5);
        tap(activity, R.id.action_export);
        // The exported ADA card and the contactless processing card are left out, leaving the
        // GRACE header and card.
        assertEquals(Arrays.asList("Added (1)", "Grace Hopper"), rows(activity));
        card(CALLBACK_MADE, ADA);
        // A new ADA card, not yet exported, joins export mode: header plus two cards makes 3 rows.
        waitUntil(() -> rows(activity).size() == 3);
        activity.findViewById(R.id.action_select_all).performClick();
        activity.findViewById(R.id.action_export).performClick();
        confirm("Export 2 cards to your contacts?");
        assertEquals("2 cards exported", ShadowToast.getTextOfLatestToast());
        assertNotNull(mDatabase.getCard(grace.getId()).getExportDate());
        // Several cards are written as one batch of content provider operations on the contacts
        // authority rather than through the editor; the first operation inserts the raw contact
        // under the chosen account.
        List<ContentProviderOperation> ops = shadowOf(mApp.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        assertTrue(ops.toString(), ops.toString().contains("Ada Lovelace") && ops.toString().contains("ada@gmail.example"));
        // The website row keeps an integer type.
        assertTrue(ops.toString(), ops.toString().contains("=https://engines.example, "
                + ContactsContract.CommonDataKinds.Website.TYPE + "=" + ContactsContract.CommonDataKinds.Website.TYPE_OTHER));
    }

    @Test
    public void reusedRowShowsItsNewCardsImage() throws Exception {
        List<Card> cards = cards(CALLBACK_MADE, GRACE, new Card[2]);
        // Adapter positions: 0 is the Added header, 1 the first card, 2 the second.
        TreeMap<TranscriptionStatus.Group, List<Card>> groups = new TreeMap<>();
        groups.put(TranscriptionStatus.Group.ADDED, cards);
        CardsAdapter adapter = new CardsAdapter(mApp);
        adapter.setCards(groups);
        // The second card's image is loaded first, so a row reused for it takes it from the cache.
        ImageView second = (ImageView) adapter.getView(2, null, null).findViewById(R.id.image);
        String secondImage = cards.get(1).getFrontImageUri().toString();
        waitUntil(() -> ((BitmapDrawable) second.getDrawable()).getBitmap() == BitmapCache.getBitmap(secondImage));
        // A row starts loading the first card's image and is reused for the second card meanwhile.
        View row = adapter.getView(1, null, null);
        adapter.getView(2, row, null);
        waitUntil(() -> BitmapCache.getBitmap(cards.get(0).getFrontImageUri().toString()) != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The reused row must show the second card's cached bitmap, the same instance, not the
        // first card's late result.
        assertSame(((BitmapDrawable) second.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());
    }

    private CardsActivity open(int rows) throws Exception {
        // setup runs the activity through its start-up lifecycle; the list fills asynchronously,
        // hence the wait for the row count.
        CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
        waitUntil(() -> rows(activity).size() == rows);
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each row's text: a header's label and count, a card's first line. */
    private static List<String> rows(CardsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(activity, i);
            // Cards are told from headers by the adapter item's type; a header reads as its label
            // and count joined by a space.
            rows.add(adapter.getItem(i) instanceof Card ? text(row, R.id.text_first_line)
                    : text(row, R.id.label) + " " + text(row, R.id.cards_count));
        }
        return rows;
    }

    /** Long-presses the row and picks the item of the context menu that shows. */
    private static void contextItem(CardsActivity activity, int position, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // populateItems lays out the list's children so getChildAt finds the row. The adapter
        // position becomes a child index by subtracting the first visible position.
        shadowOf(list).populateItems();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails the test when the menu lacks the title, instead of silently doing nothing.
        throw new AssertionError(title + " is not offered");
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so callers see its effect or can start
        // waiting on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
