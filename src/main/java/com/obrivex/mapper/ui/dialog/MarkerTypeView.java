/*
 * Creates or edits a marker type, a label plus an image file. postDialogInit loads the form, wires
 * validators on the label and path fields that also enable or disable OK, and installs the result
 * converter; setArguments then wraps a passed MarkerType or starts a new one, and checkImage and
 * resultConverter read that markerType. On OK a newly chosen image is fitted into a fresh file
 * before the label is copied, and the same MarkerType instance is returned.
 */
package com.obrivex.mapper.ui.dialog;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.ui.UIUtils;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;

import java.io.File;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class MarkerTypeView extends DialogScreen<MarkerType> {
    private static final Logger log = LogManager.getLogger(MarkerTypeView.class);

    @Autowired
    private MarkerService markerService;
    @FXML
    private TextField label;
    @FXML
    private TextField path;
    @FXML
    private ImageView image;

    private Button okButton;

    private File selectedFile;
    private MarkerType markerType;

    @Override
    protected void postDialogInit() {
        getDialog().getDialogPane().setContent(buildNode("/fxml/MarkerTypeView.fxml"));
        // Existing button types are cleared first so the pane holds exactly OK and Cancel before
        // the OK button is looked up.
        getDialog().getDialogPane().getButtonTypes().clear();
        getDialog().getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        okButton = (Button) getDialog().getDialogPane().lookupButton(ButtonType.OK);
        ValidationSupport validationSupport = new ValidationSupport();
        // Each validator recomputes OK from both checks, so editing either field can unlock it,
        // but reports an error only for its own field.
        validationSupport.registerValidator(label, false, (Control c, String newValue) -> {
            okButton.setDisable(!checkLabel() || !checkImage());
            return ValidationResult.fromErrorIf(c, "Label length should be between 1 and 255", !checkLabel());
        });
        validationSupport.registerValidator(path, false, (c, newValue) -> {
            okButton.setDisable(!checkLabel() || !checkImage());
            return ValidationResult.fromErrorIf(c, "Image should be specified", !checkImage());
        });
        getDialog().setResultConverter(this::resultConverter);
    }

    @Override
    public void setArguments(Object... args) {
        // Without a MarkerType argument a blank type is created; with one, the caller's object is
        // edited in place, and its existing image satisfies checkImage even though the path field
        // stays empty.
        if (args.length == 0 || !(args[0] instanceof MarkerType)) {
            markerType = new MarkerType();
            return;
        }
        markerType = (MarkerType) args[0];
        label.setText(markerType.getLabel());
        image.setImage(markerType.getImage());
    }

    private void refresh() {
        okButton.setDisable(!checkLabel() || !checkImage());
    }

    /**
     * Cancel or a failed image fit returns null and leaves markerType's file and label untouched;
     * otherwise the image goes to a random .png name in the marker type folder and the label is
     * copied last.
     */
    private MarkerType resultConverter(ButtonType buttonType) {
        if (!buttonType.equals(ButtonType.OK)) return null;
        if (selectedFile != null) {
            File markerTypeFile = new File(Constants.MARKER_TYPE_FOLDER, Utils.getRandomString() + ".png");
            if (!markerService.fitMarkerTypeImage(selectedFile, markerTypeFile)) return null;
            markerType.setFile(markerTypeFile);
        }
        markerType.setLabel(label.getText());
        return markerType;
    }

    private boolean checkLabel() {
        // Accepts 1 to 255 characters: a 255-character label passes, an empty or 256-character one
        // fails.
        return label.getText().length() > 0 && label.getText().length() < 256;
    }

    private boolean checkImage() {
        return markerType.getImage() != null || selectedFile != null;
    }

    @Override
    public String getTitle() {
        return "Marker type";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    @FXML
    private void handleBrowseImage(ActionEvent actionEvent) {
        Stage parent = getScreenManager().getStage();
        FileChooser fileChooser = UIUtils.buildFileChooser(new FileChooser.ExtensionFilter("PNG", "*.png"));
        File file = fileChooser.showOpenDialog(parent);
        // A cancelled chooser returns null and keeps the previous choice; otherwise a changed path
        // text triggers the path validator, which re-evaluates OK.
        if (file != null) {
            image.setImage(new Image("file:" + file.getPath()));
            selectedFile = file;
            path.setText(file.getAbsolutePath());
        }
    }
}
