/*
 * Controls one FXML-built row that shows a layer's name, styled by its visibility, and its tile
 * count, with actions that change that visibility. buildGlobalLayerView creates the instance and
 * builds the form with it. setLayer must then be called before refresh or any action, because each
 * of them reads the layer. The visibility actions only set the layer's visibility and notify the
 * registered listener; they do not restyle the row, so refresh must follow.
 */
package com.obrivex.mapper.ui.extras;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.ui.UIUtils;
import com.obrivex.uiextension.components.ScreenBuilder;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class GlobalLayerView {

    @FXML
    private GridPane root;

    @FXML
    private ImageView icon;

    @FXML
    private Label name;

    @FXML
    private Label tilesCount;

    private Layer layer;

    private EventHandler<ActionEvent> visibilityChanged;

    public GlobalLayerView() {
        super();
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
        this.name.setText(layer.getName());

        refresh();
    }

    public void setImage(Image image) {
        this.icon.setImage(image);
    }

    public void setOnVisibilityChanged(EventHandler<ActionEvent> visibilityChanged) {
        this.visibilityChanged = visibilityChanged;
    }

    /**
     * Restyles the name from the current visibility and rewrites the count, e.g. "12 tiles".
     */
    public void refresh() {
        UIUtils.applyVisibilityStyle(name, layer.getVisibility());
        tilesCount.setText(layer.getTileCount() + " tiles");
    }

    public Node getRoot() {
        return root;
    }

    public static GlobalLayerView buildGlobalLayerView() {
        GlobalLayerView globalLayerView = new GlobalLayerView();
        // The factory lambda answers every class with this same instance, so the @FXML fields
        // filled from the form belong to the returned object.
        ScreenBuilder.buildForm("/fxml/GlobalLayerView.fxml", null, (cls) -> globalLayerView);

        return globalLayerView;
    }

    @FXML
    private void handleSetInvisible(ActionEvent actionEvent) {
        layer.setVisibility(Visibility.NONE);
        if(visibilityChanged != null) {
            // The listener gets a new event with this view as source, not the menu's own event.
            visibilityChanged.handle(new ActionEvent(this, ActionEvent.NULL_SOURCE_TARGET));
        }
    }

    @FXML
    private void handleSetPartlyVisible(ActionEvent actionEvent) {
        layer.setVisibility(Visibility.PARTLY);
        if(visibilityChanged != null) {
            visibilityChanged.handle(new ActionEvent(this, ActionEvent.NULL_SOURCE_TARGET));
        }
    }

    @FXML
    private void handleSetVisible(ActionEvent actionEvent) {
        layer.setVisibility(Visibility.FULL);
        if(visibilityChanged != null) {
            visibilityChanged.handle(new ActionEvent(this, ActionEvent.NULL_SOURCE_TARGET));
        }
    }
}
