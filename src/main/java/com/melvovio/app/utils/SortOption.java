/*
 * An immutable pair of a numeric id and the label shown for it.
 */
package com.melvovio.app.utils;

public class SortOption {

    public final int id;
    public final String label;

    public SortOption(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
