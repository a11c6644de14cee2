/*
 * Label used as a transient message: it fixes its own size, styling and bottom-center placement in
 * a StackPane parent, and show plays an animation that calls the given handler when done.
 */
package com.obrivex.uiextension.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

class ShortMessage extends Label {

    private static final int DEFAULT_MESSAGE_LENGTH = 255;
    private static final double WIDTH = 300d;

    public ShortMessage(String message) {
        super(message);
        // The check runs after super, so a null message throws a NullPointerException here;
        // messages over 255 characters are rejected, quoting their first 50.
        if (message.length() > DEFAULT_MESSAGE_LENGTH) {
            throw new IllegalArgumentException("The length of the message should be less than 255 symbols: "
                    + "\n\"" + message.substring(0, 50) + "...\"");
        }
        setMinWidth(WIDTH);
        setMinHeight(40d);
        setMaxWidth(WIDTH);
        setWrapText(true);
        setPadding(new Insets(8d));
        setAlignment(Pos.CENTER);
        StackPane.setAlignment(this, Pos.BOTTOM_CENTER);
        // The parent StackPane reads this constraint to keep the label 32 pixels above its bottom
        // edge.
        StackPane.setMargin(this, new Insets(0d, 0d, 32d, 0d));
        getStylesheets().add("/css/uiextension.css");
        getStyleClass().add("short-message");
    }

    public void show(EventHandler<ActionEvent> onFinished) {
        AnimationHelper.buildShortMessageAnimation(this, onFinished).play();
    }

}
