/*
 * Tests of the card editor in Robolectric. Each test seeds the shared database, preferences and
 * server() accounts, then builds EditCardActivity from an intent. The intent carries either a
 * picture Uri, passed on by Home or sent as EXTRA_STREAM, or a stored card id. The test works the
 * editor's views, taps submit and reads back the Card saved as row 1. setUp registers the user and
 * binds a created UploadService for every editor; stopService destroys it. picture writes a real
 * JPEG so sizes can be checked on decoded bitmaps, and selectTags, tagNames and picker drive the
 * tag row and the rotated dialogs.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.service.UploadService;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.ZapsRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The card editor: a new card from a picture is submitted to the uploader; a stored card is edited. */
public class EditCardActivityTest extends ShellTestCase {

    /**
     * The one user of these tests: setUp keys the server's users and cardsUsed by it and signs the
     * app into it.
     */
    private static final String EMAIL = "editor@example.com";

    private CardReaderDatabase mDatabase;
    private Preferences mPreferences;
    private ServiceController<UploadService> mService;

    @Before
    public void setUp() throws Exception {
        server().users.put(EMAIL, new String[]{"secret", "Ed", "Itor"});
        // Clearing the user's used scans lets Home later report 10 scans left, which the first
        // test counts down to 9.
        server().cardsUsed.remove(EMAIL);
        // The account holds a fresh server token, so Home and the editor can call the server as
        // this user.
        AccountUtils.addFullContactAccount(mApp, EMAIL, server().newToken(EMAIL));
        mDatabase = CardReaderDatabase.getInstance();
        mPreferences = new Preferences(mApp);
        // The editor binds the running upload service
        mService = Robolectric.buildService(UploadService.class).create();
        // Any bindService for the UploadService component now receives this binder, so the editor
        // reaches the created service instead of finding none. It must be set before an editor is
        // built.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UploadService.class), mService.get().onBind(null));
    }

    @After
    public void stopService() {
        // Runs after every test, so each test binds a newly created service.
        mService.destroy();
    }

    public static Uri picture(Context context, int width, int height) throws Exception {
        // The name depends only on the size, so two pictures of the same size share, and
        // overwrite, one file.
        File file = new File(context.getFilesDir(), "card-" + width + "x" + height + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // An empty ARGB bitmap compressed to JPEG at quality 90; only its dimensions matter to the
        // tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closing before returning makes the file complete when the editor decodes it.
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Reads the tag names in child order, each followed by ';': tags Expo then Lead give
     * "Expo;Lead;".
     */
    private static String tagNames(Activity activity) {
        LinearLayout tags = (LinearLayout) activity.findViewById(R.id.container_fullcontact_tags);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            names.append(((TextView) tags.getChildAt(i).findViewById(R.id.tag_name)).getText()).append(';');
        }
        return names.toString();
    }

    /** Chooses tags as the tag screen in select mode returns them. */
    private static void selectTags(Activity editor, String... ids) {
        // The tag button must start TagsActivity in select mode; the two asserts check both before
        // the result is faked.
        editor.findViewById(R.id.fullcontact_tags).performClick();
        Intent select = shadowOf(editor).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), select.getComponent().getClassName());
        assertTrue(select.getBooleanExtra(TagsActivity.EXTRA_SELECT_MODE, false));
        // The chosen ids come back as a String ArrayList under the same EXTRA_SELECT_MODE key, in
        // the order given here.
        shadowOf(editor).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra(TagsActivity.EXTRA_SELECT_MODE, new ArrayList<String>(Arrays.asList(ids))));
    }

    @Test
    public void newCardIsCompressedRotatedAndSubmitted() throws Exception {
        // Two tags so that order can be checked: they are picked as t2, t1, yet shown as Expo;Lead
        // and stored as "t1","t2".
        mDatabase.addTags(Arrays.asList(tag("t1", "Expo"), tag("t2", "Lead")));
        // The zap is known only to the server; Home's sync must copy it into the database before
        // the editor lists it.
        int zapId = ZapsRoute.of(server()).addZap(EMAIL, "Sheet", "https://hooks.zapier.example/5");
        Webhook webhook = new Webhook();
        webhook.setName("CRM");
        webhook.setUrl("https://crm.example/hook");
        mDatabase.addWebhook(webhook);
        // The webhook is the first one added, so it gets id 1; its remembered choice is set to off
        // so its box starts unchecked.
        int webhookId = 1;
        mPreferences.setLastWebhookIntegrationEnabled(webhookId, false);
        // A GPS fix at 48.85, 2.35 is made the last known location, so the saved card carries
        // those coordinates.
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Home's gallery button opens the editor with the picked picture
        mPreferences.setCameraModeNative(true);
        // Building Home starts its sync; the wait below blocks until one zap and 10 scans have
        // arrived.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home syncs the account's zaps and scans left
        waitUntil(() -> count(mDatabase.getZaps()) == 1 && mPreferences.getRemainingCardsCount() == 10);
        // The gallery button starts a picker; answering it with the front Uri makes Home start the
        // editor.
        home.findViewById(R.id.home_choose_gallery).performClick();
        Uri front = picture(mApp, 1600, 900);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(front));
        // The editor's intent is kept, so its result can be handed back to Home at the end.
        Intent editorIntent = shadowOf(home).getNextStartedActivity();
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, editorIntent).setup().get();
        // Runs the work the editor posted while being set up, before its views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The back picture comes from the gallery too, like the front one
        editor.findViewById(R.id.back_image).performClick();
        // The back picture is picked with ACTION_PICK; cancelling leaves the card with no back
        // image, as asserted further down.
        Intent pickBack = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickBack.getAction());
        shadowOf(editor).receiveResult(pickBack, Activity.RESULT_CANCELED, null);

        // One quarter turn: 1600x900 scaled to fit 800x600 uses the factor min(800/1600, 600/900)
        // = 0.5, giving 800x450, and the turn makes it 450x800.
        editor.findViewById(R.id.rotate_front).performClick();
        // With no Salesforce account the notes row is shown, so notes can be typed.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.container_notes).getVisibility());
        type(editor, R.id.notes, "Met at the expo");
        selectTags(editor, "t2", "t1");
        assertEquals("Expo;Lead;", tagNames(editor));
        // The boxes are the Android integration, the first zap and the first webhook; the zap
        // starts checked and the webhook unchecked, as remembered.
        CheckBox[] boxes = {(CheckBox) editor.findViewById(R.id.integration_android),
                (CheckBox) ((LinearLayout) editor.findViewById(R.id.container_zaps)).getChildAt(0),
                (CheckBox) ((LinearLayout) editor.findViewById(R.id.container_webhooks)).getChildAt(0)};
        assertEquals("Sheet", boxes[1].getText().toString());
        assertTrue(boxes[0].isChecked() && boxes[1].isChecked() && !boxes[2].isChecked());
        // Flipping both boxes lets the test check that the card and the remembered choices follow
        // the user.
        boxes[1].setChecked(false);
        boxes[2].setChecked(true);

        tap(editor, R.id.action_submit);
        // Submitting runs off the main thread, so the test waits until the editor finishes.
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The first card stored, so its id is 1.
        Card card = mDatabase.getCard(1);
        assertNotNull(card.getUrid());
        assertEquals("Met at the expo", card.getNotes());
        // Tag ids are stored quoted, comma separated and sorted by id, whatever order they were
        // picked in.
        assertEquals("\"t1\",\"t2\"", card.getTagsUUIds());
        // Without Salesforce the card carries no field values.
        assertNull(card.getCardFields());
        assertEquals(48.85, card.getLatitude(), 0.001);
        assertEquals(2.35, card.getLongitude(), 0.001);
        assertTrue(card.isAndroidIntegrationEnabled());
        assertTrue(card.getZapierIntegration().isEmpty());
        assertEquals("CRM", card.getWebhooksIntegration().get(0).getName());
        assertNull(card.getBackImageUri());
        // The front picture is scaled into 800x600 and turned a quarter
        assertTrue(card.getFrontImageUri().getPath().endsWith(".png"));
        Bitmap stored = BitmapFactory.decodeFile(card.getFrontImageUri().getPath());
        assertEquals(450, stored.getWidth());
        assertEquals(800, stored.getHeight());
        // The choices are remembered for the next card, and one scan fewer is left
        assertFalse(mPreferences.getLastZapIntegrationEnabled(zapId));
        assertTrue(mPreferences.getLastWebhookIntegrationEnabled(webhookId));
        // Submitting used one scan: 10 before, 9 after.
        assertEquals(9, mPreferences.getRemainingCardsCount());

        // An uploaded card takes Home to the card list
        shadowOf(home).receiveResult(editorIntent, Activity.RESULT_OK, null);
        assertEquals(CardsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void salesforceCardCarriesItsFields() throws Exception {
        // A Salesforce account of the app's account type, so the editor offers Salesforce and
        // checks it by default.
        AccountManager.get(mApp).addAccountExplicitly(new Account("sf@example.com",
                mApp.getString(R.string.account_salesforce_type)), "token", null);
        Gson gson = new Gson();
        // Industry is added first and is a picklist, so it becomes mFieldHolders.get(0); Rating,
        // added second, is required.
        mDatabase.addOrUpdateField(gson.fromJson("{\"name\":\"Industry\",\"label\":\"Industry\",\"type\":\"picklist\","
                + "\"picklist\":[{\"label\":\"Tech\",\"value\":\"tech\"},{\"label\":\"Retail\",\"value\":\"retail\"}]}", Field.class));
        mDatabase.addOrUpdateField(gson.fromJson("{\"name\":\"Rating__c\",\"label\":\"Rating\",\"type\":\"string\","
                + "\"length\":10,\"required\":true,\"custom\":true}", Field.class));
        // The remembered picklist value the editor starts Industry with.
        mDatabase.setPicklistLastValue("Industry", "retail");

        Intent intent = new Intent(mApp, EditCardActivity.class).putExtra(Intent.EXTRA_STREAM, picture(mApp, 400, 300));
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CheckBox salesforce = (CheckBox) editor.findViewById(R.id.integration_salesforce);
        assertTrue(salesforce.isChecked());
        // While Salesforce is checked the notes row is hidden; unchecking shows it again.
        assertEquals(View.GONE, editor.findViewById(R.id.container_notes).getVisibility());
        salesforce.setChecked(false);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.container_notes).getVisibility());
        salesforce.setChecked(true);
        // Checking the box again rebuilds the fields, and the picklist starts at the remembered
        // "retail".
        assertEquals("picklists start at the last value", "retail", editor.mFieldHolders.get(0).getValue());

        tap(editor, R.id.action_submit);
        // Rating is required and empty, so the editor refuses to submit and stays open.
        assertFalse("a required field is empty", editor.isFinishing());
        editor.mFieldHolders.get(1).setValue("Hot");
        // Choosing "tech" must replace the remembered value once the card is sent.
        editor.mFieldHolders.get(0).setValue("tech");
        tap(editor, R.id.action_submit);
        waitUntil(editor::isFinishing);

        Card card = mDatabase.getCard(1);
        // Leads are the default record type, so the card uses leads.
        assertTrue(card.isSalesforceIntegrationEnabled() && card.getUseLeads());
        assertEquals(2, card.getFields().size());
        assertEquals("Hot", card.getCardFields().get("Rating__c"));
        assertEquals("tech", card.getCardFields().get("Industry"));
        // One remembered value, now "tech", the value sent with the card.
        Cursor last = mDatabase.getPicklistLastValues();
        assertTrue(last.moveToFirst());
        assertEquals("tech", CardReaderDatabase.getPicklistValue(last));
        last.close();
    }

    @Test
    public void storedCardIsEditedInPlace() throws Exception {
        // The stored card has no tags at first; one is picked during the edit.
        mDatabase.addTags(Arrays.asList(tag("t1", "Expo")));
        Card card = new Card();
        card.setUrid("u1");
        card.setFrontImageUri(picture(mApp, 400, 300));
        card.setCaptureDate(new java.util.Date());
        // A card already transcribed; the edit must keep this status.
        card.setStatus(TranscriptionStatus.CALLBACK_MADE);
        card.setContactInfo(new Gson().fromJson("{\"name\":{\"givenName\":\"Ada\",\"familyName\":\"Lovlace\"},"
                + "\"phoneNumbers\":[{\"type\":\"Mobile\",\"value\":\"555\"}]}", ContactInfo.class));
        mDatabase.addCard(card);

        // A card id instead of a picture makes the editor load the stored card.
        Intent intent = new Intent(mApp, EditCardActivity.class).putExtra(CardActivity.EXTRA_CARD_ID, 1);
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, intent).setup().get();
        // Integrations are only chosen for new cards, so a stored card hides them.
        assertEquals(View.GONE, editor.findViewById(R.id.container_integrations).getVisibility());
        LinearLayout contact = (LinearLayout) editor.findViewById(R.id.container_contact_details);
        // First, middle and last name, then the mobile phone
        EditText lastName = (EditText) contact.getChildAt(2).findViewById(R.id.value);
        assertEquals("Lovlace", lastName.getText().toString());
        lastName.setText("Lovelace");
        ((EditText) contact.getChildAt(3).findViewById(R.id.value)).setText("");
        selectTags(editor, "t1");
        tap(editor, R.id.action_submit);

        // Saving a stored card finishes the editor at once, with no wait, unlike a new card.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Card saved = mDatabase.getCard(1);
        assertEquals("Lovelace", saved.getContactInfo().getName().getFamilyName());
        // The one phone number was emptied, so the saved contact has none.
        assertTrue("an emptied row is removed", saved.getContactInfo().getPhoneNumbers().isEmpty());
        assertEquals("\"t1\"", saved.getTagsUUIds());
        assertEquals(TranscriptionStatus.CALLBACK_MADE, saved.getStatus());
    }

    /** Rotates the editor; returns the picker shown under the tag, as the recreated editor restored it. */
    private static AlertDialog picker(ActivityController<EditCardActivity> controller, String tag) {
        // Running the looper commits the pending dialog fragment first, so recreate has a fragment
        // to save and restore.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.recreate();
        // The fragment is looked up in the recreated activity's manager by its tag; a missing tag
        // makes this throw.
        return (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dateAndTimeArePickedAfterRotation() throws Exception {
        AccountManager.get(mApp).addAccountExplicitly(new Account("sf@example.com",
                mApp.getString(R.string.account_salesforce_type)), "token", null);
        // One datetime field, so mFieldHolders.get(0) is its row.
        mDatabase.addOrUpdateField(new Gson().fromJson("{\"name\":\"Met__c\",\"label\":\"Met\",\"type\":\"datetime\","
                + "\"custom\":true}", Field.class));
        Intent intent = new Intent(mApp, EditCardActivity.class).putExtra(Intent.EXTRA_STREAM, picture(mApp, 400, 300));
        ActivityController<EditCardActivity> controller = Robolectric.buildActivity(EditCardActivity.class, intent).setup();
        // Clicking the datetime row shows the date picker first.
        controller.get().mFieldHolders.get(0).getView().performClick();

        // The date picker survives the first rotation and is read back from the recreated editor.
        AlertDialog date = picker(controller, "datePicker");
        ((DatePickerDialog) date).updateDate(2024, 0, 15);
        // Confirming a date opens the time picker, which must also survive a rotation.
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog time = picker(controller, "timePicker");
        ((TimePickerDialog) time).updateTime(10, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String value = controller.get().mFieldHolders.get(0).getValue();
        // Months are zero based in updateDate, so month 0 is January; only the start of the value
        // is checked, not what follows the seconds.
        assertTrue(value, value.startsWith("2024-01-15T10:30:00"));
    }
}
