/*
 * Runs one card through the upload service end to end, against the server from server() and a
 * local HTTP server acting as the user's own webhook. The service is created, the test waits for
 * its UploaderThread to park, and then it submits through the binder. Progress is polled from the
 * database, with waitUntil for the first pass and passUntil once a later pass is needed. Remote
 * state (the API's card record, the account's used count, webhook posts) is checked alongside
 * local state (contact info, export, notification). A second submission after the quota is filled
 * checks the refusal path.
 */
package com.telterel.cardreader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.ContactsContract;

import com.sun.net.httpserver.HttpServer;
import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.ShellTestCase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.CardReaderApi;
import com.telterel.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.telterel.cardreader.ui.EditCardActivityTest.picture;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The upload service sends submitted cards to the card-reader API and follows them to the end. */
public class UploaderThreadTest extends ShellTestCase {

    private static final String EMAIL = "uploader@example.com";

    private CardReaderDatabase mDatabase;

    /**
     * Rereads the card on every call so polling sees the thread's writes; ids 1 and 2 below are
     * the first and second submitted cards.
     */
    private TranscriptionStatus status(int id) {
        return mDatabase.getCard(id).getStatus();
    }

    /**
     * A minimal card: an 80 by 60 picture from EditCardActivityTest.picture and the current
     * capture date.
     */
    private static Card card(Context context) throws Exception {
        Card card = new Card();
        card.setFrontImageUri(picture(context, 80, 60));
        card.setCaptureDate(new Date());
        return card;
    }

    @Test
    public void cardIsUploadedTranscribedExportedAndNotified() throws Exception {
        StandInServer server = server();
        server.users.put(EMAIL, new String[]{"secret", "Up", "Loader"});
        AccountUtils.addFullContactAccount(mApp, EMAIL, server.newToken(EMAIL));
        new Preferences(mApp).setExportAccount("me@gmail.example");
        mDatabase = CardReaderDatabase.getInstance();

        // The user's own webhook, watched here
        final List<String> posted = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back into hookUrl.
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        // Each POST body is recorded as UTF-8 text; length -1 in sendResponseHeaders answers 200
        // with no body.
        hook.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hook.start();
        String hookUrl = "http://localhost:" + hook.getAddress().getPort() + "/hook";

        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        try {
            // submit needs the handler the thread makes when it starts looping
            waitUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t instanceof UploaderThread && (t.getState() == Thread.State.WAITING
                            || t.getState() == Thread.State.TIMED_WAITING)));
            // The binder comes from onBind with a null intent and is cast to the service's own
            // binder type.
            UploadService.UploadServiceBinder uploader = (UploadService.UploadServiceBinder) service.get().onBind(null);
            Card card = card(mApp);
            card.setNotes("Met at the expo");
            card.setTagsUUIds("\"t1\",\"t2\"");
            card.setAndroidIntegrationEnabled(true);
            Webhook webhook = new Webhook();
            webhook.setUrl(hookUrl);
            card.setWebhooksIntegration(new ArrayList<Webhook>(Arrays.asList(webhook)));
            uploader.submitCard(card);

            // PROCESSING means the upload went through and the card now waits for transcription,
            // with an estimated completion date in the future.
            waitUntil(() -> status(1) == TranscriptionStatus.PROCESSING);
            Card stored = mDatabase.getCard(1);
            assertTrue(stored.getEstimatedCompletionDate().after(new Date()));
            // The API's record is found by the card id the service stored after uploading, and its
            // params carry URID, tags, notes and webhooks.
            CardReaderApi.Card remote = CardReaderApi.instance().cards.get(stored.getCardId());
            assertEquals(stored.getUrid(), remote.params.get("URID"));
            // The stored quoted list of t1 and t2 is sent unquoted as t1,t2.
            assertEquals("t1,t2", remote.params.get("tags"));
            assertEquals("Met at the expo", remote.params.get("notes"));
            // The app's own webhook URL comes first, then the card's webhooks, comma-joined.
            assertEquals(CardReaderApplication.getWebhookUrl() + "," + hookUrl, remote.params.get("webhookUrl"));
            assertEquals(Integer.valueOf(1), server.cardsUsed.get(EMAIL));

            // The transcriber reads the card; the API posts it to the webhooks
            CardReaderApi.instance().transcribe(stored.getCardId(), "{\"name\":{\"givenName\":\"Ada\","
                    + "\"familyName\":\"Lovelace\"},\"organizations\":[{\"name\":\"Engines\",\"isPrimary\":true}]}");
            // transcribe posts before it returns, so the single post is already recorded without
            // waiting.
            assertEquals(1, posted.size());
            assertTrue(posted.get(0).contains("\"CALLBACK_MADE\"") && posted.get(0).contains("Lovelace"));

            // The next pass, a minute later, fetches the result
            passUntil(() -> status(1) == TranscriptionStatus.CALLBACK_MADE);
            stored = mDatabase.getCard(1);
            assertEquals("Lovelace", stored.getContactInfo().getName().getFamilyName());
            assertNotNull("exported to the phone's contacts", stored.getExportDate());
            // Export to the phone's contacts shows up as content provider operations recorded
            // under the contacts authority.
            assertFalse(shadowOf(mApp.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
            NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is posted off the test thread, so the count is awaited before
            // notification id 1 is read.
            waitUntil(() -> shadowOf(notifications).size() == 1);
            Notification notification = shadowOf(notifications).getNotification(1);
            assertEquals("Ada Lovelace (Engines) was added",
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // With the account's cards used up the upload is refused
            server.cardsUsed.put(EMAIL, server.cardQuota);
            uploader.submitCard(card(mApp));
            // The null check comes first because the second card may not be stored yet when the
            // condition is first evaluated.
            passUntil(() -> mDatabase.getCard(2) != null && status(2) == TranscriptionStatus.QUEUED_LIMIT_REACHED);
            assertEquals(TranscriptionStatus.QUEUED_LIMIT_REACHED, status(2));
        } finally {
            // The service and the hook server are shut down even when an assertion fails, so
            // neither outlives the test.
            service.destroy();
            hook.stop(0);
        }
    }
}
