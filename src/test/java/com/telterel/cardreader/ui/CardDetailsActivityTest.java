/*
 * Tests the card details screen against cards built with card() from transcription JSON such as
 * ADA or GRACE and kept in mDatabase. The screen is rebuilt by open() whenever a stored card
 * changes. The tests check what it shows, the intents its rows, map and menu start, the HTML and
 * vCard files it emails, and the round trip through the editor, whose result is handed back with
 * receiveResult. The Salesforce tests sign in a new org through SalesforceRoutes and
 * SalesforceTest.signedIn, then resubmit through the confirm dialog. They read the outcome from
 * the next dialog, the card's stored status, and what the org and CardReaderWebhook received.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.standin.CardReaderApi;
import com.telterel.standin.CardReaderWebhook;
import com.telterel.standin.SalesforceRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardDetailsActivityTest extends CardsTestCase {

    @Test
    public void showsTheCardWithItsMapAndEditsIt() throws Exception {
        Card card = card(TranscriptionStatus.CALLBACK_MADE, ADA);
        card.setLatitude(51.5);
        card.setLongitude(-0.125);
        card.setNotes("Met at the expo");
        TagDB tag = new TagDB();
        tag.setId("t1");
        tag.setName("Expo");
        mDatabase.addTag(tag);
        card.setTagsUUIds("\"t1\"");
        // Location, notes and tags set after card() reach the screen only once written, since open
        // reads the card from the database.
        mDatabase.updateCard(card);
        CardDetailsActivity details = open(card);

        // Once the card is transcribed, the status line shows the person's name.
        assertEquals("Ada Lovelace", text(details, R.id.card_status));
        assertEquals("Ada", text(details, R.id.first_name));
        // Rows without a value, such as the middle name, are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.container_middle_name).getVisibility());
        assertEquals("Analytical Engines", text(details, R.id.organization));
        assertEquals("Engineer", text(details, R.id.title));
        assertEquals("+1 555 0101", text(details, R.id.phone_mobile));
        assertEquals("London", text(details, R.id.address_city));
        assertEquals("Met at the expo", text(details, R.id.notes));
        // The card has no export date yet, so that row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.export_date).getVisibility());
        final ImageView front = (ImageView) details.findViewById(R.id.front_image);
        // The front image loads in the background, so the bitmap is awaited before its width is
        // checked.
        waitUntil(() -> ((BitmapDrawable) front.getDrawable()).getBitmap() != null);
        assertEquals(160, ((BitmapDrawable) front.getDrawable()).getBitmap().getWidth());
        ViewGroup tags = (ViewGroup) details.findViewById(R.id.container_fullcontact_tags);
        // The tag row shows the name Expo, looked up from the card's id t1.
        assertEquals("Expo", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

        // A row opens its app; a long press offers to copy it.
        details.findViewById(R.id.container_phone_work).performClick();
        // Tapping the work phone row dials, and the tel: URI keeps the number's spaces.
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0100", dial.getDataString());
        details.findViewById(R.id.container_email_work).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        // The long-press menu has two items, and the second copies the row's value and confirms
        // with a toast.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Copy to clipboard", items.getAdapter().getItem(1).toString());
        shadowOf(contextMenu).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ada@engines.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // The map marks where the card was taken; a long press opens the maps app there.
        SupportMapFragment fragment = (SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        GoogleMap map = fragment.getMap();
        // The marker sits at the card's location, the camera is centred there at zoom 14, and
        // scrolling is off.
        assertEquals(new LatLng(51.5, -0.125), map.getMarkers().get(0).getPosition());
        assertNotNull(map.getMarkers().get(0).getIcon());
        assertEquals(new LatLng(51.5, -0.125), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        fragment.getView().performLongClick();
        Intent geo = shadowOf(details).getNextStartedActivity();
        // Coordinates use six decimals and the zoom is a float: 51.5 becomes 51.500000, -0.125
        // becomes -0.125000, and 14 becomes 14.000000.
        assertEquals("geo:0,0?q=51.500000,-0.125000()&z=14.000000", geo.getDataString());

        // Edit opens the editor on this card; what it saves shows on return.
        tap(details, R.id.action_edit);
        Intent editIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        // The editor is opened on this card's id, and -1 would mean the extra is missing.
        assertEquals(card.getId(), editIntent.getIntExtra(CardActivity.EXTRA_CARD_ID, -1));
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, editIntent).setup().get();
        type(editor, R.id.notes, "Follow up in May");
        // Submitting finishes the editor at once, so its result can be handed back straight away.
        tap(editor, R.id.action_submit);
        assertTrue(editor.isFinishing());
        shadowOf(details).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Follow up in May", text(details, R.id.notes));
    }

    @Test
    public void emailsTheCardAsVCard() throws Exception {
        Card card = card(TranscriptionStatus.CALLBACK_MADE, ADA);
        CardDetailsActivity details = open(card);
        // With no location set on this card, the map fragment is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.fragment_map).getVisibility());

        tap(details, R.id.action_email_vcard);
        Intent email = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("Contact: Ada Lovelace", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Two attachments: the HTML page first, the vCard second, the page named after the
        // contact.
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String html = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), "UTF-8");
        String vcard = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8");
        assertTrue(files.get(0).getPath().endsWith("/Ada Lovelace.html"));
        assertTrue(html, html.contains("<h1>Ada Lovelace</h1>")
                && html.contains("<a href=\"https://engines.example\">https://engines.example</a>"));
        // N lists family then given name; the ADR fields run PO box, extended address, street,
        // city, region, postcode, country, so the empty ones stay as bare separators.
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("\nN:Lovelace;Ada;;;\n")
                && vcard.contains("\nORG:Analytical Engines\n") && vcard.contains("\nTEL;TYPE=CELL:+1 555 0101\n")
                && vcard.contains("\nADR;TYPE=Work:;;1 Main St;London;;N1;UK\n"));

        // A company with no person's name and no address
        details = open(card(TranscriptionStatus.CALLBACK_MADE,
                "{\"organizations\":[{\"name\":\"Blue Heron Studio\",\"isPrimary\":true}]}"));
        tap(details, R.id.action_email_vcard);
        files = shadowOf(details).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        html = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), "UTF-8");
        vcard = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8");
        assertTrue(html, html.contains("<h1>Blue Heron Studio</h1>"));
        assertTrue(vcard, vcard.contains("\nFN:Blue Heron Studio\n") && !vcard.contains("ADR"));
    }

    @Test
    public void resubmitsACardSalesforceRefused() throws Exception {
        CardDetailsActivity details = open(card(TranscriptionStatus.CALLBACK_MADE, GRACE));
        // Resubmit stays hidden until a Salesforce account is signed in.
        assertFalse("needs a Salesforce account", menu(details).findItem(R.id.action_resubmit).isVisible());

        // A lead card whose org requires a field the user left empty
        SalesforceRoutes.Org org = signInToSalesforce();
        // The org gains a Met_At__c lead field, which the card below leaves empty.
        org.leadFields.add(SalesforceRoutes.field("Met_At__c", "Met At", "string", false, true, true));
        Card card = new Card();
        card.setSalesforceIntegrationEnabled(true);
        card.setUseLeads(true);
        card.setFields(new ArrayList<Field>(Arrays.asList(field("LeadSource"), field("Met_At__c"))));
        card.setCardFields(fields("LeadSource", "Trade Show", "Met_At__c", ""));
        // card(card, status, GRACE) stores this prepared card as one Salesforce could not process.
        card = card(card, TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE, GRACE);
        details = open(card);
        assertEquals("Required fields are missing: [Met_At__c]", text(details, R.id.salesforce_error));
        // The fields show read-only, the empty one hidden
        ViewGroup fields = (ViewGroup) details.findViewById(R.id.container_fields);
        assertEquals(mApp.getString(R.string.card_section_salesforce_lead_fields), text(details, R.id.salesforce_fields_header));
        // Children 1 and 2 are the two fields in list order: LeadSource has a value and shows,
        // Met_At__c is empty and hidden.
        assertEquals(View.VISIBLE, fields.getChildAt(1).getVisibility());
        assertEquals(View.GONE, fields.getChildAt(2).getVisibility());

        // Resubmitted as it is, Salesforce refuses it again
        resubmit(details);
        // The failure dialog joins a fixed sentence and the server's error with a blank line, and
        // the status stays unprocessable.
        assertEquals("The card could not be resubmitted.\n\nRequired fields are missing: [Met_At__c]",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE, mDatabase.getCard(card.getId()).getStatus());

        // Filled in, it is taken
        card.setCardFields(fields("LeadSource", "Trade Show", "Met_At__c", "Expo"));
        card.setTagsUUIds("\"t1\"");
        // The filled field and tag are stored and the screen reopened, because open reads the card
        // from the database.
        mDatabase.updateCard(card);
        details = open(card);
        resubmit(details);
        assertEquals("Card resubmitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(TranscriptionStatus.CALLBACK_MADE, mDatabase.getCard(card.getId()).getStatus());
        assertEquals(View.GONE, details.findViewById(R.id.salesforce_error).getVisibility());
        // The org now holds the lead with the filled value, and the last webhook post carries this
        // card's id and its tag list still quoted.
        Map<String, String> lead = org.leads.get(0);
        assertEquals("Expo", lead.get("Met_At__c"));
        JsonObject posted = CardReaderWebhook.instance().received.get(CardReaderWebhook.instance().received.size() - 1);
        assertEquals(card.getCardId(), posted.get("id").getAsString());
        assertEquals("\"t1\"", posted.getAsJsonObject("params").get("tags").getAsString());
    }

    @Test
    public void failedResubmitMarksTheCardNotAdded() throws Exception {
        signInToSalesforce();
        Card card = card(TranscriptionStatus.CALLBACK_MADE, GRACE);
        // The service has lost the card.
        CardReaderApi.instance().cards.remove(card.getCardId());
        CardDetailsActivity details = open(card);

        // With the remote card gone, the resubmit fails with only the fixed sentence. The card is
        // marked unprocessable with no stored error message, and the screen shows the generic
        // Salesforce error with resubmit still offered.
        resubmit(details);
        assertEquals("The card could not be resubmitted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Card stored = mDatabase.getCard(card.getId());
        assertEquals(TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE, stored.getStatus());
        assertNull(stored.getErrorMessage());
        assertEquals("The card could not be added to Salesforce", text(details, R.id.salesforce_error));
        assertTrue(menu(details).findItem(R.id.action_resubmit).isVisible());
    }

    @Test
    public void resubmitAnswerShowsAfterLeavingAndReturning() throws Exception {
        signInToSalesforce();
        Card card = card(TranscriptionStatus.CALLBACK_MADE, GRACE);
        ActivityController<CardDetailsActivity> controller = Robolectric.buildActivity(CardDetailsActivity.class,
                new Intent(mApp, CardDetailsActivity.class).putExtra(CardActivity.EXTRA_CARD_ID, card.getId())).setup();
        CardDetailsActivity details = controller.get();
        tap(details, R.id.action_resubmit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The service's answer is held until the user has left the screen.
        synchronized (CardReaderApi.instance()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper inside the block runs the click's main-thread work before the
            // screen is paused and stopped.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop();
        }
        controller.restart().resume();
        // The answer's dialog appears only after the screen is back, replacing the confirm dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Card resubmitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(menu(details).findItem(R.id.action_resubmit).isVisible());
    }

    @Test
    public void mapsAppGetsDecimalPointsInAnyLocale() throws Exception {
        Card card = card(TranscriptionStatus.CALLBACK_MADE, ADA);
        card.setLatitude(51.5);
        card.setLongitude(-0.125);
        mDatabase.updateCard(card);
        CardDetailsActivity details = open(card);
        Locale locale = Locale.getDefault();
        // German uses a comma as decimal separator; the locale is changed only around the long
        // press and restored in finally so later tests keep the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            details.getSupportFragmentManager().findFragmentById(R.id.fragment_map).getView().performLongClick();
        } finally {
            Locale.setDefault(locale);
        }
        // The same URI as in the first test, with decimal points whatever the locale.
        assertEquals("geo:0,0?q=51.500000,-0.125000()&z=14.000000", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactDetailsAndTagsAddedInTheEditorShow() throws Exception {
        mDatabase.addTags(Arrays.asList(tag("t1", "Expo")));
        // Transcribed with an empty name and address
        CardDetailsActivity details = open(card(TranscriptionStatus.CALLBACK_MADE, "{\"name\":{},\"addresses\":[{\"type\":\"Work\"}]}"));
        assertEquals(View.GONE, details.findViewById(R.id.container_contact_details).getVisibility());

        tap(details, R.id.action_edit);
        Intent editIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, editIntent).setup().get();
        // First, middle and last name, then street and city
        ViewGroup rows = (ViewGroup) editor.findViewById(R.id.container_contact_details);
        ((TextView) rows.getChildAt(0).findViewById(R.id.value)).setText("Ada");
        ((TextView) rows.getChildAt(4).findViewById(R.id.value)).setText("London");
        // The tags row starts TagsActivity, whose result returns the chosen ids under
        // EXTRA_SELECT_MODE.
        editor.findViewById(R.id.fullcontact_tags).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(TagsActivity.EXTRA_SELECT_MODE, new ArrayList<String>(Arrays.asList("t1"))));
        tap(editor, R.id.action_submit);
        // After the editor's result, the new name, city and tag make their sections visible.
        shadowOf(details).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(View.VISIBLE, details.findViewById(R.id.container_contact_details).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.container_address).getVisibility());
        assertEquals("London", text(details, R.id.address_city));
        assertEquals(View.VISIBLE, details.findViewById(R.id.fullcontact_tags).getVisibility());
    }

    /**
     * Builds a fresh details screen that reads the card by id, so it always reflects what is
     * stored.
     */
    private CardDetailsActivity open(Card card) {
        Intent intent = new Intent(mApp, CardDetailsActivity.class).putExtra(CardActivity.EXTRA_CARD_ID, card.getId());
        return Robolectric.buildActivity(CardDetailsActivity.class, intent).setup().get();
    }

    /** A Salesforce account as the sign-in leaves it, for a new org. */
    private SalesforceRoutes.Org signInToSalesforce() throws Exception {
        SalesforceRoutes.Org org = SalesforceRoutes.of(mServer).addOrg("login.salesforce.com", "grace@navy.example", "secret",
                mEmail, "Grace", "Hopper");
        SalesforceTest.signedIn(mApp, org);
        new Preferences(mApp).setSalesforceDomain(org.instanceHost);
        return org;
    }

    /**
     * A string-typed field with only a name, enough for the card's field list.
     */
    private static Field field(String name) {
        Field field = new Field();
        field.setName(name);
        field.setType("string");
        return field;
    }

    /**
     * Pairs the arguments as name then value: fields("A", "1", "B", "") gives {A=1, B=}. An odd
     * count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    /** Resubmits from the menu after confirming, and waits for the answer. */
    private static void resubmit(CardDetailsActivity details) throws Exception {
        // Confirms resubmission, then waits until a new dialog replaces the confirm dialog and
        // checks that the progress item is hidden again.
        tap(details, R.id.action_resubmit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertFalse(menu(details).findItem(R.id.action_resubmit_progress).isVisible());
    }
}
