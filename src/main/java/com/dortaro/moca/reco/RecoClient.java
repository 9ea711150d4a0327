package com.dortaro.moca.reco;

import com.dortaro.moca.reco.rules.BlackList;
import com.dortaro.moca.reco.rules.BoostList;
import com.dortaro.moca.reco.rules.Filters;
import com.dortaro.moca.reco.rules.WhiteList;

import java.util.List;

/**
 * Recommendation client for one category, created with MOCA.createRecoClient. Settings and lists
 * are kept per user and category; results arrive through updateAsync and the RecoListener.
 */
public interface RecoClient {
    /**
     * The user id recommendations are requested and kept for.
     */
    String getUserId();

    String getCategory();

    boolean isLoggedIn();

    /**
     * Ids never returned by getRecommendations.
     */
    BlackList getBlackList();

    /**
     * When not empty, only these ids are returned by getRecommendations.
     */
    WhiteList getWhiteList();

    /**
     * Factors multiplied into the scores of the listed ids.
     */
    BoostList getBoostList();

    int getMaxRecommendations();

    void setMaxRecommendations(int maxResults);

    int getMinUpdateInterval();

    void setMinUpdateInterval(int intervalMs);

    Filters getFilters();

    RecoMethod getRecoMethod();

    void setRecoMethod(RecoMethod method);

    void setListener(RecoListener listener);

    /**
     * The last recommendations received, after the black, white and boost lists, at most limit.
     */
    List<Recommendation> getRecommendations(int limit);

    void trackViewItem(String itemId, boolean recommended);

    void trackLikeItem(String itemId, boolean liked);

    void trackBuyItem(String itemId, int count, double unitPrice, boolean recommended);

    void setResolve(boolean resolveNames);

    /**
     * Cancels a pending request; the client must not be used afterwards.
     */
    void close();

    /**
     * Starts a request to the cloud unless one is already pending.
     */
    void updateAsync();
}
