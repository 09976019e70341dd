package com.belriza.sdk;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds data about an app session (and configures certain aspects of that global app session).
 */
public class VoxelAppConfig {
	
	/* Primitive wrappers allow these fields to be unset (null) if not set. */
	private Boolean displayPlayback; // false
	/**
	 * Unset fields stay null, so the has* methods can tell "never set" apart from the default that
	 * the getters return.
	 */
	private Long campaignId; // 0
	private String appId;
	private String endUserId;
	private List<String> datacenters;
	private Boolean recordTouchEvent; // false
	private Boolean saveAppData; // false
	private FormFactor formFactor;
	/**
	 * The category of device.
	 */
	public enum FormFactor {
		
		/** Mobile phones. */
		PHONE,
		/** Large devices, such as tablets. */
		TABLET;
		
	}
	
	public String getAppId() {
		return appId;
	}
	/**
	 * Returns 0 when unset. Use hasCampaignId to tell that apart from an explicit 0.
	 */
	public long getCampaignId() {
		return campaignId == null ? 0 : campaignId;
	}
	public List<String> getDatacenters() {
		return datacenters;
	}
	public boolean getDisplayPlayback() {
		return displayPlayback == null ? false : displayPlayback;
	}
	public String getEndUserId() {
		return endUserId;
	}
	/**
	 * Has no default and returns null when unset.
	 */
	public FormFactor getFormFactor() {
		return formFactor;
	}
	public boolean getRecordTouchEvent() {
		return recordTouchEvent == null ? false : recordTouchEvent;
	}
	public boolean getSaveAppData() {
		return saveAppData == null ? false : saveAppData;
	}
	public boolean hasCampaignId() {
		return campaignId != null;
	}
	public boolean hasDisplayPlayback() {
		return displayPlayback != null;
	}
	public boolean hasRecordTouchEvent() {
		return recordTouchEvent != null;
	}
	public boolean hasSaveAppData() {
		return saveAppData != null;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	/**
	 * Once set, the boxed fields cannot be reset to unset.
	 */
	public void setCampaignId(long campaignId) {
		this.campaignId = campaignId;
	}
	/**
	 * Set the datacenter to use, resetting the available datacenters to only
	 * the one specified.
	 * 
	 * @param datacenter the datacenter to use, or null to clear the list
	 */
	public void setDatacenter(String datacenter) {
		if (datacenter == null) {
			this.datacenters = null;
		} else {
			this.datacenters = new LinkedList<String>();
			this.datacenters.add(datacenter);
		}
	}
	/**
	 * Set the list of datacenters to use.
	 * 
	 * @param datacenters the datacenters
	 */
	public void setDatacenters(List<String> datacenters) {
		// The given list is stored as is, so later changes by the caller show through. Null clears
		// it.
		this.datacenters = datacenters;
	}
	public void setDisplayPlayback(boolean displayPlayback) {
		this.displayPlayback = displayPlayback;
	}
	public void setEndUserId(String endUserId) {
		this.endUserId = endUserId;
	}
	public void setFormFactor(FormFactor formFactor) {
		this.formFactor = formFactor;
	}
	public void setRecordTouchEvent(boolean recordTouchEvent) {
		this.recordTouchEvent = recordTouchEvent;
	}
	public void setSaveAppData(boolean saveAppData) {
		this.saveAppData = saveAppData;
	}
	
	/**
	 * Only set fields appear, each with a trailing separator. For example "VoxelAppConfig
	 * <campaign: 5, app_id: abc, >", or "VoxelAppConfig <>" when empty.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VoxelAppConfig <");
		if (hasCampaignId()) {
			buffer.append(String.format("campaign: %d, ", campaignId));
		}
		if (appId != null) {
			buffer.append(String.format("app_id: %s, ", appId));
		}
		if (endUserId != null) {
			buffer.append(String.format("end_user_id: %s, ", endUserId));
		}
		buffer.append(">");
		
		return buffer.toString();
	}
	
}
