/*
 * Common contract for regions: an id, a name, a Beacon, Zone or Place type, and labels.
 */
package com.dortaro.moca;

import java.util.Set;

public interface MOCARegion extends MOCAPropertyContainer {
    enum Type {Beacon, Zone, Place}

    String getId();

    String getName();

    Type getType();

    Set<MOCALabel> getLabels();
}
