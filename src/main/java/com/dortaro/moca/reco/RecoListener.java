/*
 * Callbacks a RecoClient raises on list updates, user changes, errors and closing.
 */
package com.dortaro.moca.reco;

public interface RecoListener {
    void onRecoUpdated(RecoClient client);
    void onUserChanged(RecoClient client, String loginId);
    void onRecoError(RecoClient client, String type, Exception ex);
    void onRecoClosed(RecoClient client);
}
