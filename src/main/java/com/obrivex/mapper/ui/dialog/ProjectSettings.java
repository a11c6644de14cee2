/*
 * Edits project settings held by ProjectService and manages the marker type list. Opacity, grid
 * and selection colours, overwrite-on-merge and auto-matching are written to the service by
 * listeners as soon as they change, while the automatic layer update options are written only by
 * the result converter when the dialog closes. The marker type buttons open MarkerTypeView or call
 * MarkerService and then reload the list, and edit and remove stay disabled while nothing is
 * selected.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.ui.UIUtils;
import com.obrivex.mapper.ui.extras.MarkerTypeListCell;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.io.File;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class ProjectSettings extends DialogScreen<Void> {

    @Autowired
    private ProjectService projectService;
    @Autowired
    private MarkerService markerService;

    @FXML
    private Slider opacity;
    @FXML
    private TextField opacityValue;
    @FXML
    private ColorPicker gridColor;
    @FXML
    private ColorPicker layerSelectionColor;
    @FXML
    private CheckBox overwriteOnMerge;
    @FXML
    private CheckBox autoMatching;
    @FXML
    private Button editMarkerType;
    @FXML
    private Button removeMarkerType;
    @FXML
    private ListView<MarkerType> markerTypeList;
    @FXML
    private CheckBox automaticUpdateLayers;
    @FXML
    private Label clientSessionFolderLabel;
    @FXML
    private TextField clientSessionFolderPath;
    @FXML
    private Button clientSessionFolderBrowse;
    @FXML
    private CheckBox removeSmallLayers;
    @FXML
    private TextField tilesCountOfSmallLayers;

    @Override
    public String getTitle() {
        return "Settings";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    @Override
    protected void postDialogInit() {
        getDialog().getDialogPane().setContent(buildNode("/fxml/ProjectSettings.fxml"));
        getDialog().getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // The service keeps opacity as a fraction and the slider as a percentage: 0.75 shows as 75
        // on the slider and "75.0" in the text field.
        opacity.setValue(projectService.getPartlyOpacity() * 100);
        opacityValue.setText(String.valueOf(projectService.getPartlyOpacity() * 100));
        // Each control is seeded before its listener is attached, so seeding does not write back
        // to the service; from then on every change is applied immediately.
        opacity.valueProperty().addListener((observable, oldValue, newValue) -> {
            opacityValue.setText(newValue.toString());
            projectService.setPartlyOpacity(newValue.doubleValue() / 100);
        });

        gridColor.setValue(projectService.getGridColor());
        gridColor.valueProperty().addListener((observable, oldValue, newValue) -> {
            projectService.setGridColor(newValue);
        });

        layerSelectionColor.setValue(projectService.getLayerSelectionColor());
        layerSelectionColor.valueProperty().addListener((observable, oldValue, newValue) -> {
            projectService.setLayerSelectionColor(newValue);
        });

        overwriteOnMerge.setSelected(projectService.isOverwriteOnMerge());
        overwriteOnMerge.selectedProperty().addListener((observable, oldValue, newValue) -> {
            projectService.setOverwriteOnMerge(newValue);
        });

        autoMatching.setSelected(projectService.isAutoMatching());
        autoMatching.selectedProperty().addListener((observable, oldValue, newValue) -> {
            projectService.setAutoMatching(newValue);
        });

        markerTypeList.setCellFactory(listView -> new MarkerTypeListCell());
        // Selection changes re-evaluate whether edit and remove are enabled.
        markerTypeList.getSelectionModel().selectedItemProperty().addListener(observable -> refreshButtons());

        automaticUpdateLayers.setSelected(projectService.getSettings().isAutomaticUpdateLayers());
        // The pane's controls start disabled when automatic updating is off and follow the check
        // box from then on.
        toggleDisableAutomaticUpdateLayersPane(!projectService.getSettings().isAutomaticUpdateLayers());
        automaticUpdateLayers.selectedProperty().addListener((observable, oldValue, newValue) -> {
            toggleDisableAutomaticUpdateLayersPane(!newValue);
        });

        File file = projectService.getSettings().getClientSessionFolder();
        if (file != null) clientSessionFolderPath.setText(file.getAbsolutePath());

        removeSmallLayers.setSelected(projectService.getSettings().isRemoveSmallLayers());

        tilesCountOfSmallLayers.setText(String.valueOf(projectService.getSettings().getTileCountOfSmallLayers()));

        // Runs for whatever button closes the dialog and commits the automatic update options; an
        // empty path stores a null folder.
        getDialog().setResultConverter(buttonType -> {
            projectService.getSettings().setAutomaticUpdateLayers(automaticUpdateLayers.isSelected());

            String newValue = clientSessionFolderPath.getText();
            if (newValue != null && !newValue.equals(""))
                projectService.getSettings().setClientSessionFolder(new File(newValue));
            else projectService.getSettings().setClientSessionFolder(null);

            projectService.getSettings().setRemoveSmallLayers(removeSmallLayers.isSelected());

            try {
                newValue = tilesCountOfSmallLayers.getText();
                int tilesCount = Integer.parseInt(newValue);
                projectService.getSettings().setTileCountOfSmallLayers(tilesCount);
            } catch (NumberFormatException ignore) {
                tilesCountOfSmallLayers.setText(String.valueOf(Constants.TILE_COUNT_OF_SMALL_LAYERS));
            }
            return null;
        });

        // The list is filled before the buttons are evaluated; with no selection both buttons
        // start disabled.
        refreshList();
        refreshButtons();
    }

    private void refreshList() {
        // Fills the list from MarkerService's current marker types, so add, edit and remove show
        // up after each call.
        UIUtils.updateListView(markerTypeList, markerService.getMarkerTypeList());
    }

    /**
     * Edit and remove are enabled only while a marker type is selected.
     */
    private void refreshButtons() {
        editMarkerType.setDisable(isMarkerTypeListEmpty());
        removeMarkerType.setDisable(isMarkerTypeListEmpty());
    }

    @FXML
    private void handleOpacityTyped(Event event) {
        double value;
        try {
            value = Double.parseDouble(opacityValue.getText());
        } catch (NumberFormatException e) {
            value = 0;
            opacityValue.setText("0");
        }
        if (value > 100) {
            value = 100;
            opacityValue.setText("100");
        }
        if (value < 0) {
            value = 0;
            opacityValue.setText("0");
        }
        opacity.setValue(value);
    }

    @FXML
    private void handleAddMarkerType(ActionEvent actionEvent) {
        // Added only when a type is returned. MarkerTypeView returns none on Cancel or when the
        // image cannot be fitted. Images are tidied once the new type owns its file.
        Optional<MarkerType> result = getScreenManager().openDialogAndWait(MarkerTypeView.class);
        if (result.isPresent()) {
            markerService.addMarkerType(result.get());
            markerService.removeRedundantMarkerTypeImages();
            refreshList();
        }
    }

    @FXML
    private void handleEditMarkerType(ActionEvent actionEvent) {
        if (isMarkerTypeListEmpty()) return;
        // The result is ignored because MarkerTypeView edits the passed instance in place and
        // returns that same object.
        getScreenManager().openDialogAndWait(MarkerTypeView.class, markerTypeList.getSelectionModel().getSelectedItem());
        // Only now is a replaced image no type's own.
        markerService.removeRedundantMarkerTypeImages();
        refreshList();
    }

    @FXML
    private void handleRemoveMarkerType(ActionEvent actionEvent) {
        if (isMarkerTypeListEmpty()) return;
        markerService.removeMarkerType(markerTypeList.getSelectionModel().getSelectedItem());
        refreshList();
    }

    @FXML
    private void handleAddDefaultMarkerTypes(ActionEvent actionEvent) {
        // Default types come from MarkerService and the list is reloaded to show them.
        markerService.addDefaultMarkerTypes();
        refreshList();
    }

    @FXML
    private void handleBrowseClientSessionFolder(ActionEvent actionEvent) {
        Stage parent = getScreenManager().getStage();
        DirectoryChooser directoryChooser = UIUtils.buildDirectoryChooser();
        String initialDirectoryPath = clientSessionFolderPath.getText();
        // The chooser refuses an initial directory that does not exist.
        if (new File(initialDirectoryPath).isDirectory()) {
            directoryChooser.setInitialDirectory(new File(initialDirectoryPath));
        }
        // Cancelling leaves the field as it was; the chosen folder is saved to the settings only
        // when the dialog closes.
        File selectedFile = directoryChooser.showDialog(parent);
        if (selectedFile != null)
            clientSessionFolderPath.setText(selectedFile.getAbsolutePath());
    }

    private boolean isMarkerTypeListEmpty() {
        // True when nothing is selected, not when the list has no items.
        return markerTypeList.getSelectionModel().isEmpty();
    }

    /**
     * True disables the client session folder controls and the small-layer options; callers pass
     * the negation of the automatic update check box.
     */
    private void toggleDisableAutomaticUpdateLayersPane(boolean newValue) {
        clientSessionFolderLabel.setDisable(newValue);
        clientSessionFolderPath.setDisable(newValue);
        clientSessionFolderBrowse.setDisable(newValue);
        removeSmallLayers.setDisable(newValue);
        tilesCountOfSmallLayers.setDisable(newValue);
    }
}
