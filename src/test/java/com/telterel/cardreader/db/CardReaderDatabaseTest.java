/*
 * Exercises the database singleton directly, with no screens. One test stores a card, reads it
 * back through the cursor mapper, updates it and then removes it in two steps. The other stores
 * tags, filters them by an id list, and applies a rename and a deletion in one batch. Both expect
 * the instance from setUp to start with no cards and no tags, since the helper and the tag counts
 * assume exact totals.
 */
package com.telterel.cardreader.db;

import android.database.Cursor;
import android.net.Uri;

import com.telterel.cardreader.CardReaderTestCase;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;

import org.junit.Before;
import org.junit.Test;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class CardReaderDatabaseTest extends CardReaderTestCase {

    private CardReaderDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = CardReaderDatabase.getInstance();
    }

    /**
     * Maps the only row of getCards and fails unless the count is exactly 1. The cursor is closed
     * after mapping, and the Card outlives it.
     */
    private Card onlyCard() {
        Cursor cursor = mDatabase.getCards();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Card card = CardReaderDatabase.mapToCard(cursor);
        cursor.close();
        return card;
    }

    @Test
    public void cardRoundTripUpdateAndDelete() {
        Card card = new Card();
        card.setUrid("urid-1");
        card.setFrontImageUri(Uri.parse("file:///front.png"));
        card.setCaptureDate(new Date(1000));
        card.setStatus(TranscriptionStatus.PREPARING);
        // Tag ids are kept as a comma-separated list of quoted ids, here the single id t1.
        card.setTagsUUIds("\"t1\"");
        Webhook webhook = new Webhook();
        webhook.setUrl("https://hook.example/1");
        card.setWebhooksIntegration(new ArrayList<Webhook>(Arrays.asList(webhook)));
        mDatabase.addCard(card);

        Card stored = onlyCard();
        assertEquals("urid-1", stored.getUrid());
        assertNull("a null map is stored and read back as null", stored.getCardFields());
        assertNull(stored.getContactInfo());
        assertNull(stored.getExportDate());
        assertEquals("https://hook.example/1", stored.getWebhooksIntegration().get(0).getUrl());

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("Company", "Acme");
        stored.setCardFields(fields);
        stored.setStatus(TranscriptionStatus.PROCESSING);
        stored.setExportDate(new Date(2000));
        // Status, fields and export date are written together and checked through getCard by id.
        mDatabase.updateCard(stored);

        Card updated = mDatabase.getCard(stored.getId());
        assertEquals(TranscriptionStatus.PROCESSING, updated.getStatus());
        assertEquals("Acme", updated.getCardFields().get("Company"));
        assertEquals(2000, updated.getExportDate().getTime());
        // A card in PROCESSING is not returned as queued, so the count is 0.
        Cursor queued = mDatabase.getQueuedCards();
        assertEquals(0, queued.getCount());
        queued.close();

        // Deletion is two-step: marking hides the card from getCards, but getCard still returns it
        // flagged, and only deleteMarkedCards removes the row so getCard returns null.
        mDatabase.markCardDeleted(stored.getId());
        Cursor cards = mDatabase.getCards();
        assertEquals(0, cards.getCount());
        cards.close();
        assertTrue("marked cards stay until deleted", mDatabase.getCard(stored.getId()).isDeleted());
        mDatabase.deleteMarkedCards();
        assertNull(mDatabase.getCard(stored.getId()));
    }

    @Test
    public void tagsRoundTripRenameAndDelete() {
        mDatabase.addTags(Arrays.asList(tag("u1", "Clients"), tag("u2", "Leads"), tag("u3", "Other")));
        // Tag names are unique: a new id u4 with the existing name Clients is refused with -1.
        assertEquals(-1, mDatabase.addTag(tag("u4", "Clients")));

        // The filter takes the same quoted comma-separated form; u1 and u3 match, u2 does not.
        Cursor selected = mDatabase.getTags("\"u1\",\"u3\"");
        assertEquals(2, selected.getCount());
        selected.close();

        Cursor cursor = mDatabase.getTags();
        ArrayList<TagDB> tags = new ArrayList<TagDB>();
        while (cursor.moveToNext()) {
            tags.add(CardReaderDatabase.mapToTag(cursor));
        }
        cursor.close();
        // The assertions below need index 0 to be u1 and index 1 to be u2. deleteOrUpdateTags then
        // acts on the updated and deleted flags set here.
        tags.get(0).setName("Customers");
        tags.get(0).setUpdated(true);
        tags.get(1).setDeleted(true);
        mDatabase.deleteOrUpdateTags(tags);

        cursor = mDatabase.getTags();
        Map<String, String> names = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            TagDB tag = CardReaderDatabase.mapToTag(cursor);
            names.put(tag.getId(), tag.getName());
        }
        cursor.close();
        // Two tags remain: u1 is renamed, u2 is removed and u3 is untouched.
        assertEquals(2, names.size());
        assertEquals("Customers", names.get("u1"));
        assertEquals("Other", names.get("u3"));
    }
}
