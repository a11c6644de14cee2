/*
 * Holds application settings, with defaults set in the constructor: the default zoom, 0.5 partly
 * opacity, light green selection and red grid colours, every flag off, no client session folder,
 * and a small-layer tile count taken from Constants. Lombok generates getters for all fields and
 * setters for all but viewport. Viewport therefore stays the same object for the life of the
 * settings.
 */
package com.obrivex.mapper.core.entity;

import com.obrivex.mapper.core.Constants;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("Settings")
public class Settings {

    @Setter(AccessLevel.NONE)
    private Viewport viewport;
    private Zoom currentZoom;
    private double partlyOpacity;
    private Color layerSelectionColor;
    private Color gridColor;
    private boolean overwriteOnMerge;
    private boolean autoMatching;
    private boolean automaticUpdateLayers;
    private File clientSessionFolder;
    private boolean removeSmallLayers;
    private int tileCountOfSmallLayers;

    public Settings() {
        // Starts at the origin with both numeric arguments set to zero.
        this.viewport = new Viewport(new Point2D(0, 0), 0, 0);
        this.currentZoom = Zoom.getDefaultZoom();
        this.partlyOpacity = 0.5;
        this.layerSelectionColor = Color.LIGHTGREEN;
        this.gridColor = Color.RED;
        this.overwriteOnMerge = false;
        this.autoMatching = false;
        this.automaticUpdateLayers = false;
        // Null stands for no client session folder having been chosen yet.
        this.clientSessionFolder = null;
        this.removeSmallLayers = false;
        // The value is copied once at construction; after that only the setter changes it.
        this.tileCountOfSmallLayers = Constants.TILE_COUNT_OF_SMALL_LAYERS;
    }

}
