/*
 * Holds one map layer: tiles kept per zoom level, an offset in tile units, a visibility state, an
 * edge selection and a delete mark. The constructor creates an empty list for every allowed zoom,
 * so tile lookups by those levels always find a list. Moving a layer changes only the accumulated
 * increment and leaves the tiles' own points as they are; getPixelIncrement derives the screen
 * offset from it. Tile counts and centering look only at the default-zoom list.
 */
package com.obrivex.mapper.core.entity;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.Point2D;

@XStreamAlias("Layer")
public class Layer {

    /**
     * getFolder takes this file's parent, so it throws a NullPointerException on a layer built
     * without a descriptor, as with the no-argument constructor.
     */
    private File descriptor;
    private String name;
    private File sessionFolder;
    /**
     * Each list is a CopyOnWriteArrayList, so a loop such as getTileByPoint walks a snapshot and
     * does not fail if tiles are added or removed meanwhile.
     */
    private Map<Zoom, List<Tile>> zoomTilesMap;
    /**
     * Offset in tile units, built up by moveLayer; getPixelIncrement scales it.
     */
    private Point2D increment;
    private Visibility visibility;
    private List<Edge> selection;
    private boolean markedForDelete;
    private String oldFolderName;

    public Layer() {
        this(null, null);
    }

    public Layer(File descriptor, File sessionFolder) {
        // The name defaults to the session folder's name, or an empty string when there is no
        // session folder.
        this(
            sessionFolder == null ? "" : sessionFolder.getName(),
            descriptor,
            sessionFolder
        );
    }

    public Layer(String name, File descriptor, File sessionFolder) {
        this.name = name;
        this.descriptor = descriptor;
        this.sessionFolder = sessionFolder;
        this.zoomTilesMap = new HashMap<>();
        for (Zoom zoom : Zoom.getAllowedLevels()) {
            zoomTilesMap.put(zoom, new CopyOnWriteArrayList<>());
        }
        this.increment = new Point2D(0.0, 0.0);
        this.selection = new ArrayList<>();
        this.visibility = Visibility.FULL;
    }

    public File getDescriptor() {
        return descriptor;
    }

    public File getFolder() {
        return descriptor.getParentFile();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getSessionFolder() {
        return sessionFolder;
    }

    public void setSessionFolder(File sessionFolder) {
        this.sessionFolder = sessionFolder;
    }

    public Point2D getIncrement() {
        return increment;
    }

    public void setIncrement(Point2D increment) {
        this.increment = increment;
    }

    /**
     * Each axis is scaled by TILE_SIZE; for example, an increment of (2, -1) becomes (2 ×
     * TILE_SIZE, -TILE_SIZE).
     */
    public Point2D getPixelIncrement() {
        return this.increment.multiply(Constants.TILE_SIZE);
    }

    public List<Tile> getDefaultTileList() {
        return this.zoomTilesMap.get(Zoom.getDefaultZoom());
    }

    public List<Tile> getTileList(Zoom zoom) {
        return this.zoomTilesMap.get(zoom);
    }

    public List<Edge> getSelection() {
        return selection;
    }

    /**
     * Linear scan of that zoom's list using Point2D.equals, which needs exact x and y matches;
     * returns null when no tile sits at the point.
     */
    public Tile getTileByPoint(Zoom zoom, Point2D point) {
        for (Tile tile : getTileList(zoom)) {
            if (tile.getPoint().equals(point)) {
                return tile;
            }
        }
        return null;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public boolean isVisible() {
        // Only NONE hides a layer; PARTLY still counts as visible.
        return Visibility.FULL.equals(visibility) || Visibility.PARTLY.equals(visibility);
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Counts only default-zoom tiles; other zoom lists are not included.
     */
    public int getTileCount() {
        return getDefaultTileList().size();
    }

    /**
     * Setting the mark is idempotent; marking twice leaves it true.
     */
    public void markForDelete() {
        if (!this.markedForDelete) {
            this.markedForDelete = true;
        }
    }

    public void unmarkForDelete() {
        if (this.markedForDelete) {
            this.markedForDelete = false;
        }
    }

    public boolean isMarkedForDelete() {
        return markedForDelete;
    }

    /**
     * Offsets add up: moving by (1, 0) and then by (0, 2) gives an increment of (1, 2).
     */
    public void moveLayer(Point2D increment) {
        this.increment = this.increment.add(increment);
    }

    /**
     * Moves by destination minus the point Utils.getLayerCenterPoint returns; for example, a
     * center of (5, 5) and a destination of (8, 4) add (3, -1). A layer with no default-zoom tiles
     * is left unmoved.
     */
    public void moveLayerToPoint(Point2D destination) {
        if (getDefaultTileList().size() > 0) {
            Point2D layerPoint = Utils.getLayerCenterPoint(this);
            moveLayer(destination.subtract(layerPoint));
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
