/*
 * Connects the JavaFX views to the project, layer, marker, matching, dumping and stitching
 * services, and holds the UI state they share. That state is the observable list of selected
 * layers, the last map lookup hit (session layer, tile, marker) and references to the map, layer
 * list and marker list views. Most command handlers first ask for input through a dialog or
 * chooser. They then run the real work as a titled UITask through the task manager, queue an
 * undoable action in the action manager, and refresh every registered view when the task succeeds.
 * After injection it creates the selection list, installs a process-wide error alert and starts a
 * background loop that periodically rescans the client session folder.
 */
package com.obrivex.mapper.ui.model;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.MailSender;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.action.AddAllLayersAction;
import com.obrivex.mapper.core.action.AddLayerAction;
import com.obrivex.mapper.core.action.MergeAction;
import com.obrivex.mapper.core.action.RefreshAction;
import com.obrivex.mapper.core.action.RemoveLayerAction;
import com.obrivex.mapper.core.action.RemoveLayerWithSessionAction;
import com.obrivex.mapper.core.bean.ActionManager;
import com.obrivex.mapper.core.bean.DumpingService;
import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.bean.MapGeneratorService;
import com.obrivex.mapper.core.bean.MapMatchingService;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.UIUtils;
import com.obrivex.mapper.ui.dialog.AskPoint;
import com.obrivex.mapper.ui.dialog.LayerSelection;
import com.obrivex.mapper.ui.dialog.ProjectSettings;
import com.obrivex.mapper.ui.screen.LayerListView;
import com.obrivex.mapper.ui.screen.MapView;
import com.obrivex.mapper.ui.screen.MarkerListView;
import com.obrivex.uiextension.components.ScreenManager;
import com.obrivex.uiextension.multithreading.TaskManager;
import com.obrivex.uiextension.multithreading.UITask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MapperModel {

    private static final Logger log = LogManager.getLogger(MapperModel.class);

    @Autowired
    private ProjectService projectService;
    @Autowired
    private TaskManager taskManager;
    @Autowired
    private ScreenManager screenManager;
    @Autowired
    private ActionManager actionManager;
    @Autowired
    private LayerService layerService;
    @Autowired
    private DumpingService dumpingService;
    @Autowired
    private MapMatchingService mapMatchingService;
    @Autowired
    private MapGeneratorService mapGeneratorService;
    @Autowired
    private MarkerService markerService;

    /**
     * Refreshed after every selection change and at the end of refresh(), so command availability
     * follows the selection.
     */
    @Autowired
    private CommandModel commandModel;

    /**
     * Order matters: element 0 is the layer that single-layer commands act on, and its visibility
     * is the one cycled by the toggle handler. The list stays null until initialization() runs.
     */
    private ObservableList<Layer> selectedLayers;
    /**
     * The three views stay null until their setters run. refresh() and changeMoveMode() tolerate
     * null, but several handlers call mapView.refresh() and markerListView methods directly, so
     * those handlers need the views registered first.
     */
    private MapView mapView;
    private LayerListView layerListView;
    private MarkerListView markerListView;

    /**
     * These hold the outcome of the most recent lookupTile/lookupMarker call. foundLayer and
     * foundTile are always assigned together, so either both are set or both are null.
     */
    private Layer foundLayer;
    private Tile foundTile;
    private Marker foundMarker;

    /**
     * Runs once after injection. The selection list has to exist before listeners are registered
     * or any selection method is called.
     */
    @PostConstruct
    public void initialization() {
        selectedLayers = FXCollections.observableArrayList();
        initializeDefaultExceptionHandler();
        initServiceThread();
    }

    private void initializeDefaultExceptionHandler() {
        // Installed for every thread in the process. Each uncaught exception shows an alert with
        // the message and the full stack trace, built on the FX thread whatever thread threw, then
        // sends the mail as a separate task so the alert does not wait for it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("An error has occurred");
                alert.setContentText(e.getMessage());

                // The stack trace is printed into an in-memory writer so it can be shown as
                // read-only, wrapped text inside the dialog pane.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                TextArea exceptionStackTrace = new TextArea(sw.toString());
                exceptionStackTrace.setWrapText(true);
                exceptionStackTrace.setEditable(false);
                alert.getDialogPane().setContent(exceptionStackTrace);

                alert.show();
            });

            taskManager.execute(() -> MailSender.sendMail(e));
        });
    }

    /**
     * Sleeps UPDATE_TIMEOUT, then reads the settings afresh on every pass, so switching automatic
     * updates on or off takes effect at the next wake-up. The loop exits only when interrupted,
     * and that exit is logged.
     */
    private void initServiceThread() {
        taskManager.execute(() -> {
            try {
                while (true) {
                    Thread.sleep(Constants.UPDATE_TIMEOUT);
                    if (getSettings().isAutomaticUpdateLayers()) {
                        // The task is built on the FX thread via runLater, and because it uses the
                        // Consumer overload, a successful scan ends with a full refresh().
                        Platform.runLater(() -> buildAndRunTask(Constants.TASK_CHECK_FOR_UPDATE_CLIENT_SESSION_FOLDER, layerService::checkClientSessionFolder));
                    }
                }
            } catch (InterruptedException e) {
                log.info("Service thread were been interrupted", e);
            }
        });
    }

    /**
     * Any view that is not yet registered is skipped. The command model is refreshed
     * unconditionally.
     */
    public void refresh() {
        if (mapView != null) {
            mapView.refresh();
        }
        if (layerListView != null) {
            layerListView.refresh();
        }
        if (markerListView != null) {
            markerListView.refresh();
        }
        commandModel.refresh();
    }

    // ********** Project Service

    public Layer getBase() {
        return projectService.getBase();
    }

    public List<Layer> getCaveList() {
        return projectService.getCaveList();
    }

    public List<Layer> getSessionList() {
        return projectService.getSessionList();
    }

    /**
     * The base layer comes first and the caves follow. Because the list holds exactly one element
     * when addAll(1, …) runs, inserting at index 1 is the same as appending: base B with caves
     * [C1, C2] gives [B, C1, C2].
     */
    public List<Layer> getGlobalLayers() {
        List<Layer> result = new ArrayList<>();
        result.add(projectService.getBase());
        result.addAll(1, projectService.getCaveList());
        return result;
    }

    public List<Marker> getMarkerList() {
        return markerService.getMarkerList();
    }

    public Zoom getCurrentZoom() {
        return projectService.getCurrentZoom();
    }

    public void setCurrentZoom(Zoom zoom) {
        projectService.setCurrentZoom(zoom);
    }

    public Viewport getViewport() {
        return projectService.getViewport();
    }

    // ********** Action Manager

    public boolean isUndoAvailable() {
        return actionManager.isUndoAvailable();
    }

    public boolean isRedoAvailable() {
        return actionManager.isRedoAvailable();
    }

    // ********** Map Lookup

    public boolean isFoundSessionLayer() {
        return foundLayer != null;
    }

    public boolean isFoundTile() {
        return foundTile != null;
    }

    public boolean isFoundMarker() {
        return foundMarker != null;
    }

    public Layer getFoundSessionLayer() {
        return foundLayer;
    }

    public Tile getFoundTile() {
        return foundTile;
    }

    public Marker getFoundMarker() {
        return foundMarker;
    }

    /**
     * A null lookup result clears both fields, so a miss never leaves a layer or tile from an
     * earlier click behind.
     */
    public void lookupTile(Point2D pixelPoint) {
        LayerService.LookupResult result = layerService.lookupSessionLayerTile(pixelPoint);
        if (result != null) {
            foundLayer = result.getSessionLayer();
            foundTile = result.getTile();
        } else {
            foundLayer = null;
            foundTile = null;
        }
    }

    public void lookupMarker(Point2D pixelPoint) {
        // The hit test uses the current zoom, and the result overwrites foundMarker, including
        // with null when nothing is hit.
        foundMarker = markerService.lookupMarker(pixelPoint, projectService.getCurrentZoom());
    }

    /**
     * Cancelling the save dialog aborts before any task is created. The task's Boolean result only
     * selects the message shown, and cancellation or failure has no handler.
     */
    private void processDumpLayer(Layer target) {
        File selectedFile = UIUtils.buildFileChooser(new FileChooser.ExtensionFilter("ZIP", "*.zip")).showSaveDialog(screenManager.getStage());
        if (selectedFile == null) {
            return;
        }
        this.<Boolean>buildAndRunTask(Constants.TASK_DUMP_LAYER, task -> dumpingService.dumpLayer(target, selectedFile),
                result -> screenManager.showShortMessage(result ? "Dumping completed" : "Dumping failed"), null, null);
    }

    private void changeMoveMode(MapView.MoveMode moveMode) {
        if (mapView != null) {
            mapView.changeMoveMode(moveMode);
        }
    }

    public Settings getSettings() {
        return projectService.getSettings();
    }

    // ********** Task Manager

    /**
     * Создаёт и стартует новую задачу
     *
     * @param title  заголовок задачи
     * @param onCall задача, действие которое необходимо выполнить
     */
    public void buildAndRunTask(String title, Consumer<UITask<Void>> onCall) {
        // Adapts a Consumer into a Function that returns null, so tasks without a result share the
        // generic path. No success, cancel or failure handlers are attached.
        this.<Void>buildAndRunTask(title, task -> { onCall.accept(task); return null; });
    }

    /**
     * Создаёт и стартует новую задачу
     *
     * @param title  заголовок задачи
     * @param onCall задача, действие которое необходимо выполнить
     */
    private <T> void buildAndRunTask(String title, Function<UITask<T>, T> onCall) {
        buildAndRunTask(title, onCall, null, null, null);
    }

    /**
     * Создаёт и стартует новую задачу
     *
     * @param title         заголовок задачи
     * @param onCall        задача, действие которое необходимо выполнить
     * @param onSucceeded   обработчик, в случае успешного выполнения
     * @param onCancelled   обработчик, в случае отмены выполнения
     * @param onFailed      обработчик, в случае ошибки выполнения
     */
    private <T> void buildAndRunTask(String title, Function<UITask<T>, T> onCall, Consumer<T> onSucceeded, Consumer<T> onCancelled, Consumer<T> onFailed) {
        // The instance initializer sets the title before the task is handed to the task manager.
        // call() passes the task itself to onCall, so service methods receive the running UITask.
        UITask<T> task = new UITask<T>() {
            {
                updateTitle(title);
            }
            @Override
            protected T call() throws Exception {
                return onCall.apply(this);
            }
            @Override
            protected void succeeded() {
                super.succeeded();
                // The caller's handler runs before refresh(), so views redraw with whatever that
                // handler changed, such as a new selection. Only success triggers refresh();
                // cancellation and failure do not redraw.
                if (onSucceeded != null) {
                    onSucceeded.accept(getValue());
                }
                MapperModel.this.refresh();
            }
            @Override
            protected void cancelled() {
                super.cancelled();
                if (onCancelled != null) {
                    onCancelled.accept(getValue());
                }
            }
            @Override
            protected void failed() {
                super.failed();
                if (onFailed != null) {
                    onFailed.accept(getValue());
                }
            }
        };
        taskManager.executeNoThrow(task);
    }

    // ********** Selection Manager

    public Layer getSelectedLayer() {
        if (isSelectionHasNoElements()) {
            return null;
        }
        return getSelectedLayers().get(0);
    }

    public List<Layer> getSelectedLayers() {
        // Returns the live observable list, not a copy. Task-based handlers copy it first so that
        // later clicks cannot change what the task works on.
        return selectedLayers;
    }

    public boolean isSelectionHasNoElements() {
        return selectedLayers.isEmpty();
    }

    public boolean isSelectionHasOneElement() {
        return selectedLayers.size() == 1;
    }

    public boolean isSelectionHasManyElements() {
        return selectedLayers.size() > 1;
    }

    /**
     * Appends without checking for duplicates, so selecting layer A twice gives size 2 and
     * isSelectionHasManyElements() becomes true. A null layer is ignored.
     */
    public void selectLayer(Layer layer) {
        if (layer == null) {
            return;
        }
        selectedLayers.add(layer);
        commandModel.refresh();
    }

    public void selectLayers(List<Layer> layers) {
        // Only a null first element rejects the call; later null entries are accepted. An empty
        // list clears the selection, and the layers argument itself must not be null.
        if (layers.size() > 0 && layers.get(0) == null) {
            return;
        }
        selectedLayers.setAll(layers);
        commandModel.refresh();
    }

    public void clearSelection() {
        selectedLayers.clear();
        commandModel.refresh();
    }

    public boolean isMarkerSelectionHasOneElement() {
        // Both marker-selection queries delegate to the marker list view, which must be
        // registered.
        return markerListView.isMarkerSelectionHasOneElement();
    }

    public Marker getSelectedMarker() {
        return markerListView.getSelectedMarker();
    }

    // ********** Other Functions

    public void registerLayerSelectionListener(InvalidationListener listener) {
        // The listener fires on every change to the selection, including setAll and clear. It is
        // wrapped in a new method reference, so the original listener object is not the one that
        // gets registered.
        selectedLayers.addListener(listener::invalidated);
    }

    public void setLayerListView(LayerListView layerListView) {
        this.layerListView = layerListView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMarkerListView(MarkerListView markerListView) {
        this.markerListView = markerListView;
    }

    // ********** Commands

    public void handleAddLayer(ActionEvent actionEvent) {
        DirectoryChooser chooser = new DirectoryChooser();
        // The chooser starts in the process working directory. Returning null from the dialog
        // means the user cancelled.
        chooser.setInitialDirectory(new File("."));
        File selectedFolder = chooser.showDialog(screenManager.getStage());
        if (selectedFolder == null) {
            return;
        }
        // A new layer is queued as an AddLayerAction for undo only when addSessionLayer returned
        // non-null. On success the selection is replaced by that single layer.
        this.<Layer>buildAndRunTask(Constants.TASK_ADD_LAYERS, uiTask -> {
            Layer layer = layerService.addSessionLayer(uiTask, selectedFolder, getViewport());
            if (layer != null) {
                actionManager.putActionInQueue(new AddLayerAction(layerService, layer));
            }
            return layer;
        }, layer -> {
            if (layer != null) {
                clearSelection();
                selectLayer(layer);
            }
        }, null, null);
    }

    public void handleAddAllLayer(ActionEvent actionEvent) {
        File selectedFolder = UIUtils.buildDirectoryChooser().showDialog(screenManager.getStage());
        // list() returns null when the path is not a listable directory, so that check and the
        // empty check both stop before a task is started.
        if (selectedFolder == null || selectedFolder.list() == null || selectedFolder.list().length == 0) {
            return;
        }
        buildAndRunTask(Constants.TASK_ADD_LAYERS, uiTask -> {
            List<Layer> result = new ArrayList<>();
            // The action is queued before the loop fills the list, but it holds the same list
            // instance, so it sees every layer added afterwards. Entries for which addSessionLayer
            // returns null are left out.
            actionManager.putActionInQueue(new AddAllLayersAction(layerService, result));
            for (File sessionFolder : selectedFolder.listFiles()) {
                Layer layer = layerService.addSessionLayer(uiTask, sessionFolder, getViewport());
                if (layer != null) {
                    result.add(layer);
                }
            }
        });
    }

    public void handleRemoveLayer(ActionEvent actionEvent) {
        // The selection is copied on the calling thread before the task starts. The layers are
        // only marked for deletion after the action is queued, not removed here.
        List<Layer> sessionLayers = new ArrayList<>(getSelectedLayers());
        buildAndRunTask(Constants.TASK_REMOVE_LAYERS, uiTask -> {
            actionManager.putActionInQueue(new RemoveLayerAction(layerService, sessionLayers));
            sessionLayers.forEach(Layer::markForDelete);
        });
    }

    public void handleRemoveLayerWithSession(ActionEvent actionEvent) {
        // Identical to handleRemoveLayer except for the action type queued for undo.
        List<Layer> sessionLayers = new ArrayList<>(getSelectedLayers());
        buildAndRunTask(Constants.TASK_REMOVE_LAYERS, uiTask -> {
            actionManager.putActionInQueue(new RemoveLayerWithSessionAction(layerService, sessionLayers));
            sessionLayers.forEach(Layer::markForDelete);
        });
    }

    public void handleMergeLayerWith(Layer target) {
        // The action is built up front from a copy of the selection. Each of its layer bunches is
        // then merged into the target using the new and old tile lists the action holds, so undo
        // and redo work from the same data.
        MergeAction action = new MergeAction(layerService, target, new ArrayList<>(getSelectedLayers()));
        buildAndRunTask(Constants.TASK_MERGE_LAYERS, uiTask -> {
            actionManager.putActionInQueue(action);
            action.getLayerBunchList().forEach(bunch -> layerService.mergeLayerWithAnotherLayer(uiTask, bunch.getActual(), action.getTargetLayer(),
                    bunch.getNewTiles(), bunch.getOldTiles()));
        });
    }

    public void handleReloadLayer(ActionEvent actionEvent) {
        // Built from the first selected layer. The update writes into the action's new and old
        // tile lists so the change can be undone.
        RefreshAction action = new RefreshAction(layerService, getSelectedLayer());
        buildAndRunTask(Constants.TASK_UPDATE_LAYERS, uiTask -> {
            actionManager.putActionInQueue(action);
            layerService.updateSessionLayer(uiTask, action.getActual(), action.getNewTiles(), action.getOldTiles());
        });
    }

    public void handleGotoPoint(ActionEvent actionEvent) {
        Optional<Point2D> result = screenManager.openDialogAndWait(AskPoint.class);
        if (result.isPresent()) {
            // The dialog's point is scaled by TILE_SIZE before centering: (3, 2) becomes
            // (3·TILE_SIZE, 2·TILE_SIZE) in pixels. Compare handleMoveLayerToPoint, which passes
            // the point unscaled.
            getViewport().moveToCenterPoint(result.get().multiply(Constants.TILE_SIZE), getCurrentZoom());
            mapView.refresh();
        }
    }

    public void handleMoveLayerToPoint(ActionEvent actionEvent) {
        if (!isSelectionHasOneElement()) {
            return;
        }
        Optional<Point2D> result = screenManager.openDialogAndWait(AskPoint.class);
        if (result.isPresent()) {
            // The point is handed to the layer as entered, with no TILE_SIZE scaling.
            getSelectedLayer().moveLayerToPoint(result.get());
            mapView.refresh();
        }
    }

    public void handleFocusLayer(ActionEvent actionEvent) {
        if (!isSelectionHasOneElement()) {
            return;
        }
        // Acts only on an exactly-one selection and centers the viewport on the layer's pixel
        // center at the current zoom.
        getViewport().moveToCenterPoint(Utils.getLayerCenterPixelPoint(getSelectedLayer()), getCurrentZoom());
        mapView.refresh();
    }

    public void handleFocusMarker(ActionEvent actionEvent) {
        if (!isMarkerSelectionHasOneElement()) {
            return;
        }
        Marker selectedMarker = getSelectedMarker();
        // Centers on the marker chosen in the marker list, not on the last marker found by
        // lookupMarker.
        getViewport().moveToCenterPoint(selectedMarker.getPixelPoint(), getCurrentZoom());
        mapView.refresh();
    }

    public void handleToggleVisibility(Visibility visibility) {
        // Applies the given visibility to every selected layer. An empty selection just leads to a
        // refresh.
        for (Layer layer : getSelectedLayers()) {
            layer.setVisibility(visibility);
        }
        refresh();
    }
    public void handleToggleVisibility(ActionEvent actionEvent) {
        if (isSelectionHasNoElements()) {
            return;
        }
        // The next value is computed from the first selected layer only and then applied to all of
        // them. For example, if A is visible and B hidden, both get A's next entry, so a mixed
        // selection becomes uniform.
        Visibility newVisibility = getSelectedLayer().getVisibility().nextEntry();
        for (Layer layer : getSelectedLayers()) {
            layer.setVisibility(newVisibility);
        }
        refresh();
    }

    public void handleUndoAction(ActionEvent actionEvent) {
        // Availability is not checked here; isUndoAvailable() and isRedoAvailable() are exposed
        // separately for callers.
        actionManager.undo();
        refresh();
    }

    public void handleDebug(ActionEvent actionEvent) {
    }

    public void handleRedoAction(ActionEvent actionEvent) {
        actionManager.redo();
        refresh();
    }

    public void handleStitchLayers(ActionEvent actionEvent) {
        // This local variable shadows the field: it holds the layers picked in the dialog, not the
        // current selection.
        Optional<List<Layer>> selectedLayers = screenManager.openDialogAndWait(LayerSelection.class, true);
        if (!selectedLayers.isPresent()) {
            return;
        }
        File selectedFile = UIUtils.buildFileChooser(new FileChooser.ExtensionFilter("PNG", "*.png")).showSaveDialog(screenManager.getStage());
        if (selectedFile == null) {
            return;
        }
        // Cancelling either the layer dialog or the file dialog aborts before the task starts. The
        // Boolean result only chooses the message.
        this.<Boolean>buildAndRunTask(Constants.TASK_STITCH_LAYERS, uiTask -> mapGeneratorService.stitchLayerInOneFile(uiTask, selectedLayers.get(), selectedFile),
                result -> screenManager.showShortMessage(result ? "Stitching completed" : "Stitching failed"), null, null);
    }

    public void handleDumpSessionLayer(ActionEvent actionEvent) {
        Optional<List<Layer>> result = screenManager.openDialogAndWait(LayerSelection.class);
        // Only the first layer of the dialog's result is passed on to be dumped.
        result.ifPresent(layers -> processDumpLayer(result.get().get(0)));
    }

    public void handleFindMatches(ActionEvent actionEvent) {
        if (!isSelectionHasOneElement()) {
            return;
        }
        buildAndRunTask(Constants.TASK_FIND_MATCHES, uiTask -> {
            // A non-null increment shifts the selected layer by that amount. Otherwise the message
            // is queued onto the FX thread via runLater.
            Point2D increment = mapMatchingService.findMatches(uiTask, getSelectedLayer());
            if (increment != null) {
                getSelectedLayer().moveLayer(increment);
            } else {
                Platform.runLater(() -> screenManager.showShortMessage("No matches found."));
            }
        });
    }

    public void handleAddMarker(ActionEvent actionEvent) {
        // Entering marker-placement mode clears the layer selection, shows a crosshair cursor and
        // switches the map view's move mode.
        clearSelection();
        screenManager.getStage().getScene().setCursor(Cursor.CROSSHAIR);
        changeMoveMode(MapView.MoveMode.ADD_MARKER);
        mapView.refresh();
    }

    public void handleOpenSettings(ActionEvent actionEvent) {
        // Blocks until the settings dialog closes, then redraws the map.
        screenManager.openDialogAndWait(ProjectSettings.class);
        mapView.refresh();
    }

    public void handleMoveLayerToFront(ActionEvent actionEvent) {
        // Both z-order handlers require exactly one selected layer and end with a full refresh().
        if (!isSelectionHasOneElement()) {
            return;
        }
        layerService.moveToFront(getSelectedLayer());
        refresh();
    }

    public void handleMoveLayerToBackground(ActionEvent actionEvent) {
        if (!isSelectionHasOneElement()) {
            return;
        }
        layerService.moveToBackground(getSelectedLayer());
        refresh();
    }

    public void handleRemoveMarker(ActionEvent actionEvent) {
        // Removes the marker found by the last lookupMarker call, not the one selected in the
        // marker list. foundMarker is not cleared afterwards.
        if (foundMarker != null) {
            markerService.removeMarker(foundMarker);
            mapView.refresh();
        }
    }
}
