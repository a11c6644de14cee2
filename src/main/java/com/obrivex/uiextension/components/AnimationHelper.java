package com.obrivex.uiextension.components;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * This class used for building specific {@link Animation}-s.
 *
 */
class AnimationHelper {
    private static final int NAVIGATION_MENU_ANIMATION_DURATION = 200; // msec
    private static final double FADE_DURATION = 500.0; // msec
    /**
     * The whole short-message run takes 500 + 3000 + 500 = 4000 ms.
     */
    private static final double PAUSE_DURATION = 3000.0; // msec

    /**
     * Build navigation menu animation.
     *
     * @param isShow means show or hide menu.
     * @param navigationMenu menu.
     * @return build animation
     */
    public static TranslateTransition buildNavigationMenuAnimation(boolean isShow, Pane navigationMenu) {
        TranslateTransition transition = new TranslateTransition();
        transition.setNode(navigationMenu);
        transition.setDuration(Duration.millis(NAVIGATION_MENU_ANIMATION_DURATION));

        // Width is read once, when the transition is built; a pane not yet laid out has width 0
        // and does not move. Example: with width 240, show slides from 0 to -240 and hide slides
        // from -240 back to 0.
        if(isShow) {
            transition.setFromX(0);
            transition.setToX(- navigationMenu.getWidth());
        } else {
            transition.setFromX(- navigationMenu.getWidth());
            transition.setToX(0);
        }

        return transition;
    }

    /**
     * Build short message animation.
     *
     * @param shortMessage node of the message.
     * @param onFinishedHandler will be invoked when animation finished.
     * @return build animation.
     */
    public static Transition buildShortMessageAnimation(Node shortMessage, EventHandler<ActionEvent> onFinishedHandler) {
        SequentialTransition sequentialTransition = new SequentialTransition();
        // Children that have no node of their own animate this one.
        sequentialTransition.setNode(shortMessage);

        FadeTransition fadeIn = new FadeTransition();
        fadeIn.setDuration(Duration.millis(FADE_DURATION));
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);

        PauseTransition pause = new PauseTransition();
        pause.setDuration(Duration.millis(PAUSE_DURATION));

        FadeTransition fadeOut = new FadeTransition();
        fadeOut.setDuration(Duration.millis(FADE_DURATION));
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        // Attached to the last child, so the handler fires only after fade in, pause and fade out
        // have finished, about 4 s after play.
        fadeOut.setOnFinished(onFinishedHandler);

        sequentialTransition.getChildren().addAll(fadeIn, pause, fadeOut);

        return sequentialTransition;
    }
}
