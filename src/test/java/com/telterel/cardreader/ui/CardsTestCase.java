package com.telterel.cardreader.ui;

import android.app.Application;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** A signed-in user and cards in the states the uploader leaves them in. */
public abstract class CardsTestCase extends ShellTestCase {

    static final String ADA = "{\"name\":{\"givenName\":\"Ada\",\"familyName\":\"Lovelace\"},"
            + "\"organizations\":[{\"name\":\"Analytical Engines\",\"title\":\"Engineer\",\"isPrimary\":true}],"
            + "\"phoneNumbers\":[{\"type\":\"Work\",\"value\":\"+1 555 0100\"},{\"type\":\"Mobile\",\"value\":\"+1 555 0101\"}],"
            + "\"emails\":[{\"type\":\"Work\",\"value\":\"ada@engines.example\"}],"
            + "\"urls\":[{\"type\":\"Company\",\"value\":\"https://engines.example\"}],"
            + "\"addresses\":[{\"type\":\"Work\",\"streetAddress\":\"1 Main St\",\"locality\":\"London\",\"postalCode\":\"N1\",\"country\":\"UK\"}]}";
    static final String GRACE = "{\"name\":{\"givenName\":\"Grace\",\"familyName\":\"Hopper\"},"
            + "\"organizations\":[{\"name\":\"Navy\",\"title\":\"Rear Admiral\",\"isPrimary\":true}]}";

    protected StandInServer mServer;
    protected Application mApp;
    protected CardReaderDatabase mDatabase;
    protected String mEmail;
    private long mCaptureTime = System.currentTimeMillis() - 3600000;
    private ServiceController<UploadService> mUploadService;

    @Before
    public void signIn() throws Exception {
        mServer = server();
        mApp = RuntimeEnvironment.getApplication();
        mEmail = "cards-" + UUID.randomUUID() + "@example.com";
        mServer.users.put(mEmail, new String[]{"secret", "Ada", "Lovelace"});
        AccountUtils.addFullContactAccount(mApp, mEmail, mServer.newToken(mEmail));
        mDatabase = CardReaderDatabase.getInstance();
    }

    /**
     * A card in the given state, made as the app makes it: the editor stores it for the uploader
     * (PREPARING), the uploader's pass sends it to the card-reader API, the service's operator
     * reads it (contactJson, in the API's form) or finds it unreadable, and the next pass brings
     * that back. Each card is captured a minute after the one before.
     */
    protected Card card(TranscriptionStatus status, String contactJson) throws Exception {
        File image = new File(mApp.getFilesDir(), UUID.randomUUID() + ".png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Card card = new Card();
        card.setFrontImageUri(Uri.fromFile(image));
        mCaptureTime += 60000;
        card.setCaptureDate(new Date(mCaptureTime));
        card.setUrid(UUID.randomUUID().toString());
        card.setStatus(TranscriptionStatus.PREPARING);
        if (status == TranscriptionStatus.QUEUED_LIMIT_REACHED) {
            mServer.cardsUsed.put(mEmail, mServer.cardQuota);
        }
        mDatabase.addCard(card);
        card = pass(card.getUrid(), status == TranscriptionStatus.QUEUED_LIMIT_REACHED
                ? status : TranscriptionStatus.PROCESSING);
        mServer.cardsUsed.remove(mEmail);
        if (status == TranscriptionStatus.CALLBACK_MADE) {
            CardReaderApi.instance().transcribe(card.getCardId(), contactJson);
        } else if (status == TranscriptionStatus.CALLBACK_MADE_NOT_PROCESSABLE) {
            CardReaderApi.instance().markUnprocessable(card.getCardId());
        }
        return status == card.getStatus() ? card : pass(card.getUrid(), status);
    }

    /** Has the uploader run its pass now (it runs one every minute) and waits for the card's status. */
    protected Card pass(final String urid, final TranscriptionStatus status) throws Exception {
        pass();
        waitUntil(() -> stored(urid) != null && stored(urid).getStatus() == status);
        assertEquals(status, stored(urid).getStatus());
        return stored(urid);
    }

    /** Has the uploader run its pass now; the service starts with one. */
    protected void pass() {
        if (mUploadService == null) {
            mUploadService = Robolectric.buildService(UploadService.class).create();
        } else {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        }
    }

    @After
    public void stopUploader() {
        if (mUploadService != null) {
            mUploadService.destroy();
        }
    }

    /** The stored card with this upload id, or null. */
    protected Card stored(String urid) {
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
