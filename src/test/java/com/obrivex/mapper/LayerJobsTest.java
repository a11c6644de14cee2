/*
 * Checks the layer commands, each run through MapperModel's handlers on the FX thread via fx, with
 * settle after the ones that start background tasks. Tests build session folders of a few tiles
 * under data and add them as layers at a spot chosen by goTo. They then select the layers and
 * check the session list, tile counts, folders on disk and the undo history. Removal is staged:
 * the handler only takes the layer off the map, and ActionManager.flush is what deletes folders,
 * so undo can still bring the layer back before a flush.
 */
package com.obrivex.mapper;

import static com.obrivex.mapper.TestApp.addLayer;
import static com.obrivex.mapper.TestApp.bean;
import static com.obrivex.mapper.TestApp.fx;
import static com.obrivex.mapper.TestApp.goTo;
import static com.obrivex.mapper.TestApp.select;
import static com.obrivex.mapper.TestApp.sessionFolder;
import static com.obrivex.mapper.TestApp.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.action.AddAllLayersAction;
import com.obrivex.mapper.core.bean.ActionManager;
import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.CaveLevel;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.model.MapperModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layer commands, run through the model as the toolbar runs them.
 */
class LayerJobsTest {

    private static MapperModel model;

    @BeforeAll
    static void start() {
        TestApp.start();
        model = bean(MapperModel.class);
    }


    @Test
    void addLayerCopiesItsTilesDrawsTheZoomLevelsAndPlacesItAtTheViewCentre() {
        goTo(1000, 0);
        File folder = sessionFolder("add", 0, 0, 1, 0, 0, 1);
        Layer layer = addLayer(folder);

        assertTrue(model.getSessionList().contains(layer));
        // Z1 holds a copy of each of the three session tiles.
        assertEquals(3, new File(layer.getFolder(), "Z1").list().length);
        for (Zoom zoom : Zoom.getAllowedLevels()) {
            // At every allowed zoom except Z1, the three tiles make up a single tile, each with a
            // file written on disk.
            assertEquals(zoom == Zoom.Z1 ? 3 : 1, layer.getTileList(zoom).size(), zoom.toString());
            layer.getTileList(zoom).forEach(tile -> assertTrue(tile.getFile().isFile()));
        }
        // 8 matches the outer tile sides of the L of three tiles: 12 sides, less the 2 inner sides
        // counted from both tiles.
        assertEquals(8, layer.getSelection().size());
        // The new layer is placed so that its centre tile is the view's centre tile.
        assertEquals(model.getViewport().getWorldCenterPoint(), Utils.getLayerCenterPoint(layer));

        // the same folder again, and an empty one, add nothing
        File empty = new File("data", "empty");
        empty.mkdirs();
        // Adding a folder that is already a layer, or a folder with no tiles, returns null.
        assertNull(addLayer(folder));
        assertNull(addLayer(empty));
    }

    @Test
    void addAllMakesALayerOfEachSubfolderInOneUndoStep() {
        goTo(1100, 0);
        File parent = new File("data", "all");
        sessionFolder("all/one", 0, 0, 1, 0);
        sessionFolder("all/two", 0, 0, 0, 1);
        LayerService layerService = bean(LayerService.class);
        List<Layer> added = new ArrayList<>();
        fx(() -> model.buildAndRunTask("Adding layers", task -> {
            // The action is queued before the loop and is handed the added list itself, so the
            // layers appended afterwards are what its single undo and redo act on.
            bean(ActionManager.class).putActionInQueue(new AddAllLayersAction(layerService, added));
            for (File folder : parent.listFiles()) {
                // addSessionLayer returns null for a folder it does not add, and the check skips
                // such folders.
                Layer layer = layerService.addSessionLayer(task, folder, model.getViewport());
                if (layer != null) {
                    added.add(layer);
                }
            }
        }));
        settle();

        assertEquals(2, added.size());
        assertTrue(model.getSessionList().containsAll(added));
        // One undo takes both layers off, and one redo brings both back.
        fx(() -> model.handleUndoAction(null));
        assertTrue(added.stream().noneMatch(model.getSessionList()::contains));
        fx(() -> model.handleRedoAction(null));
        assertTrue(model.getSessionList().containsAll(added));
    }

    @Test
    void removeTakesTheLayersOffTheMapAndDeletesTheirFoldersAtFlush() {
        goTo(1200, 0);
        File session = sessionFolder("remove", 0, 0, 1, 0);
        Layer layer = addLayer(session);
        select(layer);
        fx(() -> model.handleRemoveLayer(null));
        settle();
        assertFalse(model.getSessionList().contains(layer));
        // The layer's own folder outlives the removal until flush, so undo can restore the layer.
        assertTrue(layer.getFolder().exists());

        fx(() -> model.handleUndoAction(null));
        assertTrue(model.getSessionList().contains(layer));
        fx(() -> model.handleRedoAction(null));
        // A flush with the removal current deletes the layer's folder but leaves the session
        // folder its tiles were copied from.
        bean(ActionManager.class).flush();

        assertFalse(layer.getFolder().exists());
        assertFalse(bean(ProjectService.class).getFullSessionList().contains(layer));
        assertTrue(session.exists());
    }

    @Test
    void removeSessionAlsoDeletesTheSessionFolderAtFlush() {
        goTo(1300, 0);
        File session = sessionFolder("removeSession", 0, 0, 1, 0);
        Layer layer = addLayer(session);
        select(layer);
        // Staged like plain removal, except that flush also deletes the session folder.
        fx(() -> model.handleRemoveLayerWithSession(null));
        settle();
        assertFalse(model.getSessionList().contains(layer));
        assertTrue(session.exists());

        bean(ActionManager.class).flush();
        assertFalse(layer.getFolder().exists());
        assertFalse(session.exists());
    }

    @Test
    void refreshCopiesNewTilesOfTheSessionFolderAndIsUndoable() {
        goTo(1400, 0);
        File session = sessionFolder("refresh", 0, 0, 1, 0);
        Layer layer = addLayer(session);
        // A tile added to the session folder after the layer was made; reload copies it in.
        TestApp.tile(new File(session, "tile_2_0.png"), 0x123456);
        select(layer);
        fx(() -> model.handleReloadLayer(null));
        settle();

        // 3 is the first two tiles plus tile_2_0, and Z2 now has two tiles instead of one; undo
        // sets both counts back.
        assertEquals(3, layer.getTileCount());
        assertEquals(2, layer.getTileList(Zoom.Z2).size());
        fx(() -> model.handleUndoAction(null));
        assertEquals(2, layer.getTileCount());
        assertEquals(1, layer.getTileList(Zoom.Z2).size());
    }

    @Test
    void undoAndRedoButtonsAndShortcutsFollowTheHistory() {
        goTo(1500, 0);
        Button undo = toolbarButton("Undo last action (Ctrl+Z)");
        Button redo = toolbarButton("Redo last action (Ctrl+Y)");
        Layer layer = addLayer(sessionFolder("undo", 0, 0, 1, 0));
        fx(() -> model.refresh());
        // isDisable reads the button's own flag, which follows the history: one action to undo,
        // nothing to redo.
        assertFalse(undo.isDisable());
        assertTrue(redo.isDisable());

        // the toolbar, and so its shortcuts, wait while tasks run
        long end = System.currentTimeMillis() + 5000;
        // isDisabled is also true while the parent toolbar is disabled during tasks, so the loop
        // waits for that to clear before the shortcuts can act.
        while (undo.isDisabled() && System.currentTimeMillis() < end) {
            TestApp.sleep(50);
        }
        // The flags after the key code are shift, control, alt and meta, so this is Ctrl+Z fired
        // at the scene root.
        fx(() -> TestApp.stage().getScene().getRoot().fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false)));
        assertFalse(model.getSessionList().contains(layer));
        assertFalse(redo.isDisable());
        fx(() -> TestApp.stage().getScene().getRoot().fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Y, false, true, false, false)));
        assertTrue(model.getSessionList().contains(layer));
        // Redo is disabled again because the one undone action has been redone.
        assertTrue(redo.isDisable());
    }

    private static Button toolbarButton(String tooltip) {
        return fx(() -> TestApp.nodes(TestApp.stage().getScene().getRoot(), Button.class).stream()
                .filter(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()))
                .findFirst().orElseThrow());
    }

    @Test
    void moveToFrontAndBackgroundChangeDrawAndHitOrder() {
        goTo(1600, 0);
        Layer first = addLayer(sessionFolder("back", 0, 0, 1, 0));
        Layer second = addLayer(sessionFolder("front", 0, 0, 1, 0));
        LayerService layerService = bean(LayerService.class);
        Tile tile = first.getDefaultTileList().get(0);
        // Middle of first's first tile in absolute pixels: the tile's pixel point, plus the
        // layer's pixel offset, plus 50 each way. Both layers were added at the same spot with the
        // same tiles, so the point lies in both.
        Point2D point = tile.getPixelPoint().add(first.getPixelIncrement()).add(50, 50);
        // The layer added later is hit first.
        assertSame(second, layerService.lookupSessionLayerTile(point).getSessionLayer());

        select(second);
        fx(() -> model.handleMoveLayerToBackground(null));
        assertNotEquals(second, layerService.lookupSessionLayerTile(point).getSessionLayer());
        // Sending a layer to the background puts it at index 0 of the session list; bringing it to
        // the front puts it at the last index.
        assertSame(second, model.getSessionList().get(0));

        fx(() -> model.handleMoveLayerToFront(null));
        assertSame(second, layerService.lookupSessionLayerTile(point).getSessionLayer());
        List<Layer> sessions = model.getSessionList();
        assertSame(second, sessions.get(sessions.size() - 1));
    }

    @Test
    void mergePutsTheTilesIntoTheGlobalLayerAndIsUndoable() {
        goTo(1700, 0);
        // The cave layer is global and kept across tests, so its tile count is checked relative to
        // its count before the merge.
        Layer cave = bean(ProjectService.class).getCave(CaveLevel.L3);
        int before = cave.getTileCount();
        Layer layer = addLayer(sessionFolder("merge", 0, 0, 1, 0));
        // The absolute tile point is the session tile point plus the layer's increment; that is
        // where the merged tile must sit in the cave layer.
        Point2D absolute = layer.getDefaultTileList().get(0).getPoint().add(layer.getIncrement());
        select(layer);
        fx(() -> model.handleMergeLayerWith(cave));
        settle();

        assertEquals(before + 2, cave.getTileCount());
        assertTrue(cave.getTileByPoint(Zoom.Z1, absolute).getFile().isFile());
        // Merging consumes the session layer, and undo restores both the cave's count and the
        // layer.
        assertFalse(model.getSessionList().contains(layer));

        fx(() -> model.handleUndoAction(null));
        assertEquals(before, cave.getTileCount());
        assertTrue(model.getSessionList().contains(layer));
    }

    @Test
    void findMatchesMovesTheLayerOntoItsTwinTileOrSaysNone() throws Exception {
        goTo(1800, 0);
        Layer fixed = addLayer(sessionFolder("matchFixed", 0, 0, 1, 0, 2, 0));
        goTo(1850, 50);
        File movingFolder = sessionFolder("matchMoving", 0, 0, 0, 1);
        // moving's tile_1_1 is a byte copy of fixed's tile_2_0, the twin the search should find.
        Files.copy(new File("data/matchFixed/tile_2_0.png").toPath(), new File(movingFolder, "tile_1_1.png").toPath());
        Layer moving = addLayer(movingFolder);

        select(moving);
        fx(() -> model.handleFindMatches(null));
        settle();
        Point2D twin = new Point2D(2, 0).add(fixed.getIncrement());
        // After the search, moving's tile (1,1) in absolute tiles lands on fixed's tile (2,0).
        assertEquals(twin, new Point2D(1, 1).add(moving.getIncrement()));

        goTo(1900, 100);
        Layer alone = addLayer(sessionFolder("matchNone", 0, 0, 1, 0));
        Point2D increment = alone.getIncrement();
        select(alone);
        fx(() -> model.handleFindMatches(null));
        settle();
        // With no twin, the layer stays where it was and the No matches label appears.
        assertEquals(increment, alone.getIncrement());
        assertTrue(fx(() -> TestApp.nodes(TestApp.stage().getScene().getRoot(), Label.class).stream()
                .anyMatch(label -> "No matches found.".equals(label.getText()))));
    }

    @Test
    void focusLayerCentresTheMapOnIt() {
        goTo(2000, 0);
        Layer layer = addLayer(sessionFolder("focus", 0, 0, 1, 0, 2, 0));
        // The view is moved far away first, so the focus command has to move it back.
        goTo(-500, -500);
        select(layer);
        fx(() -> model.handleFocusLayer(null));
        Point2D centre = model.getViewport().getPoint()
                .add(model.getViewport().getWidth() / 2, model.getViewport().getHeight() / 2);
        assertEquals(Utils.getLayerCenterPixelPoint(layer), centre);
    }

    @Test
    void visibilityTogglesThroughPartlyAndNoneOrIsSetDirectly() {
        goTo(2100, 0);
        Layer layer = addLayer(sessionFolder("visibility", 0, 0, 1, 0));
        select(layer);
        // The cast picks the ActionEvent overload, which steps to the next visibility; the
        // Visibility overload sets one directly.
        fx(() -> model.handleToggleVisibility((javafx.event.ActionEvent) null));
        assertEquals(Visibility.PARTLY, layer.getVisibility());
        fx(() -> model.handleToggleVisibility((javafx.event.ActionEvent) null));
        assertEquals(Visibility.NONE, layer.getVisibility());
        assertFalse(layer.isVisible());
        fx(() -> model.handleToggleVisibility(Visibility.FULL));
        assertEquals(Visibility.FULL, layer.getVisibility());
    }
}
