/*
 * Offers the project's non-empty layers in a list built in code and returns the selected layers,
 * in single or multiple selection as the caller asks. postDialogInit creates and fills the list
 * and must run before setArguments, which changes that list's selection mode; any button other
 * than Cancel returns the selection model's selected items.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.CaveLevel;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class LayerSelection extends DialogScreen<List<Layer>> {

    @Autowired
    private ProjectService projectService;

    private ListView<Layer> list;

    @Override
    public String getTitle() {
        return "Select layer";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    @Override
    protected void postDialogInit() {
        list = new ListView<>();
        list.setPrefSize(200, 200);
        list.setCellFactory(listView -> new LayerListCell());
        fillList(list);
        getDialog().getDialogPane().setContent(list);
        getDialog().getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK with nothing selected returns an empty list rather than null.
        getDialog().setResultConverter(buttonType -> buttonType.equals(ButtonType.CANCEL) ? null : list.getSelectionModel().getSelectedItems());
    }

    @Override
    public void setArguments(Object... args) {
        // Without a Boolean first argument the list stays in ListView's default single selection.
        if (args.length > 0 && args[0] instanceof Boolean) {
            Boolean isMultiple = (Boolean) args[0];
            list.getSelectionModel().setSelectionMode(isMultiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
        }
    }

    /**
     * Adds the base layer first, then one cave layer per CaveLevel in declaration order, then the
     * session layers; a layer with zero tiles is skipped, so an empty project gives an empty list.
     */
    private void fillList(ListView<Layer> list) {
        if (projectService.getBase().getTileCount() != 0) list.getItems().add(projectService.getBase());
        for (CaveLevel level : CaveLevel.values()) {
            Layer cave = projectService.getCave(level);
            if (cave.getTileCount() != 0) list.getItems().add(cave);
        }
        for (Layer layer : projectService.getSessionList()) {
            if (layer.getTileCount() != 0) list.getItems().add(layer);
        }
    }

    private static class LayerListCell extends ListCell<Layer> {
        @Override
        protected void updateItem(Layer item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) setText("");
            else setText(item.getName());
        }
    }
}
