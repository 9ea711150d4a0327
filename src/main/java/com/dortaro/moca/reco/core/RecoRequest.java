package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.RecoMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RecoRequest is used by a RecoClient to fetch
 * recommendations from a reco service.
 */
public class RecoRequest {

    /**
     * The setters do no validation, so limit, for example, is sent exactly as given.
     */
    private String userId;
    private String itemType;
    private String locType;
    private String locValue;
    private RecoMethod method;
    private boolean resolve = false;
    /**
     * Defaults sent when nothing is set: at most 10 recommendations, time filtering on, name
     * resolution off.
     */
    private int limit = 10;
    private boolean timeFilter = true;

    /**
     * @return The user identifier
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set the user identifier
     * @param userId User identifier
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return The type of item to fetch recommendations for.
     */
    public String getItemType() { return itemType; }

    /**
     * Set the type of item to fetch recommendations for.
     * The meaning of this string is server dependent and
     * for example can be used to distinguish among multiple
     * catalogs.
     * @param itemType Item type
     */
    public void setItemType(String itemType) { this.itemType = itemType; }


    /**
     * Get the type of location
     * @return The type of location.
     */
    public String getLocType() {
        return locType;
    }

    /**
     * Set the type of location
     * @param locType The type of the location
     */
    public void setLocType(String locType) {
        this.locType = locType;
    }

    /**
     * Get the value of the location
     * @return The value of the location
     */
    public String getLocValue() {
        return locValue;
    }

    /**
     * Set the value of the location
     * @param locValue The value of the location
     */
    public void setLocValue(String locValue) {
        this.locValue = locValue;
    }

    /**
     * Get the method used to generate recommendations
     * @return The method
     */
    public RecoMethod getMethod() { return method; }

    /**
     * Set the method used to generate recommendations
     * @param method Recommendation method
     */
    public void setMethod(RecoMethod method) { this.method = method; }


    /**
     * @return true is resolution of item names is enabled.
     */
    public boolean isResolve() {
        return resolve;
    }

    /**
     * Turn the resolution of item names on/off.
     * @param resolve Set to true to turn resolution of item names on.
     */
    public void setResolve(boolean resolve) {
        this.resolve = resolve;
    }

    /**
     * Get the max length of the list of recommendations.
     * @return The max number of recommendations.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Set the max length of the list of recommendations
     * @param limit The max number of recommendations
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * @return true if time filtering is enable.
     */
    public boolean getTimeFilter() {
        return timeFilter;
    }

    /**
     * Enable time filtering. When enabled the recommender
     * will check time and dates fields on the item catalog
     * and selectively return items that are valid given a
     * time stamp.
     * @param filter Set to true to enable time filtering
     */
    public void setTimeFilter(boolean filter) {
        this.timeFilter = filter;
    }

    /**
     * Serialize this object as JSON string
     * @return JSON String including the field of RecoRequest
     * @throws JSONException in case of issues during the parsing process.
     */
    public String toJsonString() throws JSONException
    {
        // Produces compact JSON with no indentation.
        JSONObject json = this.toJSON();
        return json.toString();
    }

    /**
     * Serialize this object as a JSONObject instance
     * @return a JSONObject object including the field of RecoRequest
     * @throws JSONException in case of issues during the parsing process
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so an unset userId or itemType is simply
        // absent from the JSON.
        json.put("userId", userId);
        json.put("itemType", itemType);
        // method must be set before serializing; a null method throws NullPointerException here.
        json.put("method", method.name());
        json.put("limit", limit);
        json.put("timeFilter", timeFilter);
        // resolve is sent only when true. Otherwise the server sees no key rather than false.
        if(resolve) {
            json.put("resolve", resolve);
        }
        // The location pair is sent only when locType is set. locValue follows it and is absent if
        // null.
        if(locType != null) {
            json.put("locType", locType);
            json.put("locValue", locValue);
        }
        return json;
    }
}
