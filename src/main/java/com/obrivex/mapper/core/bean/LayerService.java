/*
 * Keeps a project's session layers in step with folders of tile fragments: it imports a folder as
 * a layer, copies in fragments it has not seen yet, rebuilds the covering tiles on the other
 * allowed zoom levels, and merges, reorders, removes or looks up layers. Tile changes are recorded
 * in two scratch layers: newTilesLayer holds tiles added or redrawn and oldTilesLayer holds tiles
 * displaced or backed up. rollbackAddingTiles and applyAddingTiles replay these records, and
 * flushTiles deletes their files from disk.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.uiextension.multithreading.UITask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javafx.geometry.Point2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LayerService {

    private static final Logger log = LogManager.getLogger(LayerService.class);

    @Autowired
    private ProjectService projectService;

    @Autowired
    private MapGeneratorService mapGeneratorService;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private MapMatchingService mapMatchingService;

    /**
     * Returns null when sourceFolder is missing, is not a directory, cannot be listed or is empty,
     * or when it shares its name with an existing session layer's folder. The layer is registered
     * before its tiles are copied. With a null viewport the layer is returned without being moved.
     * Otherwise an auto-match moves it by the increment found and recentres the viewport on it; no
     * match, or auto-matching turned off, centres it on the viewport instead.
     */
    public Layer addSessionLayer(UITask progress, File sourceFolder, Viewport viewport) {

        if (!sourceFolder.exists() || !sourceFolder.isDirectory() || sourceFolder.list() == null || sourceFolder.list().length == 0) {
            return null;
        }

        if (containsLayer(sourceFolder.getName())) {
            return null;
        }

        File sessionFolder = new File(Constants.PROJECT_FOLDER, sourceFolder.getName() + " " + Utils.getRandomString());
        File sessionDescriptor = new File(sessionFolder.getPath(), Constants.SESSION_FOLDER_DESCRIPTOR);
        Layer sessionLayer = new Layer(sessionDescriptor, sourceFolder);

        Utils.createFolderIfNotExist(sessionFolder);
        Utils.updateLayerFolderStructure(sessionFolder);

        projectService.addLayer(sessionLayer);

        // Empty layers act as throwaway change records, since an import keeps no undo data.
        updateSessionLayer(progress, sessionLayer, new Layer(), new Layer());

        if (viewport == null) {
            return sessionLayer;
        }

        if (projectService.isAutoMatching()) {
            Point2D increment = mapMatchingService.findMatches(progress, sessionLayer);
            if (increment == null) {
                sessionLayer.moveLayerToPoint(viewport.getWorldCenterPoint());
            } else {
                sessionLayer.moveLayer(increment);
                viewport.moveToCenterPoint(Utils.getLayerCenterPixelPoint(sessionLayer), Zoom.getDefaultZoom());
            }
        } else {
            sessionLayer.moveLayerToPoint(viewport.getWorldCenterPoint());
        }

        return sessionLayer;
    }

    /**
     * Copies each tile-named file in the session folder into the layer at the default zoom, skips
     * tiles already listed, and records every copy in newTilesLayer. Only if some unlisted tile
     * was seen does it regenerate the other zoom levels, rebuild the outline and save the
     * descriptor. A missing, unlistable or empty session folder returns before any progress
     * update.
     */
    public void updateSessionLayer(UITask progress, Layer actualLayer, Layer newTilesLayer, Layer oldTilesLayer) {

        if (actualLayer.getSessionFolder() == null
            || !actualLayer.getSessionFolder().exists()
            || !actualLayer.getSessionFolder().isDirectory()
            || actualLayer.getSessionFolder().list() == null
            || actualLayer.getSessionFolder().list().length == 0) {

            return;
        }

        progress.updateMessage("Copying new fragments...");

        long workMax = actualLayer.getSessionFolder().list().length;
        long workDone = 0;

        boolean containsNewTiles = false;

        for (File sessionFragment : actualLayer.getSessionFolder().listFiles()) {

            // Subfolders and files that do not match the tile pattern are not copied, but they
            // still advance progress.
            if (sessionFragment.isFile() && sessionFragment.getName().matches(Constants.REGEXP_TILE_MATCH)) {

                Tile tile = new Tile(Utils.parseTileName(sessionFragment.getName()));

                // Membership uses Tile equality, so a rescan does not copy a tile that is already
                // listed.
                if (actualLayer.getDefaultTileList().contains(tile)) {
                    continue;
                }

                containsNewTiles = true;

                File inLayer = Utils.copyTileToLayerFolder(sessionFragment, actualLayer, Zoom.getDefaultZoom(), true);

                if (inLayer != null) {
                    tile.setFile(inLayer);
                    actualLayer.getDefaultTileList().add(tile);
                    newTilesLayer.getDefaultTileList().add(tile);
                }
            }

            progress.updateProgress(++workDone, workMax);
        }

        if (!containsNewTiles) return;

        updateAffectedTiles(progress, actualLayer, newTilesLayer, oldTilesLayer);

        // The outline follows default-zoom tiles only, the level the fragments are copied into.
        mapGeneratorService.updateSelectionShape(actualLayer.getSelection(), actualLayer.getTileList(Zoom.getDefaultZoom()));

        projectService.saveLayerDescriptor(actualLayer);
    }

    /**
     * Copies every default-zoom tile of source into destination, placing it at its source point
     * plus source's increment. On a point clash the tile is skipped unless overwrite-on-merge is
     * on; in that case destination's tile is removed and recorded in oldTilesLayer. Higher levels
     * are then regenerated, destination's descriptor is saved, and source is only marked for
     * deletion.
     */
    public void mergeLayerWithAnotherLayer(UITask progress, Layer source, Layer destination, Layer newTilesLayer, Layer oldTilesLayer) {

        if (!source.getSessionFolder().exists() || !source.getSessionFolder().isDirectory() || source.getSessionFolder().list() == null || source.getSessionFolder().list().length == 0) {
            return;
        }

        progress.updateMessage("Copying new fragments...");

        long workMax = source.getSessionFolder().list().length;
        long workDone = 0;

        for (Tile tile : source.getDefaultTileList()) {

            final Tile newTile = new Tile();
            newTile.setPoint(tile.getPoint().add(source.getIncrement()));

            if (destination.getDefaultTileList().contains(newTile)) {
                if (!projectService.isOverwriteOnMerge()) {
                    continue;
                }

                List<Tile> dest = destination.getDefaultTileList();
                // The listed instance is fetched by index so that the recorded old tile keeps its
                // file, which the probe tile lacks.
                Tile oldTile = dest.get(dest.indexOf(newTile));
                dest.remove(oldTile);
                oldTilesLayer.getDefaultTileList().add(oldTile);
            }

            File inLayer = Utils.copyTileToLayerFolder(tile.getFile(), destination, Zoom.getDefaultZoom(), false);

            if (inLayer != null) {
                newTile.setFile(inLayer);
                destination.getDefaultTileList().add(newTile);
                newTilesLayer.getDefaultTileList().add(newTile);
            }

            progress.updateProgress(++workDone, workMax);
        }

        updateAffectedTiles(progress, destination, newTilesLayer, oldTilesLayer);

        projectService.saveLayerDescriptor(destination);

        source.markForDelete();
    }

    /**
     * Undoes a recorded change on every allowed zoom level: tiles in newTilesLayer are removed by
     * equality and those in oldTilesLayer are put back. The outline and descriptor are then
     * refreshed.
     */
    public void rollbackAddingTiles(Layer actualLayer, Layer newTilesLayer, Layer oldTilesLayer) {

        for (Zoom zoom : Zoom.getAllowedLevels()) {

            for (Tile tile : newTilesLayer.getTileList(zoom)) {
                actualLayer.getTileList(zoom).remove(tile);
            }

            for (Tile tile : oldTilesLayer.getTileList(zoom)) {
                actualLayer.getTileList(zoom).add(tile);
            }
        }

        mapGeneratorService.updateSelectionShape(actualLayer.getSelection(), actualLayer.getTileList(Zoom.getDefaultZoom()));

        projectService.saveLayerDescriptor(actualLayer);
    }

    /**
     * Mirrors rollbackAddingTiles. Removing old tiles before adding new ones means a point listed
     * in both ends up holding its new tile.
     */
    public void applyAddingTiles(Layer actualLayer, Layer newTilesLayer, Layer oldTilesLayer) {

        for (Zoom zoom : Zoom.getAllowedLevels()) {

            for (Tile tile : oldTilesLayer.getTileList(zoom)) {
                actualLayer.getTileList(zoom).remove(tile);
            }

            for (Tile tile : newTilesLayer.getTileList(zoom)) {
                actualLayer.getTileList(zoom).add(tile);
            }
        }

        mapGeneratorService.updateSelectionShape(actualLayer.getSelection(), actualLayer.getTileList(Zoom.getDefaultZoom()));

        projectService.saveLayerDescriptor(actualLayer);
    }

    /**
     * Deletes the file of every tile dummyLayer lists on any allowed level and drops that file
     * from the cache. The result of File.delete is ignored.
     */
    public void flushTiles(Layer dummyLayer) {
        for (Zoom zoom : Zoom.getAllowedLevels()) {
            for (Tile tile : dummyLayer.getTileList(zoom)) {
                tile.getFile().delete();
                cacheService.removeFileEntry(tile.getFile());
            }
        }
    }

    public void removeLayer(Layer layer) {
        projectService.removeLayer(layer);
        Utils.delete(layer.getFolder());
    }

    /**
     * The session folder holding the fragments is deleted first; removeLayer then drops the layer
     * and its project folder.
     */
    public void removeLayerAndSessionFolder(Layer layer) {
        Utils.delete(layer.getSessionFolder());
        removeLayer(layer);
    }

    /**
     * Scans the session list from its end, where moveToFront appends, so the front-most layer with
     * a default-zoom tile under pixelPoint wins. Returns null when no tile covers the point.
     */
    public LookupResult lookupSessionLayerTile(Point2D pixelPoint) {

        ListIterator<Layer> it = projectService.getSessionList().listIterator(projectService.getSessionList().size());

        while (it.hasPrevious()) {
            Layer sessionLayer = it.previous();
            for (Tile tile : sessionLayer.getDefaultTileList()) {
                if (Utils.getTileRectangle(sessionLayer, tile, Zoom.getDefaultZoom()).contains(pixelPoint)) {
                    return new LookupResult(sessionLayer, tile);
                }
            }
        }

        return null;
    }

    public void moveToFront(Layer layer) {
        projectService.removeLayer(layer);
        projectService.addLayer(layer);
    }

    public void moveToBackground(Layer layer) {
        projectService.removeLayer(layer);
        projectService.add(0, layer);
    }

    /**
     * Only the last name element is compared, so same-named folders in different parents count as
     * one.
     */
    private boolean containsLayer(String path) {

        for (Layer layer : projectService.getSessionList()) {
            if (layer.getSessionFolder().getName().equals(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks Zoom.getAllowedLevels in order, seeded by the first level's tiles in newTilesLayer.
     * For each pair of consecutive levels, each new lower tile is mapped to the point of the tile
     * covering it one level up. That tile is created if the layer lacks it, or backed up into
     * oldTilesLayer if it exists. It is then recorded in newTilesLayer and redrawn from the level
     * below, so each level's new tiles feed the next.
     */
    public void updateAffectedTiles(UITask progress, Layer actualLayer, Layer newTilesLayer, Layer oldTilesLayer) {

        progress.updateMessage("Updating tiles on other zoom levels");

        long workMax = newTilesLayer.getDefaultTileList().size();
        long workDone = 0;

        Iterator<Zoom> iterator = Zoom.getAllowedLevels().iterator();

        Zoom prevLevelZoom = iterator.next();

        while (iterator.hasNext()) {
            Zoom curLevelZoom = iterator.next();

            for (Tile tile : newTilesLayer.getTileList(prevLevelZoom)) {

                Point2D adjustedPoint = Utils.adjustPointToZoomLevel(tile.getPoint(), curLevelZoom);

                // Several lower tiles share one upper point, and once that point is recorded the
                // rest are skipped. Two new neighbours under one upper tile therefore cause one
                // redraw, not two.
                if (newTilesLayer.getTileByPoint(curLevelZoom, adjustedPoint) != null) {
                    continue;
                }

                Tile curLevelTile = actualLayer.getTileByPoint(curLevelZoom, adjustedPoint);

                if (curLevelTile == null) {
                    curLevelTile = new Tile();
                    curLevelTile.setPoint(adjustedPoint);
                    // Only a random path under the layer's Z-plus-zoom-value folder is chosen
                    // here; updateTile below writes the image.
                    curLevelTile.setFile(new File(actualLayer.getFolder().getPath() + File.separator + "Z" + curLevelZoom.getValue() + File.separator + Utils.getRandomTileName()));
                    actualLayer.getTileList(curLevelZoom).add(curLevelTile);

                } else {
                    // The current image is copied to a new file and recorded as a separate tile at
                    // the same point, so a rollback can restore the picture that updateTile is
                    // about to overwrite.
                    Tile dumpCurLevelTile = new Tile(curLevelTile.getPoint());
                    dumpCurLevelTile.setFile(Utils.copyTileToLayerFolder(curLevelTile.getFile(), actualLayer, curLevelZoom, true));
                    oldTilesLayer.getTileList(curLevelZoom).add(dumpCurLevelTile);
                }

                newTilesLayer.getTileList(curLevelZoom).add(curLevelTile);
            }

            // The total grows as each level's count becomes known, so the reported fraction can
            // drop when a new level starts.
            workMax += newTilesLayer.getTileList(curLevelZoom).size();

            for (Tile tile : newTilesLayer.getTileList(curLevelZoom)) {
                mapGeneratorService.updateTile(actualLayer, curLevelZoom, tile);
                progress.updateProgress(++workDone, workMax);
            }

            prevLevelZoom = curLevelZoom;
        }
    }

    /**
     * Refreshes every session layer from its own folder, then imports each subfolder of the client
     * session folder that no layer uses yet. When small-layer removal is on with a positive
     * threshold, it then removes each layer with at most that many tiles, except the one whose
     * session folder name equals the current session.
     */
    public void checkClientSessionFolder(UITask progress) {
        File clientSessionFolder = projectService.getSettings().getClientSessionFolder();

        String currentSessionName = null;

        for (Layer layer : projectService.getSessionList()) {
            updateSessionLayer(progress, layer, new Layer(), new Layer());
        }

        // With no usable client folder, currentSessionName stays null, so the cleanup spares no
        // layer as the current one.
        boolean isValidClientSessionFolder = clientSessionFolder != null && clientSessionFolder.exists() && clientSessionFolder.isDirectory();
        if (isValidClientSessionFolder) {
            currentSessionName = getCurrentSession(clientSessionFolder);

            for (String fragmentFolderPath : clientSessionFolder.list()) {
                File fragmentFolder = new File(clientSessionFolder, fragmentFolderPath);
                boolean isValidFragmentFolder = fragmentFolder.exists() && fragmentFolder.isDirectory();
                if (isValidFragmentFolder) {
                    boolean isLayerAlreadyExist = checkLayerForExist(fragmentFolder);
                    if (!isLayerAlreadyExist) {
                        addSessionLayer(progress, fragmentFolder, null);
                    }
                }
            }
        }

        int tilesCountOfSmallLayers = projectService.getSettings().getTileCountOfSmallLayers();

        final boolean isRemoveSmallLayers = projectService.getSettings().isRemoveSmallLayers() && tilesCountOfSmallLayers > 0;

        if (isRemoveSmallLayers) {
            for (Layer layer : projectService.getSessionList()) {
                // With a threshold of 5, a layer of 5 tiles is removed and a layer of 6 is kept.
                final boolean isSkip = (layer.getSessionFolder() != null
                                        && layer.getSessionFolder().getName().equals(currentSessionName))
                                       || layer.getTileCount() > tilesCountOfSmallLayers;
                if (isSkip) {
                    continue;
                }
                removeLayerAndSessionFolder(layer);
            }


        }

    }

    /**
     * Returns the name from the first line of the current-session file when the whole line matches
     * the pattern, so var currentSession = 'abc'; yields abc. A missing or empty file, a
     * non-matching line or a read error yields null, and a read error is also logged.
     */
    private String getCurrentSession(File sourceOfSessions) {

        final String pattern = "var currentSession = '.*';";
        final String replacePatternStart = "var currentSession = '";
        final String replacePatternEnd = "';";
        File currentSession = new File(sourceOfSessions, Constants.CURRENT_SESSION_FILE);

        try {
            if (!currentSession.exists() || !currentSession.isFile()) {
                return null;
            }

            List<String> fileContent =  Files.readAllLines(currentSession.toPath());

            if (fileContent.size() == 0) {
                return null;
            }

            String content = fileContent.get(0);

            if (!content.matches(pattern)) {
                return null;
            }

            return content.replace(replacePatternStart, "").replace(replacePatternEnd, "");

        } catch (IOException e) {
            log.error("Failed to open current session file", e);
            return null;
        }

    }

    /**
     * Compares by File.equals, which means by abstract path, and checks getFullSessionList rather
     * than getSessionList.
     */
    private boolean checkLayerForExist(File sessionFolder) {

        for (Layer layer : projectService.getFullSessionList()) {
            if (sessionFolder.equals(layer.getSessionFolder())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pairs the layer and tile that lookupSessionLayerTile found.
     */
    public static class LookupResult {

        public Layer layer;
        public Tile tile;

        public LookupResult(Layer layer, Tile tile) {
            this.layer = layer;
            this.tile = tile;
        }

        public Layer getSessionLayer() {
            return layer;
        }

        public Tile getTile() {
            return tile;
        }
    }

}
