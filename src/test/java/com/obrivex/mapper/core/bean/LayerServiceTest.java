/*
 * Runs LayerService inside the program TestApp started, on tile folders the tests write under
 * data. Each test first moves the view to its own x. Results are read as pixel colours from tile
 * files and compared with the source files, since the colours come from TestApp's shared counter
 * rather than fixed values.
 */
package com.obrivex.mapper.core.bean;

import static com.obrivex.mapper.TestApp.addLayer;
import static com.obrivex.mapper.TestApp.bean;
import static com.obrivex.mapper.TestApp.fx;
import static com.obrivex.mapper.TestApp.goTo;
import static com.obrivex.mapper.TestApp.select;
import static com.obrivex.mapper.TestApp.sessionFolder;
import static com.obrivex.mapper.TestApp.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.TestApp;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.CaveLevel;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.multithreading.UITask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javafx.geometry.Point2D;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LayerServiceTest {

    private static MapperModel model;
    private static LayerService layerService;

    @BeforeAll
    static void start() {
        TestApp.start();
        model = bean(MapperModel.class);
        layerService = bean(LayerService.class);
    }


    /**
     * A task with an empty call(), passed where the service methods take a task.
     */
    private static UITask<Void> progress() {
        return new UITask<>() {
            @Override
            protected Void call() {
                return null;
            }
        };
    }

    /**
     * Decodes the whole file for one pixel. The value comes back as ARGB, with alpha in the top
     * byte.
     */
    private static int rgb(File file, int x, int y) throws Exception {
        return ImageIO.read(file).getRGB(x, y);
    }

    @Test
    void updateSessionLayerImportsOnlyTilesItDoesNotHaveYet() {
        goTo(6000, 0);
        File session = sessionFolder("update", 0, 0, 1, 0);
        Layer layer = addLayer(session);
        Layer nothing = new Layer();
        // Right after adding, the folder has no tile the layer lacks, so nothing gets no tiles.
        layerService.updateSessionLayer(progress(), layer, nothing, new Layer());
        assertEquals(0, nothing.getTileCount());

        TestApp.tile(new File(session, "tile_5_5.png"), 0xabcdef);
        Layer added = new Layer();
        layerService.updateSessionLayer(progress(), layer, added, new Layer());
        assertEquals(1, added.getTileCount());
        assertEquals(new Point2D(5, 5), added.getDefaultTileList().get(0).getPoint());
        // The layer grows from its two original tiles to three.
        assertEquals(3, layer.getTileCount());
    }

    @Test
    void eachZoomLevelIsDrawnFromTheLevelBelow() throws Exception {
        goTo(6100, 0);
        File session = sessionFolder("zoomLevels", 0, 0, 1, 0, 0, 1, 1, 1);
        Layer layer = addLayer(session);
        File z2 = layer.getTileByPoint(Zoom.Z2, new Point2D(0, 0)).getFile();
        // At Z2 each 100-pixel source tile fills a 50 by 50 quarter. Pixel (25, 25) is the middle
        // of tile_0_0's quarter, and (75, 75) the middle of tile_1_1's.
        assertEquals(rgb(new File(session, "tile_0_0.png"), 0, 0), rgb(z2, 25, 25));
        assertEquals(rgb(new File(session, "tile_1_0.png"), 0, 0), rgb(z2, 75, 25));
        assertEquals(rgb(new File(session, "tile_0_1.png"), 0, 0), rgb(z2, 25, 75));
        assertEquals(rgb(new File(session, "tile_1_1.png"), 0, 0), rgb(z2, 75, 75));

        BufferedImage z4 = ImageIO.read(layer.getTileByPoint(Zoom.Z4, new Point2D(0, 0)).getFile());
        // At Z4 a source tile shrinks to 25 pixels, so tile_1_1 covers 25 to 49 and (37, 37) lies
        // inside it. (75, 75) lies past all four tiles and is fully transparent.
        assertEquals(rgb(new File(session, "tile_1_1.png"), 0, 0), z4.getRGB(37, 37));
        assertEquals(0, z4.getRGB(75, 75) >>> 24);
        assertTrue(layer.getTileByPoint(Zoom.Z16, new Point2D(0, 0)).getFile().isFile());
    }

    @Test
    void mergeKeepsOrOverwritesTheGlobalTileAndUndoRestoresIt() throws Exception {
        goTo(6200, 0);
        ProjectService projectService = bean(ProjectService.class);
        Layer cave = projectService.getCave(CaveLevel.L4);
        Layer first = addLayer(sessionFolder("mergeFirst", 0, 0, 1, 0));
        Layer second = addLayer(sessionFolder("mergeSecond", 0, 0, 1, 0));
        // The global point where first's tile_0_0 lands: its tile point plus the layer's
        // increment.
        Point2D point = new Point2D(0, 0).add(first.getIncrement());
        int firstColour = rgb(new File("data/mergeFirst/tile_0_0.png"), 0, 0);
        int secondColour = rgb(new File("data/mergeSecond/tile_0_0.png"), 0, 0);

        select(first);
        fx(() -> model.handleMergeLayerWith(cave));
        settle();
        select(second);
        fx(() -> model.handleMergeLayerWith(cave));
        settle();
        // With overwrite off, merging second leaves first's tile in place.
        assertEquals(firstColour, rgb(cave.getTileByPoint(Zoom.Z1, point).getFile(), 0, 0));
        fx(() -> model.handleUndoAction(null));

        // The finally resets the flag even if the merge fails, since the project service is shared
        // by every later test.
        projectService.setOverwriteOnMerge(true);
        try {
            select(second);
            fx(() -> model.handleMergeLayerWith(cave));
            settle();
        } finally {
            projectService.setOverwriteOnMerge(false);
        }
        assertEquals(secondColour, rgb(cave.getTileByPoint(Zoom.Z1, point).getFile(), 0, 0));
        // above is the Z2 tile holding point. The offset of point within it, times 50 plus 25, is
        // the middle of its quarter, so an offset of 1 gives 75.
        Point2D above = Utils.adjustPointToZoomLevel(point, Zoom.Z2);
        assertEquals(secondColour, rgb(cave.getTileByPoint(Zoom.Z2, above).getFile(),
                (int) (point.getX() - above.getX()) * 50 + 25, (int) (point.getY() - above.getY()) * 50 + 25));

        fx(() -> model.handleUndoAction(null));
        // Undoing the overwriting merge brings back first's colour, and the tile file still
        // exists.
        assertEquals(firstColour, rgb(cave.getTileByPoint(Zoom.Z1, point).getFile(), 0, 0));
        assertTrue(Files.exists(cave.getTileByPoint(Zoom.Z1, point).getFile().toPath()));

        // Two overlapping layers merged in one step: undo puts back the tile that was there.
        Layer third = addLayer(sessionFolder("mergeThird", 0, 0, 1, 0));
        projectService.setOverwriteOnMerge(true);
        try {
            select(second, third);
            fx(() -> model.handleMergeLayerWith(cave));
            settle();
        } finally {
            projectService.setOverwriteOnMerge(false);
        }
        assertEquals(rgb(new File("data/mergeThird/tile_0_0.png"), 0, 0), rgb(cave.getTileByPoint(Zoom.Z1, point).getFile(), 0, 0));
        fx(() -> model.handleUndoAction(null));
        assertEquals(firstColour, rgb(cave.getTileByPoint(Zoom.Z1, point).getFile(), 0, 0));
    }
}
