/*
 * Shows the signed-in account's details and lets the user switch accounts, open tags or view the
 * terms page. onCreate first fills the name and avatar from what is already stored: preferences
 * and a local avatar file. It then runs UpdateAccountDetailAsyncTask, and when that returns it
 * re-reads preferences and downloads the avatar from its URL, putting it in the bitmap cache and
 * writing it to the same file. onStart closes the screen when no account exists. A successful
 * account change deletes stored zaps and webhooks before running ZapierAsyncTask.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.cardreader.BitmapCache;
import com.telterel.cardreader.ImageLoaderAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountDetailUtils;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.BitmapUtils;
import com.telterel.cardreader.utils.ImageLoaderFromUrlAsyncTask;
import com.telterel.cardreader.utils.UIUtils;
import com.telterel.cardreader.utils.UpdateAccountDetailAsyncTask;
import com.telterel.cardreader.utils.ZapierAsyncTask;

import java.io.FileNotFoundException;

public class FullContactActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = FullContactActivity.class.getSimpleName();

  /**
   * Shared by the sign-in and create-account screens, so onActivityResult handles a result from
   * either one the same way.
   */
  protected static final int REQUEST_CODE_CHANGE_ACCOUNT = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fullcontact);

    final Preferences prefs = new Preferences(this);
    final TextView nameTextView = (TextView) findViewById(R.id.name);

    String name = prefs.getAccountDetailName();
    // When nothing is stored, the name view keeps its layout visibility; only a non-empty name
    // makes it visible here.
    if (name != null && !name.isEmpty()) {
      nameTextView.setVisibility(View.VISIBLE);
      nameTextView.setText(name);
    }

    final ImageView avatar = (ImageView) findViewById(R.id.avatar);

    // This Uri is the load source here, and later the cache key and write target once a fresh
    // avatar is downloaded.
    final Uri avatarUri = AccountDetailUtils.getAvatarFileUri(this);
    ImageLoaderAsyncTask imageLoader = new ImageLoaderAsyncTask(this) {
      @Override
      protected void onImageLoaded(Bitmap bitmap) {
        if(bitmap != null) {
          avatar.setVisibility(View.VISIBLE);
          avatar.setImageBitmap(bitmap);
        }
      }

      @Override
      protected int getRequestedWidth() {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not pixel sizes, so any width not above 0
        // falls back to 100; a fixed width of 64 requests 64.
        return avatar.getLayoutParams().width > 0 ? avatar.getLayoutParams().width : 100;
      }
    };
    imageLoader.checkOrExecute(avatarUri);

    findViewById(R.id.switch_account).setOnClickListener(this);
    findViewById(R.id.tags).setOnClickListener(this);
    findViewById(R.id.terms_and_privacy).setOnClickListener(this);

    // Runs after the stored values are shown, so the screen has content at once and is refreshed
    // when the account detail arrives.
    new UpdateAccountDetailAsyncTask(this) {
      @Override
      protected void onAccountDetailReceived(AccountDetail accountDetail) {
        super.onAccountDetailReceived(accountDetail);

        // The name is read from preferences after the superclass call, not from accountDetail;
        // unlike the first fill, an empty name now hides the view.
        String name = prefs.getAccountDetailName();
        nameTextView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        nameTextView.setText(name);

        final String photoUrl = prefs.getAccountDetailAvatarUrl();
        if (photoUrl != null && !photoUrl.isEmpty()) {
          ImageLoaderFromUrlAsyncTask avatarLoader = new ImageLoaderFromUrlAsyncTask(FullContactActivity.this){
            @Override
            protected int getRequestedWidth() {
              return avatar.getLayoutParams().width > 0 ? avatar.getLayoutParams().width : 100;
            }

            @Override
            protected void onImageLoaded(Bitmap bitmap) {
              if(bitmap != null) {
                avatar.setVisibility(View.VISIBLE);
                avatar.setImageBitmap(bitmap);

                // try to save it to the bitmap cache
                BitmapCache.addBitmap(avatarUri.toString(), bitmap);
                try {
                  BitmapUtils.write(FullContactActivity.this, bitmap, avatarUri);
                } catch (FileNotFoundException e) {
                  // A failed write is only logged; the bitmap is still shown and kept in the
                  // cache.
                  Log.e(TAG, "Unable to save the image file", e);
                }
              }
            }

            @Override
            protected boolean checkToLoad() {
              //load only while this is still the stored avatar url
              return photoUrl.equals(prefs.getAccountDetailAvatarUrl());
            }
          };
          avatarLoader.checkOrExecute(photoUrl);
        }
      }
    }.execute();
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.switch_account:
        // The account choice is offered only when the network is available; offline, an info
        // dialog appears and no screen is started.
        if (ApplicationUtils.isNetworkAvailable(this)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          CharSequence[] items = new CharSequence[]{getString(R.string.fullcontact_change_existing_account),
                  getString(R.string.fullcontact_change_create_account)};
          builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Index 0 is the existing-account entry, matching the order of the items array.
              if (which == 0) {
                startActivityForResult(new Intent(FullContactActivity.this, FullContactSignInActivity.class),
                        REQUEST_CODE_CHANGE_ACCOUNT);
              } else {
                startActivityForResult(new Intent(FullContactActivity.this, CreateAccountActivity.class),
                        REQUEST_CODE_CHANGE_ACCOUNT);
              }
            }
          });

          builder.show();
        } else {
          UIUtils.showInfoDialog(this, R.string.offline_fullcontact_dialog_title,
              R.string.offline_fullcontact_dialog_message);
        }
        break;
      case R.id.tags:
        startActivity(new Intent(this, TagsActivity.class));
        break;
      case R.id.terms_and_privacy:
        Intent browserIntentTerms = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms_and_privacy)));
        startActivity(browserIntentTerms);
        break;

      default:
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Checked on every start, not only on create, so returning here after the account is gone
    // closes the screen instead of showing stale details.
    Account fcAccount = AccountUtils.getFullContactAccount(this);
    if(fcAccount == null) {
      finish();
    } else {
      TextView email = (TextView) findViewById(R.id.fullcontact_account);
      email.setText(fcAccount.name);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_CHANGE_ACCOUNT) {
      // A cancelled sign-in or account creation leaves the stored zaps and webhooks untouched.
      if (resultCode == BaseActivity.RESULT_OK) {
        // delete the stored zaps and webhooks, then re-sync
        CardReaderDatabase db =  CardReaderDatabase.getInstance();
        db.deleteZaps();
        db.deleteWebhooks();

        new ZapierAsyncTask(this).execute();
      }
    } else {
      // Request codes other than the account change are passed to BaseActivity.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
