/*
 * One ranked result: the item, its score and its list position.
 */
package com.dortaro.moca.reco;

import com.dortaro.moca.reco.core.RecoItem;

public interface Recommendation {
    RecoItem getItem();

    double getScore();

    int getIndex();
}
