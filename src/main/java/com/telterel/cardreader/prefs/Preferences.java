/*
 * Wraps one private SharedPreferences file in typed getters and setters for app settings: display
 * toggles, access flags, camera options, per-integration enabled states, account data, Salesforce
 * server settings and one-time flags. Each getter passes a default that is returned when the key
 * is absent, and each setter opens its own editor and calls apply(), so the new value is seen at
 * once by later reads while the disk write happens in the background. Zap and webhook states are
 * kept under per-id keys made by appending '.' and the id to a base key, and the clear methods
 * find those keys by prefix. Account info is stored as one Gson JSON string and parsed again on
 * every read.
 */
package com.telterel.cardreader.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.telterel.cardreader.R;
import com.telterel.cardreader.api.AccountInfo;
import com.google.gson.Gson;

import java.util.Set;

public class Preferences {
    /**
     * This one file name holds every key in the class, not only authentication ones; changing it
     * would make all stored values look absent, so every getter would fall back to its default.
     */
    private static final String PREFERENCES = "prefs.authentication";
    private static final String PREFERENCES_SHOW_NOTIFICATIONS = "prefs.notifications";
    private static final String PREFERENCES_SHOW_CAMPAIGNS = "prefs.campaigns.show";
    private static final String PREFERENCES_SHOW_ACCOUNTS = "prefs.accounts.show";
    private static final String PREFERENCES_ACCESS_FIELDS = "prefs.access.fields";
    private static final String PREFERENCES_ACCESS_CAMPAIGNS = "prefs.access.campaigns";
    private static final String PREFERENCES_ACCESS_CONTACTS = "prefs.access.contacts";
    private static final String PREFERENCES_ACCESS_ACCOUNTS = "prefs.access.accounts";
    private static final String PREFERENCES_USE_LEADS = "prefs.use.leads";
    private static final String PREFERENCES_EXPORT_ACCOUNT = "prefs.account.export";
    private static final String PREFERENCES_CAMERA_MODE_NATIVE = "prefs.camera.mode.native";
    private static final String PREFERENCES_CAMERA_FLASH_MODE = "prefs.camera.flash_mode";
    private static final String PREFERENCES_INTEGRATION_ANDROID_LAST_ENABLED = "prefs.integration.android.last_enabled";
    /**
     * Base for per-id keys: id 7 gives "prefs.integration.zap.last_enabled.7". The clear method
     * below matches on this prefix, so any new key starting with this text would be caught too.
     */
    private static final String PREFERENCES_INTEGRATION_ZAP_LAST_ENABLED = "prefs.integration.zap.last_enabled";
    private static final String PREFERENCES_INTEGRATION_SALESFORCE_LAST_ENABLED = "prefs.integration.salesforce.last_enabled";
    /**
     * Same per-id scheme as the zap key; id 3 gives "prefs.integration.webhook.last_enabled.3".
     */
    private static final String PREFERENCES_INTEGRATION_WEBHOOK_LAST_ENABLED = "prefs.integration.webhook.last_enabled";
    private static final String PREFERENCES_ACCOUNT_PREMIUM = "prefs.account.premium";
    /**
     * This key holds the whole AccountInfo serialized as JSON, not just a single id; getAppboyId
     * reads it through getAccountInfo.
     */
    private static final String PREFERENCES_ACCOUNT_APPBOY_ID = "prefs.account.appboy_id";
    private static final String PREFERENCES_ACCOUNT_REMAINING_CARDS_COUNT = "prefs.account.remaining_cards_count";
    private static final String PREFERENCES_ACCOUNT_DETAIL_NAME = "prefs.account.details.name";
    private static final String PREFERENCES_ACCOUNT_DETAIL_AVATAR_URL = "prefs.account.details.avatar_url";
    private static final String PREFERENCES_SALESFORCE_URL_CUSTOM = "prefs.salesforceurl.custom";
    private static final String PREFERENCES_SALESFORCE_URL = "prefs.salesforceurl";
    private static final String PREFERENCES_SALESFORCE_URL_DOMAIN = "prefs.salesforceurl.domain";
    private static final String PREFERENCES_FORCE_REFRESH_TOKEN = "prefs.token.force_refresh";
    private static final String PREFERENCES_TIPS_NATIVE_CAMERA = "prefs.tips.native_camera";
    private static final String PREFERENCES_ORIENTATION_NATIVE_CAMERA =  "prefs.tips.native_camera.orientation";
    private static final String PREFERENCES_FIRST_CARD_SUBMITTED = "prefs.analytics.submitted.first.card";

    private static final boolean DEFAULT_SHOW_CAMPAIGNS = true;
    private static final boolean DEFAULT_SHOW_ACCOUNTS = true;
    private static final boolean DEFAULT_ACCESS_FIELDS = false;
    private static final boolean DEFAULT_ACCESS_CAMPAIGNS = false;
    private static final boolean DEFAULT_USE_LEADS = true;
    /**
     * Used while no count has been saved, so the first decrement on a fresh install stores 9.
     */
    private static final int DEFAULT_REMAINING_CARDS_COUNT = 10;

    /**
     * Protected so subclasses can read and write keys that are not covered here.
     */
    protected SharedPreferences mSharedPreferences;

    public Preferences(Context context) {
        // Android keeps one SharedPreferences object per file name in a process, so several
        // Preferences instances built from any Context of the app see the same data.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean getShowNotifications() {
        return mSharedPreferences.getBoolean(PREFERENCES_SHOW_NOTIFICATIONS, true);
    }

    public void setShowNotifications(boolean showNotifications) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_SHOW_NOTIFICATIONS, showNotifications).apply();
    }

    public boolean getShowCampaigns() {
        return mSharedPreferences.getBoolean(PREFERENCES_SHOW_CAMPAIGNS, DEFAULT_SHOW_CAMPAIGNS);
    }

    public void setShowCampaigns(boolean showCampaigns) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_SHOW_CAMPAIGNS, showCampaigns).apply();
    }

    public boolean getShowAccounts() {
        return mSharedPreferences.getBoolean(PREFERENCES_SHOW_ACCOUNTS, DEFAULT_SHOW_ACCOUNTS);
    }

    public void setShowAccounts(boolean showAccounts) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_SHOW_ACCOUNTS, showAccounts).apply();
    }

    /**
     * Writes the default explicitly rather than removing the key, so the stored value is true
     * afterwards.
     */
    public void resetShowCampaigns() {
        mSharedPreferences.edit().putBoolean(PREFERENCES_SHOW_CAMPAIGNS, DEFAULT_SHOW_CAMPAIGNS).apply();
    }

    public boolean getFieldsAccess() {
        return mSharedPreferences.getBoolean(PREFERENCES_ACCESS_FIELDS, DEFAULT_ACCESS_FIELDS);
    }

    public void setFieldsAccess(boolean fieldsAccess) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_FIELDS, fieldsAccess).apply();
    }

    public void resetFieldsAccess() {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_FIELDS, DEFAULT_ACCESS_FIELDS).apply();
    }

    public boolean getCampaignsAccess() {
        return mSharedPreferences.getBoolean(PREFERENCES_ACCESS_CAMPAIGNS, DEFAULT_ACCESS_CAMPAIGNS);
    }

    public void setCampaignsAccess(boolean campaignsAccess) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_CAMPAIGNS, campaignsAccess).apply();
    }

    /**
     * Falls back to DEFAULT_ACCESS_FIELDS (false), as getAccountsAccess does; changing that
     * constant changes all three defaults together.
     */
    public boolean getContactsAccess() {
        return mSharedPreferences.getBoolean(PREFERENCES_ACCESS_CONTACTS, DEFAULT_ACCESS_FIELDS);
    }

    public void setContactsAccess(boolean contactsAccess) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_CONTACTS, contactsAccess).apply();
    }

    public boolean getAccountsAccess() {
        return mSharedPreferences.getBoolean(PREFERENCES_ACCESS_ACCOUNTS, DEFAULT_ACCESS_FIELDS);
    }

    public void setAccountsAccess(boolean accountsAccess) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_ACCOUNTS, accountsAccess).apply();
    }

    public void resetCampaignsAccess() {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCESS_CAMPAIGNS, DEFAULT_ACCESS_CAMPAIGNS).apply();
    }

    public boolean getUseLeads() {
        return mSharedPreferences.getBoolean(PREFERENCES_USE_LEADS, DEFAULT_USE_LEADS);
    }

    public void setUseLeads(boolean useLeads) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_USE_LEADS, useLeads).apply();
    }

    /**
     * Null until an account name has been stored; callers must handle that case.
     */
    public String getExportAccount() {
        return mSharedPreferences.getString(PREFERENCES_EXPORT_ACCOUNT, null);
    }

    public void setExportAccount(String accountName) {
        mSharedPreferences.edit().putString(PREFERENCES_EXPORT_ACCOUNT, accountName).apply();
    }

    /**
     * False when unset, so the native camera mode is off until a caller turns it on.
     */
    public boolean getCameraModeNative(){
        return mSharedPreferences.getBoolean(PREFERENCES_CAMERA_MODE_NATIVE, false);
    }

    public void setCameraModeNative(boolean cameraModeNative){
        mSharedPreferences.edit().putBoolean(PREFERENCES_CAMERA_MODE_NATIVE, cameraModeNative).apply();
    }

    /**
     * Null when unset; the string is stored and returned unchanged, with no check of its value.
     */
    public String getCameraFlashMode() {
        return mSharedPreferences.getString(PREFERENCES_CAMERA_FLASH_MODE, null);
    }

    public void setCameraFlashMode(String cameraFlashMode) {
        mSharedPreferences.edit().putString(PREFERENCES_CAMERA_FLASH_MODE, cameraFlashMode).apply();
    }

    /**
     * An absent key reads as true, so the Android integration counts as enabled before any choice
     * is saved.
     */
    public boolean getLastAndroidIntegrationEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_INTEGRATION_ANDROID_LAST_ENABLED, true);
    }

    public void setLastAndroidIntegrationEnabled(boolean lastEnabled) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_INTEGRATION_ANDROID_LAST_ENABLED, lastEnabled).apply();
    }

    /**
     * An id that was never stored reads as true, so a new integration counts as enabled until set
     * otherwise.
     */
    public boolean getLastZapIntegrationEnabled(int id) {
        String key = PREFERENCES_INTEGRATION_ZAP_LAST_ENABLED + '.' + id;
        return mSharedPreferences.getBoolean(key, true);
    }

    public void setLastZapIntegrationEnabled(int id, boolean lastEnabled) {
        String key = PREFERENCES_INTEGRATION_ZAP_LAST_ENABLED + '.' + id;
        mSharedPreferences.edit().putBoolean(key, lastEnabled).apply();
    }

    /**
     * Takes the key set from a getAll() snapshot, then batches every change into one editor and
     * one apply(). Matching keys are set to false rather than removed, so afterwards ids that had
     * a key read false while ids never stored still read true through the default.
     */
    public void clearLastZapierIntegrationEnabled() {
        Set<String> keySet = mSharedPreferences.getAll().keySet();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String key : keySet) {
            if (key.startsWith(PREFERENCES_INTEGRATION_ZAP_LAST_ENABLED)) {
                editor.putBoolean(key, false);
            }
        }
        editor.apply();
    }

    public boolean getLastSalesforceIntegrationEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_INTEGRATION_SALESFORCE_LAST_ENABLED, true);
    }

    public void setLastSalesforceIntegrationEnabled(boolean lastEnabled) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_INTEGRATION_SALESFORCE_LAST_ENABLED, lastEnabled).apply();
    }

    public boolean getLastWebhookIntegrationEnabled(int id) {
        String key = PREFERENCES_INTEGRATION_WEBHOOK_LAST_ENABLED + '.' + id;
        return mSharedPreferences.getBoolean(key, true);
    }

    /**
     * Works like the zap clear: every stored webhook key becomes false in one apply(), while
     * unseen ids keep reading true.
     */
    public void clearLastWebhooksIntegrationEnabled() {
        Set<String> keySet = mSharedPreferences.getAll().keySet();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String key : keySet) {
            if (key.startsWith(PREFERENCES_INTEGRATION_WEBHOOK_LAST_ENABLED)) {
                editor.putBoolean(key, false);
            }
        }
        editor.apply();
    }

    /**
     * Uses the same key format as the getter above, so both must keep the '.' separator for values
     * to be found.
     */
    public void setLastWebhookIntegrationEnabled(int id, boolean lastEnabled) {
        String key = PREFERENCES_INTEGRATION_WEBHOOK_LAST_ENABLED + '.' + id;
        mSharedPreferences.edit().putBoolean(key, lastEnabled).apply();
    }

    public boolean isPremiumAccount() {
        return mSharedPreferences.getBoolean(PREFERENCES_ACCOUNT_PREMIUM, false);
    }

    public void setPremiumAccount(boolean premiumAccount) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_ACCOUNT_PREMIUM, premiumAccount).apply();
    }

    /**
     * Returns null when no account info is stored, instead of failing.
     */
    public String getAppboyId() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getAppboyId() : null;
    }

    /**
     * When the key is absent getString returns null, and Gson returns null for null input, so this
     * yields null. Each call parses a new object, so changes to it are kept only after passing it
     * to setAccountInfo.
     */
    public AccountInfo getAccountInfo() {
        Gson gson = new Gson();
        return gson.fromJson(mSharedPreferences.getString(PREFERENCES_ACCOUNT_APPBOY_ID, null), AccountInfo.class);
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        Gson gson = new Gson();
        // Passing null makes Gson write the text "null", which getAccountInfo parses back to null,
        // so this also serves to clear the account info.
        mSharedPreferences.edit().putString(PREFERENCES_ACCOUNT_APPBOY_ID, gson.toJson(accountInfo)).apply();
    }

    public int getRemainingCardsCount() {
        return mSharedPreferences.getInt(PREFERENCES_ACCOUNT_REMAINING_CARDS_COUNT, DEFAULT_REMAINING_CARDS_COUNT);
    }

    /**
     * No range check; a negative count is stored as given, and only the decrement clamps.
     */
    public void setRemainingCardsCount(int remaining_cards_count) {
        mSharedPreferences.edit().putInt(PREFERENCES_ACCOUNT_REMAINING_CARDS_COUNT, remaining_cards_count).apply();
    }

    /**
     * Reads the current count (10 when unset) and stores one less, clamped at zero: 1 becomes 0,
     * and 0 stays 0.
     */
    public void decrementRemainingCardsCount() {
        int remainingCardsCount = getRemainingCardsCount();
        setRemainingCardsCount(Math.max(0, remainingCardsCount - 1));
    }

    public String getAccountDetailName() {
        return mSharedPreferences.getString(PREFERENCES_ACCOUNT_DETAIL_NAME, null);
    }

    public void setAccountDetailName(String accountDetailName) {
        mSharedPreferences.edit().putString(PREFERENCES_ACCOUNT_DETAIL_NAME, accountDetailName).apply();
    }

    public String getAccountDetailAvatarUrl() {
        return mSharedPreferences.getString(PREFERENCES_ACCOUNT_DETAIL_AVATAR_URL, null);
    }

    public void setAccountDetailAvatarUrl(String accountDetailAvatarUrl) {
        mSharedPreferences.edit().putString(PREFERENCES_ACCOUNT_DETAIL_AVATAR_URL, accountDetailAvatarUrl).apply();
    }

    public void setSalesforceURL(String salesforceURL) {
        mSharedPreferences.edit().putString(PREFERENCES_SALESFORCE_URL, salesforceURL).apply();
    }

    /**
     * The default comes from a string resource, so a Context is needed; it is resolved on every
     * call, even when a URL is stored, because the argument is evaluated before getString runs.
     */
    public String getSalesforceURL(Context ctx) {
        return mSharedPreferences.getString(PREFERENCES_SALESFORCE_URL, ctx.getString(R.string.salesforce_server_default));
    }

    public void setSalesforceDomain(String sfDomain) {
        mSharedPreferences.edit().putString(PREFERENCES_SALESFORCE_URL_DOMAIN, sfDomain).apply();
    }

    /**
     * Null until a domain has been saved, unlike getSalesforceURL, which has a resource default.
     */
    public String getSalesforceDomain() {
        return mSharedPreferences.getString(PREFERENCES_SALESFORCE_URL_DOMAIN, null);
    }

    public void setSalesforceURLCustom(String salesforceURLCustom) {
        mSharedPreferences.edit().putString(PREFERENCES_SALESFORCE_URL_CUSTOM, salesforceURLCustom).apply();
    }

    /**
     * The caller supplies the fallback, so an absent key returns whatever was passed, null
     * included.
     */
    public String getSalesforceURLCustom(String defaultValue) {
        return mSharedPreferences.getString(PREFERENCES_SALESFORCE_URL_CUSTOM, defaultValue);
    }

    /**
     * False when unset; the setter's value is returned unchanged on later reads.
     */
    public boolean isForceRefreshToken() {
        return mSharedPreferences.getBoolean(PREFERENCES_FORCE_REFRESH_TOKEN, false);
    }

    public void setForceRefreshToken(boolean lastForceRefresh) {
        mSharedPreferences.edit().putBoolean(PREFERENCES_FORCE_REFRESH_TOKEN, lastForceRefresh).apply();
    }

    /**
     * Only ever writes true; no method in this class clears it, so the tip counts as shown for as
     * long as the file is kept.
     */
    public void setNativeCameraTipShown() {
        mSharedPreferences.edit().putBoolean(PREFERENCES_TIPS_NATIVE_CAMERA, true).apply();
    }

    public boolean isNativeCameraTipShown() { return mSharedPreferences.getBoolean(PREFERENCES_TIPS_NATIVE_CAMERA, false); }

    /**
     * Separate one-way flag from the tip above; setting one does not affect the other.
     */
    public void setNativeCameraOrientationTipShown() { mSharedPreferences.edit().putBoolean(PREFERENCES_ORIENTATION_NATIVE_CAMERA, true).apply(); }

    public boolean isNativeCameraOrientationTipShown() { return mSharedPreferences.getBoolean(PREFERENCES_ORIENTATION_NATIVE_CAMERA, false); }

    /**
     * One-way flag like the tips: once true it stays true, with no reset method here.
     */
    public void setFirstCardSubmitted() {
        mSharedPreferences.edit().putBoolean(PREFERENCES_FIRST_CARD_SUBMITTED, true).apply();
    }

    public boolean isFirstCardSubmitted() {
        return mSharedPreferences.getBoolean(PREFERENCES_FIRST_CARD_SUBMITTED, false);
    }
}
