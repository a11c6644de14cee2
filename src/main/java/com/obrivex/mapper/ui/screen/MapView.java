/*
 * Draws the map on a canvas and turns mouse and wheel input into panning, zooming, layer moves and
 * marker edits. Positions come from the model's viewport and current zoom, whose value is the
 * number of map pixels per canvas pixel. The viewport's width and height are kept at the canvas
 * size times that value. Mouse handling runs as a small state machine in currentMoveMode: a press
 * picks the mode, drags act on it, and a release ends it. Almost every change ends in
 * refreshCanvas, which clears the canvas and repaints everything from the model.
 */
package com.obrivex.mapper.ui.screen;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.bean.CacheService;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.Edge;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.extras.CanvasPane;
import com.obrivex.mapper.ui.extras.MarkerView;
import com.obrivex.mapper.ui.model.CommandModel;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.common.Managed;
import com.obrivex.uiextension.common.Screen;

import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class MapView extends Screen {

    private static final Logger log = LogManager.getLogger(MapView.class);

    @Autowired
    private MapperModel mapperModel;
    @Autowired
    private CommandModel commandModel;
    @Autowired
    private CacheService cacheService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private MarkerService markerService;

    @FXML
    private StackPane canvasContainer;
    @FXML
    private CanvasPane canvas;
    @FXML
    private Slider zoomSlider;
    @FXML
    private Label debug;
    @FXML
    private CheckBox showGrid;
    @FXML
    private CheckBox showMarkers;
    @FXML
    private CheckBox lockMarkers;

    /**
     * Canvas point of the last press or drag event. Drag deltas are measured from it, so the press
     * handler must set it before any drag arrives.
     */
    private Point2D previousCanvasPoint;
    private Point2D previousStageSize;
    private MarkerView markerView;
    /**
     * Starts as null, which every == check treats like NONE until a press or changeMoveMode sets a
     * mode.
     */
    private MoveMode currentMoveMode;

    @Override
    protected void postScreenInit() {
        mapperModel.setMapView(this);

        debug.setVisible(false);

        previousStageSize = new Point2D(0.0, 0.0);

        markerView = new MarkerView(canvas, mapperModel::handleRemoveMarker, t -> mapperModel.refresh());

        // Any change in layer selection repaints the canvas, because selected session layers get
        // their edges outlined.
        mapperModel.registerLayerSelectionListener(o -> refresh());

        initializeZoomSlider();
        initializeCanvas();
        initializeOptionsPane();

        initializeCommands();

        // First paint, after the zoom, canvas listeners and viewport size are set up by the calls
        // above.
        refresh();

        mapperModel.buildAndRunTask(Constants.TASK_PLANNED_MAINTENANCE, projectService::plannedMaintenance);
    }

    private void initializeZoomSlider() {
        // Slider values are 1-based positions in Zoom.getAllowedLevels, so the level at index 2
        // shows as 3. changeZoom then writes the level back and sizes the viewport from it.
        zoomSlider.setValue(Zoom.getAllowedLevels().indexOf(getCurrentZoom()) + 1);
        changeZoom();
        zoomSlider.setOnMouseClicked(this::handleZoomSliderMouseClicked);
        // Registered as a filter on the whole stage, so the wheel zooms wherever it turns and the
        // filter sees the event during capture, before any node does.
        getScreenManager().getStage().addEventFilter(ScrollEvent.SCROLL, this::handleStageScroll);
    }

    private void initializeCanvas() {
        canvas.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Keeps the viewport in map pixels as the canvas resizes. For example, a canvas width
            // of 800 at zoom value 2 gives a viewport width of 1600.
            getViewport().setWidth(newValue.doubleValue() * getCurrentZoom().getValue());
            refreshCanvas();
        });
        canvas.heightProperty().addListener((observable, oldValue, newValue) -> {
            getViewport().setHeight(newValue.doubleValue() * getCurrentZoom().getValue());
            refreshCanvas();
        });
    }

    private void initializeOptionsPane() {
        showGrid.selectedProperty().addListener(observable -> refreshCanvas());
        showMarkers.selectedProperty().addListener(observable -> refreshCanvas());
    }

    private void initializeCommands() {
        ContextMenu contextMenu = commandModel.buildContextMenu();
        canvas.setOnContextMenuRequested(event -> {
            // A right-click while waiting to add a marker cancels that mode instead of opening the
            // menu.
            if (currentMoveMode == MoveMode.ADD_MARKER) {
                currentMoveMode = MoveMode.NONE;
            } else {
                contextMenu.show(getScreenManager().getStage(), event.getScreenX(), event.getScreenY());
            }
        });
        commandModel.fillToolbar();
    }

    @PreDestroy
    public void preDestroy() {
        mapperModel.setMapView(null);
    }

    public void refresh() {
        refreshCanvas();
    }

    private void refreshCanvas() {
        // Paint order sets the stacking: base first, then each session layer with its selection
        // outline right on top of it, then all caves above the session layers, then markers, with
        // the ruler last over everything.
        getGraphicsContext().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        drawLayer(mapperModel.getBase());
        for (Layer sessionLayer : mapperModel.getSessionList()) {
            drawLayer(sessionLayer);
            if (mapperModel.getSelectedLayers().contains(sessionLayer)) {
                drawSelection(sessionLayer);
            }
        }
        for (Layer cave : mapperModel.getCaveList()) {
            drawLayer(cave);
        }
        if (showMarkers.isSelected()) {
            drawMarkers();
        }
        drawRuler();
    }

    private void drawLayer(Layer layer) {
        if (!layer.isVisible()) return;
        // Only this layer's tiles use the partial opacity; the alpha is set back to 1.0 after the
        // loop so later drawing is opaque.
        if (Visibility.PARTLY.equals(layer.getVisibility())) {
            getGraphicsContext().setGlobalAlpha(projectService.getPartlyOpacity());
        }
        for (Tile tile : layer.getTileList(getCurrentZoom())) {
            Point2D pointOnCanvas = Utils.getPointOnCanvas(layer, tile.getPixelPoint(), getCurrentZoom(), getViewport());
            Rectangle2D tileRect = Utils.getTileRectangle(layer, tile, getCurrentZoom());
            // The viewport rectangle is in map pixels, so only tiles that overlap the visible area
            // go to the cache service.
            if (getViewport().getRectangle().intersects(tileRect)) {
                // Each visible tile is handed over with two callbacks: one paints the cached image
                // at the canvas point worked out above, the other repaints the whole canvas.
                cacheService.drawImageInBackground(
                        tile,
                        t -> getGraphicsContext().drawImage(cacheService.getTileImage(tile.getFile()), pointOnCanvas.getX(), pointOnCanvas.getY()),
                        t -> refreshCanvas()
                );
            }
        }
        getGraphicsContext().setGlobalAlpha(1.0);
    }

    private void drawSelection(Layer layer) {
        getGraphicsContext().setStroke(projectService.getLayerSelectionColor());
        getGraphicsContext().setLineWidth(3);
        for (Edge edge : layer.getSelection()) {
            Rectangle2D viewportRect = getViewport().getRectangle();
            // Edge points are local to the layer. Adding its pixel increment gives map points for
            // the viewport test, while getPointOnCanvas gets the layer and the raw points. An edge
            // is drawn when at least one end lies in the viewport.
            Point2D point1withOffset = edge.getPoint1().add(layer.getPixelIncrement());
            Point2D point2withOffset = edge.getPoint2().add(layer.getPixelIncrement());
            boolean isInViewport = viewportRect.contains(point1withOffset) || viewportRect.contains(point2withOffset);
            if (isInViewport) {
                Point2D p1 = Utils.getPointOnCanvas(layer, edge.getPoint1(), getCurrentZoom(), getViewport());
                Point2D p2 = Utils.getPointOnCanvas(layer, edge.getPoint2(), getCurrentZoom(), getViewport());
                getGraphicsContext().strokeLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
            }
        }
        // Back to width 1 so the ruler and grid strokes that follow are thin.
        getGraphicsContext().setLineWidth(1);
    }

    private void drawMarkers() {
        for (Marker marker : mapperModel.getMarkerList()) {
            if (getViewport().getRectangle().intersects(Utils.getMarkerRectangle(marker, getCurrentZoom()))) {
                Point2D canvasPoint = Utils.getPointOnCanvas(
                        marker.getPixelPoint(), getCurrentZoom(), getViewport()).subtract(16, 16);
                getGraphicsContext().drawImage(marker.getType().getImage(), canvasPoint.getX(), canvasPoint.getY());
            }
        }
    }

    private void drawRuler() {
        // The cast applies to the coordinate before the division, so this is whole-tile division.
        // A viewport x of 2.5 tile widths yields tile 2, minus one gives 1, so the first ruler
        // cell starts left of the visible area. The second point is the tile holding the
        // viewport's bottom-right corner.
        Point2D tilePoint = new Point2D(
                (int) getViewport().getPoint().getX() / Constants.TILE_SIZE - 1,
                (int) getViewport().getPoint().getY() / Constants.TILE_SIZE - 1
        );
        Point2D secondTilePoint = new Point2D(
                (int) (getViewport().getPoint().getX() + getViewport().getWidth()) / Constants.TILE_SIZE,
                (int) (getViewport().getPoint().getY() + getViewport().getHeight()) / Constants.TILE_SIZE
        );
        tilePoint = Utils.adjustPointToZoomLevel(tilePoint, getCurrentZoom());
        secondTilePoint = Utils.adjustPointToZoomLevel(secondTilePoint, getCurrentZoom());
        getGraphicsContext().setFill(Color.WHITE);
        // White bands along the top and left edges, RULER_THICKNESS wide, behind the ruler cells
        // and labels.
        getGraphicsContext().fillRect(0, 0, canvas.getWidth(), Constants.RULER_THICKNESS);
        getGraphicsContext().fillRect(0, 0, Constants.RULER_THICKNESS, canvas.getHeight());
        getGraphicsContext().setStroke(projectService.getGridColor());
        getGraphicsContext().setFill(projectService.getGridColor());

        double pixelX = tilePoint.getX() * Constants.TILE_SIZE;
        double pointX = tilePoint.getX();
        // Each step moves TILE_SIZE times the zoom value in map pixels, which is exactly TILE_SIZE
        // canvas pixels after dividing by zoom, matching the cell width. The label advances by the
        // zoom value, so at zoom value 2 a start of 10 is labelled 10, 12, 14.
        while (pixelX <= secondTilePoint.getX() * Constants.TILE_SIZE) {
            double canvasX = (pixelX - getViewport().getPoint().getX()) / getCurrentZoom().getValue();
            if (showGrid.isSelected()) {
                getGraphicsContext().strokeLine(canvasX, Constants.RULER_THICKNESS, canvasX, canvas.getHeight());
            }
            getGraphicsContext().strokeRect(canvasX, 0, Constants.TILE_SIZE, Constants.RULER_THICKNESS);
            // Label sits 4 pixels right of the cell edge with its baseline 20 pixels down; the
            // vertical ruler below mirrors this.
            getGraphicsContext().fillText(String.valueOf((int) pointX), canvasX + 4, 20);
            pixelX += (Constants.TILE_SIZE * getCurrentZoom().getValue());
            pointX += getCurrentZoom().getValue();
        }
        double pixelY = tilePoint.getY() * Constants.TILE_SIZE;
        double pointY = tilePoint.getY();
        while (pixelY <= secondTilePoint.getY() * Constants.TILE_SIZE) {
            double canvasY = (pixelY - getViewport().getPoint().getY()) / getCurrentZoom().getValue();
            if (showGrid.isSelected()) {
                getGraphicsContext().strokeLine(Constants.RULER_THICKNESS, canvasY, canvas.getWidth(), canvasY);
            }
            getGraphicsContext().strokeRect(0, canvasY, Constants.RULER_THICKNESS, Constants.TILE_SIZE);
            getGraphicsContext().fillText(String.valueOf((int) pointY), 4, canvasY + 20);
            pixelY += (Constants.TILE_SIZE * getCurrentZoom().getValue());
            pointY += getCurrentZoom().getValue();
        }
        getGraphicsContext().setFill(Color.WHITE);
        // Repaints the top-left corner where the two rulers cross, covering the labels and strokes
        // of both.
        getGraphicsContext().fillRect(0, 0, Constants.RULER_THICKNESS, Constants.RULER_THICKNESS);
    }

    @FXML
    private void handleMouseDragged(MouseEvent event) {
        Point2D cursorPosition = new Point2D(event.getX(), event.getY());
        Point2D absolutePoint = Utils.convertCanvasPointToAbsolutePoint(cursorPosition, getCurrentZoom(), getViewport());
        // A layer moves one step per axis each time the cursor leaves the found tile's square,
        // with the square offset by the layer's pixel increment. For example, a cursor right of
        // the square and above it gives (1, -1). Every selected layer gets the same step, and the
        // pixel increment is read again on each event.
        if (currentMoveMode == MoveMode.LAYER) {
            Point2D increment = new Point2D(0, 0);
            if (mapperModel.isFoundSessionLayer()) {
                Point2D layerPixelIncrementPoint = mapperModel.getFoundSessionLayer().getPixelIncrement();
                Point2D tilePixelPoint = mapperModel.getFoundTile().getPixelPoint().add(layerPixelIncrementPoint);
                Point2D tilePixelEdgePoint = tilePixelPoint.add(Constants.TILE_SIZE, Constants.TILE_SIZE);
                if (absolutePoint.getX() < tilePixelPoint.getX()) {
                    increment = increment.add(-1, 0);
                }
                if (absolutePoint.getX() > tilePixelEdgePoint.getX()) {
                    increment = increment.add(1, 0);
                }
                if (absolutePoint.getY() < tilePixelPoint.getY()) {
                    increment = increment.add(0, -1);
                }
                if (absolutePoint.getY() > tilePixelEdgePoint.getY()) {
                    increment = increment.add(0, 1);
                }
            }
            // While the cursor stays inside the tile's square nothing moves and nothing is
            // repainted.
            if (increment.getX() != 0 || increment.getY() != 0) {
                for (Layer layer : mapperModel.getSelectedLayers()) {
                    layer.moveLayer(increment);
                }
                refreshCanvas();
            }
        } else if (currentMoveMode == MoveMode.VIEWPORT) {
            // The canvas delta times zoom gives a map delta, which is subtracted so the map
            // follows the cursor. Dragging 10 pixels right at zoom value 2 moves the viewport x
            // back by 20.
            Point2D deltaScroll = cursorPosition
                    .subtract(previousCanvasPoint)
                    .multiply(getCurrentZoom().getValue());
            getViewport().setPoint(getViewport().getPoint().subtract(deltaScroll));
            previousCanvasPoint = new Point2D(event.getX(), event.getY());
            refreshCanvas();
        } else if (mapperModel.isFoundMarker() && (currentMoveMode == MoveMode.MARKER || currentMoveMode == MoveMode.DRAG_MARKER)) {
            // Switching to DRAG_MARKER records that the marker has moved, so the release handler,
            // which only acts on MARKER, does not open the editor.
            currentMoveMode = MoveMode.DRAG_MARKER;

            Point2D deltaScroll = cursorPosition
                    .subtract(previousCanvasPoint)
                    .multiply(getCurrentZoom().getValue());
            mapperModel.getFoundMarker().move(deltaScroll);

            previousCanvasPoint = new Point2D(event.getX(), event.getY());
            refreshCanvas();
        }
    }

    @FXML
    private void handleMouseMoved(Event event) {
    }

    @FXML
    private void handleMousePressed(MouseEvent event) {
        previousCanvasPoint = new Point2D(event.getX(), event.getY());
        // Any press closes an open marker editor.
        markerView.hide();
        if (currentMoveMode == MoveMode.ADD_MARKER) {
            // Only a primary press places the marker, at the map point under the cursor, and ends
            // the mode. Other buttons leave ADD_MARKER in place.
            if (event.isPrimaryButtonDown()) {
                currentMoveMode = MoveMode.NONE;
                markerService.addMarker(new Marker(Utils.convertCanvasPointToAbsolutePoint(previousCanvasPoint, getCurrentZoom(), getViewport())));
                refreshCanvas();
            }
        } else if (event.isMiddleButtonDown()) {
            // Middle-button panning shows a closed hand; the release handler restores the default
            // cursor.
            currentMoveMode = MoveMode.VIEWPORT;
            getScreenManager().getStage().getScene().setCursor(Cursor.CLOSED_HAND);
        } else if (event.isPrimaryButtonDown() && event.isControlDown()) {
            // Ctrl+primary only selects the layer under the cursor. Mode NONE means a following
            // drag neither moves it nor pans.
            currentMoveMode = MoveMode.NONE;
            mapperModel.lookupTile(Utils.convertCanvasPointToAbsolutePoint(new Point2D(event.getX(), event.getY()), getCurrentZoom(), getViewport()));
            mapperModel.selectLayer(mapperModel.getFoundSessionLayer());
        } else if (event.isPrimaryButtonDown()) {
            Point2D absolutePoint = Utils.convertCanvasPointToAbsolutePoint(new Point2D(event.getX(), event.getY()), getCurrentZoom(), getViewport());
            if (lockMarkers.isSelected()) {
                mapperModel.lookupMarker(new Point2D(-1, -1));
            } else {
                mapperModel.lookupMarker(absolutePoint);
            }
            // Markers take priority: tiles are only looked up when no marker is found at the
            // press.
            if (mapperModel.isFoundMarker()) {
                currentMoveMode = MoveMode.MARKER;
                mapperModel.clearSelection();
            } else {
                mapperModel.lookupTile(absolutePoint);
                if (!mapperModel.isFoundSessionLayer()) {
                    mapperModel.clearSelection();
                } else {
                    currentMoveMode = MoveMode.LAYER;
                    // A press on an already selected layer keeps the whole selection so all of it
                    // drags together; otherwise the selection is replaced by that one layer.
                    if (!mapperModel.getSelectedLayers().contains(mapperModel.getFoundSessionLayer())) {
                        mapperModel.clearSelection();
                        mapperModel.selectLayer(mapperModel.getFoundSessionLayer());
                    }
                }
            }
            refreshCanvas();
        }
    }

    @FXML
    private void handleMouseReleased(MouseEvent event) {
        getScreenManager().getStage().getScene().setCursor(Cursor.DEFAULT);
        // A press on a marker followed by a release without a drag opens the marker editor at the
        // cursor. The mode ends there too, so a later release of another button does not reopen it.
        if (currentMoveMode == MoveMode.MARKER && mapperModel.isFoundMarker()) {
            markerView.setMarker(mapperModel.getFoundMarker());
            markerView.updateMarkerTypeList(markerService.getMarkerTypeFullList());
            markerView.show(event.getScreenX(), event.getScreenY());
            mapperModel.refresh();
        }
        // ADD_MARKER outlives a release so it still waits for the primary press that places the
        // marker; every other mode ends here.
        if (currentMoveMode != MoveMode.ADD_MARKER) {
            currentMoveMode = MoveMode.NONE;
        }
    }

    private void handleZoomSliderMouseClicked(MouseEvent actionEvent) {
        changeZoom();
        refreshCanvas();
    }

    private void handleStageScroll(ScrollEvent event) {
        Point3D p = event.getPickResult().getIntersectedPoint();
        Point2D cursorPosition = new Point2D(p.getX(), p.getY());
        // The map point under the cursor is taken at the old zoom. Setting the viewport origin to
        // that point minus cursor times the new zoom keeps it under the cursor. For cursor (100,
        // 50), old origin (0, 0) and zoom 1 to 2, the origin becomes (100, 50) minus (200, 100),
        // which is (-100, -50).
        Point2D absolutePoint = Utils.convertCanvasPointToAbsolutePoint(cursorPosition, getCurrentZoom(), getViewport());
        // A positive wheel delta steps the slider down; any other delta, including zero, steps it
        // up.
        if (event.getDeltaY() > 0) {
            zoomSlider.decrement();
        } else {
            zoomSlider.increment();
        }
        changeZoom();
        getViewport().setPoint(absolutePoint.subtract(cursorPosition.multiply(getCurrentZoom().getValue())));
        refreshCanvas();
    }

    @Override
    protected String getContentURL() {
        return "/fxml/MapView.fxml";
    }

    @Override
    public String getTitle() {
        return "Map View";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    private void changeZoom() {
        // The slider value is cut to an int and used as a 1-based index into the allowed levels.
        // The viewport is then resized so it again equals the canvas size times the new zoom
        // value.
        int newValue = (int) zoomSlider.getValue();
        mapperModel.setCurrentZoom(Zoom.getAllowedLevels().get(newValue - 1));
        double newWidth = canvas.getWidth() * getCurrentZoom().getValue();
        double newHeight = canvas.getHeight() * getCurrentZoom().getValue();
        getViewport().setWidth(newWidth);
        getViewport().setHeight(newHeight);
    }

    private GraphicsContext getGraphicsContext() {
        return canvas.getCanvas().getGraphicsContext2D();
    }

    private Viewport getViewport() {
        return mapperModel.getViewport();
    }

    private Zoom getCurrentZoom() {
        return mapperModel.getCurrentZoom();
    }

    /**
     * Lets other code set the mode; no line in this class sets ADD_MARKER itself.
     */
    public void changeMoveMode(MoveMode moveMode) {
        this.currentMoveMode = moveMode;
    }

    /**
     * NONE is idle, VIEWPORT pans, and LAYER drags the selected layers. MARKER is a press on a
     * marker not yet dragged, DRAG_MARKER a marker being dragged, and ADD_MARKER waits for the
     * press that places a new marker.
     */
    public enum MoveMode {
        LAYER, VIEWPORT, NONE, ADD_MARKER, MARKER, DRAG_MARKER
    }
}
