/*
 * Shows the map's layers as a panel: one row for the base layer and one per cave layer in a VBox,
 * then a list of session layers. The list's selection and the model's layer selection follow each
 * other both ways, with a guard so an update from the model is not sent back to it. postScreenInit
 * wires everything and registers the view with the model; preDestroy clears that registration, and
 * refresh brings the rows and list items back in line with the model.
 */
package com.obrivex.mapper.ui.screen;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.ui.UIUtils;
import com.obrivex.mapper.ui.extras.GlobalLayerView;
import com.obrivex.mapper.ui.extras.LayerListCell;
import com.obrivex.mapper.ui.model.CommandModel;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.common.Managed;
import com.obrivex.uiextension.common.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class LayerListView extends Screen {

    @Autowired
    private MapperModel mapperModel;
    @Autowired
    private CommandModel commandModel;

    @FXML
    private VBox globalLayers;
    @FXML
    private ListView<Layer> list;

    private GlobalLayerView base;
    private List<GlobalLayerView> caveLayerList;
    /**
     * Kept in a field because removeListener only detaches the same instance that was added, and
     * the model-driven handler depends on detaching it.
     */
    private InvalidationListener selectionListener;

    @Override
    protected void postScreenInit() {
        // global layers
        base = GlobalLayerView.buildGlobalLayerView();
        base.setLayer(mapperModel.getBase());
        base.setImage(new Image("/image/map.png"));
        base.setOnVisibilityChanged(e -> mapperModel.refresh());
        globalLayers.getChildren().add(base.getRoot());
        caveLayerList = new ArrayList<>();
        // Cave rows are built once here, in model order; refresh updates these rows but never adds
        // or removes any.
        for (Layer cave : mapperModel.getCaveList()) {
            GlobalLayerView caveView = GlobalLayerView.buildGlobalLayerView();
            caveView.setLayer(cave);
            caveView.setImage(new Image("/image/cave.png"));
            caveView.setOnVisibilityChanged(e -> mapperModel.refresh());
            caveLayerList.add(caveView);
            globalLayers.getChildren().add(caveView.getRoot());
        }
        // session layers
        list.setCellFactory(p -> new LayerListCell());
        list.getItems().addAll(mapperModel.getSessionList());
        selectionListener = this::handleSessionLayerListSelectionChanged;
        list.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        // The other direction of the sync: a selection change in the model rewrites the list's
        // selection.
        mapperModel.registerLayerSelectionListener(this::handleSessionLayerModelSelectionChanged);
        mapperModel.setLayerListView(this);
        // commands
        list.setContextMenu(commandModel.buildContextMenu());
    }

    @PreDestroy
    public void preDestroy() {
        mapperModel.setLayerListView(null);
    }

    public void refresh() {
        base.refresh();
        caveLayerList.forEach(GlobalLayerView::refresh);
        UIUtils.updateListView(list, mapperModel.getSessionList());
    }

    @Override
    protected String getContentURL() {
        return "/fxml/LayerListView.fxml";
    }

    @Override
    public String getTitle() {
        return "Layers";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    private void handleSessionLayerListSelectionChanged(Observable observable) {
        // Pushes the list's whole multi-selection to the model, not just the single selectedItem.
        mapperModel.selectLayers(list.getSelectionModel().getSelectedItems());
    }

    private void handleSessionLayerModelSelectionChanged(Observable observable) {
        // The list listener is detached first. Otherwise clearSelection and each select call would
        // fire it and push partial selections back into the model while the model's selection is
        // being copied into the list, starting with an empty one.
        list.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        list.getSelectionModel().clearSelection();
        for (Layer layer : mapperModel.getSelectedLayers()) {
            list.getSelectionModel().select(layer);
        }
        list.getSelectionModel().selectedItemProperty().addListener(selectionListener);
    }

    @FXML
    private void handleMouseClicked(MouseEvent mouseEvent) {
        if (mouseEvent.getClickCount() == 2) {
            // A double click anywhere in the list calls the model's focus handler with null rather
            // than with the clicked layer.
            mapperModel.handleFocusLayer(null);
        }
    }
}
