// Stand-in for the MOCA cloud: the recommendation engine of the cloud stand-in, ranking items from the item events it received.
package moca.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Ranks the items of one category from item events (the SDK's MOCA.track verbs: views
 * "reco_view"/"search_view", "like"/"unlike", buys "reco_buy"/"search_buy").
 * TopTrends: weighted event count per item (view 1, like 2, unlike -2, buy 3).
 * Random: the known items of the category, shuffled.
 * ItemSimilarity: items other people used together with the user's items, ranked by how many of
 * them did so, then the remaining items by popularity.
 */
final class Recommender {

    private static final Map<String, Double> WEIGHTS = new HashMap<>();
    static {
        WEIGHTS.put("reco_view", 1.0);
        WEIGHTS.put("search_view", 1.0);
        WEIGHTS.put("like", 2.0);
        WEIGHTS.put("unlike", -2.0);
        WEIGHTS.put("reco_buy", 3.0);
        WEIGHTS.put("search_buy", 3.0);
    }

    private final Random _random = new Random();

    /**
     * One ranked item: id and score, best first.
     */
    static final class Scored {
        final String itemId;
        final double score;

        Scored(String itemId, double score) {
            this.itemId = itemId;
            this.score = score;
        }
    }

    /**
     * @param events   all events received so far
     * @param userId   the requesting user (a user id or, without login, the instance id)
     * @param itemType the category, or null for every category
     * @param method   Random, TopTrends or ItemSimilarity
     * @param limit    the most items to return
     */
    List<Scored> recommend(List<Map<String, Object>> events, String userId, String itemType, String method, int limit) {
        // item -> weighted popularity, and actor -> items used, over this category's item events
        Map<String, Double> popularity = new LinkedHashMap<>();
        Map<String, Set<String>> itemsByActor = new HashMap<>();
        Set<String> mine = new HashSet<>();
        for (Map<String, Object> e : events) {
            Object verb = e.get("verb");
            Object item = e.get("item");
            Object category = e.get("category");
            if (!(verb instanceof String) || !(item instanceof String) || !WEIGHTS.containsKey(verb)) {
                continue;
            }
            if (itemType != null && !(category instanceof String && itemType.equalsIgnoreCase((String) category))) {
                continue;
            }
            Double w = WEIGHTS.get(verb);
            popularity.merge((String) item, w, Double::sum);
            String actor = actorOf(e);
            if (actor != null && w > 0) {
                itemsByActor.computeIfAbsent(actor, k -> new HashSet<>()).add((String) item);
            }
            if (w > 0 && userId != null && (userId.equals(e.get("user")) || userId.equals(e.get("instance")))) {
                mine.add((String) item);
            }
        }

        List<Scored> result;
        if ("Random".equals(method)) {
            List<String> items = new ArrayList<>(popularity.keySet());
            Collections.shuffle(items, _random);
            result = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                result.add(new Scored(items.get(i), (double) (items.size() - i) / items.size()));
            }
        } else if ("TopTrends".equals(method)) {
            result = byPopularity(popularity, 1.0, null);
        } else {
            result = bySimilarity(userId, mine, itemsByActor, popularity);
        }
        return result.size() > limit ? new ArrayList<>(result.subList(0, Math.max(0, limit))) : result;
    }

    private List<Scored> bySimilarity(String userId, Set<String> mine, Map<String, Set<String>> itemsByActor,
                                      Map<String, Double> popularity) {
        // other item -> number of other actors who used it together with one of mine
        Map<String, Double> together = new HashMap<>();
        for (Map.Entry<String, Set<String>> a : itemsByActor.entrySet()) {
            if (a.getKey().equals(userId) || Collections.disjoint(a.getValue(), mine)) {
                continue;
            }
            for (String item : a.getValue()) {
                if (!mine.contains(item)) {
                    together.merge(item, 1.0, Double::sum);
                }
            }
        }
        List<Scored> result = new ArrayList<>();
        for (Map.Entry<String, Double> e : together.entrySet()) {
            result.add(new Scored(e.getKey(), e.getValue()));
        }
        result.sort((x, y) -> Double.compare(y.score, x.score));
        // fall back to popularity for the rest, scored below every co-occurrence count (>= 1)
        result.addAll(byPopularity(popularity, 0.99, together.keySet()));
        return result;
    }

    /**
     * Items with a positive weight, best first, scores scaled so the best one gets top.
     */
    private static List<Scored> byPopularity(Map<String, Double> popularity, double top, Set<String> skip) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(popularity.entrySet());
        entries.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
        double best = entries.isEmpty() ? 1 : Math.max(1, entries.get(0).getValue());
        List<Scored> result = new ArrayList<>();
        for (Map.Entry<String, Double> e : entries) {
            if (e.getValue() > 0 && (skip == null || !skip.contains(e.getKey()))) {
                result.add(new Scored(e.getKey(), top == 1.0 ? e.getValue() : top * e.getValue() / best));
            }
        }
        return result;
    }

    /**
     * Who did it: the user when one was logged in, else the app instance.
     */
    private static String actorOf(Map<String, Object> event) {
        Object user = event.get("user");
        if (user instanceof String) {
            return (String) user;
        }
        Object instance = event.get("instance");
        return instance instanceof String ? (String) instance : null;
    }
}
