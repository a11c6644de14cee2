/*
 * Asks for an integer point and returns it as a Point2D on OK, or null on any other button. The
 * form is loaded and both fields and the point are seeded with zero; one listener on both fields
 * then reparses them on each edit, keeps the last valid point and enables OK only while both
 * parse.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

@Managed
public class AskPoint extends DialogScreen<Point2D> {
    @FXML
    private TextField fieldX;
    @FXML
    public TextField fieldY;

    private Point2D point;

    @Override
    protected void postDialogInit() {
        getDialog().getDialogPane().setContent(buildNode("/fxml/AskPoint.fxml"));
        getDialog().setHeaderText(null);
        getDialog().getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialog().setResultConverter(buttonType -> buttonType.equals(ButtonType.OK) ? point : null);
        fieldX.setText("0");
        fieldY.setText("0");
        point = new Point2D(0, 0);
        fieldX.textProperty().addListener(this::handlePointChanged);
        fieldY.textProperty().addListener(this::handlePointChanged);
    }

    /**
     * Reparses both fields on any edit: "12" and "-3" give (12.0, -3.0), while "1.5", an empty
     * field or a value past int range disables OK and keeps the last valid point.
     */
    private void handlePointChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        try {
            int xValue = Integer.parseInt(fieldX.getText());
            int yValue = Integer.parseInt(fieldY.getText());
            point = new Point2D(xValue, yValue);
            getDialog().getDialogPane().lookupButton(ButtonType.OK).setDisable(false);
        } catch (NumberFormatException e) {
            getDialog().getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
        }
    }

    @Override
    public String getTitle() {
        return "Enter point";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }
}
