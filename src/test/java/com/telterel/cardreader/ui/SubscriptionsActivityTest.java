/*
 * Exercises the subscriptions screen against mPlayBilling and the StandInServer purchase route.
 * Each test signs in a fresh account with no premium status and opens the screen through open(),
 * which waits for the store items to appear and then for another half second. It then checks what
 * was synced to the server, consumed from billing, toasted or shown. The sync test drives
 * PurchaseAsyncTask directly with a built purchase. The link test clicks the ClickableSpans in the
 * screen's text and watches the started intents and the Flurry and UserVoice counts.
 */
package com.telterel.cardreader.ui;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telterel.cardreader.R;
import com.telterel.cardreader.billing.Payload;
import com.telterel.cardreader.billing.Purchase;
import com.telterel.cardreader.billing.PurchaseDetails;
import com.telterel.cardreader.billing.SkuDetails;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.service.Billing;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.PurchaseAsyncTask;
import com.telterel.standin.PurchaseRoute;
import com.telterel.standin.StandInServer;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionsActivityTest extends ShellTestCase {

    private static final String EMAIL = "ada@example.com";

    private StandInServer mServer;

    @Before
    public void signIn() throws Exception {
        mServer = server();
        // The server's maps are changed under its lock, as later in this file, because the app's
        // background tasks reach it from other threads; clearing premium makes every test start
        // unpaid.
        synchronized (mServer) {
            mServer.users.put(EMAIL, new String[]{"secret", "Ada", "Lovelace"});
            mServer.premium.clear();
        }
        AccountUtils.addFullContactAccount(mApp, EMAIL, mServer.newToken(EMAIL));
    }

    /** The main FullContact app, installed with a launcher screen. */
    static void installMainApp() {
        // Registering the activity with a MAIN/LAUNCHER filter lets the package manager find a
        // launch intent for that package, which switches the sunset link from the store page to
        // opening the app.
        ComponentName main = new ComponentName("com.telterel.ledene", "com.telterel.ledene.MainActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    static String purchaseJson(String sku, String token) {
        // sku and token are spliced in without escaping, so they must not contain quotes or
        // backslashes; every other field is fixed.
        return "{\"packageName\":\"com.telterel.cardreader\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1500000000000,\"purchaseToken\":\"" + token
                + "\",\"developerPayload\":\"payload\",\"autoRenewing\":true}";
    }

    /** Opens the screen and waits until billing and the account are read, then a while more. */
    private static ActivityController<SubscriptionsActivity> open() throws InterruptedException {
        ActivityController<SubscriptionsActivity> controller = Robolectric.buildActivity(SubscriptionsActivity.class).setup();
        View items = controller.get().findViewById(R.id.store_item_container);
        // The store container turning visible marks that billing and the account have been read.
        waitUntil(() -> items.getVisibility() == View.VISIBLE);
        // The extra 500 ms of looping gives late results, such as a sync or a toast, time to
        // arrive, so tests asserting that nothing happened do not pass merely because it had not
        // happened yet.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() >= end);
        return controller;
    }

    private List<String[]> synced() {
        // Each record is a String array; the tests read index 0 as the email, 2 as the purchase
        // token and 3 as the JSON that carries the price.
        return PurchaseRoute.of(mServer).getPurchases();
    }

    @Test
    public void unpaidStoreShowsTheScreenAndSyncsNothing() throws Exception {
        int before = synced().size();
        ActivityController<SubscriptionsActivity> controller = open();
        SubscriptionsActivity screen = controller.get();
        // Exactly one bound connection shows billing was bound once; destroying the activity must
        // unbind it, as checked below.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        assertEquals(View.GONE, screen.findViewById(R.id.store_progress_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.subscription_yearly_manage_container).getVisibility());
        assertEquals(EMAIL, new Preferences(mApp).getAccountInfo().getEmail());
        assertEquals(before, synced().size());
        assertTrue(mPlayBilling.getConsumed().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());

        controller.destroy();
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void ownedItemsWithBadSignaturesAreRefused() throws Exception {
        // 256 bytes from a Random seeded with 1 give a repeatable value that is valid Base64 but
        // not a matching signature; the subscription's signature is not even Base64.
        byte[] forged = new byte[256];
        new Random(1).nextBytes(forged);
        mPlayBilling.addPurchase("inapp", purchaseJson(Billing.SKU_50_CARDS, "token-50"),
                Base64.encodeToString(forged, Base64.NO_WRAP));
        mPlayBilling.addPurchase("subs", purchaseJson(Billing.SKU_YEARLY, "token-yearly"), "not a signature");
        int before = synced().size();

        SubscriptionsActivity screen = open().get();
        assertEquals(before, synced().size());
        assertTrue(mPlayBilling.getConsumed().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, screen.findViewById(R.id.subscription_yearly_manage_container).getVisibility());
    }

    @Test
    public void syncsASubscriptionAndShowsManageForAPremiumAccount() throws Exception {
        Purchase purchase = new Purchase("subs", purchaseJson(Billing.SKU_YEARLY, "token-yearly"));
        SkuDetails details = new SkuDetails("{\"productId\":\"annual_subscription_99.99\","
                + "\"price_amount_micros\":99990000,\"price_currency_code\":\"USD\"}");
        final PurchaseDetails purchaseDetails = new PurchaseDetails(new Payload(purchase, details, "payload"), true);
        // Null means the task has not finished; onSuccess or onFailure sets it, and waitUntil
        // polls for that.
        final Boolean[] result = new Boolean[1];
        class Sync extends PurchaseAsyncTask {
            Sync() {
                super(mApp);
            }

            @Override
            protected void onSuccess() {
                result[0] = true;
            }

            @Override
            protected void onFailure() {
                result[0] = false;
            }
        }

        // A token the server does not know is refused
        AccountManager.get(mApp).setPassword(AccountUtils.getFullContactAccount(mApp), "unknown");
        // With a password the server does not know set as the account token, the sync must end in
        // onFailure.
        new Sync().execute(purchaseDetails);
        waitUntil(() -> result[0] != null);
        assertEquals(false, result[0]);

        result[0] = null;
        // A freshly issued server token lets the same purchase sync, after which the server's last
        // record is checked.
        AccountManager.get(mApp).setPassword(AccountUtils.getFullContactAccount(mApp), mServer.newToken(EMAIL));
        new Sync().execute(purchaseDetails);
        waitUntil(() -> result[0] != null);
        assertEquals(true, result[0]);
        String[] sent = synced().get(synced().size() - 1);
        assertEquals(EMAIL, sent[0]);
        assertEquals("token-yearly", sent[2]);
        // The 99990000 price_amount_micros in the details are expected to arrive as the amount
        // 99.99, together with the currency code.
        assertTrue(sent[3], sent[3].contains("\"amount\":\"99.99\"") && sent[3].contains("\"currency\":\"USD\""));

        synchronized (mServer) {
            // The account is made premium on the server while billing still holds no purchase, and
            // this alone is expected to show the manage row.
            mServer.premium.add(EMAIL);
        }
        SubscriptionsActivity screen = open().get();
        View manage = screen.findViewById(R.id.subscription_yearly_manage_container);
        assertEquals(View.VISIBLE, manage.getVisibility());
        // Bought elsewhere (the store reports nothing), so it is managed on the web
        manage.performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(SubscriptionsActivity.MANAGE_SUBSCRIPTION, web.getData());
    }

    @Test
    public void sunsetLinkDownloadsOrOpensTheMainAppAndSupportOpensUserVoice() throws Exception {
        SubscriptionsActivity screen = open().get();
        TextView sunset = (TextView) screen.findViewById(R.id.subscription_sunset_link);
        Spanned text = (Spanned) sunset.getText();
        // Only the first ClickableSpan is used, and the text it covers is checked to be the app
        // link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("FullContact app", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        // Without the main app installed, the click opens its store page and logs the download
        // event.
        link.onClick(sunset);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telterel.ledene", store.getDataString());
        List<String> events = FlurryAgent.getEvents();
        assertEquals("cr_sunset_download_clicked_subscriptions", events.get(events.size() - 1));

        installMainApp();
        // Once the app is installed, the same span launches it with the view extra and logs the
        // open event instead.
        link.onClick(sunset);
        Intent mainApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.telterel.ledene", mainApp.getComponent().getPackageName());
        assertEquals("bizcards", mainApp.getStringExtra("view"));
        events = FlurryAgent.getEvents();
        assertEquals("cr_sunset_open_clicked_subscriptions", events.get(events.size() - 1));

        TextView support = (TextView) screen.findViewById(R.id.subscription_support_link);
        Spanned supportText = (Spanned) support.getText();
        int launches = UserVoice.getLaunches();
        // The support link's first span must start UserVoice, raising the launch count by one.
        supportText.getSpans(0, supportText.length(), ClickableSpan.class)[0].onClick(support);
        assertEquals(launches + 1, UserVoice.getLaunches());
    }
}
