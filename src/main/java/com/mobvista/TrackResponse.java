/*
 * Holds the tracking server's install reply. fromJson keeps the raw JSON and the retent mode. Only
 * when retent is 1 does it also read the retention fields mv_cb, mv_country, mv_tid, mv_time,
 * mv_campid and mv_days. toQueryString writes those fields back out as URL parameters for the
 * retention ping.
 */
package com.mobvista;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackResponse implements Serializable {

	private int retent;

	private String callback;

	private String country;

	private String trackingId;

	/**
	 * A boxed Long, left null when the reply carried no retention fields.
	 */
	private Long timestamp;

	private String campaignId;

	private int days;
	
	/**
	 * The reply exactly as received; ResultHandler stores it and RetentRunnable parses it again
	 * later.
	 */
	private String json;
	
	public static TrackResponse fromJson( String json ){

		// Empty input gets an unchecked exception rather than null, so callers test for emptiness
		// first, as FetchTask does.
		if( TextUtils.isEmpty(json)){
			throw new RuntimeException("json is empty");
		}
		TrackResponse response;
		try {
			JSONObject thizJson = new JSONObject(json);
			response = new TrackResponse();
			//保存原始json
			response.setJson(json);
			// retent is required: a reply without it falls into the catch below and null is
			// returned.
			response.setRetent( thizJson.getInt("retent"));
			// With retent 1, each of the six keys below must be present, or the whole parse
			// returns null. Any other value, such as 2, gives an object with only json and retent
			// set.
			if(response.getRetent() == 1){
				// 需要进行留存统计
				response.setCallback(thizJson.getString("mv_cb"));
				response.setCountry(thizJson.getString("mv_country"));
				response.setTrackingId(thizJson.getString("mv_tid"));
				response.setTimestamp(thizJson.getLong("mv_time"));
				response.setCampaignId(thizJson.getString("mv_campid"));
				response.setDays(thizJson.getInt("mv_days"));
				
			}
			return response;
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is printed and turned into a null result.
			response = null;
		}
		
		return response;
	}
	
	public final void setRetent(int retent) {
		this.retent = retent;
	}
	
	public final int getRetent(){
		return this.retent;
	}
	
	public final void setCallback( String callback){
		this.callback = callback;
	}
	
	public final void setCountry( String country){
		this.country = country;
	}
	
	public final void setTrackingId( String trackingId){
		this.trackingId = trackingId;
	}
	public final void setTimestamp( Long timestamp){
		this.timestamp = timestamp;
	}
	
	public final void setCampaignId( String campaignId ){
		this.campaignId = campaignId;
	}
	public final String getJson() {
		return json;
	}

	public final void setJson(String json) {
		this.json = json;
	}
	
	public final String getCampaignId(){
		return this.campaignId;
	}
	
	public final void setDays( int days ){
		this.days = days;
	}
	
	public final int getDays(){
		return this.days;
	}
	
	/**
	 * Only the string fields are URL-encoded; retent and the timestamp are numbers. Example:
	 * retent 1, tid "a b", callback "x", country "US", time 12 gives
	 * retent=1&mv_tid=a+b&mv_cb=x&mv_country=US&mv_time=12. campaignId and days are left out.
	 */
	public final String toQueryString(){
		
		StringBuilder queryString = new StringBuilder();
		queryString.append("retent=").append( this.retent ).append("&");
		queryString.append("mv_tid=").append( Tracker.urlEncode(this.trackingId) ).append("&");
		queryString.append("mv_cb=").append( Tracker.urlEncode(this.callback) ).append("&");
		queryString.append("mv_country=").append( Tracker.urlEncode(this.country) ).append("&");
		queryString.append("mv_time=").append( this.timestamp );
		
		return queryString.toString();
	}
	
}
