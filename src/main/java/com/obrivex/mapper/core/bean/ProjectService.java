/*
 * Holds the project's settings and its layers: one base layer, one cave layer per CaveLevel, and a
 * list of session layers, each backed by an XML descriptor read and written through XStream.
 * initialize loads or creates all of these after injection, creating the project folders as
 * needed. When the bean is destroyed, save writes every layer descriptor and then the settings.
 * Session layers are found by scanning the project folder for subfolders that hold a session
 * descriptor. Most settings accessors pass straight through to the Settings object, and
 * plannedMaintenance regenerates the tiles of layers whose stored tiles are not TILE_SIZE square.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.CaveLevel;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.uiextension.multithreading.UITask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.xstream.XStreamMarshaller;
import org.springframework.stereotype.Component;

@Component
public class ProjectService {

    private static final Logger log = LogManager.getLogger(ProjectService.class);

    @Autowired
    private XStreamMarshaller xStreamMarshaller;
    @Autowired
    private MapGeneratorService mapGeneratorService;
    @Autowired
    private CacheService cacheService;
    @Autowired
    private LayerService layerService;

    private Settings settings;
    private Layer baseLayer;
    /**
     * initialize fills this map with an entry for every CaveLevel, so getCave has a layer for each
     * level once initialize has run.
     */
    private Map<CaveLevel, Layer> caveLayerMap;
    /**
     * Holds all session layers, including those marked for delete; only getSessionList filters
     * those out.
     */
    private List<Layer> sessionLayers;


    public Layer getBase() {
        return baseLayer;
    }

    public Layer getCave(CaveLevel caveLevel) {
        return caveLayerMap.get(caveLevel);
    }

    /**
     * A new list is returned, so callers can change it without changing the map; the Layer objects
     * themselves are shared.
     */
    public List<Layer> getCaveList() {
        return new ArrayList<>(caveLayerMap.values());
    }

    /**
     * Leaves out layers marked for delete, which stay in the internal list and are still saved by
     * save.
     */
    public List<Layer> getSessionList() {
        List<Layer> result = new ArrayList<>(sessionLayers.size());
        sessionLayers.stream()
                .filter(layer -> !layer.isMarkedForDelete())
                .forEach(result::add);
        return result;
    }
    /**
     * Includes layers marked for delete.
     */
    public List<Layer> getFullSessionList() {
        return new ArrayList<>(sessionLayers);
    }

    /**
     * Acts on the internal list directly, so a layer added here is written by save at shutdown.
     */
    public void addLayer(Layer layer) {
        sessionLayers.add(layer);
    }

    public void add(int index, Layer layer) {
        sessionLayers.add(index, layer);
    }

    public void removeLayer(Layer layer) {
        sessionLayers.remove(layer);
    }

    @PostConstruct
    public void initialize() {
        // Only an IOException, including a missing file, falls back to default settings; other
        // unmarshalling failures propagate out of initialize.
        try(FileInputStream loadStream = new FileInputStream(Constants.SETTINGS_FILE)) {
            settings = (Settings) this.xStreamMarshaller.unmarshalInputStream(loadStream);
        } catch (IOException e) {
            log.info("Failed to load settings");
            settings = new Settings();
        }

        File projectFolder = new File(Constants.PROJECT_FOLDER);
        Utils.createFolderIfNotExist(projectFolder);
        File baseFolder = new File(Constants.PROJECT_BASE_FOLDER);
        Utils.createFolderIfNotExist(baseFolder);
        // Each layer folder is brought to the expected structure before its descriptor is read.
        Utils.updateLayerFolderStructure(baseFolder);
        File baseDescriptor = new File(Constants.PROJECT_BASE_DESCRIPTOR);
        // A stored base layer keeps its data, but its name is always reset to "Base layer".
        // Without a descriptor, an empty layer is created and saved at once so the file exists on
        // the next start.
        if(baseDescriptor.exists()) {
            baseLayer = loadLayerDescriptor(baseDescriptor);
            baseLayer.setName("Base layer");
        } else {
            baseLayer = new Layer("Base layer", baseDescriptor, new File(""));
            saveLayerDescriptor(baseLayer);
        }

        caveLayerMap = new EnumMap<>(CaveLevel.class);
        // Each cave layer lives in a folder named "level" plus the level value under the cave
        // folder, with a layer.xml descriptor; its name is reset the same way as the base layer's.
        for (CaveLevel caveLevel : CaveLevel.values()) {
            File caveFolder = new File(Constants.PROJECT_CAVE_FOLDER, "level" + caveLevel.getValue());
            Utils.createFolderIfNotExist(caveFolder);
            Utils.updateLayerFolderStructure(caveFolder);
            File caveDescriptor = new File(caveFolder, "layer.xml");
            if (caveDescriptor.exists()) {
                Layer caveLayer = loadLayerDescriptor(caveDescriptor);
                caveLayer.setName("Cave level " + caveLevel.getValue());
                caveLayerMap.put(caveLevel, caveLayer);
            } else {
                Layer caveLayer = new Layer("Cave level " + caveLevel.getValue(), caveDescriptor, new File(""));
                caveLayerMap.put(caveLevel, caveLayer);
                saveLayerDescriptor(caveLayer);
            }
        }
        sessionLayers = new ArrayList<>();
        // Folder names of the base and cave layers are excluded from the session scan, so those
        // layers are not loaded a second time as sessions.
        List<String> restrictedNames = new ArrayList<>();
        restrictedNames.add(getBase().getFolder().getName());
        caveLayerMap.values().forEach(layer -> restrictedNames.add(layer.getFolder().getName()));
        // Entries without a session descriptor are ignored; for the others, the folder structure
        // is updated after the layer is read.
        for (String sessionFolderPath : projectFolder.list()) {
            if (!restrictedNames.contains(sessionFolderPath)) {
                File sessionFolderDescriptor = new File(Constants.PROJECT_FOLDER + File.separator + sessionFolderPath + File.separator + Constants.SESSION_FOLDER_DESCRIPTOR);
                if (sessionFolderDescriptor.exists()) {
                    Layer sessionLayer = loadLayerDescriptor(sessionFolderDescriptor);
                    Utils.updateLayerFolderStructure(sessionFolderDescriptor.getParentFile());
                    sessionLayers.add(sessionLayer);
                }
            }
        }

    }

    @PreDestroy
    public void save() {
        // Base, caves and sessions are written in that order, including layers marked for delete.
        // saveLayerDescriptor throws on failure, so one failing descriptor stops the remaining
        // layers and the settings from being written.
        saveLayerDescriptor(baseLayer);
        for (CaveLevel caveLevel : CaveLevel.values()) {
            saveLayerDescriptor(getCave(caveLevel));
        }
        for (Layer layer : sessionLayers) {
            saveLayerDescriptor(layer);
        }

        try(FileOutputStream saveStream = new FileOutputStream(Constants.SETTINGS_FILE)) {
            xStreamMarshaller.marshalOutputStream(settings, saveStream);
        } catch (IOException e) {
            log.error("Failed to save settings", e);
        }
    }

    /**
     * When the stored selection is empty, it is rebuilt from the default-zoom tiles so every
     * loaded layer has a selection shape. Read failures become a RuntimeException.
     */
    private Layer loadLayerDescriptor(File descriptor) {
        try(FileInputStream loadStream = new FileInputStream(descriptor.getPath())) {
            Layer layer = (Layer) xStreamMarshaller.unmarshalInputStream(loadStream);
            if(layer.getSelection().size() == 0) {
                mapGeneratorService.updateSelectionShape(layer.getSelection(), layer.getTileList(Zoom.getDefaultZoom()));
            }
            return layer;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read layer folder descriptor", e);
        }
    }

    /**
     * Overwrites the file at the layer's descriptor path; an IOException is rethrown as an
     * unchecked exception.
     */
    public void saveLayerDescriptor(Layer layer) {
        try(FileOutputStream saveStream = new FileOutputStream(layer.getDescriptor().getPath())) {
            xStreamMarshaller.marshalOutputStream(layer, saveStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save layer folder descriptor", e);
        }
    }

    /*
    Proxies to settings
     */

    public Settings getSettings() {
        return settings;
    }

    public Viewport getViewport() {
        return settings.getViewport();
    }

    public double getPartlyOpacity() {
        return settings.getPartlyOpacity();
    }

    public Zoom getCurrentZoom() {
        return settings.getCurrentZoom();
    }

    public void setGridColor(Color gridColor) {
        settings.setGridColor(gridColor);
    }

    public void setCurrentZoom(Zoom currentZoom) {
        this.settings.setCurrentZoom(currentZoom);
    }

    public void setLayerSelectionColor(Color layerSelectionColor) {
        settings.setLayerSelectionColor(layerSelectionColor);
    }

    public Color getGridColor() {
        return settings.getGridColor();
    }

    public Color getLayerSelectionColor() {
        return settings.getLayerSelectionColor();
    }

    public void setPartlyOpacity(double partlyOpacity) {
        settings.setPartlyOpacity(partlyOpacity);
    }


    public void setOverwriteOnMerge(boolean overwriteOnMerge) {
        settings.setOverwriteOnMerge(overwriteOnMerge);
    }

    public boolean isOverwriteOnMerge() {
        return settings.isOverwriteOnMerge();
    }

    public void setAutoMatching(boolean autoMatching) {
        settings.setAutoMatching(autoMatching);
    }

    public boolean isAutoMatching() {
        return settings.isAutoMatching();
    }

    public void plannedMaintenance(UITask progress) {
        // Runs the tile-size update over every layer, reporting through the given task.
        update99to100px(progress);
    }

    private void update99to100px(UITask progress) {
        // Checks the base layer, every cave level and every session layer, including those marked
        // for delete.
        updateLayerTiles99To100px(progress, getBase());
        for (CaveLevel caveLevel : CaveLevel.values()) {
            updateLayerTiles99To100px(progress, getCave(caveLevel));
        }
        for (Layer layer : sessionLayers) {
            updateLayerTiles99To100px(progress, layer);
        }
    }

    private void updateLayerTiles99To100px(UITask progress, Layer layer) {
        // For a layer that qualifies, the other zoom folders are emptied. Tiles are then rebuilt
        // through layerService, with the layer as both source and target and an empty layer as the
        // third argument. Finally the selection is rebuilt and the descriptor saved.
        if(testLayerForTileSizeUpdating(layer)) {
            // the first (default) zoom level is kept, the others are regenerated
            Iterator<Zoom> zoomIterator = Zoom.getAllowedLevels().iterator();
            zoomIterator.next();
            while(zoomIterator.hasNext()) {
                // Zoom folders are named "Z" plus the zoom value inside the layer folder.
                Utils.deleteFilesInFolder(new File(layer.getFolder(), "Z" + zoomIterator.next().getValue()));
            }
            layerService.updateAffectedTiles(progress, layer, layer, new Layer());
            mapGeneratorService.updateSelectionShape(layer.getSelection(), layer.getTileList(Zoom.getDefaultZoom()));
            saveLayerDescriptor(layer);
        }
    }

    /**
     * A layer with no default-zoom tiles never needs updating. Otherwise only the first tile at
     * zoom Z2 is read, and the layer qualifies when that image is not TILE_SIZE by TILE_SIZE.
     */
    private boolean testLayerForTileSizeUpdating(Layer layer) {
        if(layer.getDefaultTileList().size() == 0) {
            return false;
        }
        Image image = cacheService.getTileImage(layer.getTileList(Zoom.Z2).get(0).getFile());
        return image.getWidth() != Constants.TILE_SIZE || image.getHeight() != Constants.TILE_SIZE;
    }
}
