/*
 * Runs the subscription screen on top of the Billing service. onCreate shows a progress view, then
 * starts Billing with a token built from the account name. When the first inventory arrives, the
 * purchases are stored, AccountInfoAsyncTask runs, and purchasing is enabled before the purchases
 * are synced and consumed. Every outcome of that sync calls refreshView, which downloads the
 * inventory again and hides the progress view. mPurchases and the premium preference decide what
 * the yearly "manage" row does and whether it is shown. isInProgress makes the Up button do
 * nothing while work is pending.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telterel.cardreader.AccountInfoAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.billing.Purchase;
import com.telterel.cardreader.billing.SkuDetails;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.service.Billing;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;
import com.telterel.cardreader.utils.MainAppUtils;
import com.telterel.cardreader.utils.StoreUtil;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class SubscriptionsActivity extends BaseActivity {

    private static final String TAG = "SubscriptionsActivity";
    /**
     * Opened by the manage row when the stored purchases hold no yearly subscription SKU.
     */
    public static final Uri MANAGE_SUBSCRIPTION = Uri.parse("https://app.vendor.example/#/subscription");

    private View progressContainer;
    private View itemContainer;
    /**
     * Kept in step with the progress view by setInProgress and read by onOptionsItemSelected.
     */
    private boolean isInProgress;

    private Billing mBilling = new Billing();

    /**
     * Stays null until the first inventory arrives; hasPurchasedSubscription treats null as having
     * no purchase.
     */
    private List<Purchase> mPurchases;

    protected boolean billingInitialized = false;

    private Preferences mPreferences;

    /**
     * Passed to syncAndConsumePurchases. Both success and failure end in refreshView, so the
     * progress view is hidden again whatever the sync result.
     */
    Billing.PurchaseListener mPurchaseListener = new Billing.PurchaseListener() {
        @Override
        public void onPurchased(Purchase purchase) {
            Toast.makeText(SubscriptionsActivity.this, "Purchase successful!", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            refreshView();
        }

        @Override
        public void onFailure(int failReason) {
            // Only a failReason of 2 shows a message; any other failure refreshes without telling
            // the user.
            if (failReason == 2) {
                Toast.makeText(SubscriptionsActivity.this, "Failed Synchronizing purchases with FullContact. Please try later.", Toast.LENGTH_LONG).show();
            }

            refreshView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        progressContainer = findViewById(R.id.store_progress_container);
        itemContainer = findViewById(R.id.store_item_container);
        // The store items stay hidden behind the progress view until billing and the account-info
        // task have both finished.
        disablePurchasing();

        mPreferences = new Preferences(this);
        mBilling.init(this, generateToken(), new Billing.InitListener() {

            @Override
            public void onInventory(List<SkuDetails> details,
                    List<Purchase> purchases) {

                // The purchases are stored before the async task runs, so a tap on the manage row
                // made after enabling already sees them.
                updatePurchases(purchases);

                // Purchasing is enabled only in onPostExecute, so enablePurchasing reads
                // isPremiumAccount after this task has done its work.
                new AccountInfoAsyncTask(SubscriptionsActivity.this) {

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        enablePurchasing();
                        billingInitialized = true;
                        // The sync starts after the view is enabled; its listener then refreshes
                        // the inventory once more.
                        mBilling.syncAndConsumePurchases(SubscriptionsActivity.this, mPurchaseListener);
                    }

                }.execute();
            }
        });

        // manage the yearly subscription: in the store if bought here, otherwise on the web
        findViewById(R.id.subscription_yearly_manage_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (hasPurchasedSubscription()) {
                    StoreUtil.goToStore(SubscriptionsActivity.this);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, MANAGE_SUBSCRIPTION));
                }
            }
        });

        initMainAppLink();
        initSupportLink();
    }

    private void initMainAppLink() {
        String sunsetString = getString(R.string.subscription_sunset_link);
        SpannableString ss = new SpannableString(sunsetString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The link either opens the other installed app on its bizcards view or sends the
                // user to download it, logging a different analytics event in each case.
                if (MainAppUtils.isFCABAppInstalled(SubscriptionsActivity.this)) {
                    FCAnalyticsUtils.logEvent(SubscriptionsActivity.this, "cr_sunset_open_clicked_subscriptions");
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.telterel.ledene");
                    // getLaunchIntentForPackage can return null, for example when the package has
                    // no launcher activity; in that case the tap does nothing.
                    if (launchIntent != null) {
                        launchIntent.putExtra("view", "bizcards");
                        startActivity(launchIntent);
                    }
                } else {
                    FCAnalyticsUtils.logEvent(SubscriptionsActivity.this, "cr_sunset_download_clicked_subscriptions");
                    MainAppUtils.downloadMainApp(SubscriptionsActivity.this);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        String clickablePart = "FullContact app";
        // The span covers only the first place the clickable phrase appears in the localized
        // string.
        int startPos = sunsetString.indexOf(clickablePart);
        ss.setSpan(clickableSpan, startPos, startPos + clickablePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) findViewById(R.id.subscription_sunset_link);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link from drawing a coloured box;
        // LinkMovementMethod is what makes the span react to taps.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    private void initSupportLink() {
        SpannableString ss = new SpannableString("Have a question? Check out FullContact Support");
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                UserVoice.launchUserVoice(SubscriptionsActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // 27 is the length of "Have a question? Check out ", so the link covers only the support
        // phrase that follows up to the end.
        ss.setSpan(clickableSpan, 27, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) findViewById(R.id.subscription_support_link);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    public void refreshView() {
        // Both the success and the failure path re-enable purchasing, so the screen never stays
        // stuck in progress after a refresh.
        mBilling.downloadExistingInventory(new Billing.InventoryListener() {
            @Override
            public void onInventory(List<SkuDetails> details, List<Purchase> purchases) {
                super.onInventory(details, purchases);
                updatePurchases(purchases);
                enablePurchasing();
            }

            @Override
            public void onInventoryFail() {
                super.onInventoryFail();
                enablePurchasing();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Account fcAccount = AccountUtils.getFullContactAccount(this);
        if (fcAccount == null) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Billing is torn down after the superclass has finished destroying the activity.
        mBilling.teardown();
    }

    private void updatePurchases(List<Purchase> purchases) {
        mPurchases = purchases;
    }

    private void disablePurchasing() {
        setInProgress(true);
    }

    private void enablePurchasing() {
        setInProgress(false);

        // Visibility follows the stored premium flag, not mPurchases, so premium accounts bought
        // elsewhere still see the manage row.
        if (mPreferences.isPremiumAccount()) {
            findViewById(R.id.subscription_yearly_manage_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.subscription_yearly_manage_container).setVisibility(View.GONE);
        }
    }

    private void setInProgress(boolean inProgress) {
        isInProgress = inProgress;
        // The item container and the progress container are always shown opposite to each other.
        itemContainer.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        progressContainer.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult(requestCode=%s; resultCode=%s; data=%s)",
                        requestCode, resultCode, data));
        // Every result is handed to Billing, and the superclass is not called.
        mBilling.handleActivityResult(requestCode, resultCode, data);
    }

    private String generateToken() {
        String rv = AccountUtils.getFullContactAccount(this).name;

        try {
            // Java's "UTF-16" encoder writes a big-endian byte-order mark first, so "ab" becomes
            // FE FF 00 61 00 62, six bytes that give eight Base64 characters. If the encoding is
            // unsupported, the bare name is returned unchanged.
            rv = Base64.encodeToString(rv.getBytes("UTF-16"), 0);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "encoding was not supported, using bare username as token");
        }

        return rv;
    }

    protected boolean hasPurchasedSubscription() {
        if (mPurchases != null) {
            for(Purchase pur: mPurchases) {
                // The SKU must match exactly, and the loop returns at the first match.
                if (pur.getSku().equals("annual_subscription_99.99")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case android.R.id.home:
                // While billing work is pending, Up is consumed without navigating, so the user
                // stays on this screen.
                if (isInProgress) {
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
