/*
 * Provides static helpers for JavaFX controls. One refreshes a list view's items while keeping the
 * selection, two build file and directory choosers that open in the working directory, and one
 * colours a label by visibility state.
 */
package com.obrivex.mapper.ui;

import com.obrivex.mapper.core.entity.Visibility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class UIUtils {

    public static <T> void updateListView(ListView<T> listView, List<T> newContent) {
        // Reinitialize list with the new content, preserving the selection
        List<T> previouslySelectedItemList = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
        listView.getItems().clear();
        listView.getItems().addAll(newContent);
        // Only previously selected items still present in the new content, matched by equals, are
        // selected again; the others are dropped.
        previouslySelectedItemList.stream()
            .filter(newContent::contains)
            .forEach(item -> listView.getSelectionModel().select(item));
    }

    public static DirectoryChooser buildDirectoryChooser() {
        DirectoryChooser chooser = new DirectoryChooser();
        // "." is the process's working directory.
        chooser.setInitialDirectory(new File("."));
        return chooser;
    }

    public static FileChooser buildFileChooser(FileChooser.ExtensionFilter... extensionFilters) {
        FileChooser chooser = new FileChooser();
        chooser.setInitialDirectory(new File("."));
        // Filters appear in the order given; with no arguments the chooser has no filter.
        chooser.getExtensionFilters().addAll(extensionFilters);
        return chooser;
    }

    public static void applyVisibilityStyle(Label label, Visibility visibility) {
        // NONE shows light gray and PARTLY shows gray; FULL and any other value, including null,
        // fall through to black.
        if (Visibility.NONE.equals(visibility)) {
            label.setTextFill(Color.LIGHTGRAY);
        } else if (Visibility.PARTLY.equals(visibility)) {
            label.setTextFill(Color.GRAY);
        } else {
            label.setTextFill(Color.BLACK);
        }
    }
}
