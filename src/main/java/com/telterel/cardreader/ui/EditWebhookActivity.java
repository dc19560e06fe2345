/*
 * Adds or edits a webhook record. An id passed in the intent extra selects edit mode and loads
 * that webhook from the database; without it, a new Webhook with id -1 stands for an unsaved
 * record. The done action is enabled only while the trimmed name is non-empty and the trimmed URL
 * starts with "http", and delete shows only for a saved webhook. Done or delete writes to the
 * database, sets RESULT_OK and finishes.
 */
package com.telterel.cardreader.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;

public class EditWebhookActivity extends BaseActivity implements TextWatcher {

    /**
     * Serves both as the default when the extra is missing and as the id of a webhook not yet in
     * the database.
     */
    private static final int INVALID_WEBHOOK_ID = -1;
    
    public static final String EXTRA_WEBHOOK_ID = "com.telterel.cardreader.EXTRA.webhook.id";
    
    protected CardReaderDatabase mDatabase;

    private Webhook mWebhook;
    private EditText mWebhookName;
    private EditText mWebhookURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_webhook);
        
        mDatabase = CardReaderDatabase.getInstance();
        
        final int webhookId;
        // A caller that passes -1 explicitly also gets add mode.
        if ((webhookId = getIntent().getIntExtra(EXTRA_WEBHOOK_ID, INVALID_WEBHOOK_ID)) != INVALID_WEBHOOK_ID) {
            setTitle(R.string.title_activity_edit_webhook);
            mWebhook = mDatabase.getWebhook(webhookId);
        } else {
            setTitle(R.string.title_activity_add_webhook);
            mWebhook = new Webhook();
            mWebhook.setId(INVALID_WEBHOOK_ID);
        }
        
        mWebhookName = (EditText)findViewById(R.id.webhook_name);
        mWebhookURL = (EditText)findViewById(R.id.webhook_url);

        mWebhookName.setText(mWebhook.getName());
        mWebhookURL.setText(mWebhook.getUrl());

        mWebhookName.addTextChangedListener(this);
        mWebhookURL.addTextChangedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finish if no valid account
        if (AccountUtils.getFullContactAccount(this) == null) { finish(); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_webhook, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_done).setEnabled(isValidData());
        // Hidden for an unsaved webhook, which has nothing to delete.
        menu.findItem(R.id.action_delete).setVisible(!(mWebhook.getId() == INVALID_WEBHOOK_ID));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
        case R.id.action_done: {
            // The id decides between an update and an insert.
            if (mWebhook.getId() != INVALID_WEBHOOK_ID) {
                saveWebhook();
            } else {
                addWebhook();
            }
            setResult(EditWebhookActivity.RESULT_OK);
            finish();
            result = true;
            break;
        }
        case R.id.action_delete: {
            deleteWebhook();
            setResult(EditWebhookActivity.RESULT_OK);
            finish();
            result = true;
            break;
        }
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    private void addWebhook() {
        populateWebhook();
        mDatabase.addWebhook(mWebhook);
    }

    private void saveWebhook() {
        populateWebhook();
        mDatabase.updateWebhook(mWebhook);
    }
    
    private void deleteWebhook() {
        mDatabase.deleteWebhook(mWebhook.getId());
    }
    
    private void populateWebhook() {
        // Stores the text untrimmed, although isValidData trims before it checks, so "  Team " is
        // saved with its spaces.
        mWebhook.setName(mWebhookName.getText().toString());
        mWebhook.setUrl(mWebhookURL.getText().toString());
    }
    
    private boolean isValidData() {
        String webhookName = mWebhookName.getText().toString().trim();
        String webhookURL= mWebhookURL.getText().toString().trim();
        
        return !(webhookName.length() <= 0
                || webhookURL.startsWith("http") == false);
    }

    @Override
    public void afterTextChanged(Editable s) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }
    
}
