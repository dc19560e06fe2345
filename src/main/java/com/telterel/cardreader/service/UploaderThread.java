/*
 * Uploads business-card images to a card-reader transcription service and polls for the results on
 * one background thread that runs its own Looper. run() sets up the database and a Handler, then
 * posts the Uploader runnable, which calls processCards() and reposts itself every minute. Each
 * pass uploads queued cards through submitCard(), polls processing cards through fetchUpdates(),
 * and then deletes marked cards. Status changes are written back to CardReaderDatabase. Finished
 * cards may be exported to a device account and announced with a notification.
 */
package com.telterel.cardreader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telterel.api.libs.fullcontact4j.FullContact;
import com.telterel.api.libs.fullcontact4j.FullContactException;
import com.telterel.api.libs.fullcontact4j.enums.CardReaderQuality;
import com.telterel.api.libs.fullcontact4j.enums.Casing;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderFullResponse;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderUploadConfirmResponse;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderUploadRequest;
import com.telterel.api.libs.fullcontact4j.http.cardreader.CardReaderViewRequest;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.CardDetailsActivity;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.DataUtils;
import com.telterel.cardreader.utils.ExportCardUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploaderThread extends Thread {
    private static final String TAG = UploaderThread.class.getSimpleName();
    /**
     * Poll interval in milliseconds: 1 * 60 * 1000 = 60000, so one minute between passes.
     */
    private final static int DEFAULT_POLL_TIME = 1 * 60 * 1000;

    /**
     * Set in run(), not in the constructor, so it is assigned on the worker thread; submit() reads
     * it and fails on null if called before run() has started.
     */
    private CardReaderDatabase mDatabase;
    /**
     * Bound to this thread's Looper in run(); submit() and abort() use it from other threads, so
     * they need run() to have created it first.
     */
    private Handler mHandler;
    private Context mContext;
    private Preferences mPreferences;

    /**
     * The single runnable posted to mHandler; removeCallbacks on this same instance is how
     * duplicate scheduled passes are avoided.
     */
    private Runnable mUploader = new Uploader();

    public UploaderThread(Context context) {
        mContext = context;
        mPreferences = new Preferences(context);
    }

    @Override
    public void run() {
        mDatabase = CardReaderDatabase.getInstance();

        // Looper.prepare() must come before new Handler(), because the Handler binds to the
        // calling thread's Looper. Looper.loop() then blocks until abort() quits it.
        Looper.prepare();
        mHandler = new Handler();
        mHandler.removeCallbacks(mUploader);
        mHandler.post(mUploader);
        Looper.loop();
    }

    /**
     * Marks the card PREPARING and gives it a fresh random urid, which submitCard later sends to
     * the service. It stores the card, then cancels any pending delayed pass and posts one at
     * once, so the next poll timer restarts from this pass.
     */
    public void submit(Card card) {
        card.setStatus(TranscriptionStatus.PREPARING);
        card.setUrid(UUID.randomUUID().toString());

        mDatabase.addCard(card);
        mHandler.removeCallbacks(mUploader);
        mHandler.post(mUploader);
    }

    public void abort() {
        // Quitting the Looper makes Looper.loop() in run() return, which ends the thread; any pass
        // still waiting in the queue is dropped.
        mHandler.getLooper().quit();
    }

    /**
     * One polling pass, run on the worker thread. Cards are saved after submitCard whether the
     * upload succeeded or not, because submitCard records the outcome only in the card's status.
     * fetchUpdates runs next, so cards moved to PROCESSING in this pass are polled at once.
     */
    private void processCards() {
        Log.d(TAG, "Processing cards");

        Cursor cursor = mDatabase.getQueuedCards();
        while (cursor.moveToNext()) {
            Card card = CardReaderDatabase.mapToCard(cursor);

            submitCard(card);
            mDatabase.updateCard(card);
        }
        cursor.close();

        fetchUpdates();
        mDatabase.deleteMarkedCards();
    }

    /**
     * Builds and sends one upload request and records the result on the card; nothing is thrown to
     * the caller. Success sets the service card id, an estimated completion time and PROCESSING.
     * Any failure leaves a QUEUED-family status.
     */
    private void submitCard(Card card) {
        try {
            Log.d(TAG, "Submitting a new card: id=" + card.getId());

            // The webhook parameter is one comma-separated string: the app's own URL first, then
            // each Zap URL, then each user webhook. For example, base, one zap z1 and one webhook
            // w1 give "base,z1,w1".
            StringBuilder webhooks = new StringBuilder(CardReaderApplication.getWebhookUrl
                    ());
            // Add Zaps as webhooks
            List<Zap> zaps = card.getZapierIntegration();
            if (zaps != null) {
                for (Zap zap : zaps) {
                    webhooks.append(",");
                    webhooks.append(zap.getUrl());
                }
            }

            // Add webhooks
            List<Webhook> userWebhooks = card.getWebhooksIntegration();
            if (userWebhooks != null) {
                for (Webhook w : userWebhooks) {
                    webhooks.append(",");
                    webhooks.append(w.getUrl());
                }
            }

            FullContact fullcontact = CardReaderApplication.getFullContact();

            // openInputStream can throw if the image URI is no longer readable; the generic catch
            // below then sets the card to QUEUED.
            CardReaderUploadRequest.Builder builder = fullcontact.buildUploadCardRequest(mContext.getContentResolver().openInputStream(card.getFrontImageUri()));
            builder.webhookUrl(webhooks.toString());

            if (card.getBackImageUri() != null) {
                builder.cardBack(mContext.getContentResolver().openInputStream(card.getBackImageUri()));
            }

            builder.accessToken(AccountUtils.getFullContactAccessToken(mContext));

            String sfDomain = mPreferences.getSalesforceDomain();
            // With the sf integration, the non-empty card fields go out as a JSON object in the
            // "sf" parameter and notes are not sent. recordType is "0" when leads are used and "1"
            // otherwise. Without it, only non-empty notes are added.
            if (card.isSalesforceIntegrationEnabled() && card.getCardFields() != null) {
                JsonObject sf = new JsonObject();
                for (Map.Entry<String, String> entry : card.getCardFields().entrySet()) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        sf.addProperty(entry.getKey(), entry.getValue());
                    }
                }
                builder.customParam("sf", sf.toString());
                builder.customParam("sfDomain", sfDomain);
                builder.customParam("recordType", card.getUseLeads() ? "0" : "1");

                if (AccountUtils.getSalesforceAccount(mContext) != null) {
                    builder.customParam("refreshToken", AccountUtils.getSalesforceRefreshToken(mContext));
                }
            } else {
                if (!TextUtils.isEmpty(card.getNotes())) {
                    builder.customParam("notes", card.getNotes());
                }
            }

            String tagUUIds = card.getTagsUUIds();
            if (tagUUIds != null) {
                // remove quotes
                builder.customParam("tags", tagUUIds.replace("\"", ""));
            }

            Double latitude = card.getLatitude();
            Double longitude = card.getLongitude();
            // Location is sent only when both coordinates are present; a card with just one of
            // them sends neither.
            if (latitude != null && longitude != null) {
                builder.customParam("longitude", Double.toString(longitude));
                builder.customParam("latitude", Double.toString(latitude));
            }

            builder.customParam("version", "2.1");
            builder.casing(Casing.TITLECASE);
            builder.verified(CardReaderQuality.MEDIUM);
            builder.urid(card.getUrid());

            // The domain header is stored on the application object shared by requests, so it is
            // set or cleared before every send. Clearing it keeps a previous card's domain from
            // leaking into this request.
            if (card.isSalesforceIntegrationEnabled() && AccountUtils.getSalesforceAccount(mContext) != null) {
                CardReaderApplication.setSalesforceDomainHeader(sfDomain);
            } else {
                CardReaderApplication.setSalesforceDomainHeader(null);
            }

            CardReaderUploadRequest request = builder.build();

            CardReaderUploadConfirmResponse confirmResponse = fullcontact.sendRequest(request);
            card.setCardId(confirmResponse.getId());

            // Turns the minute estimate into an absolute time: a 5-minute wait gives now + 5 * 60
            // * 1000 = now + 300000 ms. The 1000L keeps the product in long arithmetic.
            card.setEstimatedCompletionDate(new Date(System.currentTimeMillis() + confirmResponse.getEstimatedWaitTimeMinutes() * 60 * 1000L));

            card.setStatus(TranscriptionStatus.PROCESSING);

        } catch (FullContactException e) {
            // A 403 error code is recorded as QUEUED_LIMIT_REACHED; any other service error,
            // including one with no code, becomes QUEUED.
            if (e.getErrorCode() != null && e.getErrorCode() == 403) {
                card.setStatus(TranscriptionStatus.QUEUED_LIMIT_REACHED);
            } else {
                card.setStatus(TranscriptionStatus.QUEUED);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error uploading card", e);

            if (card != null) {
                card.setStatus(TranscriptionStatus.QUEUED);
            }
        }
    }

    /**
     * Polls each card in the processing set and copies the service's status, contact details and
     * any error message onto it. Each card is handled in its own try block, so one failed request
     * or unknown status only logs and leaves that card unsaved while the loop goes on.
     */
    private void fetchUpdates() {
        Log.d(TAG, "Fetch card updates");

        Cursor cursor = mDatabase.getProcessingCards();

        while (cursor.moveToNext()) {
            Card card = CardReaderDatabase.mapToCard(cursor);

            Log.d(TAG, "Fetching updates for : " + card.getCardId());

            try {
                FullContact fullcontact = CardReaderApplication.getFullContact();

                CardReaderViewRequest request = fullcontact.buildCardReaderViewRequest(card.getCardId())
                        .diagnostics(true)
                        .accessToken(AccountUtils.getFullContactAccessToken(mContext))
                        .build();

                CardReaderFullResponse response = fullcontact.sendRequest(request);

                // ignore for client error code > 424
                if (response.getClientServerResponseCode() != null && DataUtils.parseInt(response.getClientServerResponseCode(), -1) > 424) {
                    Log.d(TAG, "ClientServer response code > 424: " + response.getClientServerResponseCode() +
                            ". Skipping...");
                    continue;
                }

                // valueOf throws IllegalArgumentException for a status name not in the enum; the
                // outer catch then logs and skips this card.
                TranscriptionStatus transcriptionStatus = TranscriptionStatus.valueOf(response.getCardStatus());

                card.setStatus(transcriptionStatus);
                card.setContactInfo(response.getContact());
                String clientServerResponseBody = response.getClientServerResponseBody();
                if (clientServerResponseBody != null) {
                    String errorMessage = null;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(clientServerResponseBody);
                        // Expects a JSON array whose first element is an object with a "message"
                        // string. For example, [{"message":"Field missing"}] gives "Field
                        // missing". Any other shape throws and falls to the catch.
                        errorMessage = element.getAsJsonArray().get(0).getAsJsonObject().get("message").getAsString();
                    } catch (Exception ignored) {
                        // Not a JSON error list; detect a DupeCatcher rejection instead
                        if (clientServerResponseBody.toUpperCase().contains("DUPECATCHER")) {
                            errorMessage = "Entry blocked by DupeCatcher";
                        }
                    }

                    // Set whenever a response body exists, so a body that yields no message writes
                    // null over an earlier error message.
                    card.setErrorMessage(errorMessage);
                }

                // Export runs only for cards in the ADDED group with the Android integration
                // enabled. The export date is set only after exportCard returns, so a failed or
                // skipped export leaves it unset while the card is still saved below.
                if (transcriptionStatus.getGroup() == TranscriptionStatus.Group.ADDED) {
                    if (card.isAndroidIntegrationEnabled()) {
                        try {

                            String type = "com.google";
                            String account = mPreferences.getExportAccount();

                            if (!TextUtils.isEmpty(account)) {
                                ExportCardUtils.exportCard(mContext, card, type, account);
                                card.setExportDate(new Date());
                            } else {
                                Log.e(TAG, "No account selected. Card cannot be exported: " + card.getCardId());
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Unable to export card: " + card.getCardId() + " " +
                                    e.getMessage());
                        }
                    }
                }

                // Saved before the notification is built, so the notification reads the same
                // status and error message that were stored.
                mDatabase.updateCard(card);

                if ((transcriptionStatus.getGroup() == TranscriptionStatus.Group.ADDED
                        || transcriptionStatus.getGroup() == TranscriptionStatus.Group.NOT_ADDED) && mPreferences.getShowNotifications()) {
                    showCardTranscriptionNotification(card);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to fetch card updates: " + card.getCardId());
            }

        }
        cursor.close();
    }

    /**
     * Each run does one pass and then schedules the next one minute later. removeCallbacks first
     * keeps at most one delayed pass pending, even when submit() has also posted this runnable.
     */
    class Uploader implements Runnable {
        @Override
        public void run() {
            processCards();

            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, DEFAULT_POLL_TIME);
        }
    }

    protected void showCardTranscriptionNotification(Card card) {
        // Notifies for every group except NOT_ADDED; within NOT_ADDED, only
        // CALLBACK_MADE_SOURCE_UNPROCESSABLE gets a notification. So the else branch below mostly
        // covers that status and any other non-ADDED groups.
        if (card.getStatus().getGroup() != TranscriptionStatus.Group.NOT_ADDED
                || card.getStatus() == TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE) {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);

            String notificationMessage;
            String title;
            if (card.getStatus().getGroup() == TranscriptionStatus.Group.ADDED) {
                // Builds "Name (Org)" from the contact's name and the first organization flagged
                // primary. Without a primary organization or with an empty name, only the name
                // text is used.
                StringBuilder fullnameAndOrganization = new StringBuilder();
                ContactInfo contact = card.getContactInfo();
                if (contact != null) {
                    fullnameAndOrganization.append(DataUtils.getNameString(contact == null ? null : contact.getName()));

                    List<Organization> organizations = contact.getOrganizations();
                    if (organizations != null) {
                        // Only the first primary organization is considered
                        for (Organization organization : organizations) {
                            if (organization.getIsPrimary()) {
                                String organizationName = organization.getName();
                                if (!TextUtils.isEmpty(organizationName)) {
                                    fullnameAndOrganization.append(" (").append(organizationName).append(")");
                                }
                                break;
                            }
                        }
                    }
                }

                // Cards without card fields get the plain added text. Cards with fields get the
                // lead or contact wording, chosen by getUseLeads().
                if (card.getCardFields() == null) {
                    title = mContext.getString(R.string.notification_added_title);
                    notificationMessage = mContext.getString(R.string.notification_added_text,
                            fullnameAndOrganization);
                } else {
                    title = mContext.getString(R.string.notification_added_sf_title,
                            card.getUseLeads() ? mContext.getString(R.string.notification_title_lead)
                                    : mContext.getString(R.string.notification_title_contact));
                    notificationMessage = mContext.getString(R.string.notification_added_sf_text,
                            card.getUseLeads() ? mContext.getString(R.string.notification_text_lead)
                                    : mContext.getString(R.string.notification_text_contact),
                            fullnameAndOrganization);
                }
            } else {
                title = mContext.getString(R.string.notification_not_added_sf_title,
                        card.getUseLeads() ? mContext.getString(R.string.notification_title_lead)
                                : mContext.getString(R.string.notification_title_contact));
                notificationMessage = mContext.getString(R.string.notification_not_added_sf_text,
                        card.getUseLeads() ? mContext.getString(R.string.notification_text_lead)
                                : mContext.getString(R.string.notification_text_contact),
                        card.getErrorMessage() == null ? "" : card.getErrorMessage());
            }

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(notificationMessage);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notificationMessage);
            notificationBuilder.setStyle(bigTextStyle);

            Intent notificationIntent = new Intent(mContext, CardDetailsActivity.class);
            notificationIntent.putExtra("com.telterel.cardreader.EXTRA.card.id", card.getId());
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The card id is the request code, so each card gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes its extra when the same card notifies again.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, card.getId(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            NotificationManager nm = (NotificationManager)
                    mContext.getSystemService(Context
                            .NOTIFICATION_SERVICE);

            // Using the card id as the notification id replaces any earlier notification for the
            // same card instead of stacking a new one.
            nm.notify(card.getId(), notificationBuilder.build());
        }
    }
}
