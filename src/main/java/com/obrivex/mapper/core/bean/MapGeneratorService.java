/*
 * Produces tile images and shapes for layers: it redraws a tile from the tiles of the zoom level
 * below, outlines a set of tiles as edges, and stitches several layers' default-zoom tiles into
 * one PNG. Images are read through CacheService, and after a tile is rewritten its file is loaded
 * into the cache again with fillCache.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.Edge;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.uiextension.multithreading.UITask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MapGeneratorService {

    private static final Logger log = LogManager.getLogger(MapGeneratorService.class);

    @Autowired
    private CacheService cacheService;

    /**
     * Collects the previous zoom level's tiles that lie wholly inside this tile's rectangle and
     * composes them into this tile's file.
     */
    public void updateTile(Layer layer, Zoom tileZoomLevel, Tile tile) {

        Zoom previousZoomLevel = Zoom.getPreviousZoom(tileZoomLevel);

        Rectangle2D tileRect = Utils.getTileRectangle(tile, tileZoomLevel);

        List<Tile> lowLevelFragments = getTileListInRect(layer, previousZoomLevel, tileRect);

        updateTileImage(tile, lowLevelFragments, tile.getPoint());
    }

    private List<Tile> getTileListInRect(Layer layer, Zoom zoom, Rectangle2D highLevelTileRect) {

        List<Tile> result = new ArrayList<>();

        for (Tile tile : layer.getTileList(zoom)) {

            Rectangle2D tileRect = Utils.getTileRectangle(tile, zoom);

            // Rectangle2D.contains requires full containment, so a lower tile only partly under
            // the tile is left out.
            if (highLevelTileRect.contains(tileRect)) {
                result.add(tile);
            }
        }

        return result;
    }

    /**
     * Draws the fragments as a 2×2 grid on a 200×200 transparent canvas, then scales the canvas
     * down to one TILE_SIZE square and writes it as PNG. A fragment sharing firstCorner's x goes
     * to column 0 and any other to column TILE_SIZE, and rows work the same way with y. A missing
     * fragment leaves its quadrant transparent. A write error is logged and the cache is not
     * refilled.
     */
    private void updateTileImage(Tile tile, List<Tile> fragments, Point2D firstCorner) {

        BufferedImage rawResult = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D resultGraphics = rawResult.createGraphics();

        for (Tile iterateTile : fragments) {
            BufferedImage tileImage = SwingFXUtils.fromFXImage(cacheService.getTileImage(iterateTile.getFile()), null);
            resultGraphics.drawImage(tileImage,
                    iterateTile.getPoint().getX() == firstCorner.getX() ? 0 : Constants.TILE_SIZE,
                    iterateTile.getPoint().getY() == firstCorner.getY() ? 0 : Constants.TILE_SIZE,
                    null);
        }

        BufferedImage result = new BufferedImage(Constants.TILE_SIZE, Constants.TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        result.createGraphics().drawImage(rawResult, 0, 0, Constants.TILE_SIZE, Constants.TILE_SIZE, null);

        try {
            ImageIO.write(result, "png", tile.getFile());
            cacheService.fillCache(tile.getFile());
        } catch (IOException e) {
            log.error("Failed to save updated tile: " + tile.getFile(), e);
        }
    }

    /**
     * Rebuilds the outline in place: for each tile, every side with no tile next to it on the grid
     * adds one edge along that side, so shared sides vanish. For example, two tiles at points
     * (0,0) and (1,0) give six edges, not eight.
     */
    public void updateSelectionShape(List<Edge> selectionShape, List<Tile> tileList) {

        selectionShape.clear();

        for (Tile tile : tileList) {

            // Right side
            if (!checkNeighbor(tileList, tile, 1, 0)) {
                selectionShape.add(new Edge(
                        tile.getPixelPoint().add(99, 0),
                        tile.getPixelPoint().add(99, 99)));
            }

            // Left side
            if (!checkNeighbor(tileList, tile, -1, 0)) {
                selectionShape.add(new Edge(
                        tile.getPixelPoint().add(0, 0),
                        tile.getPixelPoint().add(0, 99)));
            }

            // Bottom side
            if (!checkNeighbor(tileList, tile, 0, 1)) {
                selectionShape.add(new Edge(
                        tile.getPixelPoint().add(0, 99),
                        tile.getPixelPoint().add(99, 99)));
            }

            // Top side
            if (!checkNeighbor(tileList, tile, 0, -1)) {
                selectionShape.add(new Edge(
                        tile.getPixelPoint().add(0, 0),
                        tile.getPixelPoint().add(99, 0)));
            }
        }
    }

    /**
     * Probes with a new Tile at the offset point, so a neighbour is found only when Tile equality
     * accepts the probe.
     */
    private boolean checkNeighbor(List<Tile> tileList, Tile tile, double offsetX, double offsetY) {
        Tile neighbor = new Tile(tile.getPoint().add(offsetX, offsetY));
        return tileList.contains(neighbor);
    }

    /**
     * Returns true after writing the PNG. Returns false when there are no tiles, when the size
     * overflows or when anything throws, and failures are logged.
     */
    public boolean stitchLayerInOneFile(UITask progress, List<Layer> layerList, File resultFile) {

        try {

            List<Tile> allTiles = new ArrayList<>();

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;


            for (Layer layer : layerList) {
                for (Tile layerTile : layer.getDefaultTileList()) {

                    // Each tile goes where the map shows it: its point plus its layer's increment.
                    Tile tile = new Tile(layerTile.getPoint().add(layer.getIncrement()));
                    tile.setFile(layerTile.getFile());

                    // The first layer in layerList that places a tile at a point wins; later
                    // layers' tiles at that point are dropped.
                    if (allTiles.contains(tile)) {
                        continue;
                    }

                    allTiles.add(tile);

                    if (tile.getPixelPoint().getX() < minX)
                        minX = (int) tile.getPixelPoint().getX();
                    if (tile.getPixelPoint().getX() > maxX)
                        maxX = (int) tile.getPixelPoint().getX();
                    if (tile.getPixelPoint().getY() < minY)
                        minY = (int) tile.getPixelPoint().getY();
                    if (tile.getPixelPoint().getY() > maxY)
                        maxY = (int) tile.getPixelPoint().getY();
                }
            }

            // With no tile there is nothing to stitch.
            if (allTiles.isEmpty()) {
                return false;
            }

            // The span between the extreme pixel points plus one tile; for example, tiles at x 0
            // and 300 give a width of 300 + TILE_SIZE.
            int width = maxX - minX + Constants.TILE_SIZE;
            int height = maxY - minY + Constants.TILE_SIZE;
            int limit = width * height;

            // A negative product means width × height overflowed int, which is treated as too
            // large.
            if (limit < 0) {
                log.info("Result image is too huge: " + width + "x" + height);
                return false;
            }

            long workMax = allTiles.size();
            long workDone = 0;

            // An RGB image starts all black and has no alpha, so areas without tiles come out
            // black.
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D resultGraphics = result.createGraphics();

            for (Tile tile : allTiles) {

                progress.updateProgress(++workDone, workMax);

                BufferedImage fragment = SwingFXUtils.fromFXImage(cacheService.getTileImage(tile.getFile()), null);
                if (fragment != null) {
                    // Pixel points are shifted by the minimum so the top-left tile lands at 0,0.
                    resultGraphics.drawImage(fragment, (int)(tile.getPixelPoint().getX() - minX), (int)(tile.getPixelPoint().getY() - minY), Constants.TILE_SIZE, Constants.TILE_SIZE, null);
                }
            }

            ImageIO.write(result, "png", resultFile);

            return true;

        } catch (Exception e) {
            log.error("Failed to stitch layers", e);
            return false;
        }
    }

}
