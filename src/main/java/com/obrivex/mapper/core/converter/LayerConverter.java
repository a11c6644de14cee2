/*
 * Turns a Layer into an XStream node tree and back, writing version 3 and reading versions 1 to 3.
 * marshal writes the child nodes in a fixed order. Each unmarshalVersionN reads them by position
 * with paired moveDown and moveUp calls, so node order, not node names, decides which field a
 * value lands in. unmarshal picks the reader from the version attribute and treats a missing one
 * as version 1. Tiles whose file is not an existing regular file, as checkTileFile judges, are
 * dropped both when writing and when reading, so a save and reload can shrink the tile lists.
 */
package com.obrivex.mapper.core.converter;

import com.obrivex.mapper.core.entity.Edge;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.core.entity.Zoom;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;

import javafx.geometry.Point2D;

public class LayerConverter implements Converter {

    /**
     * Version stamped on every written layer; raising it needs a matching case in unmarshal and a
     * reader that follows the new node order.
     */
    private static final int CURRENT_VERSION = 3;

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
        // The cast throws ClassCastException for anything but a Layer; canConvert is what makes
        // XStream route only Layer objects here.
        Layer layer = (Layer) o;
        // Written as an attribute of the layer's own node, before any child node is started, which
        // is where unmarshal looks for it.
        writer.addAttribute("version", String.valueOf(CURRENT_VERSION));
        // Child order here (descriptor, name, session, increment, visible, selection, then one
        // list per zoom) is exactly the order unmarshalVersion3 reads them in, so moving a node
        // breaks loading.
        writer.startNode("descriptor");
        writer.setValue(layer.getDescriptor().getPath());
        writer.endNode();
        writer.startNode("name");
        writer.setValue(layer.getName());
        writer.endNode();
        writer.startNode("session");
        writer.setValue(layer.getSessionFolder().getPath());
        writer.endNode();
        writer.startNode("increment");
        // The increment is stored as two attributes rather than child nodes, and each reader
        // parses them back with Double.parseDouble.
        writer.addAttribute("x", String.valueOf(layer.getIncrement().getX()));
        writer.addAttribute("y", String.valueOf(layer.getIncrement().getY()));
        writer.endNode();
        writer.startNode("visible");
        // Written with toString and read back with Visibility.valueOf, so the text produced here
        // must be accepted there.
        writer.setValue(layer.getVisibility().toString());
        writer.endNode();
        // The selection node is written even with no edges, because the version 2 and 3 readers
        // step into it without checking.
        writer.startNode("selection");
        for (Edge item : layer.getSelection()) {
            writer.startNode("edge");
            writer.addAttribute("x1", String.valueOf(item.getPoint1().getX()));
            writer.addAttribute("y1", String.valueOf(item.getPoint1().getY()));
            writer.addAttribute("x2", String.valueOf(item.getPoint2().getX()));
            writer.addAttribute("y2", String.valueOf(item.getPoint2().getY()));
            writer.endNode();
        }
        writer.endNode();
        // One list node per allowed zoom level, empty or not; the readers loop over whatever list
        // nodes follow and take the level from the zoom attribute, so they do not rely on level
        // order.
        for (Zoom z : Zoom.getAllowedLevels()) {
            writer.startNode("list");
            writer.addAttribute("zoom", String.valueOf(z));
            for (Tile t : layer.getTileList(z)) {
                // A tile whose file is missing, or is a directory, is left out of the saved data.
                if (!checkTileFile(t.getFile())) {
                    continue;
                }
                writer.startNode("tile");
                writer.addAttribute("x", String.valueOf(t.getPoint().getX()));
                writer.addAttribute("y", String.valueOf(t.getPoint().getY()));
                writer.addAttribute("file", t.getFile().getPath());
                writer.endNode();
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        // No version attribute is read as version 1 data; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int version = reader.getAttribute("version") == null ? 1 : Integer.parseInt(reader.getAttribute("version"));
        switch (version) {
            case 1:
                return unmarshalVersion1(reader, unmarshallingContext);
            case 2:
                return unmarshalVersion2(reader, unmarshallingContext);
            case 3:
                return unmarshalVersion3(reader, unmarshallingContext);
            default:
                // Data newer than CURRENT_VERSION lands here and the whole load fails rather than
                // guessing the layout.
                throw new IllegalArgumentException("Unknown data version: " + version);
        }
    }

    @Override
    public boolean canConvert(Class aClass) {
        // Exact class match, so subclasses of Layer are not handled by this converter.
        return aClass.equals(Layer.class);
    }

    /**
     * Version 1 layout is descriptor, session folder, increment, then zoom lists; it has no name,
     * visibility or selection, so those keep what the Layer constructor gives them.
     */
    private Layer unmarshalVersion1(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        // Each field is read as moveDown to the next child, a read, then moveUp back; a missing
        // moveUp would shift every later read onto the wrong node.
        reader.moveDown();
        File descriptor = new File(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        File sessionFolder = new File(reader.getValue());
        reader.moveUp();
        // The Layer can be built only here, once both paths its constructor takes have been read.
        Layer layer = new Layer(descriptor, sessionFolder);
        reader.moveDown();
        layer.setIncrement(new Point2D(
                Double.parseDouble(reader.getAttribute("x")),
                Double.parseDouble(reader.getAttribute("y"))
        ));
        reader.moveUp();
        // Every remaining child is treated as a zoom list; a zoom value that Zoom.valueOf rejects
        // stops the whole load.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Zoom zoom = Zoom.valueOf(reader.getAttribute("zoom"));
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                File file = new File(reader.getAttribute("file"));
                // A tile whose file is gone is skipped, as in version 2.
                if (!checkTileFile(file)) {
                    // The moveUp must come before continue so the reader leaves the skipped tile
                    // node; otherwise the loop would go on inside it.
                    reader.moveUp();
                    continue;
                }
                // Coordinates are parsed only after the file check passes, so a skipped tile with
                // bad coordinates does not abort the load.
                Point2D point = new Point2D(
                        Double.parseDouble(reader.getAttribute("x")),
                        Double.parseDouble(reader.getAttribute("y"))
                );
                Tile tile = new Tile();
                tile.setPoint(point);
                tile.setFile(file);
                // Tiles are appended to the layer's list for that zoom in document order.
                layer.getTileList(zoom).add(tile);
                reader.moveUp();
            }
            reader.moveUp();
        }
        return layer;
    }

    /**
     * Version 2 layout is version 1 plus a selection node between the increment and the zoom
     * lists.
     */
    private Layer unmarshalVersion2(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        reader.moveDown();
        File descriptor = new File(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        File sessionFolder = new File(reader.getValue());
        reader.moveUp();
        Layer layer = new Layer(descriptor, sessionFolder);
        reader.moveDown();
        layer.setIncrement(new Point2D(
                Double.parseDouble(reader.getAttribute("x")),
                Double.parseDouble(reader.getAttribute("y"))
        ));
        reader.moveUp();
        // Each edge child carries its two end points as x1, y1, x2, y2 attributes.
        reader.moveDown(); // selection
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Edge edge = new Edge(
                    new Point2D(
                            Double.parseDouble(reader.getAttribute("x1")),
                            Double.parseDouble(reader.getAttribute("y1"))
                    ),
                    new Point2D(
                            Double.parseDouble(reader.getAttribute("x2")),
                            Double.parseDouble(reader.getAttribute("y2"))
                    )
            );
            layer.getSelection().add(edge);
            reader.moveUp();
        }
        // Leaving the selection node returns the reader to the layer level, so the next loop sees
        // only the zoom lists.
        reader.moveUp();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Zoom zoom = Zoom.valueOf(reader.getAttribute("zoom"));
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                File file = new File(reader.getAttribute("file"));
                if (!checkTileFile(file)) {
                    reader.moveUp();
                    continue;
                }
                Point2D point = new Point2D(
                        Double.parseDouble(reader.getAttribute("x")),
                        Double.parseDouble(reader.getAttribute("y"))
                );
                Tile tile = new Tile();
                tile.setPoint(point);
                tile.setFile(file);
                layer.getTileList(zoom).add(tile);
                reader.moveUp();
            }
            reader.moveUp();
        }
        return layer;
    }

    /**
     * Version 3 layout matches marshal: descriptor, name, session folder, increment, visible,
     * selection, then zoom lists.
     */
    private Layer unmarshalVersion3(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        reader.moveDown();
        File descriptor = new File(reader.getValue());
        reader.moveUp();
        reader.moveDown();
        // The name is held in a local until the Layer exists, because it comes before the session
        // folder the constructor needs.
        String name = reader.getValue();
        reader.moveUp();
        reader.moveDown();
        File sessionFolder = new File(reader.getValue());
        reader.moveUp();
        Layer layer = new Layer(descriptor, sessionFolder);
        layer.setName(name);
        reader.moveDown();
        layer.setIncrement(new Point2D(
                Double.parseDouble(reader.getAttribute("x")),
                Double.parseDouble(reader.getAttribute("y"))
        ));
        reader.moveUp();
        reader.moveDown();
        // A value Visibility.valueOf does not accept fails the whole load.
        layer.setVisibility(Visibility.valueOf(reader.getValue()));
        reader.moveUp();
        reader.moveDown(); // selection
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Edge edge = new Edge(
                    new Point2D(
                            Double.parseDouble(reader.getAttribute("x1")),
                            Double.parseDouble(reader.getAttribute("y1"))
                    ),
                    new Point2D(
                            Double.parseDouble(reader.getAttribute("x2")),
                            Double.parseDouble(reader.getAttribute("y2"))
                    )
            );
            layer.getSelection().add(edge);
            reader.moveUp();
        }
        reader.moveUp();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Zoom zoom = Zoom.valueOf(reader.getAttribute("zoom"));
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                File file = new File(reader.getAttribute("file"));
                if (!checkTileFile(file)) {
                    reader.moveUp();
                    continue;
                }
                Point2D point = new Point2D(
                        Double.parseDouble(reader.getAttribute("x")),
                        Double.parseDouble(reader.getAttribute("y"))
                );
                Tile tile = new Tile();
                tile.setPoint(point);
                tile.setFile(file);
                layer.getTileList(zoom).add(tile);
                reader.moveUp();
            }
            reader.moveUp();
        }
        return layer;
    }

    /**
     * A tile file counts only if it is non-null, exists and is a regular file; a directory at that
     * path fails the check.
     */
    private boolean checkTileFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

}
