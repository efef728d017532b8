/*
 * Holds one JSON reply for Gson to fill: each string field takes the value of the key named in its
 * annotation, and absent keys stay null.
 */
package com.belnovia.fvlad;

import com.google.gson.annotations.SerializedName;

public class DFPJSONResponse 
{
	@SerializedName("action")
	public String action;
	
	@SerializedName("appid")
	public String appid;

	@SerializedName("pid")
	public String pid;

	@SerializedName("cid")
	public String cid;

	@SerializedName("dcn")
	public String dcn;
	
	@SerializedName("testmode")
	public String testMode;

	@SerializedName("A9Priority")
	public String A9Priority;

	@SerializedName("adsize")
	public String adsize;

}
