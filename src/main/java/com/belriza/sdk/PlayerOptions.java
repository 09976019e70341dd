/*
 * Holds stream settings that PlayerEngine fills in and serializes into the native connection
 * message. toJSON writes only fields that are set: strings and intra when not null, numbers when
 * positive, and width and height only together when both are positive.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerOptions
{
	private int bitRate;
	private String fecType;
	private int frameRate;
	private int height;
	/**
	 * A Boolean rather than a boolean, so null can mean unset and be left out of the JSON.
	 */
	private Boolean intra;
	private String protocol;
	private int sliceMaxSize;
	private int width;

	public int getBitRate()
	{
		return bitRate;
	}

	public String getFecType()
	{
		return fecType;
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	public int getHeight()
	{
		return height;
	}

	public Boolean getIntra()
	{
		return intra;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public int getSliceMaxSize()
	{
		return sliceMaxSize;
	}

	public int getWidth()
	{
		return width;
	}

	public void setBitRate(int bitRate)
	{
		this.bitRate = bitRate;
	}

	public void setFecType(String fecType)
	{
		this.fecType = fecType;
	}

	public void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setIntra(Boolean intra)
	{
		this.intra = intra;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setSliceMaxSize(int sliceMaxSize)
	{
		this.sliceMaxSize = sliceMaxSize;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
	
	/**
	 * For example, the defaults from connectToVM with a 0x0 container give protocol "rtp",
	 * bit_rate 1536 and fec_type "w8n2", with no size keys.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject root = new JSONObject();
		
		if(protocol != null) {
			root.put("protocol", protocol);
		}
		
		if(frameRate > 0) {
			root.put("frame_rate", frameRate);
		}
		
		if(sliceMaxSize > 0) {
			root.put("slice_max_size", sliceMaxSize);
		}
		
		if(bitRate > 0) {
			root.put("bit_rate", bitRate);
		}
		
		if(intra != null) {
			root.put("intra", intra);
		}
		
		if(fecType != null) {
			root.put("fec_type", fecType);
		}
		
		// A single positive dimension is dropped, so the native side never sees only width or only
		// height.
		if(width > 0 && height > 0) {
			root.put("width", width);
			root.put("height", height);
		}
		
		return root;
	}
}
