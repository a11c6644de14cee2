/*
 * Shows each layer in a list as its visibility-styled name beside its tile count, building a new
 * two-column grid on every update.
 */
package com.obrivex.mapper.ui.extras;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.ui.UIUtils;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class LayerListCell extends ListCell<Layer> {

    @Override
    protected void updateItem(Layer item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or recycled cells drop their graphic so that no stale layer stays visible.
        if (empty || item == null) {
            setGraphic(null);
        } else {
            setGraphic(buildNode(item));
        }
    }

    private Node buildNode(Layer item) {
        GridPane gridPane = new GridPane();

        Label name = new Label(item.getName());
        UIUtils.applyVisibilityStyle(name, item.getVisibility());
        Label tileCount = new Label(item.getTileCount() + " tiles");

        gridPane.getChildren().addAll(name, tileCount);

        GridPane.setConstraints(name, 0, 0);
        GridPane.setConstraints(tileCount, 1, 0);

        // The name column absorbs spare width, which pushes the tile count to the right edge.
        GridPane.setHgrow(name, Priority.ALWAYS);
        GridPane.setHgrow(tileCount, Priority.NEVER);

        return gridPane;
    }

}
