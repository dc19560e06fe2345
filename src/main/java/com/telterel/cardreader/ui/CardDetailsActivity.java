/*
 * Shows one stored business card and the actions on it. onCreate loads the card by the id in the
 * launching intent and builds the field views. It sets up a static map preview when the card has
 * coordinates, then calls refreshPage. refreshPage redraws every section from mCard and runs again
 * after each edit, export or resubmission changes that card. Contact rows open the dialer, mail,
 * browser or maps on tap and offer a context menu on long press. The options menu edits, exports,
 * emails a vCard or resubmits the card, and its visibility depends on the card's status and on
 * whether mResubmitCardAsyncTask is running.
 */
package com.telterel.cardreader.ui;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Account;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Address;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.BasicContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Name;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.R;
import com.telterel.cardreader.api.ResubmitCardAsyncTask;
import com.telterel.cardreader.api.ResubmitResult;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.widget.FieldHolder;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.DataUtils;
import com.telterel.cardreader.utils.EmailVCardUtils;
import com.telterel.cardreader.utils.ExportCardUtils;
import com.telterel.cardreader.utils.UIUtils;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance of View.OnClickListener serves the image arrow and every contact row; onClick picks
 * the action by view id.
 */
public class CardDetailsActivity extends CardActivity implements View.OnClickListener {
    /**
     * Used as the zoom of the embedded map camera and appended as the z parameter of every geo URI
     * built here; concatenated as a float it reads "14.0".
     */
    private static final float MAPS_ZOOM_LEVEL = 14f;

    /**
     * The three request codes must differ, since onActivityResult routes results by them alone.
     */
    private static final int REQUEST_CODE_EDIT_CARD = 1;
    private static final int REQUEST_CODE_PICK_ACCOUNT = 2;
    private static final int REQUEST_CODE_EXPORT_CARD = 3;

    /**
     * Built in onCreate from the device's date and time settings; refreshPage uses them for the
     * capture and export timestamps.
     */
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;

    /**
     * Stays null when the fragment returns no map, so every use below checks it first.
     */
    private GoogleMap mMap;
    /**
     * Non-null only between the user confirming a resubmission and that task's onPostExecute;
     * onPrepareOptionsMenu and onOptionsItemSelected read it to show progress and block a second
     * submission.
     */
    private ResubmitCardAsyncTask mResubmitCardAsyncTask;
    private Preferences mPreferences;

    /**
     * Written in onCreateContextMenu and read in onContextItemSelected, so it carries the pressed
     * row's value from building the menu to handling the chosen item.
     */
    private String mContextMenuValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_card_details);

        // findFragmentById only finds the map fragment after setContentView has inflated the
        // layout, so this line must stay below it.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();

        if (mMap != null) {
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    openExternalMapsApp();
                }
            });
            // Returning true consumes the marker click, so the map's default marker handling does
            // not run and the tap only hands off to the external maps app.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    openExternalMapsApp();
                    return true;
                }
            });
        }

        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

        findViewById(R.id.arrow).setOnClickListener(this);

        // The same extra key is used when this activity launches EditCardActivity; -1 is what
        // getCard receives when the extra is absent.
        int cardId = getIntent().getIntExtra("com.telterel.cardreader.EXTRA.card.id", -1);

        mCard = mDatabase.getCard(cardId);

        mUseLeads = mCard.getUseLeads();

        findViewById(R.id.arrow).setOnClickListener(this);

        // Cards with custom fields show only the field views and hide the notes block; other cards
        // show notes. refreshPage follows the same split when it fills them.
        if (mCard.getCardFields() != null) {
            findViewById(R.id.container_notes).setVisibility(View.GONE);
        } else {
            findViewById(R.id.container_notes).setVisibility(View.VISIBLE);
        }
        // Runs before refreshPage, which walks mFieldHolders to set each field's value and
        // visibility when the card has fields.
        addFieldViews((ViewGroup) findViewById(R.id.container_fields));

        refreshPage();

        // Both coordinates are needed to place the marker. Without them the map fragment is
        // hidden; with them but a null map, the fragment stays visible with no marker.
        if (mCard.getLatitude() != null && mCard.getLongitude() != null) {

            if (mMap != null) {
                // Gestures are turned off so the map acts as a fixed preview; the long-click and
                // marker listeners set above send the user to an external app instead.
                mMap.getUiSettings().setAllGesturesEnabled(false);
                LatLng location = new LatLng(mCard.getLatitude(), mCard.getLongitude());
                mMap.addMarker(new MarkerOptions().position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker)));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCard.getLatitude(), mCard.getLongitude()),
                        MAPS_ZOOM_LEVEL));
            }

        } else {
            findViewById(R.id.fragment_map).setVisibility(View.GONE);
        }

        // Long press on these rows builds a context menu in onCreateContextMenu, and a plain tap
        // runs the default action in onClick; the work fax, Skype and Twitter rows get neither.
        registerForContextMenu(findViewById(R.id.container_url_company));
        registerForContextMenu(findViewById(R.id.container_email_work));
        registerForContextMenu(findViewById(R.id.container_phone_work));
        registerForContextMenu(findViewById(R.id.container_phone_mobile));
        registerForContextMenu(findViewById(R.id.container_phone_main));
        registerForContextMenu(findViewById(R.id.container_phone_home));
        registerForContextMenu(findViewById(R.id.container_phone_pager));
        registerForContextMenu(findViewById(R.id.container_phone_other));
        registerForContextMenu(findViewById(R.id.container_address));

        findViewById(R.id.container_url_company).setOnClickListener(this);
        findViewById(R.id.container_email_work).setOnClickListener(this);
        findViewById(R.id.container_phone_work).setOnClickListener(this);
        findViewById(R.id.container_phone_mobile).setOnClickListener(this);
        findViewById(R.id.container_phone_main).setOnClickListener(this);
        findViewById(R.id.container_phone_home).setOnClickListener(this);
        findViewById(R.id.container_phone_pager).setOnClickListener(this);
        findViewById(R.id.container_phone_other).setOnClickListener(this);
        findViewById(R.id.container_address).setOnClickListener(this);

        initIntegrations();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, not only on create, so the screen closes if the account was
        // removed while the activity was in the background.
        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mResubmitCardAsyncTask != null) {
            // cancel(false) lets a running background step finish; AsyncTask then skips
            // onPostExecute, so the card is not updated or redrawn after this activity is gone.
            mResubmitCardAsyncTask.cancel(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items inflated here are shown or hidden in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.card_details, menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The phone cases below only take a number while this is null, so a value left from an
        // earlier menu must be cleared first.
        mContextMenuValue = null;
        // Only the items made visible below are tied to the pressed row; the rest keep whatever
        // visibility the menu resource gives them.
        getMenuInflater().inflate(R.menu.card_details_context_menu, menu);
        switch (v.getId()) {
            case R.id.container_url_company: {
                menu.findItem(R.id.action_open).setVisible(true);
                // The value comes from the on-screen text, so it is never null, though it can be
                // empty.
                mContextMenuValue = ((TextView) findViewById(R.id.url_company)).getText().toString();
                break;
            }
            // Phone cases fall through: each takes its own number, then all share the call/message actions.
            case R.id.container_phone_work:
                // Example: a long press on the mobile row enters at its case with a null value,
                // reads phone_mobile, and the later null checks skip. Execution then reaches the
                // shared call and message items.
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_work)).getText().toString();
                }
            case R.id.container_phone_mobile:
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_mobile)).getText().toString();
                }
            case R.id.container_phone_main:
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_main)).getText().toString();
                }
            case R.id.container_phone_home:
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_home)).getText().toString();
                }
            case R.id.container_phone_pager:
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_pager)).getText().toString();
                }
            case R.id.container_phone_other: {
                if (mContextMenuValue == null) {
                    mContextMenuValue = ((TextView) findViewById(R.id.phone_other)).getText().toString();
                }

                menu.findItem(R.id.action_call).setVisible(true);
                menu.findItem(R.id.action_send_message).setVisible(true);
                break;
            }
            case R.id.container_email_work: {
                menu.findItem(R.id.action_email).setVisible(true);
                mContextMenuValue = ((TextView) findViewById(R.id.email_work)).getText().toString();
                break;
            }
            case R.id.container_address: {
                menu.findItem(R.id.action_open_in_maps).setVisible(true);
                // A plain comma-joined address, used for copying; Open in maps rebuilds a geo URI
                // from the views instead of using this value.
                mContextMenuValue = getAddress();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as true so every case listed below reports the item as handled; only unknown ids
        // fall back to super.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_email: {
                sendEmail(mContextMenuValue);
                break;
            }
            case R.id.action_open: {
                openUrl(mContextMenuValue);
                break;
            }
            case R.id.action_open_in_maps: {
                // Uses the URI built from the address views, not mContextMenuValue, which holds
                // the comma-joined text.
                openInMap(getAddressUri());
                break;
            }
            case R.id.action_call: {
                call(mContextMenuValue);
                break;
            }
            case R.id.action_send_message: {
                sendMessage(mContextMenuValue);
                break;
            }
            case R.id.action_copy_to_clipboard: {
                copyToClipboard(mContextMenuValue);
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    private void initIntegrations() {
        // Each integration indicator is enabled from the card's own settings.
        findViewById(R.id.integration_android).setEnabled(mCard.isAndroidIntegrationEnabled());
        List<Zap> zaps = mCard.getZapierIntegration();
        // A null list counts as enabled and an empty list as disabled: null gives enabled, []
        // gives disabled, and one zap gives enabled. Webhooks below follow the same rule.
        findViewById(R.id.integration_zapier).setEnabled(zaps == null || zaps.size() > 0);
        findViewById(R.id.integration_salesforce).setEnabled(mCard.isSalesforceIntegrationEnabled());
        List<Webhook> webhooks = mCard.getWebhooksIntegration();
        findViewById(R.id.integration_webhooks).setEnabled(webhooks == null || webhooks.size() > 0);
    }

    private void sendEmail(String email) {
        // The row text is never null, and an empty string means there is no address, so nothing is
        // launched; the message/rfc822 type asks for apps that handle mail.
        if (!email.isEmpty()) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            startActivity(emailIntent);
        }
    }

    private void openUrl(String url) {
        if (!url.isEmpty()) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Launches only when some app can handle the URI, so an unhandled URL does nothing
            // instead of throwing ActivityNotFoundException.
            if (browser.resolveActivity(getPackageManager()) != null) {
                startActivity(browser);
            }
        }
    }

    private void call(String phoneNumber) {
        if (!phoneNumber.isEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            Intent callPhoneNumberIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivity(callPhoneNumberIntent);
        }
    }

    private void sendMessage(String phoneNumber) {
        if (!phoneNumber.isEmpty()) {
            // The sms: URI opens a messaging app addressed to the number, with no body.
            Intent messageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
            startActivity(messageIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboard(String value) {
        // Before Honeycomb only the text-based ClipboardManager exists; from Honeycomb on the
        // content ClipboardManager takes a ClipData. @TargetApi covers the newer calls in the
        // second branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(value);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", value);
            clipboard.setPrimaryClip(clip);
        }
        // The confirmation toast shows after either branch.
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void openInMap(Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The intent is started only when some app resolves the geo URI.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds a geo search from the street, city, state and country views, skipping empty parts;
     * the zip code is left out. For example, street "1 Main St", empty city, state "CO" and
     * country "USA" give "geo:0,0?q=1 Main St%2C+CO%2C+USA+&z=14.0".
     */
    private Uri getAddressUri() {
        String street = ((TextView) findViewById(R.id.address_street)).getText().toString();
        String city = ((TextView) findViewById(R.id.address_city)).getText().toString();
        String state = ((TextView) findViewById(R.id.address_state)).getText().toString();
        String country = ((TextView) findViewById(R.id.address_country)).getText().toString();

        String addressString = "geo:0,0?q=";
        if (!street.isEmpty()) {
            addressString += street;
        }

        if (!city.isEmpty()) {
            // "%2C+" is an encoded comma followed by a form-encoded space.
            addressString += "%2C+" + city;
        }

        if (!state.isEmpty()) {
            addressString += "%2C+" + state;
        }

        if (!country.isEmpty()) {
            addressString += "%2C+" + country;
        }

        addressString += "+&z=" + MAPS_ZOOM_LEVEL;

        return Uri.parse(addressString);
    }

    /**
     * Joins the same four address views as getAddressUri with bare commas and no zip code; for
     * example, "1 Main St", "Denver", an empty state and "USA" give "1 Main St,Denver,USA".
     */
    private String getAddress() {
        String street = ((TextView) findViewById(R.id.address_street)).getText().toString();
        String city = ((TextView) findViewById(R.id.address_city)).getText().toString();
        String state = ((TextView) findViewById(R.id.address_state)).getText().toString();
        String country = ((TextView) findViewById(R.id.address_country)).getText().toString();

        String addressString = "";
        if (!street.isEmpty()) {
            addressString += street;
        }

        if (!city.isEmpty()) {
            addressString += "," + city;
        }

        if (!state.isEmpty()) {
            addressString += "," + state;
        }

        if (!country.isEmpty()) {
            addressString += "," + country;
        }
        return addressString;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared; supportInvalidateOptionsMenu calls elsewhere make
        // it run again after the card or the resubmit state changes.
        TranscriptionStatus status = mCard.getStatus();
        TranscriptionStatus.Group group = status.getGroup();

        boolean showEditButton = true;
        boolean showExportButton = true;
        boolean showEmailVCardButton = true;
        boolean showResubmitButton = true;
        // The running task is the only signal of a resubmission in progress.
        boolean isResubmitInProgress = mResubmitCardAsyncTask != null;

        // Cards that cannot be processed, and cards still pending or processing, cannot be edited
        // or resubmitted.
        if (status == TranscriptionStatus.CALLBACK_MADE_NOT_PROCESSABLE) {
            showEditButton = false;
            showResubmitButton = false;
        }

        if (group == TranscriptionStatus.Group.PENDING
                || group == TranscriptionStatus.Group.PROCESSING) {
            showEditButton = false;
            showResubmitButton = false;
        }

        // Export and vCard both need parsed contact info, so a card without it hides both.
        if (mCard.getContactInfo() == null) {
            showExportButton = false;
            showEmailVCardButton = false;
        }

        // Resubmission also needs a Salesforce account on the device, whatever the card's status.
        if (AccountUtils.getSalesforceAccount(this) == null) {
            showResubmitButton = false;
        }

        menu.findItem(R.id.action_edit).setVisible(showEditButton);
        menu.findItem(R.id.action_export).setVisible(showExportButton);
        menu.findItem(R.id.action_email_vcard).setVisible(showEmailVCardButton);
        // While a task runs, the resubmit item is replaced by the progress item.
        menu.findItem(R.id.action_resubmit).setVisible(showResubmitButton && !isResubmitInProgress);
        menu.findItem(R.id.action_resubmit_progress).setVisible(isResubmitInProgress);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_export: {
                exportCard();
                break;
            }
            case R.id.action_edit: {
                Intent editCardIntent = new Intent(this, EditCardActivity.class);
                editCardIntent.putExtra("com.telterel.cardreader.EXTRA.card.id", mCard.getId());
                // The result is read under REQUEST_CODE_EDIT_CARD in onActivityResult, which
                // reloads the card only on RESULT_OK.
                startActivityForResult(editCardIntent, REQUEST_CODE_EDIT_CARD);
                // Passing 0 for both animations turns off the transition between the two screens.
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.action_email_vcard: {
                EmailVCardUtils.emailVCard(this, mCard);
                break;
            }
            case R.id.action_resubmit: {
                // Ignores a second request while one is running, even if the menu has not yet been
                // redrawn.
                if (mResubmitCardAsyncTask == null) {
                    showResubmitDialog();
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    private void openExternalMapsApp() {
        // %f prints six decimals, with a decimal point whatever the device's locale. Example: 40.0
        // and -105.0 give "geo:0,0?q=40.000000,-105.000000()&z=14.000000".
        Uri geoLocation = Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f()&z=%f",
                mCard.getLatitude(), mCard.getLongitude(), MAPS_ZOOM_LEVEL));
        startActivity(new Intent(Intent.ACTION_VIEW, geoLocation));
    }

    private void exportCard() {
        // "com.google" restricts the lookup and the picker to Google accounts.
        String accountType = "com.google";
        String accountName = mPreferences.getExportAccount();

        // If no saved account name matches an account on the device, the user picks one.
        // onActivityResult stores the choice and calls exportCard again, which then takes the else
        // branch.
        if (AccountUtils.findAccount(this, accountType, accountName) == null) {
            // Passing true for alwaysPromptForAccount shows the chooser even when only one Google
            // account exists.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{accountType},
                    true, null, null, null, null);
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } else {
            try {
                // The export reports back through onActivityResult under REQUEST_CODE_EXPORT_CARD;
                // that branch stamps the export date on success.
                ExportCardUtils.exportSingleCard(this, mCard, accountType, accountName, REQUEST_CODE_EXPORT_CARD);
            } catch (Exception e) {
                // Any exception while starting the export is shown as a failed export, not passed
                // on.
                UIUtils.showExportResultToast(this, false);
            }
        }
    }

    private void showResubmitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.card_resubmit_dialog_title);
        builder.setMessage(R.string.card_resubmit_dialog_message);
        // A null listener on Cancel just closes the dialog, and no task is created.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Asks for the menu to be rebuilt so it reflects the resubmission now starting.
                supportInvalidateOptionsMenu();
                mResubmitCardAsyncTask = new ResubmitCardAsyncTask(CardDetailsActivity.this) {
                    @Override
                    protected void onPostExecute(ResubmitResult resubmitResult) {
                        super.onPostExecute(resubmitResult);
                        // Clearing the field here, then invalidating the menu, brings back the
                        // resubmit item and allows another attempt.
                        mResubmitCardAsyncTask = null;
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    protected void onSuccess() {
                        super.onSuccess();
                        // Success clears any stored error and sets CALLBACK_MADE, then saves the
                        // card and redraws, so the Salesforce error line disappears.
                        mCard.setErrorMessage(null);
                        mCard.setStatus(TranscriptionStatus.CALLBACK_MADE);
                        mDatabase.updateCard(mCard);
                        refreshPage();
                        UIUtils.showInfoDialog(CardDetailsActivity.this, R.string.card_resubmit_success_dialog_title,
                                R.string.card_resubmit_success_dialog_message);
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        super.onFailure(errorMessage);
                        // Failure stores the message and sets CALLBACK_MADE_SOURCE_UNPROCESSABLE.
                        // refreshPage then shows the message in the Salesforce error line, or a
                        // default text if it is empty.
                        mCard.setErrorMessage(errorMessage);
                        mCard.setStatus(TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE);
                        mDatabase.updateCard(mCard);
                        refreshPage();
                        // Example: with "Timeout" the resource gets "\n\n" and "Timeout", so the
                        // detail follows a blank line; with null both arguments are empty and no
                        // detail is added.
                        String message = getString(R.string.card_resubmit_failure_dialog_message,
                                errorMessage == null ? "" : "\n\n", errorMessage == null ? "" : errorMessage);
                        UIUtils.showInfoDialog(CardDetailsActivity.this, getString(R.string.error), message);
                    }
                };
                // The card is passed as the task's only parameter.
                mResubmitCardAsyncTask.execute(new Card[]{mCard});
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_EDIT_CARD) {
            if (resultCode == RESULT_OK) {
                // Reloads the card from the database so the in-memory copy reflects what the
                // editor saved; a cancelled edit keeps the current copy.
                mCard = mDatabase.getCard(mCard.getId());
                refreshPage();
            }
        } else if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // The chosen name becomes the saved export account, and exportCard runs again; a
                // cancelled picker does nothing.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mPreferences.setExportAccount(accountName);
                exportCard();
            }
        } else if (requestCode == REQUEST_CODE_EXPORT_CARD) {
            if (resultCode == RESULT_OK) {
                // A successful export stores the current time as the export date, saves the card,
                // and redraws to show the export line.
                mCard.setExportDate(new Date());
                mDatabase.updateCard(mCard);
                refreshPage();
                UIUtils.showExportResultToast(this, true);
            } else {
                UIUtils.showExportResultToast(this, false);
            }
        } else {
            // Any other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.arrow: {
                ((ViewSwitcher) findViewById(R.id.image_switcher)).showNext();
                break;
            }
            case R.id.container_url_company: {
                openUrl(((TextView) findViewById(R.id.url_company)).getText().toString());
                break;
            }
            case R.id.container_email_work: {
                sendEmail(((TextView) findViewById(R.id.email_work)).getText().toString());
                break;
            }
            case R.id.container_phone_work: {
                // A tap on a phone row goes straight to the dialer; a long press offers call,
                // message and copy.
                call(((TextView) findViewById(R.id.phone_work)).getText().toString());
                break;
            }
            case R.id.container_phone_mobile: {
                call(((TextView) findViewById(R.id.phone_mobile)).getText().toString());
                break;
            }
            case R.id.container_phone_main: {
                call(((TextView) findViewById(R.id.phone_main)).getText().toString());
                break;
            }
            case R.id.container_phone_home: {
                call(((TextView) findViewById(R.id.phone_home)).getText().toString());
                break;
            }
            case R.id.container_phone_pager: {
                call(((TextView) findViewById(R.id.phone_pager)).getText().toString());
                break;
            }
            case R.id.container_phone_other: {
                call(((TextView) findViewById(R.id.phone_other)).getText().toString());
                break;
            }
            case R.id.container_address: {
                // A tap on the address opens the same geo search as the context menu's Open in
                // maps.
                openInMap(getAddressUri());
                break;
            }
        }
    }

    /**
     * Redraws every section from mCard: images, fields or notes, status, Salesforce error, contact
     * rows, dates and tags. It is called after any change to mCard, and each contact row hides
     * itself when its value is empty.
     */
    private void refreshPage() {
        setImageUri((ImageView) findViewById(R.id.front_image), mCard.getFrontImageUri());
        // The back image view is only given a URI when the card has one.
        if (mCard.getBackImageUri() != null) {
            setImageUri((ImageView) findViewById(R.id.back_image), mCard.getBackImageUri());
        }

        if (mCard.getCardFields() != null) {
            Map<String, String> fields = mCard.getCardFields();
            for (FieldHolder holder : mFieldHolders) {
                // Values are looked up by field name; a missing key gives null, so that field's
                // view is hidden.
                String value = fields.get(holder.getField().getName());
                holder.setValue(value);
                holder.getView().setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
        } else {
            UIUtils.setText(findViewById(R.id.notes), mCard.getNotes());
        }

        TextView statusView = (TextView) findViewById(R.id.card_status);

        TranscriptionStatus status = mCard.getStatus();
        ContactInfo contactInfo = mCard.getContactInfo();

        // ADDED cards show the contact's name as the status text, NOT_ADDED cards a fixed label,
        // and all other groups hide the status line.
        if (status.getGroup() == TranscriptionStatus.Group.ADDED) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_added_selected, 0, 0, 0);
            statusView.setText(DataUtils.getNameString(contactInfo.getName()));
        } else if (status.getGroup() == TranscriptionStatus.Group.NOT_ADDED) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_not_added_selected, 0, 0, 0);
            statusView.setText(R.string.status_not_added);
        } else {
            statusView.setVisibility(View.GONE);
        }

        TextView sfErrorView = (TextView) findViewById(R.id.salesforce_error);
        if (status == TranscriptionStatus.CALLBACK_MADE_SOURCE_UNPROCESSABLE) {
            sfErrorView.setVisibility(View.VISIBLE);
            String message = mCard.getErrorMessage();
            // An empty or null stored message falls back to the default Salesforce error text.
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.salesforce_error_default);
            }
            sfErrorView.setText(message);
        } else {
            sfErrorView.setVisibility(View.GONE);
        }

        // Becomes true if any contact row is shown. setTextOrHide stays the left operand in each
        // line below so it runs for every row; putting hasAnyDetails first would skip the call
        // once the flag was true.
        boolean hasAnyDetails = false;

        if (contactInfo != null) {
            String givenName = null;
            String middleName = null;
            String familyName = null;

            Name name = contactInfo.getName();
            // A missing name leaves all three parts null, which hides their rows.
            if (name != null) {

                givenName = name.getGivenName();
                middleName = name.getMiddleName();
                familyName = name.getFamilyName();
            }
            hasAnyDetails = setTextOrHide(givenName, R.id.first_name, R.id.container_first_name) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(middleName, R.id.middle_name, R.id.container_middle_name) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(familyName, R.id.last_name, R.id.container_last_name) || hasAnyDetails;

            String organizationName = null;
            String title = null;

            List<Organization> organizations = contactInfo.getOrganizations();
            if (organizations != null) {
                // Takes the first organization marked primary; with none marked, the organization
                // and title rows are hidden.
                for (Organization org : organizations) {
                    if (org.getIsPrimary()) {
                        organizationName = org.getName();
                        title = org.getTitle();
                        break;
                    }
                }
            }
            hasAnyDetails = setTextOrHide(organizationName, R.id.organization, R.id.container_organization) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(title, R.id.title, R.id.container_title) || hasAnyDetails;


            String companyUrl = null;
            List<BasicContactInfo> urls = contactInfo.getUrls();
            if (urls != null) {
                for (BasicContactInfo url : urls) {
                    // Only the first URL whose type is exactly "Company" is shown.
                    if ("Company".equals(url.getType())) {
                        companyUrl = url.getValue();
                        break;
                    }
                }
            }
            hasAnyDetails = setTextOrHide(companyUrl, R.id.url_company, R.id.container_url_company) || hasAnyDetails;

            String phoneWork = null;
            String phoneMobile = null;
            String phoneMain = null;
            String phoneHome = null;
            String phonePager = null;
            String phoneOther = null;
            String phoneWorkFax = null;
            List<BasicContactInfo> phoneNumbers = contactInfo.getPhoneNumbers();
            if (phoneNumbers != null) {
                // With no break, a later number of the same type replaces an earlier one: two
                // "Work" entries show the second. Types not listed here are ignored.
                for (BasicContactInfo phone : phoneNumbers) {
                    if ("Work".equals(phone.getType())) {
                        phoneWork = phone.getValue();
                    } else if ("Mobile".equals(phone.getType())) {
                        phoneMobile = phone.getValue();
                    } else if ("Main".equals(phone.getType())) {
                        phoneMain = phone.getValue();
                    } else if ("Home".equals(phone.getType())) {
                        phoneHome = phone.getValue();
                    } else if ("Pager".equals(phone.getType())) {
                        phonePager = phone.getValue();
                    } else if ("Work Fax".equals(phone.getType())) {
                        phoneWorkFax = phone.getValue();
                    } else if ("Other".equals(phone.getType())) {
                        phoneOther = phone.getValue();
                    }
                }
            }
            hasAnyDetails = setTextOrHide(phoneWork, R.id.phone_work, R.id.container_phone_work) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phoneMobile, R.id.phone_mobile, R.id.container_phone_mobile) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phoneMain, R.id.phone_main, R.id.container_phone_main) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phoneHome, R.id.phone_home, R.id.container_phone_home) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phonePager, R.id.phone_pager, R.id.container_phone_pager) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phoneOther, R.id.phone_other, R.id.container_phone_other) || hasAnyDetails;
            hasAnyDetails = setTextOrHide(phoneWorkFax, R.id.phone_work_fax, R.id.container_phone_work_fax) || hasAnyDetails;

            String workEmail = null;
            List<BasicContactInfo> emails = contactInfo.getEmails();
            if (emails != null) {
                for (BasicContactInfo email : emails) {
                    // Only the first email whose type is exactly "Work" is shown.
                    if ("Work".equals(email.getType())) {
                        workEmail = email.getValue();
                        break;
                    }
                }
            }
            hasAnyDetails = setTextOrHide(workEmail, R.id.email_work, R.id.container_email_work) || hasAnyDetails;

            String skype = null;
            List<BasicContactInfo> ims = contactInfo.getIms();
            if (ims != null) {
                for (BasicContactInfo im : ims) {
                    if ("Skype".equals(im.getType())) {
                        skype = im.getValue();
                        break;
                    }
                }
            }
            hasAnyDetails = setTextOrHide(skype, R.id.im_skype, R.id.container_im_skype) || hasAnyDetails;

            String twitter = null;
            List<Account> accounts = contactInfo.getAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    // The Twitter row shows the username of the first account whose domain is
                    // "twitter.com".
                    if ("twitter.com".equals(account.getDomain())) {
                        twitter = account.getUsername();
                        break;
                    }
                }
            }
            hasAnyDetails = setTextOrHide(twitter, R.id.account_twitter, R.id.container_account_twitter) || hasAnyDetails;

            boolean hasAddressDetails = false;
            String street = null;
            String city = null;
            String state = null;
            String zipCode = null;
            String country = null;
            List<Address> addresses = contactInfo.getAddresses();
            if (addresses != null && addresses.size() > 0) {
                // Only the first address in the list is shown.
                Address address = addresses.get(0);
                street = address.getStreetAddress();
                city = address.getLocality();
                state = address.getRegion();
                zipCode = address.getPostalCode();
                country = address.getCountry();
            }
            // Any non-empty part, the zip code included, is enough to show the address block.
            if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zipCode) || !TextUtils.isEmpty(country)) {
                hasAddressDetails = true;
            }
            if (hasAddressDetails) {
                findViewById(R.id.container_address).setVisibility(View.VISIBLE);
                UIUtils.setText(findViewById(R.id.address_street), street);
                UIUtils.setText(findViewById(R.id.address_city), city);
                UIUtils.setText(findViewById(R.id.address_state), state);
                UIUtils.setText(findViewById(R.id.address_zipcode), zipCode);
                UIUtils.setText(findViewById(R.id.address_country), country);
            } else {
                findViewById(R.id.container_address).setVisibility(View.GONE);
            }
            hasAnyDetails = hasAddressDetails || hasAnyDetails;
        }

        // Hides the whole contact section when no row was shown, which includes every card with no
        // contact info.
        if (!hasAnyDetails) {
            findViewById(R.id.container_contact_details).setVisibility(View.GONE);
        } else {
            findViewById(R.id.container_contact_details).setVisibility(View.VISIBLE);
        }

        // The capture date fills both the date and time placeholders of the resource string.
        UIUtils.setText(findViewById(R.id.create_date), getString(R.string.card_captured_on,
                mDateFormat.format(mCard.getCaptureDate()),
                mTimeFormat.format(mCard.getCaptureDate())));

        // The export line appears only once an export date is stored.
        if (mCard.getExportDate() != null) {
            findViewById(R.id.export_date).setVisibility(View.VISIBLE);
            UIUtils.setText(findViewById(R.id.export_date), getString(R.string.card_exported_on,
                    mDateFormat.format(mCard.getExportDate()),
                    mTimeFormat.format(mCard.getExportDate())));
        } else {
            findViewById(R.id.export_date).setVisibility(View.GONE);
        }

        showTags();
    }

    /**
     * Shows the row and fills its text when the value is non-empty, or hides the row otherwise. It
     * returns whether the row is shown so refreshPage can collect hasAnyDetails.
     */
    protected boolean setTextOrHide(String text, int textViewId, int containerId) {
        if (!TextUtils.isEmpty(text)) {
            UIUtils.setText(findViewById(textViewId), text);
            findViewById(containerId).setVisibility(View.VISIBLE);
            return true;
        }
        findViewById(containerId).setVisibility(View.GONE);
        return false;
    }

    @Override
    protected ArrayList<String> showTags() {
        ArrayList<String> tagIds = null;
        // The tags block is filled by the superclass only when a card is loaded and has tag ids;
        // otherwise it is hidden and null is returned.
        if (mCard != null && mCard.getTagsUUIds() != null) {
            findViewById(R.id.fullcontact_tags).setVisibility(View.VISIBLE);
            tagIds = super.showTags();
        } else {
            findViewById(R.id.fullcontact_tags).setVisibility(View.GONE);
        }

        return tagIds;
    }
}
