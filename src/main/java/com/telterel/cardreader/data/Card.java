/*
 * Mutable holder for one card: its ids, front and back image URIs with rotation angles, capture,
 * export and estimated completion dates, transcription status and fields, notes, tags, location,
 * error text and integration settings. Every getter returns the stored reference itself, and every
 * setter keeps the passed object without copying it. Callers therefore share maps, lists, dates
 * and URIs with the card. No method checks, validates or combines values, so consistency between
 * fields is left to the code that fills the card.
 */
package com.telterel.cardreader.data;

import android.net.Uri;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Card {
	/**
	 * Stays 0 until setId assigns a value, while every object field starts as null.
	 */
	private int mId = 0;
	private String mCardId;
	private String mUrid;
	private Uri mFrontImageUri;
	private Uri mBackImageUri;
    /**
     * Angles default to 0 and are stored exactly as given. Nothing here normalizes them to a
     * range, so 450 stays 450.
     */
    private float mFrontImageRotateAngle;
    private float mBackImageRotateAngle;
	private Date mCaptureDate;
	private Date mExportDate;
	/**
	 * Null until setStatus is called, so calling getStatus().getGroup() on a new card throws
	 * NullPointerException.
	 */
	private TranscriptionStatus mStatus;
	// Key-value pairs of the card transcription.
	private Map<String, String> mCardFields;
	private boolean mUseLeads;
	/**
	 * Typed as Field, so it can hold subtypes such as AccountField and CampaignField picklists.
	 */
	private List<Field> mFields;
	private String mNotes;
	private Date mEstimatedCompletionDate;
	private ContactInfo mContactInfo;
	/**
	 * All tag ids are kept together in one String, and this class does no splitting or parsing.
	 */
	private String mTagsUUIds;
	/**
	 * Boxed Double lets latitude and longitude be null, which a primitive double cannot be. A card
	 * whose location was never set returns null from both getters.
	 */
	private Double mLatitude;
	private Double mLongitude;
	private String mErrorMessage;
	/**
	 * False by default, and setDeleted only flips this flag; the card's other data stays
	 * untouched.
	 */
	private boolean mDeleted;
    private boolean mAndroidIntegrationEnabled;
    /**
     * Both integration lists are null until set, and no getter substitutes an empty list.
     */
    private List<Zap> mZapierIntegration;
    private boolean mSalesforceIntegrationEnabled;
	private List<Webhook> mWebhooksIntegration;


	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}
	
	public String getCardId() {
		return mCardId;
	}

	public void setCardId(String cardId) {
		this.mCardId = cardId;
	}
	
	public String getUrid() {
		return mUrid;
	}

	public void setUrid(String urid) {
		this.mUrid = urid;
	}

	public Uri getFrontImageUri() {
		return mFrontImageUri;
	}

	public void setFrontImageUri(Uri frontImageUri) {
		this.mFrontImageUri = frontImageUri;
	}

	public Uri getBackImageUri() {
		return mBackImageUri;
	}

	public void setBackImageUri(Uri backImageUri) {
		this.mBackImageUri = backImageUri;
	}

	public Date getCaptureDate() {
		return mCaptureDate;
	}

	public void setCaptureDate(Date captureDate) {
		this.mCaptureDate = captureDate;
	}

	public Date getExportDate() {
		return mExportDate;
	}

	public void setExportDate(Date exportDate) {
		this.mExportDate = exportDate;
	}

	public TranscriptionStatus getStatus() {
		return mStatus;
	}

	public void setStatus(TranscriptionStatus status) {
		this.mStatus = status;
	}

	public Map<String, String> getCardFields() {
		return mCardFields;
	}

	/**
	 * Keeps the caller's map itself, so later edits through either reference are visible to both.
	 */
	public void setCardFields(Map<String, String> cardFields) {
		this.mCardFields = cardFields;
	}

	public List<Field> getFields() {
		return mFields;
	}
	
	public void setFields(List<Field> fields) {
		this.mFields = fields;
	}

	/**
	 * Named with get rather than is, unlike the other boolean accessors. Any code that looks up
	 * accessors by name must use getUseLeads.
	 */
	public boolean getUseLeads() {
		return mUseLeads;
	}

	public void setUseLeads(boolean useLeads) {
		this.mUseLeads = useLeads;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		this.mNotes = notes;
	}

	public Date getEstimatedCompletionDate() {
		return mEstimatedCompletionDate;
	}

	public void setEstimatedCompletionDate(Date estimatedCompletionDate) {
		this.mEstimatedCompletionDate = estimatedCompletionDate;
	}

	public ContactInfo getContactInfo() {
		return mContactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.mContactInfo = contactInfo;
	}
	
	/**
	 * The setter comes before the getter here, unlike the other pairs. Both simply pass the single
	 * String through.
	 */
	public void setTagsUUIds(String tagsUUIds) {
		this.mTagsUUIds = tagsUUIds;
	}
	
	public String getTagsUUIds() {
		return mTagsUUIds;
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(Double latitude) {
		this.mLatitude = latitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(Double longitude) {
		this.mLongitude = longitude;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}
	
	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.mDeleted = isDeleted;
	}

    public float getFrontImageRotateAngle() {
        return mFrontImageRotateAngle;
    }

    public void setFrontImageRotateAngle(float frontImageRotateAngle) {
        this.mFrontImageRotateAngle = frontImageRotateAngle;
    }

    public float getBackImageRotateAngle() {
        return mBackImageRotateAngle;
    }

    public void setBackImageRotateAngle(float backImageRotateAngle) {
        this.mBackImageRotateAngle = backImageRotateAngle;
    }

    public boolean isAndroidIntegrationEnabled() {
        return mAndroidIntegrationEnabled;
    }

    public void setAndroidIntegrationEnabled(boolean androidIntegrationEnabled) {
        mAndroidIntegrationEnabled = androidIntegrationEnabled;
    }

    /**
     * Returns the stored list or null, and changes made to it alter this card directly.
     */
    public List<Zap> getZapierIntegration() {
        return mZapierIntegration;
    }

    public void setZapierIntegration(List<Zap> zapierIntegration) {
        mZapierIntegration = zapierIntegration;
    }

    public boolean isSalesforceIntegrationEnabled() {
        return mSalesforceIntegrationEnabled;
    }

    public void setSalesforceIntegrationEnabled(boolean salesforceIntegrationEnabled) {
        mSalesforceIntegrationEnabled = salesforceIntegrationEnabled;
    }

	public List<Webhook> getWebhooksIntegration()
	{
		return mWebhooksIntegration;
	}

	/**
	 * Stores the caller's list without copying or null-checking it.
	 */
	public void setWebhooksIntegration(List<Webhook> webhooksIntegration)
	{
		mWebhooksIntegration = webhooksIntegration;
	}
}
