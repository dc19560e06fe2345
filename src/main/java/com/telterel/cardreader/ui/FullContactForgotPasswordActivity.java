/*
 * Sends a password-reset request for an email address and reports the outcome in a dialog. The
 * email field is prefilled from the caller's EXTRA_EMAIL, and every edit rebuilds the menu so Send
 * is enabled only for non-blank text. While mAsyncTask is non-null the menu shows a progress item
 * instead of Send. The task clears it in onPostExecute, and onStop cancels and clears it. On
 * success, confirming the dialog returns the sent address to the caller as EXTRA_EMAIL with
 * RESULT_OK.
 */
package com.telterel.cardreader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.utils.FullContactApiUtils;

public class FullContactForgotPasswordActivity extends BaseActivity implements TextWatcher {
  private static final String TAG = "ForgotPasswordActivity";

  /**
   * Non-null exactly while a reset request is in flight; onPrepareOptionsMenu uses it to swap Send
   * for the progress item.
   */
  private AsyncTask<String, Void, Boolean> mAsyncTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password_fullcontact);

    EditText emailView = (EditText) findViewById(R.id.email);
    emailView.setText(getIntent().getStringExtra(Intent.EXTRA_EMAIL));
    emailView.addTextChangedListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    if(mAsyncTask != null) {
      // cancel(false) does not interrupt a running request, but AsyncTask then skips
      // onPostExecute, so no dialog is shown for a stopped screen; nulling the field brings Send
      // back.
      mAsyncTask.cancel(false);
      mAsyncTask = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.forgot_password_fullcontact, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.action_send:
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        mAsyncTask = new AsyncTask<String, Void, Boolean>() {
          /** The address the reset was requested for. */
          private String mEmail;

          @Override
          protected Boolean doInBackground(String... params) {
            boolean success = true;
            try {
              // mEmail is set on the background thread and read in onPostExecute, which AsyncTask
              // runs only after doInBackground has returned.
              mEmail = params[0];
              FullContactApiUtils.requestForgotPassword(mEmail);
            } catch (Exception e) {
              // Any failure, network or API, turns into false and the failure dialog; the
              // exception itself is only logged.
              success = false;
              Log.e(TAG, e.getMessage(), e);
            }

            return success;
          }

          @Override
          protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // Cleared before the menu is rebuilt so that onPrepareOptionsMenu shows Send again.
            mAsyncTask = null;
            supportInvalidateOptionsMenu();

            // The email that was sent, not the field's text, which may have been edited while the
            // request ran.
            final String email = mEmail;

            AlertDialog.Builder builder = new AlertDialog.Builder(FullContactForgotPasswordActivity.this);

            if(result) {
              // The success dialog is not cancelable, so the only way out is OK, which returns the
              // address and finishes the screen.
              builder.setTitle(R.string.forgot_password_dialog_success_title)
                  .setMessage(getString(R.string.forgot_password_dialog_success_message, email))
                  .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent();
                  intent.putExtra(Intent.EXTRA_EMAIL, email);
                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
            } else {
              builder.setTitle(R.string.forgot_password_dialog_fail_title)
                  .setMessage(R.string.forgot_password_dialog_fail_message)
                  .setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
            }

            builder.show();
          }
        }.execute(((TextView)findViewById(R.id.email)).getText().toString());

        // mAsyncTask was assigned just above, so the rebuilt menu shows progress in place of Send.
        supportInvalidateOptionsMenu();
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
    MenuItem itemForgot = menu.findItem(R.id.action_send);
    MenuItem itemProgress = menu.findItem(R.id.action_refresh_progress);

    // Trimmed length ignores whitespace, so a field holding only "   " keeps Send disabled.
    itemForgot.setEnabled(TextUtils.getTrimmedLength(((EditText)findViewById(R.id.email)).getText()) > 0);

    itemForgot.setVisible(mAsyncTask == null);
    itemProgress.setVisible(mAsyncTask != null);

    return true;
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

  @Override
  public void afterTextChanged(Editable editable) {
    // Each edit makes onPrepareOptionsMenu re-check whether Send is enabled.
    supportInvalidateOptionsMenu();
  }
}
