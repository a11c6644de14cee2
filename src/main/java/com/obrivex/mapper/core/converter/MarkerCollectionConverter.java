/*
 * Turns a MarkerCollection into an XStream node tree and back, writing version 2 and reading
 * versions 1 and 2. Version 2 stores the marker types first, each as a label and a file path, and
 * then the markers, which name their type only by label. Reading rebuilds the type map first so
 * each marker's label can be resolved against it. Version 1 data has no type list: the markers sit
 * directly under the root and carry a legacy Marker.Type name, which is mapped onto the default
 * types that Utils.initializeDefaultTypes puts in the map. Children are read by position, so node
 * order must match between marshal and the readers.
 */
package com.obrivex.mapper.core.converter;

import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerCollection;
import com.obrivex.mapper.core.entity.MarkerType;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;

import javafx.geometry.Point2D;

public class MarkerCollectionConverter implements Converter {

    /**
     * Version written on save; unmarshal must have a case for it.
     */
    private static final int CURRENT_VERSION = 2;

    @Override
    public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext context) {
        // Set on the collection node before any child node is started, which is where unmarshal
        // reads it.
        hierarchicalStreamWriter.addAttribute("version", String.valueOf(CURRENT_VERSION));
        MarkerCollection collection = (MarkerCollection) o;
        hierarchicalStreamWriter.startNode("markerTypeList");
        // Only the map's values are written, not its keys; on reading each type is keyed by its
        // label again.
        for (MarkerType markerType : collection.getMarkerTypeList().values()) {
            hierarchicalStreamWriter.startNode("type");
            hierarchicalStreamWriter.addAttribute("label", markerType.getLabel());
            hierarchicalStreamWriter.addAttribute("path", markerType.getFile().getPath());
            hierarchicalStreamWriter.endNode();
        }
        hierarchicalStreamWriter.endNode();
        hierarchicalStreamWriter.startNode("markerList");
        // Inside each marker node the children are point, type, quality and comment, and both
        // readers expect that order.
        for (Marker marker : collection.getMarkerList()) {
            hierarchicalStreamWriter.startNode("marker");
            hierarchicalStreamWriter.startNode("point");
            hierarchicalStreamWriter.addAttribute("x", String.valueOf(marker.getPixelPoint().getX()));
            hierarchicalStreamWriter.addAttribute("y", String.valueOf(marker.getPixelPoint().getY()));
            hierarchicalStreamWriter.endNode();
            hierarchicalStreamWriter.startNode("type");
            // The marker refers to its type only by label, and the version 2 reader looks it up by
            // that label.
            hierarchicalStreamWriter.setValue(marker.getType().getLabel());
            hierarchicalStreamWriter.endNode();
            hierarchicalStreamWriter.startNode("quality");
            // The three quality values are plain attributes, read back as strings without parsing.
            hierarchicalStreamWriter.addAttribute("essence", marker.getEssence());
            hierarchicalStreamWriter.addAttribute("substance", marker.getSubstance());
            hierarchicalStreamWriter.addAttribute("vitality", marker.getVitality());
            hierarchicalStreamWriter.endNode();
            hierarchicalStreamWriter.startNode("comment");
            hierarchicalStreamWriter.setValue(marker.getComment());
            hierarchicalStreamWriter.endNode();
            hierarchicalStreamWriter.endNode();
        }
        hierarchicalStreamWriter.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        // Unlike LayerConverter there is no default: a missing version attribute makes
        // Integer.parseInt throw NumberFormatException.
        int version = Integer.parseInt(hierarchicalStreamReader.getAttribute("version"));
        switch (version) {
            case 1:
                return unmarshallVersion1(hierarchicalStreamReader, unmarshallingContext);
            case 2:
                return unmarshallVersion2(hierarchicalStreamReader, unmarshallingContext);
            default:
                throw new IllegalArgumentException("Unknown data version: " + version);
        }
    }

    /**
     * Reads markerTypeList, then markerList; the types must come first because each marker's type
     * is looked up by label in the map just filled.
     */
    private MarkerCollection unmarshallVersion2(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        MarkerCollection collection = new MarkerCollection();
        hierarchicalStreamReader.moveDown();
        while (hierarchicalStreamReader.hasMoreChildren()) {
            hierarchicalStreamReader.moveDown();
            MarkerType markerType = new MarkerType();
            markerType.setLabel(hierarchicalStreamReader.getAttribute("label"));
            markerType.setFile(new File(hierarchicalStreamReader.getAttribute("path")));
            // Keyed by label, so a later type with the same label replaces an earlier one.
            collection.getMarkerTypeList().put(markerType.getLabel(), markerType);
            hierarchicalStreamReader.moveUp();
        }
        hierarchicalStreamReader.moveUp();
        hierarchicalStreamReader.moveDown();
        while (hierarchicalStreamReader.hasMoreChildren()) {
            Marker marker = new Marker();
            hierarchicalStreamReader.moveDown();

            hierarchicalStreamReader.moveDown();
            marker.setPixelPoint(new Point2D(
                    Double.parseDouble(hierarchicalStreamReader.getAttribute("x")),
                    Double.parseDouble(hierarchicalStreamReader.getAttribute("y"))
            ));
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            // The type label is resolved through the collection's own type map built above.
            marker.setType(collection.getMarkerType(hierarchicalStreamReader.getValue()));
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            marker.setEssence(hierarchicalStreamReader.getAttribute("essence"));
            marker.setSubstance(hierarchicalStreamReader.getAttribute("substance"));
            marker.setVitality(hierarchicalStreamReader.getAttribute("vitality"));
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            marker.setComment(hierarchicalStreamReader.getValue());
            hierarchicalStreamReader.moveUp();
            // The second moveUp leaves the marker node so hasMoreChildren tests for the next
            // marker.
            hierarchicalStreamReader.moveUp();

            collection.getMarkerList().add(marker);
        }
        // Leaves markerList and returns the reader to the collection node.
        hierarchicalStreamReader.moveUp();
        return collection;
    }

    /**
     * Version 1 has no type list and no markerList wrapper; each child of the root is one marker.
     */
    private MarkerCollection unmarshallVersion1(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        MarkerCollection collection = new MarkerCollection();
        // Default types are loaded first so legacy type names have entries to map onto.
        Utils.initializeDefaultTypes(collection.getMarkerTypeList());
        while (hierarchicalStreamReader.hasMoreChildren()) {
            Marker marker = new Marker();
            hierarchicalStreamReader.moveDown();

            hierarchicalStreamReader.moveDown();
            marker.setPixelPoint(new Point2D(
                    Double.parseDouble(hierarchicalStreamReader.getAttribute("x")),
                    Double.parseDouble(hierarchicalStreamReader.getAttribute("y"))
            ));
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            // Marker.Type.valueOf throws for a name the enum lacks, which fails the whole load.
            Marker.Type legacyType = Marker.Type.valueOf(hierarchicalStreamReader.getValue());
            // Example: a legacy NONE marker, or one whose label is not among the default types,
            // gets the none type instead of a map lookup.
            if (!legacyType.equals(Marker.Type.NONE) && collection.getMarkerTypeList().containsKey(legacyType.getLabel())) {
                marker.setType(collection.getMarkerType(legacyType.getLabel()));
            } else {
                marker.setType(MarkerType.getNoneType());
            }
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            marker.setEssence(hierarchicalStreamReader.getAttribute("essence"));
            marker.setSubstance(hierarchicalStreamReader.getAttribute("substance"));
            marker.setVitality(hierarchicalStreamReader.getAttribute("vitality"));
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveDown();
            marker.setComment(hierarchicalStreamReader.getValue());
            hierarchicalStreamReader.moveUp();
            hierarchicalStreamReader.moveUp();

            collection.getMarkerList().add(marker);
        }

        // No trailing moveUp here, because no wrapper node was entered.
        return collection;
    }

    @Override
    public boolean canConvert(Class aClass) {
        // Exact class match only; subclasses are not converted here.
        return aClass.equals(MarkerCollection.class);
    }

}
