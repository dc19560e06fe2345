/*
 * Signs in to an existing account with an email and password, then finishes with RESULT_OK once
 * the account is added. Edits to either field rebuild the menu, which enables Sign in only when
 * both fields are non-blank. While mLoginTask is non-null, the menu shows a progress item in place
 * of Sign in. LoginAsyncTask gives FullContactAccountAsyncTask the token request and the
 * callbacks; on failure it clears mLoginTask and shows an error. The forgot-password link opens
 * the reset screen with the typed email; after a successful reset it copies the returned address
 * back and focuses the password.
 */
package com.telterel.cardreader.ui;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.telterel.addressbook.api.requests.account.LoginRequest;
import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.FullContactAccountAsyncTask;
import com.telterel.cardreader.R;

import java.io.IOException;

public class FullContactSignInActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
  private final int REQUEST_CODE_FORGOT_PASSWORD = 1;

  /**
   * Non-null while a sign-in runs, and it stays set after success because the screen then
   * finishes; only onException sets it back to null.
   */
  private LoginAsyncTask mLoginTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sign_in_fullcontact);

    ((EditText)findViewById(R.id.email)).addTextChangedListener(this);
    ((EditText)findViewById(R.id.password)).addTextChangedListener(this);
    findViewById(R.id.forgot_password).setOnClickListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.sign_in_fullcontact, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.action_sign_in:
        // Keeps a second tap from starting another login while one is still running.
        if (mLoginTask == null) {
          mLoginTask = new LoginAsyncTask();
          mLoginTask.execute();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        handled = true;
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem itemSignIn = menu.findItem(R.id.action_sign_in);
    MenuItem itemProgress = menu.findItem(R.id.action_refresh_progress);

    // Both fields need a non-whitespace character: "a@b" with a password of "   " leaves Sign in
    // disabled.
    itemSignIn.setEnabled(TextUtils.getTrimmedLength(((EditText)findViewById(R.id.email)).getText()) > 0
        && TextUtils.getTrimmedLength(((EditText) findViewById(R.id.password)).getText()) > 0);

    itemSignIn.setVisible(mLoginTask == null);
    itemProgress.setVisible(mLoginTask != null);

    return true;
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

  @Override
  public void afterTextChanged(Editable editable) {
    supportInvalidateOptionsMenu();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.forgot_password:
        Intent intent = new Intent(this, FullContactForgotPasswordActivity.class);
        intent.putExtra(Intent.EXTRA_EMAIL, ((TextView)findViewById(R.id.email)).getText().toString());
        startActivityForResult(intent, REQUEST_CODE_FORGOT_PASSWORD);
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // data is read only with RESULT_OK, which the reset screen sends together with EXTRA_EMAIL.
    if(requestCode == REQUEST_CODE_FORGOT_PASSWORD && resultCode == RESULT_OK) {
      ((TextView)findViewById(R.id.email)).setText(data.getStringExtra(Intent.EXTRA_EMAIL));
      findViewById(R.id.password).requestFocus();
    }
  }

  class LoginAsyncTask extends FullContactAccountAsyncTask {
    public LoginAsyncTask() {
      // The email and password are captured when the task is built, so edits made while it runs do
      // not change the request.
      super(FullContactSignInActivity.this,
            ((TextView)findViewById(R.id.email)).getText().toString(),
            ((TextView)findViewById(R.id.password)).getText().toString());
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // mLoginTask is already assigned before execute() reaches this, so the rebuilt menu shows
      // progress instead of Sign in.
      supportInvalidateOptionsMenu();
    }

    @Override
    protected String requestAccessToken(String username, String password) throws IOException, RequestNotConfiguredException, FullContactApiException {
      // The login request carries the application API key; the access token's string value goes
      // back to FullContactAccountAsyncTask.
      LoginRequest request = new LoginRequest(new ApiKey(CardReaderApplication.getApiKey()));
      AccessToken result = request.setEmail(username).setPassword(password).execute();
      return result.getValue();
    }

    @Override
    protected void onAccountAdded() {
      // FullContactActivity treats this RESULT_OK as a changed account and clears its stored zaps
      // and webhooks.
      setResult(RESULT_OK);
      finish();
    }

    @Override
    protected void onException(Exception e) {
      // Every exception type shows the same invalid-credentials message; clearing the task brings
      // back the Sign in item for another attempt.
      mLoginTask = null;
      supportInvalidateOptionsMenu();

      AlertDialog.Builder alert = new AlertDialog.Builder(FullContactSignInActivity.this);
      alert.setMessage(R.string.message_fullcontact_invalid_usn_pass);
      alert.setPositiveButton(android.R.string.ok, null);
      alert.show();
    }
  }
}
