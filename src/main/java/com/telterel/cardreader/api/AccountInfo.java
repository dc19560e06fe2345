/*
 * Mutable holder for a user's account profile: email, photo URL, given and family names, a premium
 * flag, and a map of external ids of which only the "appboy" entry is exposed.
 */
package com.telterel.cardreader.api;

import java.util.Map;

public class AccountInfo {
	
	private String email;
	private Map<String, String> externalIds;
	private String photoUrl;
	private String givenName;
	private String familyName;
	/**
	 * Stays false until setIsPremium is called; no other setter changes it.
	 */
	private boolean isPremium;
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setExternalIds(Map<String, String> externalIds) {
		this.externalIds = externalIds;
	}
	
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPhotoUrl() {
		return this.photoUrl;
	}
	
	public String getGivenName() {
		return this.givenName;
	}
	
	public String getFamilyName() {
		return this.familyName;
	}
	
	/**
	 * Throws NullPointerException if setExternalIds was never called or was given null; returns
	 * null when the map has no "appboy" key.
	 */
	public String getAppboyId() {
		return externalIds.get("appboy");
	}
	
	public boolean isPremium() {
		return this.isPremium;
	}
	
	public void setIsPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}
}
