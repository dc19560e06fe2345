/*
 * Resubmits a card in the background. It fetches the card's current record from the card reader
 * API, replaces the contact object, the sf field set and the tags with the card's local values,
 * and posts the edited JSON to the webhook URL through ResubmitHandler. doInBackground turns any
 * exception into an unsuccessful ResubmitResult, and a JSON array reply whose first element has a
 * "message" also counts as failure. onPostExecute then calls onSuccess or onFailure, which
 * subclasses can override.
 */
package com.telterel.cardreader.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telterel.cardreader.CardReaderApplication;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.utils.AccountUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class ResubmitCardAsyncTask extends AsyncTask<Card, Void, ResubmitResult> {
	private final static String API_URL_CARDREADER_VIEW_REQUEST  = "https://api.telterel.com/v2/cardReader/%s";
	private static final String TAG = ResubmitCardAsyncTask.class.getSimpleName();

	private Preferences mPreferences;
	private Context mContext;

	public ResubmitCardAsyncTask(Context context) {
		mContext = context;
		mPreferences = new Preferences(context);
	}

	@Override
	protected ResubmitResult doInBackground(Card... cards) {
		ResubmitResult result = new ResubmitResult();
		// Only the first card is used. Calling execute with no cards throws
		// ArrayIndexOutOfBoundsException, which the catch below reports as failure.
		Card card = cards[0];

		try {
			String sfDomain = mPreferences.getSalesforceDomain();
			CardReaderApplication.setSalesforceDomainHeader(sfDomain);
			String webhookUrl = CardReaderApplication.getWebhookUrl();
			String cardReaderURL = String.format(API_URL_CARDREADER_VIEW_REQUEST, card.getCardId());

			ResubmitHandler handler = new ResubmitHandler(AccountUtils.getFullContactAccessToken(mContext));
			handler.setUserAgent("FullContact Android Card Reader Agent/1.0");
			handler.setCustomRequestProperties(CardReaderApplication.getRequestHeaders());
			String currentCardReaderJSON = handler.getHTTPS(cardReaderURL);

			//Update FC fields
			JsonParser jsonParser = new JsonParser();
			JsonObject responseMap = (JsonObject)jsonParser.parse(currentCardReaderJSON);

			responseMap.remove("contact"); //Replace the contact object with the card's current contact info.
			responseMap.add("contact", jsonParser.parse(new Gson().toJson(card.getContactInfo())));

			// Throws if the fetched record has no params object, and the catch then reports
			// failure.
			JsonObject params = responseMap.get("params").getAsJsonObject();

			Map<String, String> fields = card.getCardFields();
			if(fields != null) {
				// sf is stored as a JSON string, not a nested object, and fields with null or
				// empty values are dropped. For example, fields a="1" and b="" give sf the string
				// {"a":"1"}.
				params.remove("sf");
				JsonObject sf = new JsonObject();
				for (Map.Entry<String, String> entry : card.getCardFields().entrySet()) {
					if (!TextUtils.isEmpty(entry.getValue()))
						sf.addProperty(entry.getKey(), entry.getValue());
				}
				params.addProperty("sf", sf.toString());
			}

			// Tags are always removed, so a card with null tag ids is resubmitted with no tags
			// rather than with the server's old ones.
			params.remove("tags");

			if(card.getTagsUUIds() != null) {
				params.addProperty("tags", card.getTagsUUIds());
			}

			String resubmitJson = responseMap.toString();

			String response = handler.postWithGZip(webhookUrl, resubmitJson.getBytes());

			JsonElement json = new JsonParser().parse(response);
			if (json instanceof JsonArray) {
				// An empty array makes get(0) throw, which counts as failure.
				JsonElement messageJson = json.getAsJsonArray().get(0);
				JsonElement messageStringJson = (messageJson == null) ? null : messageJson.getAsJsonObject().get("message");
				result.message = (messageStringJson == null ? null : messageStringJson.getAsString());
			}
			// A reply that is not an array, or an array whose first element has no "message",
			// counts as success.
			result.isSuccessful = (result.message == null);
		} catch (Exception e) {
			// Any failure leaves the result unsuccessful.
		}
		return result;
	}

	@Override
	protected void onPostExecute(ResubmitResult result) {
		super.onPostExecute(result);

		// doInBackground always returns a result, so this catch only guards against exceptions
		// thrown by overridden callbacks.
		try {
			if (result.isSuccessful) {
				onSuccess();
			} else {
				onFailure(result.message);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error");
		}
	}

	/**
	 * Override points: the base versions only log, and onFailure ignores the server message.
	 */
	protected void onSuccess() {
		Log.i(TAG, "Card resubmitted successfully");
	}

	protected void onFailure(String message) {
		Log.e(TAG, "Salesforce Resubmission Failure");
	}
}
