package com.dortaro.moca;

/**
 * A label represents a free-form named group of MOCA regions.
 */
public interface MOCALabel {
    /**
     * Identifier, separate from the name returned by getName.
     */
    String getId();

    /**
     * Get label name.
     */
    String getName();

    /**
     * Get color associated with the label.
     */
    String getColor();
}
