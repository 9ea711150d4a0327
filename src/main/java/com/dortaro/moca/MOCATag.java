package com.dortaro.moca;

/**
 * A named tag of the device instance or of the user, with its numeric value.
 */
public interface MOCATag {

    String getName();

    double getValue();
}
