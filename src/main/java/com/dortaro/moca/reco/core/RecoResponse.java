package com.dortaro.moca.reco.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's reply to a RecoRequest: the user it was computed for and the ranked items.
 */
public class RecoResponse {
    private String userId;
    private RecoList items;

    private RecoResponse(String userId, RecoList items) {
        this.userId = userId;
        this.items = items;
    }

    /**
     * User id the reply is for; null when the reply names none.
     */
    public String getUserId() {
        return userId;
    }

    public RecoList getItems() {
        return items;
    }

    /**
     * Reads {"userId": optional, "items": [{"itemId", "score", "index"?, "name"?}],
     * "updatedAt": optional epoch ms}. Without updatedAt the list counts as fresh now.
     */
    public static RecoResponse parse(JSONObject json) throws JSONException {
        String userId = null;
        if (json.has("userId") && !json.isNull("userId")) {
            userId = json.getString("userId");
        }
        RecoList items = RecoList.parse(json);
        if (!json.has("updatedAt")) {
            items.setUpdatedAt(System.currentTimeMillis());
        }
        return new RecoResponse(userId, items);
    }
}
