package com.obrivex.mapper.core.entity;

import java.io.File;

import javafx.scene.image.Image;

/**
 * A kind of marker: a label and the file of its icon.
 */
public class MarkerType {

    private static MarkerType noneType;

    private File file;
    private String label;
    private Image image;

    public MarkerType() {
    }

    public MarkerType(File file, String label) {
        this.file = file;
        this.label = label;
    }

    /**
     * The one shared type of markers that have none.
     */
    public static synchronized MarkerType getNoneType() {
        if (noneType == null) {
            noneType = new MarkerType(null, "None");
            noneType.image = new Image("/image/marker/none.png");
        }
        return noneType;
    }

    public File getFile() {
        return file;
    }

    /**
     * A new file gives a new image on the next getImage.
     */
    public void setFile(File file) {
        this.file = file;
        this.image = null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Read from the file; null while there is no file.
     */
    public Image getImage() {
        if (image == null && file != null) {
            image = new Image(file.toURI().toString());
        }
        return image;
    }
}
