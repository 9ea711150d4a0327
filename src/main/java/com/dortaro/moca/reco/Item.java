/*
 * Read-only view of a catalog item: id, display name and property map.
 */
package com.dortaro.moca.reco;

import java.util.Map;

public interface Item {
    String getItemId();
    String getName();
    Map<String, Object> getProperties();
}
