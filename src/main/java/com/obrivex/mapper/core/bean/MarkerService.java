/*
 * Keeps the markers and marker types in one MarkerCollection, read from an XML file through
 * XStream after injection and written back to the same file when the bean is destroyed. Callers
 * change the collection through add and remove methods that act on the live list and type map, and
 * they can look up the marker under a pixel point or filter markers by text. Marker type images
 * sit in their own folder: fitMarkerTypeImage writes a square PNG there, and
 * removeRedundantMarkerTypeImages deletes files that no type refers to. The none type is not taken
 * from the map; getMarkerTypeFullList puts it in front, and getMarkerTypeList drops that first
 * entry again.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerCollection;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.core.entity.Zoom;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.xstream.XStreamMarshaller;
import org.springframework.stereotype.Component;

@Component
public class MarkerService {

    private static final Logger log = LogManager.getLogger(MarkerService.class);

    @Autowired
    private XStreamMarshaller xStreamMarshaller;

    /**
     * Set only by initialize, so every other method needs initialize to have run first.
     */
    private MarkerCollection markerCollection;


    @PostConstruct
    public void initialize() {
        // The marker type folder is created before loading so that image files can be written to
        // it later.
        initializeFolder();
        try(FileInputStream markerStream = new FileInputStream(Constants.MARKER_COLLECTION_FILE)) {
            markerCollection = (MarkerCollection) xStreamMarshaller.unmarshalInputStream(markerStream);
        } catch (Exception e) {
            // Any failure, including an unparsable file, falls back to an empty collection with
            // the default types. A file that exists but cannot be read is kept as markers.xml.bak,
            // so saving the new collection does not overwrite the stored markers.
            if (new File(Constants.MARKER_COLLECTION_FILE).renameTo(new File(Constants.MARKER_COLLECTION_FILE + ".bak"))) {
                log.error("Failed to load markers, the file is kept as markers.xml.bak", e);
            } else {
                log.info("Failed to load markers");
            }
            markerCollection = new MarkerCollection();
            Utils.initializeDefaultTypes(markerCollection.getMarkerTypeList());
        }
    }

    private void initializeFolder() {
        File markerTypeFolder = new File(Constants.MARKER_TYPE_FOLDER);
        Utils.createFolderIfNotExist(markerTypeFolder);
    }

    /**
     * IOExceptions are logged and not rethrown, so a failed save shows only in the log.
     */
    @PreDestroy
    public void save() {
        try(FileOutputStream saveStream = new FileOutputStream(Constants.MARKER_COLLECTION_FILE)) {
            xStreamMarshaller.marshalOutputStream(markerCollection, saveStream);
        } catch (IOException e) {
            log.error("Failed to save markers", e);
        }
    }

    public MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    /**
     * Returns the collection's own list, so changes made by callers are saved with it.
     */
    public List<Marker> getMarkerList() {
        return markerCollection.getMarkerList();
    }

    /**
     * Drops index 0, which getMarkerTypeFullList fills with the none type, leaving only the types
     * from the map.
     */
    public List<MarkerType> getMarkerTypeList() {
        List<MarkerType> result = getMarkerTypeFullList();
        result.remove(0);
        return result;
    }
    public List<MarkerType> getMarkerTypeFullList() {
        // Capacity is one more than the map size to hold the none type; the map's values follow in
        // the map's iteration order.
        List<MarkerType> result = new ArrayList<>(getMarkerTypeMap().size() + 1);
        result.add(MarkerType.getNoneType());
        result.addAll(1, getMarkerTypeMap().values());
        return result;
    }

    public Map<String, MarkerType> getMarkerTypeMap() {
        return markerCollection.getMarkerTypeList();
    }

    public void addMarker(Marker marker) {
        getMarkerList().add(marker);
    }

    public void removeMarker(Marker marker) {
        getMarkerList().remove(marker);
    }

    /**
     * Types are keyed by label, so adding a type whose label already exists replaces the earlier
     * type.
     */
    public void addMarkerType(MarkerType markerType) {
        getMarkerTypeMap().put(markerType.getLabel(), markerType);
    }

    public void addDefaultMarkerTypes() {
        Utils.initializeDefaultTypes(getMarkerTypeMap());
    }

    /**
     * Markers of the removed type are switched to the none type first, so no marker keeps pointing
     * at it. The type's image file is then deleted and its entry is removed by label.
     */
    public void removeMarkerType(MarkerType markerType) {
        for (Marker marker : getMarkerList()) {
            if(marker.getType().equals(markerType)) {
                marker.setType(MarkerType.getNoneType());
            }
        }
        markerType.getFile().delete();
        getMarkerTypeMap().remove(markerType.getLabel());
    }

    /**
     * Markers are tested in list order, and the first whose rectangle at the given zoom contains
     * the point wins; gives null when none does.
     */
    public Marker lookupMarker(Point2D pixelPoint, Zoom currentZoom) {
        for (Marker marker : getMarkerList()) {
            if (Utils.getMarkerRectangle(marker, currentZoom).contains(pixelPoint)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Scales the source so its longer side fits MARKER_SIZE, keeping the aspect ratio, and centres
     * it on a transparent MARKER_SIZE square. The result is written as PNG whatever the
     * destination's name, and images that already fit are not enlarged. Returns false on an
     * IOException, which includes an unsupported image.
     */
    public boolean fitMarkerTypeImage(File source, File destination) {
        try {
            BufferedImage image = ImageIO.read(source);
            // ImageIO gives null for a file of no image format it knows.
            if (image == null) {
                throw new IOException("Not a supported image");
            }
            int width = image.getWidth();
            int height = image.getHeight();
            if((width > Constants.MARKER_SIZE) || (height > Constants.MARKER_SIZE)) {
                // The scale comes from the longer side: with a marker size of 32, a 64 by 40 image
                // gives scale 2 and becomes 32 by 20.
                double scale = width > height ? width / (double) Constants.MARKER_SIZE : height / (double) Constants.MARKER_SIZE;
                width = (int) (width / scale);
                height = (int) (height / scale);
            }
            // Centring offsets: that 32 by 20 result gets x = 0 and y = (32 - 20) / 2 = 6.
            int x = width < Constants.MARKER_SIZE ? (Constants.MARKER_SIZE - width) / 2 : 0;
            int y = height < Constants.MARKER_SIZE ? (Constants.MARKER_SIZE - height) / 2 : 0;
            BufferedImage result = new BufferedImage(Constants.MARKER_SIZE, Constants.MARKER_SIZE, BufferedImage.TYPE_INT_ARGB);
            result.getGraphics().drawImage(image, x, y, width, height, null);
            log.info("Image result: " + result);
            log.info("Destination: " + destination.getPath());
            ImageIO.write(result, "png", destination);
        } catch (IOException e) {
            log.error("Failed to fit marker type image: " + source.getPath());
            return false;
        }
        return true;
    }

    /**
     * Deletes every file in the marker type folder whose name matches the file name of none of the
     * types from getMarkerTypeList. It should therefore run only after all types in use are in the
     * map.
     */
    public void removeRedundantMarkerTypeImages() {
        File markerTypeFolder = new File(Constants.MARKER_TYPE_FOLDER);
        for (File file : markerTypeFolder.listFiles()) {
            boolean exists = false;
            for (MarkerType markerType : getMarkerTypeList()) {
                if (markerType.getFile().getName().equals(file.getName())) {
                    exists = true;
                    break;
                }
            }
            if(!exists) {
                file.delete();
            }
        }
    }

    /**
     * Returns, in list order, the markers whose type label, comment, essence, substance or
     * vitality contains the key. String.valueOf turns a null key into the text "null".
     */
    public List<Marker> filterByKey(String key) {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : getMarkerList()) {
            // the key is matched literally, case-insensitive, anywhere in the text, across lines
            String regExpPattern = "(?is).*"+Pattern.quote(String.valueOf(key))+".*";
            boolean matchCondition = marker.getType().getLabel().matches(regExpPattern);
            matchCondition  = matchCondition || marker.getComment().matches(regExpPattern);
            matchCondition  = matchCondition || marker.getEssence().matches(regExpPattern);
            matchCondition  = matchCondition || marker.getSubstance().matches(regExpPattern);
            matchCondition  = matchCondition || marker.getVitality().matches(regExpPattern);
            if(matchCondition) {
                result.add(marker);
            }
        }
        return result;
    }

}
