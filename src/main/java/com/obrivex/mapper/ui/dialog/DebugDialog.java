/*
 * Lets the user pick one Action from an FXML-injected list and returns it on OK, or null on Cancel
 * or when nothing is selected. The FXML must be built before the list is touched, since both the
 * result converter and the cell factory use the injected field.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.mapper.core.entity.Action;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

@Managed
public class DebugDialog extends DialogScreen<Action> {
    @FXML
    private ListView<Action> list;

    @Override
    protected void postDialogInit() {
        getDialog().getDialogPane().setContent(buildNode("/fxml/DebugDialog.fxml"));
        getDialog().getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialog().setResultConverter(buttonType -> (buttonType == ButtonType.OK) ? list.getSelectionModel().getSelectedItem() : null);
        list.setCellFactory(listView -> new ListCell<Action>() {
            @Override
            protected void updateItem(Action item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells are blanked when empty so they never keep an earlier action's text.
                if (empty || item == null) setText("");
                else setText(item.toString());
            }
        });
    }

    @Override
    public String getTitle() {
        return "Select action";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }
}
