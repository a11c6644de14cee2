/*
 * Mutable settings holder that an application fills in and passes to initUIExtension. There, the
 * Spring context and primary stage are required, and the exception handler is optional. The
 * side-pane lists start empty and grow through addScreenToSidePane, and their getters return the
 * live lists themselves.
 */
package com.obrivex.uiextension;

import com.obrivex.uiextension.common.NavigationMenu;
import com.obrivex.uiextension.common.Screen;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class UIExtensionProperties {

    private AnnotationConfigApplicationContext springContext;
    private Stage primaryStage;
    private Class<? extends Screen> homeScreen;
    /**
     * Defaults to false when never set.
     */
    private boolean enableToolBar;
    private Class<? extends NavigationMenu> navigationMenu;
    /**
     * Holds a class, not an instance; initUIExtension instantiates it through its no-argument
     * constructor.
     */
    private Class<? extends Thread.UncaughtExceptionHandler> defaultExceptionHandler;
    /**
     * Initialized at construction, so the side-pane lists are never null.
     */
    private List<SideScreen> leftSidePane = new ArrayList<>();
    private List<SideScreen> rightSidePane = new ArrayList<>();

    public AnnotationConfigApplicationContext getSpringContext() {
        return springContext;
    }

    public void setSpringContext(AnnotationConfigApplicationContext springContext) {
        this.springContext = springContext;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public Class<? extends NavigationMenu> getNavigationMenu() {
        return navigationMenu;
    }

    public void setNavigationMenu(Class<? extends NavigationMenu> navigationMenu) {
        this.navigationMenu = navigationMenu;
    }

    public boolean isEnableToolBar() {
        return enableToolBar;
    }

    public void setEnableToolBar(boolean enableToolBar) {
        this.enableToolBar = enableToolBar;
    }

    public Class<? extends Screen> getHomeScreen() {
        return homeScreen;
    }

    public void setHomeScreen(Class<? extends Screen> homeScreen) {
        this.homeScreen = homeScreen;
    }

    public Class<? extends Thread.UncaughtExceptionHandler> getDefaultExceptionHandler() {
        return defaultExceptionHandler;
    }

    public void setDefaultExceptionHandler(Class<? extends Thread.UncaughtExceptionHandler> defaultExceptionHandler) {
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    /**
     * Returns the backing list itself, so changes made through it affect these properties
     * directly.
     */
    public List<SideScreen> getLeftSidePane() {
        return leftSidePane;
    }

    public List<SideScreen> getRightSidePane() {
        return rightSidePane;
    }

    /**
     * isLeft picks the left or right list; entries keep the order in which they were added, and
     * adding the same screen twice is not prevented.
     */
    public void addScreenToSidePane(Class<? extends Screen> screenClass, String title, Image icon, boolean isLeft) {
        SideScreen sideScreen = new SideScreen(screenClass, title, icon);
        (isLeft ? leftSidePane : rightSidePane).add(sideScreen);
    }

    /**
     * Describes one screen placed in a side pane by its class, title and icon; it has no setters,
     * so values come only from the constructor.
     */
    public static class SideScreen {

        private Class<? extends Screen> screenClass;
        private String title;
        private Image icon;

        public SideScreen(Class<? extends Screen> screenClass, String title, Image icon) {
            this.screenClass = screenClass;
            this.title = title;
            this.icon = icon;
        }

        /**
         * Leaves the screen class, title and icon null.
         */
        public SideScreen() {
        }

        public Class<? extends Screen> getScreenClass() {
            return screenClass;
        }

        public String getTitle() {
            return title;
        }

        public Image getIcon() {
            return icon;
        }
    }

}
