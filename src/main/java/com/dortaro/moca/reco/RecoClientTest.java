/*
 * Drives a RecoClient obtained from MOCA.createRecoClient: sets its limits, method, filters and
 * rule lists, registers itself as the listener, asks for asynchronous updates and then closes it.
 * The callbacks log under a tag built from the client's category.
 */
package com.dortaro.moca.reco;

import android.util.Log;

import com.dortaro.moca.MOCA;

public class RecoClientTest implements RecoListener {

    public void test1() {
        RecoClient client = MOCA.createRecoClient("exhibitor");

        client.setMaxRecommendations(50);
        // 5 × 60 × 1000 = 300000 ms, that is five minutes.
        client.setMinUpdateInterval(5 * 60 * 1000);
        client.setRecoMethod(RecoMethod.TopTrends);

        client.getFilters().setLocation(true);
        client.getFilters().setTime(true);

        client.getBlackList().add("293847");
        client.getBoostList().add("445", 3.0);

        client.setListener(this);
        client.updateAsync();

        // Called right after updateAsync, so it does not wait for that update to finish.
        client.getRecommendations(5);
        client.updateAsync();
        client.close();
    }

    @Override
    public void onRecoUpdated(RecoClient client) {
        Log.i("RECO:" + client.getCategory(), "Updated");
        client.getRecommendations(5);
    }

    @Override
    public void onRecoError(RecoClient client, String message, Exception ex) {
        Log.e("RECO:" + client.getCategory(), "Error: " + message, ex);
    }

    @Override
    public void onRecoClosed(RecoClient client) {
        Log.i("RECO:" + client.getCategory(), "Closde");
    }

    @Override
    public void onUserChanged(RecoClient client, String loginId) {
    }
}
