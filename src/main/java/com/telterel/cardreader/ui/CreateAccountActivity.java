/*
 * Registration screen that takes first name, last name, email and password, and enables the join
 * action only while all four trimmed fields are non-empty. Each text change invalidates the
 * options menu, so onPrepareOptionsMenu checks the fields again. mRegisterTask also serves as a
 * busy flag: while it is set, join is hidden, a progress item shows, and a second task cannot
 * start. Only onException clears it, which lets the user retry; on success an analytics event is
 * logged, RESULT_OK is set and the activity finishes.
 */
package com.telterel.cardreader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.ApiKey;
import com.telterel.addressbook.api.exceptions.FullContactApiException;
import com.telterel.addressbook.api.exceptions.RequestNotConfiguredException;
import com.telterel.addressbook.api.requests.account.RegisterRequest;
import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.FullContactAccountAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.FCAnalyticsUtils;

import java.io.IOException;

public class CreateAccountActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    
    /**
     * Set from the moment join is pressed; stays set after success, since the activity then
     * finishes.
     */
    private RegisterAsyncTask mRegisterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        // Bind listeners
        findViewById(R.id.terms_and_privacy).setOnClickListener(this);
        ((EditText)findViewById(R.id.first_name)).addTextChangedListener(this);
        ((EditText)findViewById(R.id.last_name)).addTextChangedListener(this);
        ((EditText)findViewById(R.id.email)).addTextChangedListener(this);
        ((EditText)findViewById(R.id.password)).addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_account, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // Hide keyboard when join is pressed
        case R.id.action_join: {
            InputMethodManager imm =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

            // Stops repeated taps from starting a second registration.
            if (mRegisterTask == null) {
                mRegisterTask = new RegisterAsyncTask();
                mRegisterTask.execute();
            }
            result = true;
            break;
        }
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem join = menu.findItem(R.id.action_join);
        MenuItem refresh = menu.findItem(R.id.action_refresh_progress);
        // Uses trimmed length, so a field holding only spaces counts as empty.
        boolean enable = TextUtils.getTrimmedLength(
                ((EditText)findViewById(R.id.first_name)).getText()) > 0
                && TextUtils.getTrimmedLength(
                        ((EditText)findViewById(R.id.last_name)).getText()) > 0
                && TextUtils.getTrimmedLength(
                                ((EditText)findViewById(R.id.email)).getText()) > 0
                && TextUtils.getTrimmedLength(
                        ((EditText)findViewById(R.id.password)).getText()) > 0;
        join.setEnabled(enable);
        // Join and the progress item swap places depending on whether a task exists.
        join.setVisible(mRegisterTask == null);
        refresh.setVisible(mRegisterTask != null);
        
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.terms_and_privacy: {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.url_terms_and_privacy)));
            startActivity(browserIntent);
            break;
        }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An edit in any of the four fields makes onPrepareOptionsMenu run again.
        supportInvalidateOptionsMenu();
    }

    class RegisterAsyncTask extends FullContactAccountAsyncTask {

        public RegisterAsyncTask() {
            // Email and password are read here, when join is pressed, while the names are read
            // later, when requestAccessToken runs.
            super(CreateAccountActivity.this
                    ,((TextView)findViewById(R.id.email)).getText().toString()
                    ,((TextView)findViewById(R.id.password)).getText().toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mRegisterTask is assigned before execute, so this refresh already hides join and
            // shows progress.
            supportInvalidateOptionsMenu();
        }

        @Override
        protected String requestAccessToken(String accountName, String password)
                throws IOException, RequestNotConfiguredException, FullContactApiException {
            // Builds a registration request with the app's API key and the entered details, and
            // gives the token string back to the base task.
            AccessToken response = new RegisterRequest(
                    new ApiKey(CardReaderApplication.getApiKey()))
            .setGivenName(((TextView)findViewById(R.id.first_name)).getText().toString())
            .setFamilyName(((TextView)findViewById(R.id.last_name)).getText().toString())
            .setEmail(accountName).setPassword(password).execute();
            return response.getValue();
        }

        @Override
        protected void onAccountAdded() {
            FCAnalyticsUtils.logEvent(CreateAccountActivity.this, getString(R.string.flurry_signed_up));
            CreateAccountActivity.this.setResult(RESULT_OK);
            CreateAccountActivity.this.finish();
        }

        @Override
        protected void onException(Exception e) {
            // Clearing the task brings back the join action so the user can try again.
            mRegisterTask = null;
            supportInvalidateOptionsMenu();
            // Show error message
            AlertDialog.Builder alert = new AlertDialog.Builder(CreateAccountActivity.this);
            // API errors show the server's response text; other failures are told apart by whether
            // the network is available.
            if (e instanceof FullContactApiException) {
                alert.setMessage(((FullContactApiException) e).response.trim());
            } else if (!ApplicationUtils.isNetworkAvailable(CreateAccountActivity.this)) {
                alert.setTitle(R.string.offline_fullcontact_dialog_title);
                alert.setMessage(R.string.offline_fullcontact_create_account_dialog_message);
            } else {
                alert.setMessage(R.string.message_unknown_error);
            }
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
        }
    }
}
