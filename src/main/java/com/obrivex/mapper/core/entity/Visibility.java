/*
 * Three visibility states; nextEntry cycles FULL to PARTLY to NONE and back to FULL.
 */
package com.obrivex.mapper.core.entity;

public enum Visibility {
    NONE, PARTLY, FULL;

    public Visibility nextEntry() {
        if (equals(PARTLY)) {
            return NONE;
        } else if (equals(FULL)) {
            return PARTLY;
        } else {
            return FULL;
        }
    }
}
