/*
 * Static helpers for the mapper core, grouped by concern. The filesystem helpers build each
 * layer's Z<zoom> subfolders, copy tiles into them, and delete folders recursively or shallowly.
 * The geometry helpers compute layer bounds, tile and marker rectangles and conversions between
 * absolute pixels and canvas pixels through the layer's pixel increment, the viewport origin and
 * the zoom value. The remaining helpers extract the bundled marker type images into the marker
 * type folder and compute MD5 hex digests of files.
 */
package com.obrivex.mapper.core;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Zoom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

    private final static Logger log = LogManager.getLogger(Utils.class);

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static void createFolderIfNotExist(File folder) {
        // A path that exists as a plain file fails isDirectory, and mkdirs then fails, so that
        // case throws too.
        if ((!folder.exists() || !folder.isDirectory()) && !folder.mkdirs()) {
            throw new RuntimeException("Failed to create project folder");
        }
    }

    public static void updateLayerFolderStructure(File folder) {
        for (Zoom zoom : Zoom.getAllowedLevels()) {
            // A zoom value of 4 gives the subfolder Z4; copyTileToLayerFolder writes into these
            // folders, so they must exist first.
            File zoomLevel = new File(folder.getPath() + File.separator + "Z" + zoom.getValue());
            if ((!zoomLevel.exists() || !zoomLevel.isDirectory()) && !zoomLevel.mkdirs()) {
                throw new RuntimeException("Failed to create project folder");
            }
        }
    }

    public static Point2D parseTileName(String name) {
        // tile_3_-2.png splits into tile, 3 and -2 and gives the point (3, -2); a name from
        // getRandomTileName has no underscores and gives null, and non-numeric parts throw
        // NumberFormatException.
        String[] parts = name.replace(".png", "").split("_");
        if (parts.length != 3) {
            return null;
        }
        return new Point2D(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
    }

    public static String getRandomString() {
        // Scaling a double in [0, 1) by Long.MAX_VALUE and truncating gives a non-negative decimal
        // string of up to 19 digits.
        return String.valueOf((long) (Math.random() * Long.MAX_VALUE));
    }

    public static String getRandomTileName() {
        return "tile" + getRandomString() + ".png";
    }

    public static File copyTileToLayerFolder(File tileFile, Layer layer, Zoom zoom, boolean isRandomFileName) {
        File fileInLayer = new File(layer.getFolder() + File.separator + "Z" + zoom.getValue() + File.separator + (isRandomFileName ? getRandomTileName() : tileFile.getName()));

        try {
            // With no copy options Files.copy refuses an existing target, and a missing Z folder
            // also fails; both end in the log entry and a null return, which callers must handle.
            Files.copy(tileFile.toPath(), fileInLayer.toPath());
            return fileInLayer;
        } catch (IOException e) {
            log.error("Failed to copy tile to layer folder:\n" +
                    "tileFile " + tileFile.getAbsolutePath() + "\n" +
                    "fileInLayer " + fileInLayer.getAbsolutePath() + "\n" +
                    "layer " + layer.getFolder(), e);
        }
        return null;
    }

    public static Point2D adjustPointToZoomLevel(Point2D point, Zoom toZoom) {
        return new Point2D(adjustNumber(point.getX(), toZoom.getValue()), adjustNumber(point.getY(), toZoom.getValue()));
    }

    // Rounds the integer part of the number down to a multiple of scale
    public static double adjustNumber(double number, int scale) {
        // With scale 4, 9.7 becomes 8, and -1.5 becomes -4, since -1 - 4 + 1 = -4 and -4 / 4 * 4 =
        // -4. The negative branch turns truncation toward zero into a true floor, so that -4.0
        // stays -4 instead of dropping to -8.
        return number < 0 ? (((int) number - scale + 1) / scale) * scale : ((int) number / scale) * scale;
    }

    public static void delete(File file) {
        if (file.isDirectory()) {
            if (file.list().length == 0) {
                file.delete();
            } else {
                String files[] = file.list();
                for (String temp : files) {
                    File fileDelete = new File(file, temp);
                    delete(fileDelete);
                }
                // The folder is listed again so it is removed only when every child was actually
                // deleted; failures are silent and leave the folder in place.
                if (file.list().length == 0) {
                    file.delete();
                }
            }
        } else {
            file.delete();
        }
    }

    public static void deleteFilesInFolder(File folder) {
        if (!folder.isDirectory() || folder.list().length == 0) {
            return;
        }

        // Only direct entries are deleted; a subfolder that still has content stays, because
        // File.delete fails on a non-empty directory.
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }

    public static Point2D getLayerCenterPixelPoint(Layer layer) {

        double minX = Integer.MAX_VALUE;
        double maxX = Integer.MIN_VALUE;
        double minY = Integer.MAX_VALUE;
        double maxY = Integer.MIN_VALUE;

        // Tiles at (0,0) and (200,100) give a box from (0,0) to (300,200) and a centre of
        // (150,100) before the increment. With no tiles the starting extremes are kept and the
        // result is (-0.5, -0.5) plus the increment.
        for (Tile tile : layer.getDefaultTileList()) {
            // Far corner of the tile: its pixel point plus one tile size on both axes.
            Point2D edgePoint = tile.getPixelPoint().add(Constants.TILE_SIZE, Constants.TILE_SIZE);

            if (tile.getPixelPoint().getX() < minX) minX = tile.getPixelPoint().getX();
            if (edgePoint.getX() > maxX) maxX = edgePoint.getX();
            if (tile.getPixelPoint().getY() < minY) minY = tile.getPixelPoint().getY();
            if (edgePoint.getY() > maxY) maxY = edgePoint.getY();
        }

        return new Point2D(
                minX + (maxX - minX) / 2 + layer.getPixelIncrement().getX(),
                minY + (maxY - minY) / 2 + layer.getPixelIncrement().getY());
    }

    public static Point2D getLayerCenterPoint(Layer layer) {
        Point2D centerPixelPoint = getLayerCenterPixelPoint(layer);
        // The int cast truncates toward zero, so a centre at x = 150 gives tile 1, while x = -150
        // gives -1 and not -2.
        int x = (int) (centerPixelPoint.getX() / Constants.TILE_SIZE);
        int y = (int) (centerPixelPoint.getY() / Constants.TILE_SIZE);
        return new Point2D(x, y);
    }

    public static Rectangle2D getTileRectangle(Layer layer, Tile tile, Zoom zoom) {
        // Adds the layer's pixel increment to the tile position; the overload below uses the bare
        // tile position. In both the side is TILE_SIZE times the zoom value, so zoom 4 gives 400.
        Point2D actualPixelPoint = tile.getPixelPoint().add(layer.getPixelIncrement());
        return new Rectangle2D(
                actualPixelPoint.getX(),
                actualPixelPoint.getY(),
                Constants.TILE_SIZE * zoom.getValue(),
                Constants.TILE_SIZE * zoom.getValue()
        );
    }

    public static Rectangle2D getTileRectangle(Tile tile, Zoom zoom) {
        return new Rectangle2D(
                tile.getPixelPoint().getX(),
                tile.getPixelPoint().getY(),
                Constants.TILE_SIZE * zoom.getValue(),
                Constants.TILE_SIZE * zoom.getValue()
        );
    }

    public static Rectangle2D getMarkerRectangle(Marker marker, Zoom zoom) {
        int originalSize = Constants.MARKER_SIZE * zoom.getValue();
        Point2D pixelPoint = marker.getPixelPoint();
        // The square is centred on the marker point; at zoom 2 its side is 64 and its corner lies
        // 32 pixels up and left of the point.
        return new Rectangle2D(pixelPoint.getX() - originalSize / 2, pixelPoint.getY() - originalSize / 2, originalSize, originalSize);
    }

    public static Point2D getPointOnCanvas(Layer layer, Point2D tilePixelPoint, Zoom zoom, Viewport viewport) {
        // Absolute (500,300) with viewport origin (100,100) at zoom 4 maps to canvas (100,50);
        // convertCanvasPointToAbsolutePoint reverses this and maps (100,50) back to (500,300).
        return tilePixelPoint.add(layer.getPixelIncrement()).subtract(viewport.getPoint()).multiply(1.0 / zoom.getValue());
    }

    public static Point2D getPointOnCanvas(Point2D absolutePoint, Zoom zoom, Viewport viewport) {
        return absolutePoint.subtract(viewport.getPoint()).multiply(1.0 / zoom.getValue());
    }

    public static Point2D convertCanvasPointToAbsolutePoint(Point2D canvasPoint, Zoom zoom, Viewport viewport) {
        return canvasPoint.multiply(zoom.getValue()).add(viewport.getPoint());
    }

    private static void initType(Map<String, MarkerType> markerTypeMap, String classpath, String filename, String label) {
        // An existing label is left untouched, so marker types already loaded by that name keep
        // their own file.
        if (markerTypeMap.containsKey(label)) {
            return;
        }

        // The path is relative to the working directory, and the bundled image is copied over any
        // file already there.
        File file = new File(Constants.MARKER_TYPE_FOLDER, filename);
        file.getParentFile().mkdirs();
        try (InputStream sourceStream = Utils.class.getResource(classpath).openStream();
             FileOutputStream saveStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = sourceStream.read(buffer, 0, buffer.length)) != -1) {
                saveStream.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            // On failure the label is not added, so the map only lists types whose image file was
            // written.
            log.error("Failed to copy resource: " + classpath, ex);
            return;
        }

        markerTypeMap.put(label, new MarkerType(file, label));
    }

    public static void initializeDefaultTypes(Map<String, MarkerType> markerTypeCollection) {
        initType(markerTypeCollection, "/image/marker/clay.png", "clay.png", "Clay");
        initType(markerTypeCollection, "/image/marker/soil.png", "soil.png", "Soil");
        initType(markerTypeCollection, "/image/marker/water.png", "water.png", "Water");
        initType(markerTypeCollection, "/image/marker/cave.png", "cave.png", "Cave");
        initType(markerTypeCollection, "/image/marker/vilage.png", "vilage.png", "Vilage");
        initType(markerTypeCollection, "/image/marker/claim.png", "claim.png", "Claim");
    }

    /**
     * Reads the whole file into memory; any failure, including a missing file, returns null
     * instead of throwing.
     */
    public static String calculateMD5(File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            return bytesToHex(md5);
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints FF; each
            // byte gives two uppercase digits, high nibble first, so an MD5 digest gives 32
            // characters.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
