/*
 * onCreate runs once per process before any component, reads the API key and webhook URL from
 * resources, and builds the card-reader client around the shared header map. It then initializes
 * the database, gives SfdcApiUtils a user agent and the same header map, and starts UserVoice.
 * Everything is held in static fields, so every getter returns null until onCreate has run.
 */
package com.telterel.cardreader;

import android.app.Application;

import com.telterel.api.libs.fullcontact4j.FullContact;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.SfdcApiUtils;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.HashMap;

/**
 * Sets up what every screen and service relies on: the database, the card-reader client, the
 * Salesforce proxy client and the feedback portal. Its getters are static so that non-UI code can
 * reach them.
 */
public class CardReaderApplication extends Application {

    /** Names the Salesforce instance that a card-reader or proxy request is meant for. */
    private static final String HEADER_SALESFORCE_DOMAIN = "X-Salesforce-Domain";

    /**
     * Headers for the card-reader, proxy and webhook calls. One map is shared by reference, so
     * setSalesforceDomainHeader reaches every client that holds it.
     */
    private static final HashMap<String, String> sRequestHeaders = new HashMap<String, String>();

    private static String sApiKey;
    private static String sWebhookUrl;
    private static FullContact sFullContact;
    private static Config sUserVoiceConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        sApiKey = getString(R.string.api_key);
        sWebhookUrl = getString(R.string.url_cardreader_webhook);
        // The client receives the map object itself, not its current entries, so later header
        // changes still apply to it.
        sFullContact = new FullContact(sApiKey, sRequestHeaders);

        CardReaderDatabase.initialize(this);

        // The user agent is the app name, then " Android/", then the version name: an app named X
        // at version 2.0 sends "X Android/2.0".
        SfdcApiUtils.setUserAgent(getString(R.string.app_name) + " Android/" + ApplicationUtils.getVersionName(this));
        SfdcApiUtils.setCustomRequestProperties(sRequestHeaders);

        sUserVoiceConfig = new Config(getString(R.string.uservoice_site));
        // The config is kept in a static field so getUserVoiceConfig can hand the same instance to
        // screens later.
        UserVoice.init(sUserVoiceConfig, this);
    }

    public static String getApiKey() {
        return sApiKey;
    }

    public static FullContact getFullContact() {
        return sFullContact;
    }

    /** The app's own webhook, which the card-reader API calls back with each transcribed card. */
    public static String getWebhookUrl() {
        return sWebhookUrl;
    }

    public static HashMap<String, String> getRequestHeaders() {
        return sRequestHeaders;
    }

    /** Null removes the header. */
    public static void setSalesforceDomainHeader(String domain) {
        if (domain == null) {
            sRequestHeaders.remove(HEADER_SALESFORCE_DOMAIN);
        } else {
            sRequestHeaders.put(HEADER_SALESFORCE_DOMAIN, domain);
        }
    }

    public static Config getUserVoiceConfig() {
        return sUserVoiceConfig;
    }
}
