/*
 * Edits one marker in a pop-over whose fields are loaded from FXML with this object as controller.
 * Listeners added in the constructor write each change to type, qualities and comment straight
 * into the current marker. Quality values and comment length are checked before they are written,
 * and a type change also runs the refresh callback. setMarker must come before any edit, because
 * every listener writes through the marker field.
 */
package com.obrivex.mapper.ui.extras;

import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.uiextension.components.ScreenBuilder;

import java.util.Collection;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

public class MarkerView {

    private PopOver view;

    private Marker marker;

    private Node owner;

    @FXML
    private ComboBox<MarkerType> type;

    @FXML
    private TextField essence;

    @FXML
    private TextField substance;

    @FXML
    private TextField vitality;

    @FXML
    private TextArea comment;

    private EventHandler<ActionEvent> onRemove;

    public MarkerView(
            Node owner,
            EventHandler<ActionEvent> onRemove,
            Consumer<Void> refreshCallback
    ) {
        this.owner = owner;

        // The form is built before any field is used below, because building it is what fills the
        // @FXML fields.
        view = new PopOver(
                ScreenBuilder.buildForm("/fxml/MarkerView.fxml", null, cls -> this).getRoot()
        );
        view.setTitle("Marker");
        // With an arrow size of 0 the pop-over shows no pointing arrow.
        view.setArrowSize(0);
        view.setHideOnEscape(true);

        type.setButtonCell(new MarkerTypeListCell());
        type.setCellFactory(listView -> new MarkerTypeListCell());

        type.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                marker.setType(newValue);
                refreshCallback.accept(null);
            }
        });

        essence.textProperty().addListener((observable, oldValue, newValue) -> marker.setEssence(checkQuality(newValue)));
        substance.textProperty().addListener((observable, oldValue, newValue) -> marker.setSubstance(checkQuality(newValue)));
        vitality.textProperty().addListener((observable, oldValue, newValue) -> marker.setVitality(checkQuality(newValue)));

        comment.textProperty().addListener((observable, oldValue, newValue) -> marker.setComment(checkComment(newValue)));

        this.onRemove = onRemove;
    }

    public void setMarker(Marker marker) {
        // Assigned first because each setter below may fire a listener that writes back into
        // marker; e.g. essence "abc" is stored as "0" while the field still shows "abc".
        this.marker = marker;
        type.getSelectionModel().select(marker.getType());
        essence.setText(marker.getEssence());
        substance.setText(marker.getSubstance());
        vitality.setText(marker.getVitality());
        comment.setText(marker.getComment());
    }

    public void updateMarkerTypeList(Collection<MarkerType> markerTypeList){
        // Saved first so it can be reselected after the items are replaced; contains uses equals.
        // A missing type falls back to the none type, and that selection runs the type listener
        // and rewrites the marker's type.
        MarkerType selectedItem = type.getSelectionModel().getSelectedItem();
        type.getItems().clear();
        type.getItems().addAll(markerTypeList);
        if(type.getItems().contains(selectedItem)){
            type.getSelectionModel().select(selectedItem);
        } else {
            type.getSelectionModel().select(MarkerType.getNoneType());
        }
    }

    public void show(double x, double y) {
        view.show(owner, x, y);
    }

    public void hide() {
        // Duration.ZERO hides the pop-over at once, with no fade-out.
        view.hide(Duration.ZERO);
    }

    // Accepts integers of at most 4 characters, anything else becomes "0"
    private String checkQuality(String newValue) {
        // E.g. "12345" gives "0" by length, "-12" is kept, and "" and "1.5" fail parsing and give
        // "0".
        if (newValue.length() > 4) {
            return "0";
        }
        try {
            Integer.parseInt(newValue);
            return newValue;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    private String checkComment(String newValue) {
        if (newValue.length() > 255) {
            // Keeps the first 255 characters for the marker; the text area itself still holds the
            // longer text.
            return newValue.substring(0, 255);
        }

        return newValue;
    }

    @FXML
    private void handleRemove(ActionEvent actionEvent) {
        // Without a handler the pop-over stays open; with one, it hides after the handler runs.
        if (onRemove != null) {
            onRemove.handle(actionEvent);
            hide();
        }
    }

}
