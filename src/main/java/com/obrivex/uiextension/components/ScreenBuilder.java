package com.obrivex.uiextension.components;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It's helper class that help to build {@link FXMLLoader}
 */
public class ScreenBuilder {
    private static final Logger log = LogManager.getLogger(ScreenBuilder.class);

    /**
     *
     * @param url fxml file url
     * @return loaded fxml form with default resource bundle and controller factory.
     */
    public static FXMLLoader buildForm(String url) {
        return buildForm(url, null);
    }

    /**
     * Sets resource bundle to loaded fxml form.
     *
     * @param url fxml file url
     * @param resourceBundle resource bundle for localization
     * @return loaded fxml form with custom resource bundle and default controller factory.
     */
    public static FXMLLoader buildForm(String url, ResourceBundle resourceBundle) {
        return buildForm(url, resourceBundle, null);
    }

    /**
     * Build fxml form.
     *
     * @param url fxml file url
     * @param resourceBundle resource bundle for localization
     * @param controllerFactory controller factory
     * @return loaded fxml form with custom resource bundle and custom controller factory.
     */
    public static FXMLLoader buildForm(String url, ResourceBundle resourceBundle, Callback<Class<?>, Object> controllerFactory) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Resolved through this class, so a url starting with "/" is a path from the classpath
            // root. A missing resource gives a null location, and load then fails.
            fxmlLoader.setLocation(ScreenBuilder.class.getResource(url));
            // With a null bundle, %key references in the FXML cannot be resolved.
            fxmlLoader.setResources(resourceBundle);
            // With null, FXMLLoader creates the fx:controller class itself by reflection.
            fxmlLoader.setControllerFactory(controllerFactory);
            fxmlLoader.load();

            return fxmlLoader;

        } catch (IOException e) {
            log.info("Unable to load fxml form: '" + url + "'", e);
            // Wrapped as unchecked so callers such as @PostConstruct methods need not declare
            // IOException. The failure still propagates to them.
            throw new RuntimeException("Unable to load fxml form: '" + url + "'", e);
        }
    }
}
