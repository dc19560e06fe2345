/*
 * Stores the card reader's local data in SQLite through one shared instance and hands out
 * per-table helpers for cards, fields, picklist last values, campaigns, accounts, contacts, zaps,
 * webhooks and tags. initialize must run once before getInstance, because it also sets up the
 * database helper that the constructor fetches. Writes build ContentValues through the private
 * getContentValues overloads. Most inserts and updates then call notifyChange on a per-table URI
 * so observers can re-query. Queries return raw Cursors whose rows callers turn into objects with
 * the static mapTo methods, and closing those cursors is left to the caller.
 */
package com.telterel.cardreader.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.cardreader.data.Account;
import com.telterel.cardreader.data.Campaign;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.Contact;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.utils.DataUtils;
import com.telterel.cardreader.utils.JsonUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides access to db tables.
 *
 */
public class CardReaderDatabase {
    /**
     * Authority for every URI below; in this class the URIs serve only as keys for change
     * notifications.
     */
    public static final String AUTHORITY = "com.telterel.cardreader";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");

    public static final Uri CARDS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_card");

    public static final Uri FIELDS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_field");

    public static final Uri CAMPAIGNS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_campaign");

    public static final Uri ACCOUNTS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_account");

    public static final Uri CONTACTS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_contact");

    public static final Uri ZAPS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_zaps");

    public static final Uri WEBHOOKS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_webhooks");

    public static final Uri TAGS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "_tags");

    /**
     * Opens the database; taken from the helper's own singleton in the constructor.
     */
    private CardReaderDatabaseHelper mDbHelper;
    private ContentResolver mContentResolver;

    /**
     * Set once by initialize and never replaced, so every caller shares the same helper and
     * resolver.
     */
    private static CardReaderDatabase mInstance;

    /**
     * Later calls are ignored, so the resolver kept is the one from the first context passed. The
     * helper must be initialized before the constructor runs, since the constructor asks the
     * helper for its instance.
     */
    public static void initialize(Context context) {
        if (mInstance == null) {
            CardReaderDatabaseHelper.initialize(context);
            mInstance = new CardReaderDatabase(context);
        }
    }

    /**
     * Fails fast if initialize has not run yet, rather than returning null.
     */
    public static CardReaderDatabase getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Not initialized. Call initialize() first");
        }
        return mInstance;
    }

    private CardReaderDatabase(Context context) {
        mDbHelper = CardReaderDatabaseHelper.getInstance();
        mContentResolver = context.getContentResolver();
    }

    /**
     * Passing a null observer means every registered observer for the URI is told of the change.
     */
    private void notify(Uri uri) {
        mContentResolver.notifyChange(uri, null);
    }

    /**
     * getContentValues(Card) puts no _id, so the row id comes from the table's own default.
     */
    public void addCard(final Card card) {
        ContentValues values = getContentValues(card);
        mDbHelper.getWritableDatabase().insert("_card", null, values);

        notify(CARDS_CONTENT_URI);
    }

    /**
     * Matches the row by card.getId(), the _id that mapToCard reads back. Optional columns that
     * getContentValues skips when null (back image, export date, notes, completion date,
     * coordinates, error message) keep their old stored values instead of being cleared.
     */
    public void updateCard(final Card card) {
        ContentValues values = getContentValues(card);
        mDbHelper.getWritableDatabase().update("_card", values, "_id = ?", new String[]{ Integer.toString(card.getId()) });

        notify(CARDS_CONTENT_URI);
    }

    /**
     * Status is stored as the enum's toString text and matched the same way; soft-deleted rows are
     * left out.
     */
    public Cursor getPreparingCards() {
        return mDbHelper.getReadableDatabase().query("_card",
                null,
                "(_status = ?) AND _is_deleted = 0",
                new String[]{ TranscriptionStatus.PREPARING.toString() }, null, null, null);
    }

    /**
     * Queued here covers both PREPARING and QUEUED cards.
     */
    public Cursor getQueuedCards() {
        return mDbHelper.getReadableDatabase().query("_card",
                null,
                "(_status = ? OR _status = ?) AND _is_deleted = 0",
                new String[]{ TranscriptionStatus.PREPARING.toString(), TranscriptionStatus.QUEUED.toString() }, null, null, null);
    }

    public Cursor getProcessingCards() {
        return mDbHelper.getReadableDatabase().query("_card",
                null,
                "_status = ? AND _is_deleted = 0",
                new String[]{ TranscriptionStatus.PROCESSING.toString() }, null, null, null);
    }

    /**
     * All cards that are not soft-deleted, newest capture first.
     */
    public Cursor getCards() {
        return mDbHelper.getReadableDatabase().query("_card",
                null,
                "_is_deleted = 0",
                null, null, null, "_capture_date DESC");
    }

    /**
     * Returns null when no row has that id. There is no _is_deleted filter, so a soft-deleted card
     * is still returned, with its deleted flag set by mapToCard.
     */
    public Card getCard(final int cardId) {
        Cursor cursor = mDbHelper.getReadableDatabase().query("_card",
                null,
                "_id = ?",
                new String[]{ Integer.toString(cardId) }, null, null, null);

        Card card = null;
        if (cursor.moveToFirst()) {
            card = mapToCard(cursor);
        }
        cursor.close();
        return card;
    }

    /**
     * Soft delete: the row stays until deleteMarkedCards removes it. The boolean is stored as 1,
     * which is what deleteMarkedCards and the list queries compare against.
     */
    public void markCardDeleted(final int cardId) {
        ContentValues values = new ContentValues();
        values.put("_is_deleted", true);
        mDbHelper.getReadableDatabase().update("_card", values, "_id = ?", new String[]{ Integer.toString(cardId) });

        notify(CARDS_CONTENT_URI);
    }

    /**
     * Removes only the rows that markCardDeleted flagged.
     */
    public void deleteMarkedCards() {
        mDbHelper.getWritableDatabase().delete("_card", "_is_deleted = 1", null);
    }

    /******* Fields table *****/

    // Insert new or perform update.
    public void addOrUpdateField(final Field field) {
        // With CONFLICT_REPLACE, a new row that clashes with an existing one on a unique key
        // replaces it; that is how this single call also serves as the update.
        ContentValues values = getContentValues(field);
        mDbHelper.getWritableDatabase().insertWithOnConflict("_field", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        notify(FIELDS_CONTENT_URI);
    }

    public Cursor getFields() {
        return mDbHelper.getReadableDatabase().query("_field",
                null,
                null,
                null, null, null, null);
    }

    /**
     * The _visible column holds the field's hidden flag (see getContentValues(Field)), so matching
     * 0 selects the fields that are not hidden.
     */
    public Cursor getVisibleFields() {
        return mDbHelper.getReadableDatabase().query("_field",
                null,
                "_visible = 0",
                null, null, null, null);
    }

    /**
     * Writes the negation so the column keeps meaning hidden: visible=true stores 0, which
     * getVisibleFields then matches. Only the column changes, not the serialized _object.
     */
    public void setFieldVisible(final String field, boolean visible) {
        ContentValues values = new ContentValues();
        values.put("_visible", !visible);
        mDbHelper.getWritableDatabase().update("_field", values,
                "_name = ?", new String[] {field});

        notify(FIELDS_CONTENT_URI);
    }

    public void deleteField(final String field) {
        // Removes every row whose _name matches.
        mDbHelper.getWritableDatabase().delete("_field", "_name = ?", new String[] {field});
    }

    public void deleteFields() {
        mDbHelper.getWritableDatabase().delete("_field", null, null);
    }

    /******* Picklist last value table *****/

    public Cursor getPicklistLastValues() {
        // Each row pairs a picklist field name with its last chosen value; read them with
        // getPicklistName and getPicklistValue.
        return mDbHelper.getReadableDatabase().query("_picklist_last_value",
                null,
                null,
                null, null, null, null);
    }

    public void setPicklistLastValue(final String fieldName, final String value) {
        ContentValues values = new ContentValues();
        values.put("_name", fieldName);
        values.put("_last_used_value", value);
        // Uses CONFLICT_REPLACE, so if _name carries a unique key, saving the same field again
        // overwrites the previous value instead of adding a second row.
        mDbHelper.getWritableDatabase().insertWithOnConflict("_picklist_last_value", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePicklistLastValues() {
        mDbHelper.getWritableDatabase().delete("_picklist_last_value", null, null);
    }

    /******* Campaigns table *****/

    public void addOrUpdateCampaign(final Campaign campaign) {
        ContentValues values = getContentValues(campaign);
        // Campaign values carry their own _id, so replacing on a key clash updates an existing
        // campaign in place.
        mDbHelper.getWritableDatabase().insertWithOnConflict("_campaign", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        notify(CAMPAIGNS_CONTENT_URI);
    }

    public Cursor getCampaigns() {
        return mDbHelper.getReadableDatabase().query("_campaign",
                null,
                null,
                null, null, null, null);
    }

    public void deleteCampaigns() {
        mDbHelper.getWritableDatabase().delete("_campaign", null, null);
    }

    /******* Accounts table *****/

    public void addOrUpdateAccount(final Account account) {
        ContentValues values = getContentValues(account);
        // Same replace-on-clash pattern as campaigns, keyed by the account's own _id.
        mDbHelper.getWritableDatabase().insertWithOnConflict("_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        notify(ACCOUNTS_CONTENT_URI);
    }

    public Cursor getAccounts() {
        return mDbHelper.getReadableDatabase().query("_account",
                null,
                null,
                null, null, null, null);
    }

    public void deleteAccounts() {
        mDbHelper.getWritableDatabase().delete("_account", null, null);
    }

    /******* Contacts table *****/

    // Insert new or perform update.
    public void addOrUpdateContact(final Contact contact) {
        ContentValues values = getContentValues(contact);
        // The contact row is keyed by name and replaced on a clash, as with fields.
        mDbHelper.getWritableDatabase().insertWithOnConflict("_contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        notify(CONTACTS_CONTENT_URI);
    }

    public Cursor getContacts() {
        return mDbHelper.getReadableDatabase().query("_contact",
                null,
                null,
                null, null, null, null);
    }

    public Cursor getVisibleContacts() {
        // As with fields, _visible stores the hidden flag, so 0 means the contact is shown.
        return mDbHelper.getReadableDatabase().query("_contact",
                null,
                "_visible = 0",
                null, null, null, null);
    }

    public void setContactVisible(final String contactName, boolean visible) {
        ContentValues values = new ContentValues();
        // Stores the negation to keep the column meaning hidden.
        values.put("_visible", !visible);
        mDbHelper.getWritableDatabase().update("_contact", values,
                "_name = ?", new String[] {contactName});

        notify(CONTACTS_CONTENT_URI);
    }

    public void deleteContact(final String contactName) {
        mDbHelper.getWritableDatabase().delete("_contact", "_name = ?", new String[] {contactName});
    }

    public void deleteContacts() {
        mDbHelper.getWritableDatabase().delete("_contact", null, null);
    }

    /******* Zaps table *****/

    public void addZap(final Zap zap) {
        ContentValues values = getContentValues(zap);
        // Zap values include their own _id. A plain insert that clashes with an existing key makes
        // insert return -1 instead of throwing; that result is ignored here.
        mDbHelper.getWritableDatabase().insert("_zaps", null, values);

        notify(ZAPS_CONTENT_URI);
    }

    public Cursor getZaps() {
        return mDbHelper.getReadableDatabase().query("_zaps",
                null,
                null,
                null, null, null, null);
    }

    public void deleteZaps() {
        mDbHelper.getWritableDatabase().delete("_zaps", null, null);
    }

    /******* Webhooks table *****/

    public void addWebhook(final Webhook webhook) {
        ContentValues values = getContentValues(webhook);
        // Webhook values have no _id, so the database assigns one; getWebhookId and mapToWebhook
        // read it back.
        mDbHelper.getWritableDatabase().insert("_webhooks", null, values);

        notify(WEBHOOKS_CONTENT_URI);
    }

    public void updateWebhook(final Webhook webhook) {
        ContentValues values = getContentValues(webhook);
        // Since _id is not in the values, the row keeps its id and only name and url change.
        mDbHelper.getWritableDatabase().update("_webhooks", values,
                "_id = ?", new String[]{ Integer.toString(webhook.getId()) });

        notify(WEBHOOKS_CONTENT_URI);
    }

    public Cursor getWebhooks() {
        return mDbHelper.getReadableDatabase().query("_webhooks",
                null,
                null,
                null, null, null, null);
    }

    /**
     * Returns null when no webhook has that id; the cursor is closed before returning.
     */
    public Webhook getWebhook(final int dbId) {
        Cursor cursor = mDbHelper.getReadableDatabase().query("_webhooks",
                null,
                "_id = ?", new String[]{ Integer.toString(dbId) }, null, null, null);

        Webhook webhook = null;
        if (cursor.moveToFirst()) {
            webhook = mapToWebhook(cursor);
        }
        cursor.close();
        return webhook;
    }

    public void deleteWebhook(final int dbId) {
        // Deletes by the database _id, not by name.
        mDbHelper.getWritableDatabase().delete("_webhooks", "_id = ?", new String[] {Integer.toString(dbId)});
    }

    public void deleteWebhooks() {
        mDbHelper.getWritableDatabase().delete("_webhooks", null, null);
    }

    /******* Tags table *****/

    public long addTag(final Tag tag) {
        ContentValues values = getContentValues(tag);
        // insert returns the new row id, or -1 when it fails; that value is passed straight back
        // to the caller.
        long result = mDbHelper.getWritableDatabase().insert("_tags", null, values);

        notify(TAGS_CONTENT_URI);

        return result;
    }

    /**
     * One insert per tag with no enclosing transaction, followed by a single notification for the
     * whole batch. An empty list still notifies.
     */
    public void addTags(List<Tag> tags) {
        for (Tag tag : tags) {
            ContentValues values = getContentValues(tag);
            mDbHelper.getWritableDatabase().insert("_tags", null, values);
        }

        notify(TAGS_CONTENT_URI);
    }

    public Cursor getTags() {
        return mDbHelper.getReadableDatabase().query("_tags",
                null,
                null,
                null, null, null, null);
    }

    public Cursor getTags(String uuids) {
        return mDbHelper.getReadableDatabase().query("_tags",
                null,
                "_uuid in (" + uuids + ")",
                null, null, null, null);
    }

    /**
     * Deletion wins over update when a tag has both flags; a tag with neither flag is skipped. One
     * notification is sent after the loop, even if nothing was changed.
     */
    public void deleteOrUpdateTags(List<TagDB> tags) {
        for (TagDB tag : tags) {
            if (tag.isDeleted()) {
                deleteTag(tag);
            } else if (tag.isUpdated()){
                updateTag(tag);
            }
        }

        notify(TAGS_CONTENT_URI);
    }

    /**
     * A TagDB resolves to the Tag overload of getContentValues, so only name and uuid are written.
     * The row is matched by uuid, not by the database _id. No notification is sent here;
     * deleteOrUpdateTags sends one after its loop.
     */
    public void updateTag(TagDB tag) {
        ContentValues values = getContentValues(tag);
        mDbHelper.getWritableDatabase().update("_tags", values,
                "_uuid = ?", new String[] {tag.getId()});
    }

    public void deleteTag(TagDB tag) {
        // Matches on the tag's uuid, the value mapToTag puts into setId.
        mDbHelper.getWritableDatabase().delete("_tags",
                "_uuid = ?", new String[] {tag.getId()});
    }

    public void deleteTags() {
        mDbHelper.getWritableDatabase().delete("_tags", null, null);
    }

    /**
     * Front image, capture date and status must be non-null, since they are dereferenced without
     * checks. Other optional values are simply left out when null. Lists and maps are stored as
     * DataUtils blobs, contact info as JSON, and booleans as 0 or 1.
     */
    private ContentValues getContentValues(final Card card) {
        ContentValues values = new ContentValues();
        values.put("_card_id", card.getCardId());
        values.put("_urid", card.getUrid());
        values.put("_front_image", card.getFrontImageUri().toString());
        if(card.getBackImageUri() != null){
            values.put("_back_image", card.getBackImageUri().toString());
        }
        values.put("_capture_date", card.getCaptureDate().getTime());
        if (card.getExportDate() != null) {
            values.put("_export_date", card.getExportDate().getTime());
        }
        values.put("_status", card.getStatus().toString());
        values.put("_card_fields", DataUtils.serialize(card.getCardFields()));
        values.put("_fields", DataUtils.serialize(card.getFields()));
        values.put("_use_leads", card.getUseLeads());
        if (card.getNotes() != null) {
            values.put("_notes", card.getNotes());
        }
        if (card.getEstimatedCompletionDate() != null) {
            // Stores the completion date as epoch milliseconds under this column name; mapToCard
            // parses it back into a Date.
            values.put("_estimated_wait_time_minutes", card.getEstimatedCompletionDate().getTime());
        }
        values.put("_contact_info", JsonUtils.toJson(card.getContactInfo()));
        values.put("_tag_uuids", card.getTagsUUIds());
        // Coordinates are written only as a pair, which matches mapToCard reading them only when
        // both columns are non-null.
        if (card.getLatitude() != null && card.getLongitude() != null) {
            values.put("_latitude", card.getLatitude().doubleValue());
            values.put("_longitude", card.getLongitude().doubleValue());
        }
        values.put("_integration_android", card.isAndroidIntegrationEnabled());
        values.put("_integration_zapier", DataUtils.serialize(card.getZapierIntegration()));
        values.put("_integration_salesforce", card.isSalesforceIntegrationEnabled());
        values.put("_integration_webhooks", DataUtils.serialize(card.getWebhooksIntegration()));
        if (card.getErrorMessage() != null) {
            values.put("_error_message", card.getErrorMessage());
        }

        return values;
    }

    /**
     * The whole Field is serialized into _object. Its hidden flag is also copied into _visible so
     * queries can filter without deserializing.
     */
    private ContentValues getContentValues(final Field field) {
        ContentValues values = new ContentValues();
        values.put("_name", field.getName());
        values.put("_object", DataUtils.serialize(field));
        values.put("_visible", field.isHidden());
        return values;
    }

    /**
     * Every campaign value is written unconditionally, including its own _id and the deleted and
     * active flags.
     */
    private ContentValues getContentValues(Campaign campaign) {
        ContentValues values = new ContentValues();
        values.put("_id", campaign.getId());
        values.put("_name", campaign.getName());
        values.put("_type", campaign.getType());
        values.put("_status", campaign.getStatus());
        values.put("_is_active", campaign.isActive());
        values.put("_is_deleted", campaign.isDeleted());
        values.put("_description", campaign.getDescription());
        return values;
    }

    private ContentValues getContentValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("_id", account.getId());
        values.put("_name", account.getName());
        return values;
    }

    private ContentValues getContentValues(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("_name", contact.getName());
        values.put("_object", DataUtils.serialize(contact));
        values.put("_visible", contact.isHidden());
        return values;
    }

    /**
     * The zap keeps its own id and creation value; both are read back unchanged by mapToZap.
     */
    private ContentValues getContentValues(Zap zap) {
        ContentValues values = new ContentValues();
        values.put("_id", zap.getId());
        values.put("_name", zap.getName());
        values.put("_url", zap.getUrl());
        values.put("_creation_date", zap.getDateCreated());
        return values;
    }

    private ContentValues getContentValues(Webhook webhook) {
        ContentValues values = new ContentValues();
        values.put("_name", webhook.getName());
        values.put("_url", webhook.getUrl());
        return values;
    }

    private ContentValues getContentValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put("_name", tag.getName());
        values.put("_uuid", tag.getId());
        return values;
    }

    /**
     * Static, so callers looping over a cursor from getCards or the status queries can map each
     * row. The cursor must sit on a row that has every card column; the queries here pass a null
     * projection, which returns all columns.
     */
    public static Card mapToCard(final Cursor cursor) {
        Card card = new Card();
        card.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        card.setCardId(cursor.getString(cursor.getColumnIndex("_card_id")));
        card.setUrid(cursor.getString(cursor.getColumnIndex("_urid")));
        card.setFrontImageUri(Uri.parse(cursor.getString(cursor.getColumnIndex("_front_image"))));
        String backImage = cursor.getString(cursor.getColumnIndex("_back_image"));
        card.setBackImageUri(backImage == null ? null : Uri.parse(backImage));
        card.setCaptureDate(new Date(cursor.getLong(cursor.getColumnIndex("_capture_date"))));
        // A value of 0 is treated as no export date, so the card gets null instead of the epoch.
        long exportdate = cursor.getLong(cursor.getColumnIndex("_export_date"));
        card.setExportDate(exportdate == 0 ? null : new Date(exportdate));
        // The stored text must name a TranscriptionStatus constant, otherwise valueOf throws.
        card.setStatus(TranscriptionStatus.valueOf(cursor.getString(cursor.getColumnIndex("_status"))));
        card.setCardFields((Map)DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_card_fields"))));
        card.setFields((List)DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_fields"))));
        // Booleans come back from their 0 or 1 columns; any value other than 1 reads as false.
        card.setUseLeads(cursor.getInt(cursor.getColumnIndex("_use_leads")) == 1);
        card.setNotes(cursor.getString(cursor.getColumnIndex("_notes")));
        // Read as a string so a missing value yields null instead of a date; otherwise
        // Long.valueOf parses the stored milliseconds.
        String estimatedCompletionMillis = cursor.getString(cursor.getColumnIndex("_estimated_wait_time_minutes"));
        card.setEstimatedCompletionDate(estimatedCompletionMillis != null ? new Date(Long.valueOf(estimatedCompletionMillis)) : null);
        card.setContactInfo(JsonUtils.fromJson(cursor.getBlob(cursor.getColumnIndex("_contact_info")), ContactInfo.class));
        card.setTagsUUIds(cursor.getString(cursor.getColumnIndex("_tag_uuids")));
        int columnLatitude = cursor.getColumnIndex("_latitude");
        int columnLongitude = cursor.getColumnIndex("_longitude");
        // The isNull checks keep absent coordinates from becoming 0.0; the card's latitude and
        // longitude are then left unset.
        if (!cursor.isNull(columnLatitude) && !cursor.isNull(columnLongitude)) {
            card.setLatitude(cursor.getDouble(columnLatitude));
            card.setLongitude(cursor.getDouble(columnLongitude));
        }
        card.setAndroidIntegrationEnabled(cursor.getInt(cursor.getColumnIndex("_integration_android")) == 1);
        card.setZapierIntegration((List)DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_integration_zapier"))));
        card.setSalesforceIntegrationEnabled(cursor.getInt(cursor.getColumnIndex("_integration_salesforce")) == 1);
        card.setWebhooksIntegration((List)DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_integration_webhooks"))));
        card.setErrorMessage(cursor.getString(cursor.getColumnIndex("_error_message")));
        card.setDeleted(cursor.getInt(cursor.getColumnIndex("_is_deleted")) == 1);
        return card;
    }

    public static Field mapToField(final Cursor cursor){
        // The object comes from the serialized blob, but its hidden flag is then overwritten from
        // _visible. This way changes made by setFieldVisible, which touch only the column, take
        // effect.
        Field field = (Field) DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_object")));
        field.setHidden(cursor.getInt(cursor.getColumnIndex("_visible")) == 1);
        return field;
    }

    public static Campaign mapToCampaign(final Cursor cursor) {
        Campaign campaign = new Campaign();
        campaign.setId(cursor.getString(cursor.getColumnIndex("_id")));
        campaign.setName(cursor.getString(cursor.getColumnIndex("_name")));
        campaign.setType(cursor.getString(cursor.getColumnIndex("_type")));
        campaign.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
        campaign.setActive(cursor.getInt(cursor.getColumnIndex("_is_active")) == 1);
        campaign.setDescription(cursor.getString(cursor.getColumnIndex("_description")));
        campaign.setDeleted(cursor.getInt(cursor.getColumnIndex("_is_deleted")) == 1);
        return campaign;
    }

    public static Account mapToAccount(final Cursor cursor) {
        Account account = new Account();
        account.setId(cursor.getString(cursor.getColumnIndex("_id")));
        account.setName(cursor.getString(cursor.getColumnIndex("_name")));
        return account;
    }

    /**
     * Reads the field name from a row of getPicklistLastValues.
     */
    public static String getPicklistName(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("_name"));
    }

    /**
     * Reads the last used value from the same row.
     */
    public static String getPicklistValue(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("_last_used_value"));
    }

    public static Contact mapToContact(final Cursor cursor){
        // Same pattern as mapToField: the blob gives the object and the _visible column gives the
        // current hidden flag.
        Contact contact = (Contact) DataUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("_object")));
        contact.setHidden(cursor.getInt(cursor.getColumnIndex("_visible")) == 1);
        return contact;
    }

    public static Zap mapToZap(final Cursor cursor) {
        Zap zap = new Zap();
        zap.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        zap.setName(cursor.getString(cursor.getColumnIndex("_name")));
        zap.setUrl(cursor.getString(cursor.getColumnIndex("_url")));
        // The creation value is read back as the same long that getContentValues(Zap) stored.
        zap.setDateCreated(cursor.getLong(cursor.getColumnIndex("_creation_date")));
        return zap;
    }

    public static Webhook mapToWebhook(final Cursor cursor) {
        Webhook webhook = new Webhook();
        webhook.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        webhook.setName(cursor.getString(cursor.getColumnIndex("_name")));
        webhook.setUrl(cursor.getString(cursor.getColumnIndex("_url")));
        return webhook;
    }

    /**
     * Reads only the database _id from a row, without building the whole object.
     */
    public static int getZapId(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    public static int getWebhookId(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    /**
     * A TagDB carries both the database _id, as dbId, and the uuid, as id; updateTag and deleteTag
     * match rows on the uuid.
     */
    public static TagDB mapToTag(final Cursor cursor) {
        TagDB tag = new TagDB();
        tag.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
        tag.setName(cursor.getString(cursor.getColumnIndex("_name")));
        tag.setId(cursor.getString(cursor.getColumnIndex("_uuid")));
        return tag;
    }
}
