/*
 * Lists the webhooks stored in the local database, opens EditWebhookActivity to edit one or to add
 * a new one, and caps additions at a limit read from resources. updateWebhooks runs on every
 * onStart, so coming back from the editor shows the changes; it switches the list, the limit
 * footer, the notice and the empty view, then invalidates the menu so Add is enabled only below
 * the limit.
 */
package com.telterel.cardreader.ui;

import android.accounts.Account;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;

public class WebhooksIntegrationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	protected CardReaderDatabase mDatabase;

	private List<Webhook> mWebhooks;
	private WebhooksAdapter mAdapter;
	private View mFooterView;
	/**
	 * Read from an integer resource; once the count reaches it, the footer shows and Add is
	 * disabled.
	 */
	private int mWebhooksLimit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webhooks_integration);

		mDatabase = CardReaderDatabase.getInstance();

		findViewById(R.id.help).setOnClickListener(this);

		mWebhooks = new ArrayList<Webhook>();

		// Set adapter to update the webhooks
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);
		mFooterView = getLayoutInflater().inflate(R.layout.webhooks_limit_reached, list, false);
		// Added as not selectable, so taps on the footer never reach onItemClick.
		list.addFooterView(mFooterView, null, false);
		mAdapter = new WebhooksAdapter();
		list.setAdapter(mAdapter);

		mWebhooksLimit = getResources().getInteger(R.integer.webhooks_limit);
		((TextView) findViewById(R.id.webhooks_limit_header)).setText(getString(R.string.webhooks_limit_header, mWebhooksLimit));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Account fcAccount = AccountUtils.getFullContactAccount(this);
		if (fcAccount == null)
		{
			// There is no account set up
			finish();
		}
		else
		{
			// Reloads on every start, so edits made in the editor show once the user is back.
			updateWebhooks();
		}
	}

	private void updateWebhooks()
	{
		mWebhooks.clear();
		Cursor cursor = mDatabase.getWebhooks();
		while (cursor.moveToNext())
		{
			mWebhooks.add(CardReaderDatabase.mapToWebhook(cursor));
		}
		cursor.close();

		mAdapter.notifyDataSetChanged();
		// Example with a limit of 5: no webhooks hides the list and shows the notice and empty
		// view; 5 webhooks shows the footer and disables Add.
		findViewById(android.R.id.list).setVisibility(mWebhooks.isEmpty() ? View.GONE : View.VISIBLE);
		mFooterView.setVisibility(mWebhooks.size() >= mWebhooksLimit ? View.VISIBLE : View.GONE);
		findViewById(R.id.webhooks_notice).setVisibility(mWebhooks.isEmpty() ? View.VISIBLE : View.GONE);
		findViewById(R.id.container_no_webhooks).setVisibility(mWebhooks.isEmpty() ? View.VISIBLE : View.GONE);

		// Makes onPrepareOptionsMenu run again with the new count.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Webhook webhook = (Webhook) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, EditWebhookActivity.class);
		// The id of the tapped webhook is passed so the editor opens that one.
		intent.putExtra("com.telterel.cardreader.EXTRA.webhook.id", webhook.getId());
		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webhooks, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem addItem = menu.findItem(R.id.action_add_webhook);
		// Add stays enabled only while the count is below the limit.
		addItem.setEnabled(mWebhooks.size() < mWebhooksLimit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.action_add_webhook:
			// Started without the webhook id extra that onItemClick passes.
			Intent intent = new Intent(this, EditWebhookActivity.class);
			startActivity(intent);
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.help:
			// Opens the help URL from resources in any app that handles ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.webhooks_help_url))));
			break;
		}
	}

	protected class WebhooksAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mWebhooks.size();
		}

		@Override
		public Webhook getItem(int position)
		{
			return mWebhooks.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The webhook's own id becomes the item id that onItemClick receives.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_webhook, parent, false);
			}

			Webhook item = getItem(position);

			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText(item.getName());

			return convertView;
		}
	}
}
