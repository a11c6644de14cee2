/*
 * Base JavaFX application that starts the UI framework on a given stage. initUIExtension rejects
 * properties that lack a Spring context or primary stage, optionally installs a default
 * uncaught-exception handler, and initializes the ScreenManager bean with the properties. It then
 * routes window close requests to the manager's shutdown and shows the stage only after that
 * setup.
 */
package com.obrivex.uiextension;

import com.obrivex.uiextension.components.ScreenManager;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

public abstract class UIExtensionApplication extends Application {

    public void initUIExtension(UIExtensionProperties properties) {
        if (properties.getSpringContext() == null) {
            throw new NullPointerException("Application context is not specified");
        }
        if (properties.getPrimaryStage() == null) {
            throw new NullPointerException("Primary stage is nt specified");
        }

        if (properties.getDefaultExceptionHandler() != null) {
            try {
                // The handler is given as a class and is created reflectively with its no-argument
                // constructor; if that fails, the error is rethrown unchecked and startup stops.
                Thread.setDefaultUncaughtExceptionHandler(properties.getDefaultExceptionHandler().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        ScreenManager screenManager = properties.getSpringContext().getBean(ScreenManager.class);
        screenManager.initialize(properties);

        properties.getPrimaryStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Hands the close event to the screen manager.
                screenManager.shutdown(event);
            }
        });

        properties.getPrimaryStage().show();
    }

}
