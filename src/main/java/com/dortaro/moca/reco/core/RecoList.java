/*
 * An ordered list of RecoItems plus the time it was last refreshed, used as the stored
 * recommendation list and as its JSON form. forceAdd, reindex and sortAndReindex set each item's
 * index to its position in the list. Equality looks only at the items, not updatedAt, which lets
 * LocalRecoClient tell whether a response changed anything.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.Recommendation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoList implements Iterable<com.dortaro.moca.reco.core.RecoItem> {
    private ArrayList<RecoItem> items;
    private long updatedAt; // epoch in millis

    public RecoList() {
        items = new ArrayList<RecoItem>();
        // A new list counts as refreshed at the moment it is built.
        updatedAt = System.currentTimeMillis();
    }

    public RecoList(int size) {
        items = new ArrayList<RecoItem>(size);
        updatedAt = System.currentTimeMillis();
    }

    public List<Recommendation> asList(int limit) {
        ArrayList<Recommendation> list = new ArrayList<Recommendation>(limit);
        // Returns the first min(limit, size) items as the same objects: a limit of 5 on 3 items
        // gives 3.
        for (int i = 0; i < items.size() && i < limit; i++) {
            RecoItem item = items.get(i);
            list.add(item);
        }
        return Collections.unmodifiableList(list);
    }

    public void setItems(List<RecoItem> items) {
        // Replaces the contents but leaves each item's index as it was; reindex renumbers them.
        this.items.clear();
        this.items.addAll(items);
    }

    public List<RecoItem> getItems() {
        // Returns the live list, so changes to it show up in this RecoList.
        return items;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    protected void forceAdd(RecoItem item) {
        int index = items.size();
        items.add(item);
        // The index equals the position at append: the third item added gets 2.
        item.setIndex(index);
    }

    public static RecoList parse(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        int len = items.length();
        RecoList list = new RecoList(len);
        for (int i = 0; i < len; i++) {
            JSONObject o = items.getJSONObject(i);
            RecoItem item = RecoItem.parse(o);
            list.forceAdd(item);
        }
        // A missing updatedAt gives 0, which makes the next UpdateIfNecessary refresh in
        // LocalRecoClient due at once.
        list.setUpdatedAt(json.optLong("updatedAt", 0));
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecoList recoList = (RecoList) o;
        // comparamos la lista de items
        return (items.equals(recoList.items));
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    public String toJsonString() throws JSONException {
        return toJSON().toString();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        // Written with the items so parse restores the refresh time.
        o.put("updatedAt", updatedAt);
        JSONArray arr = new JSONArray();
        for (RecoItem item : items) {
            JSONObject i = item.toJSON();
            arr.put(i);
        }
        o.put("items", arr);
        return o;
    }

    @Override
    public Iterator<RecoItem> iterator() {
        return items.iterator();
    }

    public void reindex() {
        int index = 0;
        for (RecoItem item : items) {
            item.setIndex(index++);
        }
    }

    /**
     * Orders by score, highest first as the cloud ranks them, then renumbers indexes to match. The
     * sort is stable, so equal scores keep their order.
     */
    public void sortAndReindex() {
        Collections.sort(items, new Comparator<RecoItem>() {
            @Override
            public int compare(RecoItem t1, RecoItem t2) {
                double s1 = t1.getScore();
                double s2 = t2.getScore();
                // Descending order: scores 0.5, 1.2, 0.9 become 1.2, 0.9, 0.5 and get indexes 0,
                // 1, 2.
                return s1 > s2 ? -1 : (s1 < s2 ? 1 : 0);
            }
        });
        reindex();
    }

    public int size() {
        return items.size();
    }
}
