/*
 * Turns Settings into an XStream node tree and back, writing version 4 and reading versions 1 to
 * 4. Each format version appends nodes to the end of the previous one, so each reader walks a
 * prefix of the marshal order by position. Version 1 stops after colors, version 2 adds the two
 * merge flags, version 3 adds the client session folder group and version 4 adds the partly
 * visible opacity. Settings that an older file lacks keep the values a new Settings starts with.
 * unmarshallVersion4 reuses unmarshallVersion3 and depends on it leaving the reader at the root
 * level.
 */
package com.obrivex.mapper.core.converter;

import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.mapper.core.entity.Zoom;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

public class SettingsConverter implements Converter {

    /**
     * Raising this needs a new reader and a new case in unmarshal; the old readers stay for files
     * written earlier.
     */
    private static final int CURRENT_VERSION = 4;

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
        writer.addAttribute("version", String.valueOf(CURRENT_VERSION));
        Settings settings = (Settings) o;
        // Node order from here to partlyOpacity is what the readers rely on; new nodes belong at
        // the end so older prefixes still line up.
        writer.startNode("zoom");
        // Written with toString and read with Zoom.valueOf, so the two must agree.
        writer.addAttribute("level", settings.getCurrentZoom().toString());
        writer.endNode();
        writer.startNode("viewport");
        writer.startNode("x");
        writer.setValue(String.valueOf(settings.getViewport().getPoint().getX()));
        writer.endNode();
        writer.startNode("y");
        writer.setValue(String.valueOf(settings.getViewport().getPoint().getY()));
        writer.endNode();
        writer.startNode("width");
        writer.setValue(String.valueOf(settings.getViewport().getWidth()));
        writer.endNode();
        writer.startNode("height");
        writer.setValue(String.valueOf(settings.getViewport().getHeight()));
        writer.endNode();
        writer.endNode();
        writer.startNode("colors");
        writer.startNode("grid");
        // Color.toString gives a hex string such as 0xff0000ff for opaque red, which Color.web
        // parses back into the same color.
        writer.setValue(settings.getGridColor().toString());
        writer.endNode();
        writer.startNode("layerSelection");
        writer.setValue(settings.getLayerSelectionColor().toString());
        writer.endNode();
        writer.endNode();
        writer.startNode("overwriteOnMerge");
        writer.setValue(String.valueOf(settings.isOverwriteOnMerge()));
        writer.endNode();
        writer.startNode("autoMatching");
        writer.setValue(String.valueOf(settings.isAutoMatching()));
        writer.endNode();
        writer.startNode("checkForUpdateClientSessionFolder");
        // The group holds this attribute and two children, in the order unmarshallVersion3 reads
        // them.
        writer.addAttribute("automaticUpdateLayers", String.valueOf(settings.isAutomaticUpdateLayers()));
        writer.startNode("clientSessionFolder");
        File file = settings.getClientSessionFolder();
        // A null folder is saved as an empty value, which the reader turns back into null; any
        // other folder is saved as an absolute path, resolved against the working directory at
        // save time.
        writer.setValue(file == null ? "" : file.getAbsolutePath());
        writer.endNode();
        writer.startNode("removeSmallLayers");
        writer.addAttribute("enabled", String.valueOf(settings.isRemoveSmallLayers()));
        // The small-layer flag is an attribute and the tile count is the node text, parsed back
        // with Integer.parseInt.
        writer.setValue(String.valueOf(settings.getTileCountOfSmallLayers()));
        writer.endNode();
        writer.endNode();
        writer.startNode("partlyOpacity");
        writer.setValue(String.valueOf(settings.getPartlyOpacity()));
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        // There is no default version: a missing attribute makes Integer.parseInt throw
        // NumberFormatException.
        int version = Integer.parseInt(reader.getAttribute("version"));
        switch (version) {
            case 1:
                return unmarshallVersion1(reader, unmarshallingContext);
            case 2:
                return unmarshallVersion2(reader, unmarshallingContext);
            case 3:
                return unmarshallVersion3(reader, unmarshallingContext);
            case 4:
                return unmarshallVersion4(reader, unmarshallingContext);
            default:
                throw new IllegalArgumentException("Unknown data version: " + version);
        }
    }

    /**
     * Version 1 holds only zoom, viewport and colors; every other setting keeps the defaults of a
     * new Settings.
     */
    private Settings unmarshallVersion1(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        Settings settings = new Settings();
        reader.moveDown();
        settings.setCurrentZoom(Zoom.valueOf(reader.getAttribute("level")));
        reader.moveUp();
        // Viewport children are x, y, width and height in that order; the point is set only after
        // both coordinates have been read.
        reader.moveDown(); // viewport
        reader.moveDown();
        double x = Double.parseDouble(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        double y = Double.parseDouble(reader.getValue());
        reader.moveUp();
        settings.getViewport().setPoint(new Point2D(x, y));
        reader.moveDown();
        settings.getViewport().setWidth(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.getViewport().setHeight(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end viewport
        reader.moveDown(); // colors
        reader.moveDown();
        // Color.web throws IllegalArgumentException for text it cannot parse, which fails the
        // load.
        settings.setGridColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.setLayerSelectionColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end colors
        return settings;
    }

    /**
     * Version 2 adds overwriteOnMerge and autoMatching after colors.
     */
    private Settings unmarshallVersion2(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        Settings settings = new Settings();
        reader.moveDown();
        settings.setCurrentZoom(Zoom.valueOf(reader.getAttribute("level")));
        reader.moveUp();
        reader.moveDown(); // viewport
        reader.moveDown();
        double x = Double.parseDouble(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        double y = Double.parseDouble(reader.getValue());
        reader.moveUp();
        settings.getViewport().setPoint(new Point2D(x, y));
        reader.moveDown();
        settings.getViewport().setWidth(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.getViewport().setHeight(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end viewport
        reader.moveDown(); // colors
        reader.moveDown();
        settings.setGridColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.setLayerSelectionColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end colors
        reader.moveDown(); // overwriteOnMerge
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // gives false.
        settings.setOverwriteOnMerge(Boolean.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown(); // autoMatching
        settings.setAutoMatching(Boolean.valueOf(reader.getValue()));
        reader.moveUp();
        return settings;
    }

    /**
     * Version 3 adds the client session folder node.
     */
    private Settings unmarshallVersion3(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        Settings settings = new Settings();
        reader.moveDown();
        settings.setCurrentZoom(Zoom.valueOf(reader.getAttribute("level")));
        reader.moveUp();
        reader.moveDown(); // viewport
        reader.moveDown();
        double x = Double.parseDouble(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        double y = Double.parseDouble(reader.getValue());
        reader.moveUp();
        settings.getViewport().setPoint(new Point2D(x, y));
        reader.moveDown();
        settings.getViewport().setWidth(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.getViewport().setHeight(Double.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end viewport
        reader.moveDown(); // colors
        reader.moveDown();
        settings.setGridColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveDown();
        settings.setLayerSelectionColor(Color.web(reader.getValue()));
        reader.moveUp();
        reader.moveUp(); // end colors
        reader.moveDown(); // overwriteOnMerge
        settings.setOverwriteOnMerge(Boolean.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown(); // autoMatching
        settings.setAutoMatching(Boolean.valueOf(reader.getValue()));
        reader.moveUp();
        // Enters the client session folder group; its attribute is read before moving into its
        // children.
        reader.moveDown();
        settings.setAutomaticUpdateLayers(Boolean.valueOf(reader.getAttribute("automaticUpdateLayers")));
        reader.moveDown();
        String value = reader.getValue();
        // An empty value stands for no folder, the reverse of what marshal writes for a null
        // folder.
        settings.setClientSessionFolder(value.equals("") ? null : new File(value));
        reader.moveUp();
        reader.moveDown();
        settings.setRemoveSmallLayers(Boolean.valueOf(reader.getAttribute("enabled")));
        // The count is the node text; a non-integer value throws NumberFormatException.
        settings.setTileCountOfSmallLayers(Integer.parseInt(reader.getValue()));
        reader.moveUp();
        // Leaves the group so the reader is back at the root level, which unmarshallVersion4
        // counts on before reading its extra node.
        reader.moveUp();
        return settings;
    }

    /**
     * Version 4 adds the opacity of partly visible layers after the client session folder node.
     */
    private Settings unmarshallVersion4(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        // Version 4 is version 3 plus one trailing node, so the version 3 reader does all the
        // earlier work.
        Settings settings = unmarshallVersion3(reader, unmarshallingContext);
        reader.moveDown();
        // The opacity is the node text, parsed with Double.parseDouble.
        settings.setPartlyOpacity(Double.parseDouble(reader.getValue()));
        reader.moveUp();
        return settings;
    }

    @Override
    public boolean canConvert(Class aClass) {
        // Exact class match only; subclasses of Settings are not converted here.
        return aClass.equals(Settings.class);
    }

}
