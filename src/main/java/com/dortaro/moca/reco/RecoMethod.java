/*
 * Strategies a client can ask the cloud to rank recommendations with.
 */
package com.dortaro.moca.reco;

public enum RecoMethod {
    Random,

    TopTrends,

    ItemSimilarity
}
