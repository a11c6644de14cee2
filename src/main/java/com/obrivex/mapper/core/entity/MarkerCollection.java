/*
 * Stores marker types keyed by label together with the list of markers; Lombok adds getters only.
 */
package com.obrivex.mapper.core.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
@XStreamAlias("MarkerCollection")
public class MarkerCollection {

    private Map<String, MarkerType> markerTypeList = new HashMap<>();
    private List<Marker> markerList = new ArrayList<>();

    public MarkerType getMarkerType(String label) {
        // "None" is answered with the shared none type rather than a map entry; other unknown
        // labels give null, and a null label throws.
        if (label.equals("None")) {
            return MarkerType.getNoneType();
        }
        return getMarkerTypeList().get(label);
    }
}
