/*
 * Lets the user choose the server URL from a default entry, a test entry or a typed custom entry,
 * and stores the choice through Preferences. onCheckedChanged keeps the three radio buttons
 * mutually exclusive, and focusing the custom field checks the custom button and opens the
 * keyboard. On Done, the default or test choice is saved at once and the activity finishes with
 * RESULT_OK. A custom URL is first checked by UrlValidateAsyncTask, which tries an HTTPS
 * connection; only an HTTP 200 saves it and finishes, and any other outcome shows an error dialog.
 * mValidateAsyncTask is non-null while a check runs, which hides Done, shows a progress item and
 * blocks a second check.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.widget.PartialEditText;
import com.telterel.cardreader.utils.FullContactApiUtils;
import com.telterel.cardreader.utils.UIUtils;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SalesforceConfigureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Preferences mPreferences;
    private InputMethodManager mInputMethodManager;
    private RadioButton mDefaultButton;
    private RadioButton mTestButton;
    private RadioButton mCustomButton;
    private PartialEditText mCustomEditText;
    /**
     * Non-null only between starting a validation and its onPostExecute.
     */
    private AsyncTask<Void, Void, Boolean> mValidateAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);

        setContentView(R.layout.activity_salesforce_configure);
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mDefaultButton = (RadioButton) findViewById(R.id.rb_salesforce_default_url);
        mTestButton = (RadioButton) findViewById(R.id.rb_salesforce_test_url);
        mCustomButton = (RadioButton) findViewById(R.id.rb_salesforce_custom_url);
        mCustomEditText = (PartialEditText) findViewById(R.id.salesforce_server_custom_url);

        // Listeners are attached before the initial setChecked calls below, so that initial
        // selection also passes through onCheckedChanged.
        mDefaultButton.setOnCheckedChangeListener(this);
        mTestButton.setOnCheckedChangeListener(this);
        mCustomButton.setOnCheckedChangeListener(this);

        // A null or default value selects the default button, the test string selects test, and
        // any other stored value, such as a saved custom URL, selects custom.
        String salesforceURL = mPreferences.getSalesforceURL(this);
        if ((salesforceURL == null) || salesforceURL.equals(getString(R.string.salesforce_server_default))) {
            mDefaultButton.setChecked(true);
        } else if (salesforceURL.equals(getString(R.string.salesforce_server_test))) {
            mTestButton.setChecked(true);
        } else {
            mCustomButton.setChecked(true);
        }

        // The custom text is restored separately from the active URL, so a saved custom domain
        // stays in the field even when default or test is selected.
        String salesforceURLCustom = mPreferences.getSalesforceURLCustom(null);
        if (salesforceURLCustom != null) {
            mCustomEditText.setText(salesforceURLCustom);
        }

        // Tapping the field requests focus, which routes through the focus listener below.
        mCustomEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomEditText.requestFocus();
            }
        });

        mCustomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The placeholder is cleared on focus so the user types into an empty field;
                    // text the user entered is kept and the cursor moved to its end.
                    if (holdsPlaceholder()) {
                        mCustomEditText.setText("");
                    }
                    mCustomEditText.setSelection(mCustomEditText.getText().length());
                    showSoftInput(mCustomEditText);
                    // Focusing the field counts as choosing custom, which in turn unchecks the
                    // other two buttons.
                    mCustomButton.setChecked(true);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salesforce_configure, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem doneAction = menu.findItem(R.id.action_done);
        MenuItem refreshProgress = menu.findItem(R.id.action_refresh_progress);
        doneAction.setVisible(mValidateAsyncTask == null);
        refreshProgress.setVisible(mValidateAsyncTask != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Default and test are saved immediately and fall through to setResult and finish
                // below.
                if (mDefaultButton.isChecked()) {
                    setSalesforceURL(getString(R.string.salesforce_server_default));
                } else if (mTestButton.isChecked()) {
                    setSalesforceURL(getString(R.string.salesforce_server_test));
                } else {
                    // The null check keeps a second validation from starting while one runs.
                    if (mValidateAsyncTask == null) {
                        String salesforceURL = ((TextView) findViewById(R.id.salesforce_server_custom_url)).getText().toString();
                        mValidateAsyncTask = new UrlValidateAsyncTask(salesforceURL).execute();
                    }
                    // This break skips setResult and finish; the activity only finishes later in
                    // onPostExecute on success, and control goes on to
                    // super.onOptionsItemSelected.
                    break;
                }

                setResult(Activity.RESULT_OK);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setSalesforceURL(String salesforceURL) {
        mPreferences.setSalesforceURL(salesforceURL);
    }

    private void setSalesforceURLCustom(String salesforceURLCustom) {
        mPreferences.setSalesforceURLCustom(salesforceURLCustom);
    }

    /**
     * Checking one button unchecks the other two; those unchecks call back here with isChecked
     * false, which is ignored, so the calls do not loop.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mCustomButton == buttonView) {
                mCustomEditText.requestFocus();
                mDefaultButton.setChecked(false);
                mTestButton.setChecked(false);
            } else {
                // Leaving the custom choice drops focus from the field and hides the keyboard.
                mCustomEditText.clearFocus();
                hideSoftInput(mCustomEditText);
                mCustomButton.setChecked(false);
                if (mDefaultButton == buttonView) {
                    mTestButton.setChecked(false);
                } else {
                    mDefaultButton.setChecked(false);
                }
            }
        }
    }

    /**
     * Runs the reachability check off the main thread; the URL is captured when the task is
     * created, so later edits do not affect it.
     */
    private class UrlValidateAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String mUrl;

        public UrlValidateAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Redraws the menu so the progress item replaces Done while the check runs.
            supportInvalidateOptionsMenu();
        }

        /**
         * Only a response code of 200 gives true; a malformed URL, connect failure, timeout or any
         * other code, such as 404, gives false, and the connection is disconnected in every case.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpsURLConnection urlc = null;
            try {
                urlc = FullContactApiUtils.getNewConnection(new URL(mUrl));
                urlc.setRequestProperty("Connection", "close");
                // Gives up connecting after 2000 ms, which then returns false through the catch.
                urlc.setConnectTimeout(2000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (final Exception exception) {
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before invalidating so onPrepareOptionsMenu shows Done again.
            mValidateAsyncTask = null;
            supportInvalidateOptionsMenu();

            if (result) {
                // Reachable URL
                setSalesforceURL(mUrl);
                // On success the URL becomes the active server and is also kept as the custom
                // value shown next time.
                setSalesforceURLCustom(mUrl);

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // URL could not be reached
                showInvalidUrlDialog();
            }
        }
    }

    private void showInvalidUrlDialog() {
        UIUtils.showInfoDialog(this, R.string.error, R.string.salesforce_error_invalid_custom_domain);
    }

    /**
     * Builds the field's prefix, the placeholder domain string and its suffix, and compares the
     * whole with the current text, ignoring case.
     */
    public boolean holdsPlaceholder() {
        String placeholder =
                mCustomEditText.getPrefix() +
                        getString(R.string.salesforce_server_custom_domain) +
                        mCustomEditText.getSuffix();
        return placeholder.equalsIgnoreCase(mCustomEditText.getText().toString());
    }

    private void showSoftInput(View view) {
        // Flag 0 asks for the keyboard with no extra options.
        mInputMethodManager.showSoftInput(view, 0);
    }

    private void hideSoftInput(View view) {
        // Uses the view's window token, so the view must be attached for the keyboard to close.
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
