/*
 * Zoom factors doubling from 1 to 16. A static list in ascending order serves as the allowed set
 * and as the order for stepping between levels. Z1 is the default and the last entry, Z16, is the
 * maximum.
 */
package com.obrivex.mapper.core.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * XStream writes this enum under the element name Z.
 */
@XStreamAlias("Z")
public enum Zoom {

    Z1(1), Z2(2), Z4(4), Z8(8), Z16(16);

    private static List<Zoom> levels = new ArrayList<>();
    static {
        levels.add(Z1);
        levels.add(Z2);
        levels.add(Z4);
        levels.add(Z8);
        levels.add(Z16);
    }

    private Integer value;

    Zoom(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static List<Zoom> getAllowedLevels() {
        return levels;
    }

    public static Zoom getDefaultZoom() {
        return Z1;
    }

    /**
     * Steps one level down in the list; for example, Z4 gives Z2, and Z1 has no lower level so it
     * returns itself.
     */
    public static Zoom getPreviousZoom(Zoom zoom) {
        int index = levels.indexOf(zoom);
        if (index == 0) {
            return zoom;
        }
        return levels.get(index - 1);
    }

    /**
     * Takes the last entry of the ascending list, which is Z16.
     */
    public static Zoom getMaxZoom() {
        List<Zoom> list = getAllowedLevels();
        return list.get(list.size() - 1);
    }

    @Override
    public String toString() {
        // Prints as "Z" plus the factor, such as Z8, which matches the constant names.
        return "Z" + this.value;
    }
}
