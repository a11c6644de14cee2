/*
 * Shows a marker's type icon, type label and three quality values in a list cell whose layout
 * comes from FXML. buildListCell creates the cell and builds the form with it, so each cell owns
 * one root that updateItem refills and reuses. A cell made with the bare constructor has no
 * injected labels.
 */
package com.obrivex.mapper.ui.extras;

import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.uiextension.components.ScreenBuilder;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class MarkerListCell extends ListCell<Marker> {

    @FXML
    private GridPane root;
    @FXML
    private ImageView image;
    @FXML
    private Label type;
    @FXML
    private Label essence;
    @FXML
    private Label substance;
    @FXML
    private Label vitality;

    @Override
    protected void updateItem(Marker item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            image.setImage(item.getType().getImage());
            type.setText(item.getType().getLabel());
            essence.setText(item.getEssence());
            substance.setText(item.getSubstance());
            vitality.setText(item.getVitality());

            // The same root node is reattached each time; only its labels and image change.
            setGraphic(root);
        }
    }

    public static MarkerListCell buildListCell() {
        MarkerListCell cell = new MarkerListCell();
        ScreenBuilder.buildForm("/fxml/MarkerListCellView.fxml", null, (cls) -> cell);

        return cell;
    }

}
