/*
 * Drives the shown window as a user would: toolbar buttons, dialogs, mouse and scroll events fired
 * at the map canvas, the marker popup and pane, the settings dialog and the task status bar. Reads
 * and writes of FX state go through fx. Handlers that open a dialog are started with
 * Platform.runLater, so the test thread stays free to find and answer the dialog. The geometry
 * checks work at Z1, where a canvas pixel is one absolute pixel once the view's top-left is added,
 * and a tile point converts to pixels at 100 per tile.
 */
package com.obrivex.mapper;

import static com.obrivex.mapper.TestApp.addLayer;
import static com.obrivex.mapper.TestApp.bean;
import static com.obrivex.mapper.TestApp.fx;
import static com.obrivex.mapper.TestApp.goTo;
import static com.obrivex.mapper.TestApp.mouse;
import static com.obrivex.mapper.TestApp.nodes;
import static com.obrivex.mapper.TestApp.select;
import static com.obrivex.mapper.TestApp.sessionFolder;
import static com.obrivex.mapper.TestApp.sleep;
import static com.obrivex.mapper.TestApp.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.extras.CanvasPane;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.multithreading.TaskManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.StatusBar;
import org.controlsfx.control.TaskProgressView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window, the map and the dialogs, driven as a user does.
 */
class MapJobsTest {

    private static MapperModel model;
    private static Parent root;

    @BeforeAll
    static void start() {
        TestApp.start();
        model = bean(MapperModel.class);
        root = TestApp.stage().getScene().getRoot();
    }


    /**
     * Centre of the view in absolute pixels: the top-left plus half the width and height.
     */
    private static Point2D viewCentre() {
        return model.getViewport().getPoint().add(model.getViewport().getWidth() / 2, model.getViewport().getHeight() / 2);
    }

    /**
     * Polls the condition on the FX thread every 50 ms for up to 10 seconds, then asserts it once
     * more, so a timeout fails the test.
     */
    private static void waitFor(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!fx(condition::get) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertTrue(fx(condition::get));
    }

    /**
     * First node of the type under the window root that passes the test; it throws
     * NoSuchElementException when there is none.
     */
    private static <T extends Node> T node(Class<T> type, java.util.function.Predicate<T> test) {
        return fx(() -> nodes(root, type).stream().filter(test).findFirst().orElseThrow());
    }

    @Test
    void startShowsToolbarMapSideButtonsAndTheFoldersWithNothingRunning() {
        assertTrue(TestApp.stage().isShowing());
        ToolBar toolBar = node(ToolBar.class, t -> true);
        // Only Buttons are counted, so separators and other toolbar items are left out.
        assertEquals(17, toolBar.getItems().stream().filter(item -> item instanceof Button).count());
        List<String> sides = fx(() -> nodes(root, ToggleButton.class).stream()
                .filter(b -> b.getStyleClass().contains("side-bar-button")).map(ToggleButton::getText)
                .collect(Collectors.toList()));
        // The side-bar toggles are told apart from other toggles by the side-bar-button style
        // class.
        assertEquals(List.of("Layers", "Markers"), sides);

        // Waits out the start-up tasks, then checks that the status bar is empty and the toolbar
        // is enabled.
        TestApp.settle();
        sleep(1200);
        StatusBar statusBar = node(StatusBar.class, s -> true);
        assertEquals("", fx(statusBar::getText));
        assertFalse(toolBar.isDisabled());

        Button remove = node(Button.class, b -> b.getTooltip() != null && b.getTooltip().getText().startsWith("Remove layers (Del)"));
        // With nothing selected, Remove must be disabled.
        fx(() -> model.clearSelection());
        assertTrue(remove.isDisable());

        CanvasPane canvas = TestApp.canvas();
        assertTrue(canvas.getWidth() > 100);
        // The bound canvas takes the pane's width, and its height equals the parent region's
        // height, so the pane fills that region.
        assertEquals(canvas.getWidth(), canvas.getCanvas().getWidth());
        assertEquals(((javafx.scene.layout.Region) canvas.getParent()).getHeight(), canvas.getCanvas().getHeight());
        // The viewport width is absolute: the canvas width times the zoom value, so a value of 2
        // would make an 800-pixel canvas cover 1600 pixels.
        assertEquals(canvas.getWidth() * model.getCurrentZoom().getValue(), model.getViewport().getWidth());

        // A sample of the zoom and cave-level folders found under project after start-up.
        for (String folder : new String[] {"base/Z1", "base/Z16", "cave/level1/Z8", "cave/level4/Z2"}) {
            assertTrue(new File("project", folder).isDirectory(), folder);
        }
    }

    @Test
    void gotoCentresTheMapOnTheEnteredTile() {
        // Uses runLater, not fx, because the handler waits on its dialog; answerDialog then types
        // 7 for x and -3 for y.
        Platform.runLater(() -> model.handleGotoPoint(null));
        TestApp.answerDialog("Enter point", "7", "-3");
        // Tile (7, -3) at 100 pixels per tile puts the view's centre on (700, -300).
        waitFor(() -> viewCentre().equals(new Point2D(700, -300)));
    }

    @Test
    void enterPointDisablesOkOnANonInteger() {
        Point2D before = model.getViewport().getPoint();
        Platform.runLater(() -> model.handleGotoPoint(null));
        Window dialog = window("Enter point");
        fx(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            TextField x = nodes(pane, TextField.class).get(0);
            Node ok = pane.lookupButton(ButtonType.OK);
            // A non-integer disables OK, and an integer enables it again.
            x.setText("1.5");
            assertTrue(ok.isDisabled());
            x.setText("4");
            assertFalse(ok.isDisabled());
            ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
        });
        // Waits for the FX queue to run past the cancel before checking that the view did not
        // move.
        fx(() -> null);
        assertEquals(before, model.getViewport().getPoint());
    }

    @Test
    void moveToPointPutsTheSelectedLayersCentreThere() {
        goTo(3000, 3000);
        Layer layer = addLayer(sessionFolder("moveToPoint", 0, 0, 1, 0, 0, 1));
        select(layer);
        Platform.runLater(() -> model.handleMoveLayerToPoint(null));
        TestApp.answerDialog("Enter point", "30", "40");
        // The layer's centre tile, in tile units, must be the entered point.
        waitFor(() -> Utils.getLayerCenterPoint(layer).equals(new Point2D(30, 40)));
    }

    @Test
    void mouseOnTheMapPansZoomsSelectsAndMovesLayers() {
        goTo(3100, 0);
        Layer first = addLayer(sessionFolder("mouseFirst", 0, 0, 1, 0));
        Layer second = addLayer(sessionFolder("mouseSecond", 0, 0, 1, 0));
        // Moved two rows down, so the layers do not overlap and each click hits only one of them.
        fx(() -> second.moveLayer(new Point2D(0, 2)));
        fx(() -> model.clearSelection());
        assertEquals(Zoom.Z1, model.getCurrentZoom());

        Point2D before = model.getViewport().getPoint();
        // A middle-button drag from (300,300) to (250,280) pans the view by (50,20) at Z1:
        // dragging left and up moves the view right and down.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 300, 300, false);
        mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.MIDDLE, 250, 280, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.MIDDLE, 250, 280, false);
        assertEquals(before.add(50, 20), model.getViewport().getPoint());

        Point2D onFirst = onCanvas(first);
        // A plain press on first selects it alone.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, onFirst.getX(), onFirst.getY(), false);
        assertEquals(List.of(first), model.getSelectedLayers());
        // Both layers started at the same x increment, so the difference is first's move: 150
        // pixels at Z1 end as one whole tile.
        mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, onFirst.getX() + 150, onFirst.getY(), false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, onFirst.getX() + 150, onFirst.getY(), false);
        assertEquals(1, first.getIncrement().getX() - second.getIncrement().getX());

        Point2D onSecond = onCanvas(second);
        // With the last argument true, clicking second adds it to the selection after first.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, onSecond.getX(), onSecond.getY(), true);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, onSecond.getX(), onSecond.getY(), true);
        assertEquals(List.of(first, second), model.getSelectedLayers());

        // A negative wheel delta steps to Z2, and a positive one steps back to Z1.
        scroll(-40);
        assertEquals(Zoom.Z2, model.getCurrentZoom());
        scroll(40);
        assertEquals(Zoom.Z1, model.getCurrentZoom());

        CanvasPane canvas = TestApp.canvas();
        // A context-menu request on the canvas opens a menu whose first item is Add.
        fx(() -> canvas.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 10, 10, 10, 10, false, null)));
        ContextMenu menu = fx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow());
        assertEquals("Add", menu.getItems().get(0).getText());
        fx(menu::hide);
    }

    private static Point2D onCanvas(Layer layer) {
        // Canvas point of the middle of the layer's first tile, converted with the current zoom
        // and view.
        return Utils.getPointOnCanvas(layer, layer.getDefaultTileList().get(0).getPixelPoint().add(50, 50),
                model.getCurrentZoom(), model.getViewport());
    }

    private static void scroll(double deltaY) {
        CanvasPane canvas = TestApp.canvas();
        // deltaY and totalDeltaY carry the amount, the text units are NONE, and the pick result
        // targets the canvas at (200,200).
        fx(() -> canvas.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 200, 200, 200, 200,
                false, false, false, false, false, false, 0, deltaY, 0, deltaY,
                ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0,
                new PickResult(canvas, new Point3D(200, 200, 0), 0))));
    }

    @Test
    void addMarkerPlacesItAndItsPopupEditsOrRemovesItWhileDragMovesItUnlessLocked() {
        goTo(3200, 0);
        MarkerService markerService = bean(MarkerService.class);
        // Turns on marker-adding mode, in which the next primary click places a marker.
        fx(() -> model.handleAddMarker(null));
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 200, 200, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 200, 200, false);
        List<Marker> markers = markerService.getMarkerList();
        // The new marker is last in the list, placed at the clicked canvas point converted to
        // absolute pixels.
        Marker marker = markers.get(markers.size() - 1);
        assertEquals(Utils.convertCanvasPointToAbsolutePoint(new Point2D(200, 200), Zoom.Z1, model.getViewport()),
                marker.getPixelPoint());

        // Clicking the marker again opens its editor popup.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 200, 200, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 200, 200, false);
        PopOver popOver = fx(() -> (PopOver) Window.getWindows().stream()
                .filter(w -> w instanceof PopOver && w.isShowing()).findFirst().orElseThrow());
        Parent editor = (Parent) popOver.getContentNode();
        fx(() -> {
            List<TextField> fields = nodes(editor, TextField.class);
            // The essence field refuses letters, keeping 0, but takes a negative integer.
            fields.get(0).setText("abc");
            assertEquals("0", marker.getEssence());
            fields.get(0).setText("-123");
            assertEquals("-123", marker.getEssence());
            // The third field refuses 12345, so vitality stays 0.
            fields.get(2).setText("12345");
            assertEquals("0", marker.getVitality());
            // The comment is cut to 255 of the 300 characters typed.
            nodes(editor, TextArea.class).get(0).setText("c".repeat(300));
            assertEquals(255, marker.getComment().length());
        });
        // A right click elsewhere closes the popup, and the sleeps give it time to hide.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 400, 400, false);
        sleep(300);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 400, 400, false);
        sleep(300);
        assertFalse(fx(popOver::isShowing));

        // A drag that starts on the marker moves it to the release point, in absolute pixels.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 200, 200, false);
        mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 220, 210, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 220, 210, false);
        Point2D moved = Utils.convertCanvasPointToAbsolutePoint(new Point2D(220, 210), Zoom.Z1, model.getViewport());
        assertEquals(moved, marker.getPixelPoint());

        CheckBox lock = node(CheckBox.class, c -> "Lock markers".equals(c.getText()));
        // Locked markers ignore the same drag; the lock is cleared before the check so it does not
        // carry over to later tests.
        fx(() -> lock.setSelected(true));
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 220, 210, false);
        mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 260, 260, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 260, 260, false);
        fx(() -> lock.setSelected(false));
        assertEquals(moved, marker.getPixelPoint());

        // Reopens the editor, whose Remove button deletes the marker.
        mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 220, 210, false);
        mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 220, 210, false);
        fx(() -> nodes(editor, Button.class).stream().filter(b -> "Remove".equals(b.getText())).findFirst().orElseThrow().fire());
        assertFalse(markerService.getMarkerList().contains(marker));
    }

    @Test
    void markersPaneFiltersSortsAndFocusesTheMap() {
        MarkerService markerService = bean(MarkerService.class);
        // Far-off points and the shared comment pane19 keep these three apart from other markers.
        Marker clay3 = marker(markerService, "Clay", "3", new Point2D(-7000, 100));
        Marker soil9 = marker(markerService, "Soil", "9", new Point2D(-7100, 200));
        Marker clay5 = marker(markerService, "Clay", "5", new Point2D(-7200, 300));
        ToggleButton markersButton = node(ToggleButton.class, b -> "Markers".equals(b.getText()));
        fx(() -> markersButton.setSelected(true));
        try {
            TextField filter = node(TextField.class, f -> "Filter".equals(f.getPromptText()));
            @SuppressWarnings("unchecked")
            ListView<Marker> list = node(ListView.class, l -> l.getParent() == filter.getParent());
            // The filter matches on the comment, leaving the three in insertion order.
            fx(() -> filter.setText("pane19"));
            assertEquals(List.of(clay3, soil9, clay5), fx(() -> List.copyOf(list.getItems())));

            // each press of a sort button goes none, ascending, descending, none
            Button essence = sortButton("Essence");
            // The sort arrow is the button's sibling at index 1.
            Node arrow = fx(() -> essence.getParent().getChildrenUnmodifiable().get(1));
            // Ascending by essence gives 3, 5, 9, with the arrow shown at 180 degrees.
            fx(essence::fire);
            assertEquals(List.of(clay3, clay5, soil9), fx(() -> List.copyOf(list.getItems())));
            assertTrue(arrow.isVisible());
            assertEquals(180, arrow.getRotate());
            // Descending gives 9, 5, 3 and turns the arrow to 0; the third press hides it.
            fx(essence::fire);
            assertEquals(List.of(soil9, clay5, clay3), fx(() -> List.copyOf(list.getItems())));
            assertEquals(0, arrow.getRotate());
            fx(essence::fire);
            assertFalse(arrow.isVisible());

            // the name comes first, then the essence
            fx(sortButton("Name")::fire);
            fx(essence::fire);
            fx(essence::fire);
            // Name ascending, then essence descending: Clay 5, Clay 3, then Soil 9.
            assertEquals(List.of(clay5, clay3, soil9), fx(() -> List.copyOf(list.getItems())));
            fx(sortButton("Clear sorting")::fire);

            fx(() -> list.getSelectionModel().select(clay3));
            // A primary click with a click count of 2 centres the map on the selected marker.
            fx(() -> list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
                    false, false, false, false, false, false, false, false, false, true, null)));
            assertEquals(clay3.getPixelPoint(), viewCentre());
        } finally {
            // The pane is closed and the markers are removed even when a check fails.
            fx(() -> markersButton.setSelected(false));
            List.of(clay3, soil9, clay5).forEach(markerService::removeMarker);
        }
    }

    private static Button sortButton(String text) {
        return node(Button.class, b -> text.equals(b.getText()));
    }

    private static Marker marker(MarkerService markerService, String type, String essence, Point2D point) {
        Marker marker = new Marker(point);
        marker.setType(markerService.getMarkerTypeMap().get(type));
        marker.setEssence(essence);
        marker.setComment("pane19");
        markerService.addMarker(marker);
        return marker;
    }

    @Test
    void settingsClampTypedOpacityAndKeepTheSmallLayerCountOnBadInput() {
        ProjectService projectService = bean(ProjectService.class);
        int count = projectService.getSettings().getTileCountOfSmallLayers();
        DialogPane pane = openSettings();
        fx(() -> {
            TextField opacity = nodes(pane, TextField.class).get(0);
            // Typed opacity is committed by the ActionEvent and clamped: 150 gives 1.0, -3 gives
            // 0.0, and 40 is read as a percentage, giving 0.4.
            opacity.setText("150");
            opacity.fireEvent(new ActionEvent());
            assertEquals(1.0, projectService.getPartlyOpacity());
            opacity.setText("-3");
            opacity.fireEvent(new ActionEvent());
            assertEquals(0.0, projectService.getPartlyOpacity());
            opacity.setText("40");
            opacity.fireEvent(new ActionEvent());
            assertEquals(0.4, projectService.getPartlyOpacity(), 1e-9);
            // A non-number in the small-layer count is dropped on Close, leaving the count as it
            // was.
            nodes(pane, TextField.class).get(2).setText("abc");
            ((Button) pane.lookupButton(ButtonType.CLOSE)).fire();
        });
        assertEquals(count, projectService.getSettings().getTileCountOfSmallLayers());

        DialogPane again = openSettings();
        fx(() -> {
            // A valid number is applied on Close.
            nodes(again, TextField.class).get(2).setText(String.valueOf(count + 1));
            ((Button) again.lookupButton(ButtonType.CLOSE)).fire();
        });
        assertEquals(count + 1, projectService.getSettings().getTileCountOfSmallLayers());
        // Put back so other tests see the old count.
        projectService.getSettings().setTileCountOfSmallLayers(count);
    }

    private static DialogPane openSettings() {
        // Uses runLater so the test thread can wait for the Settings window.
        Platform.runLater(() -> model.handleOpenSettings(null));
        return (DialogPane) fx(() -> window("Settings").getScene().getRoot());
    }

    @Test
    void statusBarShowsTheRunningTaskAndASecondOfTheSameTitleIsRefused() {
        // Waits for any earlier task, so this job runs alone.
        TestApp.settle();
        CountDownLatch release = new CountDownLatch(1);
        // Reports 1 of 4 done, shown as 0.25, then blocks on the latch until the test releases it.
        fx(() -> model.buildAndRunTask("Long job", task -> {
            task.updateProgress(1, 4);
            TestApp.await(release);
        }));
        // A second task with the same title is refused while the first runs, so the manager still
        // holds one task.
        fx(() -> model.buildAndRunTask("Long job", task -> { }));
        try {
            sleep(1200);
            StatusBar statusBar = node(StatusBar.class, s -> true);
            assertEquals("Long job", fx(statusBar::getText));
            assertEquals(0.25, fx(statusBar::getProgress));
            // The toolbar stays disabled while the task runs.
            assertTrue(node(ToolBar.class, t -> true).isDisabled());
            assertEquals(1, bean(TaskManager.class).getTasks().size());

            // The Task Manager button opens a popup whose root is a TaskProgressView listing the
            // one task.
            fx(node(Button.class, b -> "Task Manager".equals(b.getText()))::fire);
            PopupWindow popup = fx(() -> (PopupWindow) Window.getWindows().stream()
                    .filter(w -> w instanceof PopupWindow && w.isShowing()
                            && w.getScene().getRoot() instanceof TaskProgressView).findFirst().orElseThrow());
            assertEquals(1, ((TaskProgressView<?>) popup.getScene().getRoot()).getTasks().size());
            fx(popup::hide);
        } finally {
            // Released in finally, so the blocked task ends even when a check fails.
            release.countDown();
        }
        // Once the task ends, the status bar clears and the toolbar is enabled again.
        TestApp.settle();
        sleep(1200);
        assertEquals("", fx(node(StatusBar.class, s -> true)::getText));
        assertFalse(node(ToolBar.class, t -> true).isDisabled());
    }
}
