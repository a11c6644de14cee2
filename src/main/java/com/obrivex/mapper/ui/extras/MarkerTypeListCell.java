/*
 * Renders a marker type as its label with a 16 by 16 icon, for both a closed combo box and its
 * dropdown.
 */
package com.obrivex.mapper.ui.extras;

import com.obrivex.mapper.core.entity.MarkerType;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

public class MarkerTypeListCell extends ListCell<MarkerType> {

    @Override
    protected void updateItem(MarkerType item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            // The text is cleared too, since a reused cell would otherwise keep the previous
            // label.
            setText("");
            setGraphic(null);
        } else {
            ImageView imageView = new ImageView(item.getImage());
            imageView.setFitHeight(16);
            imageView.setFitWidth(16);
            setGraphic(imageView);
            setText(item.getLabel());
        }
    }

}
