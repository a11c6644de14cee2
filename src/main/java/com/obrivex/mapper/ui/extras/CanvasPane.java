package com.obrivex.mapper.ui.extras;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A pane holding a canvas that always has the pane's size.
 */
public class CanvasPane extends Pane {

    private final Canvas canvas = new Canvas();

    public CanvasPane() {
        // Unmanaged, so the canvas never feeds back into the pane's preferred size.
        canvas.setManaged(false);
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        getChildren().add(canvas);
    }

    public Canvas getCanvas() {
        return canvas;
    }
}
