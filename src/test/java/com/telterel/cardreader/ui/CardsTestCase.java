/*
 * Test base that signs a fresh user in before each test and makes cards by driving the upload path
 * rather than writing final states directly. cards stores new cards as PREPARING and lets
 * UploadService passes move them to PROCESSING, or to the limited state. It then has CardReaderApi
 * transcribe them or mark them unreadable, and passes again until every card has the requested
 * status. The upload service is created on first use and shared by all cards calls in one test,
 * and stopUploader destroys it afterwards; stored finds cards by upload id.
 */
package com.telterel.cardreader.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.service.UploadService;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.CardReaderApi;
import com.telterel.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** A signed-in user and cards in the states the uploader leaves them in. */
public abstract class CardsTestCase extends ShellTestCase {

    /**
     * Contact in the API's form with two phones, an email, a URL and an address; GRACE has only a
     * name and a primary organization.
     */
    static final String ADA = "{\"name\":{\"givenName\":\"Ada\",\"familyName\":\"Lovelace\"},"
            + "\"organizations\":[{\"name\":\"Analytical Engines\",\"title\":\"Engineer\",\"isPrimary\":true}],"
            + "\"phoneNumbers\":[{\"type\":\"Work\",\"value\":\"+1 555 0100\"},{\"type\":\"Mobile\",\"value\":\"+1 555 0101\"}],"
            + "\"emails\":[{\"type\":\"Work\",\"value\":\"ada@engines.example\"}],"
            + "\"urls\":[{\"type\":\"Company\",\"value\":\"https://engines.example\"}],"
            + "\"addresses\":[{\"type\":\"Work\",\"streetAddress\":\"1 Main St\",\"locality\":\"London\",\"postalCode\":\"N1\",\"country\":\"UK\"}]}";
    static final String GRACE = "{\"name\":{\"givenName\":\"Grace\",\"familyName\":\"Hopper\"},"
            + "\"organizations\":[{\"name\":\"Navy\",\"title\":\"Rear Admiral\",\"isPrimary\":true}]}";

    protected StandInServer mServer;
    protected CardReaderDatabase mDatabase;
    protected String mEmail;
    /**
     * Capture time starts one hour back and advances a minute per card, so cards are dated in
     * creation order; three cards get now minus 59, 58 and 57 minutes.
     */
    private long mCaptureTime = System.currentTimeMillis() - 3600000;
    private ServiceController<UploadService> mUploadService;

    @Before
    public void signIn() throws Exception {
        mServer = server();
        // A random email keeps each test's user and its card usage entries apart from other tests.
        mEmail = "cards-" + UUID.randomUUID() + "@example.com";
        mServer.users.put(mEmail, new String[]{"secret", "Ada", "Lovelace"});
        AccountUtils.addFullContactAccount(mApp, mEmail, mServer.newToken(mEmail));
        mDatabase = CardReaderDatabase.getInstance();
    }

    /** A card in the given state; see cards. */
    protected Card card(TranscriptionStatus status, String contactJson) throws Exception {
        return cards(status, contactJson, new Card()).get(0);
    }

    /** The card, with what the editor put in it, in the given state; see cards. */
    protected Card card(Card card, TranscriptionStatus status, String contactJson) throws Exception {
        return cards(status, contactJson, card).get(0);
    }

    /**
     * The cards, with what the editor put in them, in the given state, made as the app makes
     * them: they are stored for the uploader (PREPARING), the uploader's pass sends them to the
     * card-reader API, the service's operator reads them (contactJson, in the API's form) or finds
     * them unreadable, and a later pass brings that back. Each card is captured a minute after the
     * one before; null entries are new cards.
     */
    protected List<Card> cards(final TranscriptionStatus status, String contactJson, Card... cards) throws Exception {
        final List<String> urids = new ArrayList<String>();
        for (int i = 0; i < cards.length; i++) {
            // Null entries are replaced in place by new cards.
            Card card = cards[i] = cards[i] == null ? new Card() : cards[i];
            File image = new File(mApp.getFilesDir(), UUID.randomUUID() + ".png");
            FileOutputStream out = new FileOutputStream(image);
            // Each card gets its own 160 by 96 PNG in the files directory as its front image.
            Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            card.setFrontImageUri(Uri.fromFile(image));
            mCaptureTime += 60000;
            card.setCaptureDate(new Date(mCaptureTime));
            card.setUrid(UUID.randomUUID().toString());
            card.setStatus(TranscriptionStatus.PREPARING);
            urids.add(card.getUrid());
        }
        boolean limited = status == TranscriptionStatus.QUEUED_LIMIT_REACHED;
        // Filling the user's usage up to the quota makes the uploader's pass leave the cards at
        // QUEUED_LIMIT_REACHED instead of PROCESSING. The entry is removed after that pass so
        // later cards are not limited.
        if (limited) {
            mServer.cardsUsed.put(mEmail, mServer.cardQuota);
        }
        for (Card card : cards) {
            mDatabase.addCard(card);
        }
        if (mUploadService == null) {
            mUploadService = Robolectric.buildService(UploadService.class).create();
        }
        passUntil(() -> have(urids, limited ? status : TranscriptionStatus.PROCESSING));
        mServer.cardsUsed.remove(mEmail);
        for (String urid : urids) {
            // Cards with a contact are transcribed and unreadable ones are marked. For PROCESSING
            // or QUEUED_LIMIT_REACHED nothing is sent, and the second wait already holds.
            if (contactJson != null) {
                CardReaderApi.instance().transcribe(stored(urid).getCardId(), contactJson);
            } else if (status == TranscriptionStatus.CALLBACK_MADE_NOT_PROCESSABLE) {
                CardReaderApi.instance().markUnprocessable(stored(urid).getCardId());
            }
        }
        passUntil(() -> have(urids, status));
        List<Card> made = new ArrayList<Card>();
        for (String urid : urids) {
            // Returns fresh copies read from the database, not the objects passed in.
            assertEquals(status, stored(urid).getStatus());
            made.add(stored(urid));
        }
        return made;
    }

    private boolean have(List<String> urids, TranscriptionStatus status) {
        for (String urid : urids) {
            Card card = stored(urid);
            // A card not yet stored counts as not there; an empty list always passes.
            if (card == null || card.getStatus() != status) {
                return false;
            }
        }
        return true;
    }

    @After
    public void stopUploader() {
        if (mUploadService != null) {
            mUploadService.destroy();
        }
    }

    /** The stored card with this upload id, or null. */
    protected Card stored(String urid) {
        // Scans every stored card in turn; the cursor is closed in finally even when a match
        // returns early.
        Cursor cursor = mDatabase.getCards();
        try {
            while (cursor.moveToNext()) {
                Card card = CardReaderDatabase.mapToCard(cursor);
                if (urid.equals(card.getUrid())) {
                    return card;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
