/*
 * One recommended item with id, optional display name, score and position, serving both as a
 * Recommendation and as the Item it points to. parse reads these fields from a JSON object and
 * toJSON writes them back, leaving out name when it is null. Equality and hash use id, score and
 * index but not name, so RecoList.equals compares ids, scores and order.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.Item;
import com.dortaro.moca.reco.Recommendation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoItem implements Recommendation, Item {
    private String itemId;
    private String name;
    private double score;
    private int index;

    public RecoItem() {
    }

    @Override
    public RecoItem getItem() {
        // The item is its own payload.
        return this;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getProperties() {
        //TODO: implement this
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecoItem recoItem = (RecoItem) o;
        // Double.compare treats NaN as equal to itself and tells 0.0 and -0.0 apart.
        if (Double.compare(recoItem.score, score) != 0) return false;
        if (!itemId.equals(recoItem.itemId)) return false;
        return !(index != recoItem.index);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = itemId.hashCode();
        temp = Double.doubleToLongBits(score);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + index;
        return result;
    }

    public static RecoItem parse(JSONObject o) throws JSONException {
        RecoItem item = new RecoItem();
        // getString throws JSONException when itemId is missing, so every parsed item has an id.
        item.setItemId(o.getString("itemId"));
        item.setScore(o.getDouble("score"));
        // optInt gives 0 when index is absent; RecoList.parse overwrites it through forceAdd.
        item.setIndex(o.optInt("index"));
        // A missing or JSON-null name leaves name null.
        if (o.has("name") && !o.isNull("name")) {
            item.setName(o.getString("name"));
        }
        return item;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("itemId", itemId);
        o.put("score", score);
        o.put("index", index);
        if (name != null) {
            o.put("name", name);
        }
        return o;
    }
}
