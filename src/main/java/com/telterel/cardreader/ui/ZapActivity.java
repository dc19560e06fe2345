/*
 * Displays the name and URL passed in through the two intent extras, with no other behavior.
 */
package com.telterel.cardreader.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.telterel.cardreader.R;

public class ZapActivity extends BaseActivity
{
	/**
	 * A missing extra yields null, which TextView shows as empty text.
	 */
	public static final String EXTRA_ZAP_NAME = "com.telterel.cardreader.EXTRA.zap.name";
	public static final String EXTRA_ZAP_URL = "com.telterel.cardreader.EXTRA.zap.url";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zap);

		((TextView) findViewById(R.id.zap_name)).setText(getIntent().getStringExtra(EXTRA_ZAP_NAME));
		((TextView) findViewById(R.id.zap_url)).setText(getIntent().getStringExtra(EXTRA_ZAP_URL));
	}
}
