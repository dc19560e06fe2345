/*
 * Main screen after sign-in: it shows how many cards remain, lets the user capture a card with the
 * camera or pick an image from the gallery, and passes that image to EditCardActivity for editing
 * and upload. onCreate wires the buttons and starts background work: Salesforce metadata loading
 * when such an account exists, the Zapier task, UploadService, and two account tasks whose
 * callbacks redraw the card count. onStart sends the user back to MainActivity when AccountUtils
 * finds no signed-in account. The native camera's output URI is kept in a field and saved across
 * recreation, so its result can still be matched after the activity is rebuilt.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.cardreader.AccountInfoAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.service.UploadService;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.CameraUIUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;
import com.telterel.cardreader.utils.MainAppUtils;
import com.telterel.cardreader.utils.SalesforceDataAsyncTask;
import com.telterel.cardreader.utils.UIUtils;
import com.telterel.cardreader.utils.UpdateAccountDetailAsyncTask;
import com.telterel.cardreader.utils.ZapierAsyncTask;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores mCameraOutputUri as a string and
     * onRestoreInstanceState parses it back.
     */
    public static final String KEY_CAMERA_OUTPUT_URI = "com.telterel.cardreader.KEY.camera.output.uri";

    /**
     * These request codes route results in onActivityResult, so each must differ from the others;
     * any other code falls through to the superclass.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE_APP = 2;
    private static final int REQUEST_CODE_TAKE_PICTURE_GALLERY = 3;
    private static final int REQUEST_CODE_TAKE_PICTURE_NATIVE = 1;
    private static final int REQUEST_CODE_UPLOAD_CARD = 4;

    /**
     * Boolean extra read in onCreate; MainActivity.goToHomePage sets it, and true shows the
     * expired Salesforce token dialog before the layout is set.
     */
    public static final String EXTRA_SFDC_EXPIRED = "com.telterel.cardreader.EXTRA.SFDC_EXPIRED";
    private CardReaderDatabase mDatabase;
    private Preferences mPreferences;

    /**
     * The native camera path takes its image from this field rather than from the result intent,
     * so the field must survive recreation of the activity.
     */
    private Uri mCameraOutputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_SFDC_EXPIRED, false)) {
            UIUtils.showInfoDialog(this, R.string.salesforce_token_expired_dialog_title,
                    R.string.salesforce_token_expired_dialog_message);
        }
        // Preferences must exist before updateAccountViews runs, and that method is called from
        // onStart and from the task callbacks below.
        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_home);

        mDatabase = CardReaderDatabase.getInstance();
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.home_choose_gallery).setOnClickListener(this);

        Button installButton = (Button) findViewById(R.id.download_button);
        // The label is chosen once here, but the click handler checks installation again, so a
        // change made after the screen opened still picks the right action.
        if (MainAppUtils.isFCABAppInstalled(HomeActivity.this)) {
            installButton.setText("Open FullContact");
        }
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainAppUtils.isFCABAppInstalled(HomeActivity.this)) {
                    FCAnalyticsUtils.logEvent(HomeActivity.this, "cr_sunset_open_clicked");
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // activity; the click then does nothing beyond the logged event.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.telterel.ledene");
                    if (intent != null) {
                        intent.putExtra("view", "bizcards");
                        startActivity(intent);
                    }
                } else {
                    FCAnalyticsUtils.logEvent(HomeActivity.this, "cr_sunset_download_clicked");
                    MainAppUtils.downloadMainApp(HomeActivity.this);
                }
            }
        });

        findViewById(R.id.learn_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FCAnalyticsUtils.logEvent(HomeActivity.this, "cr_sunset_learn_more_clicked");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telterel.com/blog/saying-goodbye-to-card-reader/")));
            }
        });

        // Download Salesforce metadata
        Account sfdcAccount = AccountUtils.getSalesforceAccount(HomeActivity.this);
        // Metadata is fetched only when a Salesforce account exists; one task loads fields,
        // campaigns, accounts and contacts in turn.
        if (sfdcAccount != null) {
            new SalesforceDataAsyncTask(this).execute(SalesforceDataAsyncTask.LOAD_FIELDS,
                    SalesforceDataAsyncTask.LOAD_CAMPAIGNS, SalesforceDataAsyncTask.LOAD_ACCOUNTS,
                    SalesforceDataAsyncTask.LOAD_CONTACTS);
        }

        new ZapierAsyncTask(this).execute();

        // Start card uploader
        startService(new Intent(this, UploadService.class));

        // onPostExecute runs on the UI thread, so the card count and label can be redrawn there
        // once the account info has been fetched.
        new AccountInfoAsyncTask(this) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateAccountViews();
            }
        }.execute();

        // Same pattern as above: once the account detail arrives, the views are redrawn from the
        // preferences.
        new UpdateAccountDetailAsyncTask(this) {
            @Override
            protected void onAccountDetailReceived(AccountDetail accountDetail) {
                super.onAccountDetailReceived(accountDetail);
                updateAccountViews();
            }
        }.execute();

        // The listener returns true from shouldAutoUploadCrashes, so stored crash reports are sent
        // without asking the user.
        CrashManager.register(this, getString(R.string.hockeyapp_id), new MyCrashManagerListener());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If no FullContact account - force to sign in activity
        if (AccountUtils.getFullContactAccount(this) == null) {
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            // CLEAR_TOP together with finish() leaves no copy of this screen on the back stack, so
            // Back cannot return to it while signed out.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            updateAccountViews();
        }
    }

    /**
     * Updates UI according to the account info
     */
    private void updateAccountViews() {
        // Count and label both come from preferences; getQuantityString picks the plural form, so
        // in English 1 gives the singular label and 0 or 5 give the plural.
        int remainingCardsCount = mPreferences.getRemainingCardsCount();
        // Update count of available cards
        ((TextView) findViewById(R.id.cards_remaining_count)).setText(Integer.toString(remainingCardsCount));
        //Update plural label
        String remainingCardsLabel = getResources().getQuantityString(R.plurals.cards_left, remainingCardsCount);
        ((TextView) findViewById(R.id.cards_remaining_label)).setText(remainingCardsLabel);

        //Update manual mode button
        findViewById(R.id.home_choose_gallery).setVisibility(mPreferences.getCameraModeNative() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                // The helper launches the preferred camera using one of the two request codes and
                // returns the output URI, which may be null; onActivityResult checks for that.
                mCameraOutputUri = CameraUIUtils.launchPreferedCamera(HomeActivity.this,
                        REQUEST_CODE_TAKE_PICTURE_NATIVE, REQUEST_CODE_TAKE_PICTURE_APP);
                break;
            case R.id.home_choose_gallery:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, REQUEST_CODE_TAKE_PICTURE_GALLERY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Native camera results read the stored URI, in-app camera results read the result
        // intent's data, and gallery results do the same but are flagged true for
        // EditCardActivity.
        if (requestCode == REQUEST_CODE_TAKE_PICTURE_NATIVE) {
            if (resultCode == Activity.RESULT_OK && mCameraOutputUri != null) {
                onImageUri(mCameraOutputUri, false);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE_APP) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                onImageUri(data.getData(), false);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                onImageUri(data.getData(), true);
            }
        } else if (requestCode == REQUEST_CODE_UPLOAD_CARD) {
            // When EditCardActivity reports success, the card list opens; a cancel returns quietly
            // to this screen.
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, CardsActivity.class));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts editing and uploading process with chosen image
     *
     * @param uri image uri, received from camera or gallery
     */
    private void onImageUri(Uri uri, boolean isTakenFromGallery) {
        Intent intent = new Intent(HomeActivity.this, EditCardActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Tells EditCardActivity whether the image came from the gallery (true) or from either
        // camera (false).
        intent.putExtra("com.telterel.cardreader.EXTRA.picture.taken.from.gallery", isTakenFromGallery);
        startActivityForResult(intent, REQUEST_CODE_UPLOAD_CARD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the items handled here stop the chain; any other item is passed to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            case R.id.action_cards:
                startActivity(new Intent(this, CardsActivity.class));
                handled = true;
                break;
            case android.R.id.home:
                // Already on home
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a URI exists, and restore checks for the key, so a null
        // field stays null after recreation.
        if (mCameraOutputUri != null) {
            outState.putString(KEY_CAMERA_OUTPUT_URI, mCameraOutputUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        if (inState.containsKey(KEY_CAMERA_OUTPUT_URI)) {
            mCameraOutputUri = Uri.parse(inState.getString(KEY_CAMERA_OUTPUT_URI));
        }
    }

    /**
     * Static nested class, so the listener keeps no reference to the activity.
     */
    private static class MyCrashManagerListener extends CrashManagerListener {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    }

}
