/*
 * Declares a managed, deprecated dialog screen with no result value and the title "Layer
 * properties". Its name, cave-layer and session-folder fields and its browse handler are bound to
 * the form by their FXML names.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.io.File;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

@Managed
@Deprecated
public class LayerProperties extends DialogScreen<Void> {
    @FXML
    private TextField name;
    @FXML
    private CheckBox caveLayer;
    @FXML
    private TextField sessionFolderPath;

    private File sessionFolder;
    private Button okButton;

    @Override
    protected void postDialogInit() {
    }

    @Override
    public String getTitle() {
        return "Layer properties";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    @FXML
    private void handleBrowse(ActionEvent actionEvent) {

    }
}
