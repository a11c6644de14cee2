/*
 * Serves as the JavaFX entry point: main calls launch, and the JavaFX runtime then calls start
 * with the primary stage. start sets the window title and icons, builds a Spring annotation
 * context from CoreContextConfig, and gives that context and the stage to the UI extension
 * framework. The framework is told to show the map view as the home screen, to enable the tool
 * bar, and to put the layer and marker lists in the side pane.
 */
package com.obrivex.mapper.ui;

import com.obrivex.mapper.core.CoreContextConfig;
import com.obrivex.mapper.ui.screen.LayerListView;
import com.obrivex.mapper.ui.screen.MapView;
import com.obrivex.mapper.ui.screen.MarkerListView;
import com.obrivex.uiextension.UIExtensionApplication;
import com.obrivex.uiextension.UIExtensionProperties;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MapperApplication extends UIExtensionApplication {

    @Override
    public void start(Stage primaryStage) throws Exception {

        // The title comes from the JAR manifest's implementation title and version; Package
        // returns null for values it does not know, which then appear as "null" in the title.
        primaryStage.setTitle(getClass().getPackage().getImplementationTitle() + " " + getClass().getPackage().getImplementationVersion());
        // The icon is added in four sizes so the platform can pick the best fit; each image must
        // exist on the classpath.
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/image/app_icon_16.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/image/app_icon_32.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/image/app_icon_64.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/image/app_icon_128.png")));

        // The context is built first because the properties below must hold it before the
        // framework starts.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CoreContextConfig.class);

        UIExtensionProperties properties = new UIExtensionProperties();
        properties.setSpringContext(context);
        properties.setPrimaryStage(primaryStage);
        properties.setHomeScreen(MapView.class);
        properties.setEnableToolBar(true);
        // Side-pane screens are registered in order, Layers and then Markers, with different final
        // flags.
        properties.addScreenToSidePane(LayerListView.class, "Layers", null, true);
        properties.addScreenToSidePane(MarkerListView.class, "Markers", null, false);
        // Runs last, after every property is set, so the framework sees the complete
        // configuration.
        initUIExtension(properties);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
