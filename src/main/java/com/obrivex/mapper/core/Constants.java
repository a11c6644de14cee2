/*
 * Holds the fixed settings shared by the mapper core: project and session folder paths, tile and
 * marker file names, pixel sizes, opacity and matching thresholds, timeouts and the labels shown
 * for background tasks.
 */
package com.obrivex.mapper.core;

import java.io.File;

public class Constants {

    public static final String PROJECT_FOLDER = "project";
    /**
     * The cave and base folders sit inside the project folder, and paths are joined with the
     * platform separator, so on Windows the cave folder is project\cave.
     */
    public static final String PROJECT_CAVE_FOLDER = PROJECT_FOLDER + File.separator + "cave";
    public static final String PROJECT_BASE_FOLDER = PROJECT_FOLDER + File.separator + "base";
    public static final String PROJECT_BASE_DESCRIPTOR = PROJECT_BASE_FOLDER + File.separator + "layer.xml";
    public static final String SESSION_FOLDER_DESCRIPTOR = "layer.xml";

    /**
     * Matches tile file names such as tile_3_-2.png, the same three-part shape that
     * Utils.parseTileName splits on underscores.
     */
    public final static String REGEXP_TILE_MATCH = "tile_.*_.*\\.png";

    /**
     * Width and height of one tile in pixels at zoom value 1; Utils multiplies it by the zoom
     * value for larger levels.
     */
    public final static int TILE_SIZE = 100;
    public final static double CAVE_LAYER_OPACITY = 0.5;
    public final static double MATCHING_LIMIT = 0.7;

    public static final String SETTINGS_FILE = "config.xml";
    public static final String MARKER_COLLECTION_FILE = "markers.xml";
    public static final String MARKER_TYPE_FOLDER = "marker_types";
    public static final int MARKER_SIZE = 32;
    public static final int RULER_THICKNESS = 30;

    public static final String CURRENT_SESSION_FILE = "currentsession.js";

    public final static int UPDATE_TIMEOUT = 1000;

    public static final int TILE_COUNT_OF_SMALL_LAYERS = 10;

    /**
     * These display labels for background tasks are plain strings, so two tasks given the same
     * label cannot be told apart by it.
     */
    public static final String TASK_PLANNED_MAINTENANCE = "Planned maintenance";
    public static final String TASK_ADD_LAYERS = "Adding layers";
    public static final String TASK_REMOVE_LAYERS = "Removing layers";
    public static final String TASK_UPDATE_LAYERS = "Updating layers";
    public static final String TASK_MERGE_LAYERS = "Merging layers";
    public static final String TASK_FIND_MATCHES = "Finding matches";
    public static final String TASK_DUMP_LAYER = "Dumping layer";
    public static final String TASK_STITCH_LAYERS = "Stitching layers";
    public static final String TASK_CHECK_FOR_UPDATE_CLIENT_SESSION_FOLDER = "Checking for update of the client session folder";

}
