package com.telterel.cardreader.api;

/**
 * Starts unsuccessful with a null message until the task fills it in.
 */
public class ResubmitResult {
	/** Was the card resubmitted successfully? */
	public boolean isSuccessful;
	/** Message from server. */
	public String message;
}
