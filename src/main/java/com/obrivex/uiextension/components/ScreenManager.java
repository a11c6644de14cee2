/*
 * Builds and drives the main window of a JavaFX application whose screens, dialogs and navigation
 * menu are Spring beans. initialize loads Main.fxml with this object as its controller, so the
 * @FXML fields are usable only after initMainScene. It then sets up the home screen, toolbar,
 * navigation menu, status bar and side panes in that order. Screens are swapped into the center
 * stack and side screens are added to the ends of a split pane. A background task polls the task
 * manager to drive the status bar and the waiting overlay, and shutdown lets a close handler veto
 * exit.
 */
package com.obrivex.uiextension.components;

import com.obrivex.uiextension.UIExtensionProperties;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.NavigationMenu;
import com.obrivex.uiextension.common.Screen;
import com.obrivex.uiextension.multithreading.TaskManager;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.StatusBar;
import org.controlsfx.control.TaskProgressView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ScreenManager {

    private static final Logger log = LogManager.getLogger(ScreenManager.class);

    /**
     * Milliseconds the status-bar poller sleeps between refreshes, so the bar can lag task changes
     * by up to this long.
     */
    public static final long UPDATE_TIMEOUT = 800;

    @FXML private StackPane root;
    @FXML private ToolBar toolBar;
    @FXML private Button menuButton;
    @FXML private ImageView openNavigationMenu;
    @FXML private BorderPane body;
    @FXML private StackPane center;
    @FXML private StatusBar statusBar;
    @FXML private SplitPane sidePanes;
    @FXML private VBox leftSidePane;
    @FXML private VBox rightSidePane;
    @FXML private FlowPane waiting;
    /**
     * One toggle group per side, so at most one button per side is selected at a time.
     */
    private ToggleGroup leftSideToggleGroup;
    private ToggleGroup rightSideToggleGroup;
    /**
     * Divider positions as fractions of the split pane, starting at 0.3 and 0.7; saved when a side
     * screen closes and reapplied when one opens.
     */
    private double leftDividerPosition;
    private double rightDividerPosition;
    private Stage stage;
    private Screen homeScreen;
    /**
     * Screen shown in the center stack, refreshed whenever window focus changes.
     */
    private Screen currentScreen;
    private Screen currentLeftSideScreen;
    private Screen currentRightSideScreen;
    private NavigationMenu navigationMenu;
    private EventHandler<WindowEvent> onCloseHandler;

    @Autowired
    private AnnotationConfigApplicationContext context;
    @Autowired
    private TaskManager taskManager;
    @Autowired @Qualifier("defaultResourceBundle")
    private ResourceBundle defaultResourceBundle;

    public Stage getStage() {
        return stage;
    }

    /**
     * Must run on the JavaFX thread before the other public methods, since they rely on the stage
     * and the FXML-injected nodes set up here. The home screen opens before the navigation menu
     * bean is fetched, so its hideNavigationMenu call does nothing. Without a navigation menu
     * class, the menu button is removed from the toolbar.
     */
    public void initialize(UIExtensionProperties uiExtensionProperties) {
        this.stage = uiExtensionProperties.getPrimaryStage();
        this.stage.focusedProperty().addListener(this::onFocused);

        initMainScene();

        if (uiExtensionProperties.getHomeScreen() != null) {
            initHomeScreen(uiExtensionProperties.getHomeScreen());
        }

        if (uiExtensionProperties.isEnableToolBar()) {
            initToolbar();
        } else {
            body.setTop(null);
        }

        if (uiExtensionProperties.getNavigationMenu() != null) {
            initNavigationMenu(uiExtensionProperties.getNavigationMenu());
        } else {
            toolBar.getItems().remove(menuButton);
        }

        initStatusBar();
        initSidePanes(uiExtensionProperties);
    }

    private void initMainScene() {
        FXMLLoader fxmlLoader = ScreenBuilder.buildForm(
            "/fxml/Main.fxml",
            defaultResourceBundle,
            aClass -> this
        );

        if (fxmlLoader != null) {
            Parent rootPane = fxmlLoader.getRoot();
            Scene scene = new Scene(rootPane);
            stage.setScene(scene);
        }
    }

    private void initHomeScreen(Class<? extends Screen> homeScreenClass) {
        homeScreen = openScreen(homeScreenClass);
    }

    private void initToolbar() {
    }

    private void initNavigationMenu(Class<? extends NavigationMenu> navigationMenuClass) {
        navigationMenu = context.getBean(navigationMenuClass);
    }

    private void initStatusBar() {
        statusBar.setText("");

        // Background loop that polls the task manager until cancelled or interrupted. An interrupt
        // is logged and ends the task normally. Run as a plain Runnable, so it never counts among
        // the tasks it shows.
        taskManager.execute((Runnable) new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    while (!isCancelled()) {
                        Thread.sleep(UPDATE_TIMEOUT);
                        Platform.runLater(() -> {
                            // Two or more tasks give progress -1, which JavaFX treats as
                            // indeterminate, with no title. Exactly one task shows its own
                            // progress and title. None hides the overlay and clears the bar. The
                            // first two cases also show the overlay, which disables the toolbar
                            // and both side bars.
                            if (taskManager.getTasks().size() > 1) {
                                showWaitingPane();
                                statusBar.setProgress(-1);
                                statusBar.setText("");
                            } else if (taskManager.getTasks().size() > 0) {
                                showWaitingPane();
                                Task<?> task = taskManager.getTasks().get(0);
                                statusBar.setProgress(task.getProgress());
                                statusBar.setText(task.getTitle());
                            } else {
                                hideWaitingPane();
                                statusBar.setProgress(0);
                                statusBar.setText("");
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    log.info("Update TaskProgress thread interrupted");
                }
                return null;
            }
        });
    }

    private void initSidePanes(UIExtensionProperties uiExtensionProperties) {
        leftSideToggleGroup = new ToggleGroup();
        rightSideToggleGroup = new ToggleGroup();
        leftDividerPosition = 0.3d;
        rightDividerPosition = 0.7d;

        for (UIExtensionProperties.SideScreen sideScreen : uiExtensionProperties.getLeftSidePane()) {
            ToggleButton button = new ToggleButton(sideScreen.getTitle(), new ImageView(sideScreen.getIcon()));
            button.setToggleGroup(leftSideToggleGroup);
            // Rotated to run along the vertical side bar (-90 degrees here, 90 on the right); the
            // Group makes the VBox lay the button out by its rotated bounds.
            button.setRotate(-90d);
            button.getStyleClass().add("side-bar-button");
            // Selecting the button opens its screen in the split pane; deselecting it, directly or
            // through the toggle group, closes the current left screen.
            button.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    openLeftSideScreen(sideScreen.getScreenClass());
                } else {
                    closeLeftSideScreen();
                }
            });
            Group group = new Group(button);
            leftSidePane.getChildren().add(group);
        }

        for (UIExtensionProperties.SideScreen sideScreen : uiExtensionProperties.getRightSidePane()) {
            ToggleButton button = new ToggleButton(sideScreen.getTitle(), new ImageView(sideScreen.getIcon()));
            button.setToggleGroup(rightSideToggleGroup);
            button.setRotate(90d);
            button.getStyleClass().add("side-bar-button");
            button.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    openRightSideScreen(sideScreen.getScreenClass());
                } else {
                    closeRightSideScreen();
                }
            });
            Group group = new Group(button);
            rightSidePane.getChildren().add(group);
        }
    }

    /**
     * Open a screen
     * @param screenClass class of screen
     * @return screen object
     */
    public <T extends Screen> T openScreen(Class<T> screenClass) {
        // Any open navigation menu slides out whenever a screen is opened.
        hideNavigationMenu();

        // The bean's Spring scope decides whether this is a fresh screen or a reused one; clearing
        // first keeps exactly one root in the center stack.
        T screen = context.getBean(screenClass);
        center.getChildren().clear();
        center.getChildren().add(screen.getRoot());
        currentScreen = screen;

        return screen;
    }

    /**
     * Arguments are set before show so the dialog has them when displayed; openDialogAndWait
     * differs only in calling showAndWait and returning its Optional result.
     */
    public <T extends DialogScreen<?>> void openDialog(Class<T> dialogScreenClass, Object... arguments) {
        T dialog = context.getBean(dialogScreenClass);
        dialog.setArguments(arguments);
        dialog.show();
    }

    public <R, T extends DialogScreen<R>> Optional<R> openDialogAndWait(Class<T> dialogScreenClass, Object... arguments) {
        T dialog = context.getBean(dialogScreenClass);
        dialog.setArguments(arguments);
        return dialog.showAndWait();
    }

    /**
     * Shows a message with a short timeout on the screen
     * @param message message
     */
    public void showShortMessage(String message) {
        // Throws before anything is added if the message exceeds 255 characters. The label goes
        // onto the scene root, which the cast requires to be a StackPane, and removes itself when
        // its animation ends.
        ShortMessage shortMessage = new ShortMessage(message);
        shortMessage.show(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ((StackPane) stage.getScene().getRoot()).getChildren().remove(shortMessage);
            }
        });
        ((StackPane) stage.getScene().getRoot()).getChildren().add(shortMessage);
    }

    @SuppressWarnings({"unused"})
    @FXML
    private void handleMenuClicked(ActionEvent event) {
        showNavigationMenu();
    }

    /**
     * True only after the slide-in has finished, since the menu stays disabled while sliding in
     * and is disabled again as soon as it starts sliding out.
     */
    public boolean isShowedNavigationMenu() {
        return root.getChildren().contains(navigationMenu.getRoot())
            && !navigationMenu.getRoot().isDisabled();
    }

    public void showNavigationMenu() {
        // Checks the attachment itself: while the menu slides in it is attached but still
        // disabled, and adding it again would throw.
        if (navigationMenu != null && !root.getChildren().contains(navigationMenu.getRoot())) {
            root.getChildren().add(navigationMenu.getRoot());

            TranslateTransition back = AnimationHelper.buildNavigationMenuAnimation(false, (Pane) navigationMenu.getRoot());
            back.setOnFinished(event -> {
                navigationMenu.getRoot().setDisable(false);
                navigationMenu.onRefresh();
            });
            back.play();
        }
    }

    public void hideNavigationMenu() {
        if (navigationMenu != null && isShowedNavigationMenu()) {
            // Disabling first makes isShowedNavigationMenu false at once, so a second hide during
            // the slide-out does nothing. The root is removed only when the animation ends, and
            // showNavigationMenu does nothing until then.
            navigationMenu.getRoot().setDisable(true);

            TranslateTransition back = AnimationHelper.buildNavigationMenuAnimation(true, (Pane) navigationMenu.getRoot());
            back.setOnFinished(event -> root.getChildren().remove(navigationMenu.getRoot()));
            back.play();
        }
    }

    @SuppressWarnings({"unused"})
    @FXML
    private void openTaskManager(ActionEvent e) {
        TaskProgressView<Task<?>> taskProgressView = new TaskProgressView<>();
        taskProgressView.setMaxSize(300, 300);
        // Copies only the tasks present at the click; tasks started later do not appear in this
        // popup.
        taskProgressView.getTasks().addAll(taskManager.getTasks());

        PopupControl popupControl = new PopupControl();
        popupControl.setAutoHide(true);
        popupControl.getScene().setRoot(taskProgressView);
        // With this anchor, the given coordinates place the popup's bottom-right corner, aimed
        // above the status bar; the popup's own size is not subtracted.
        popupControl.setAnchorLocation(PopupControl.AnchorLocation.WINDOW_BOTTOM_RIGHT);

        Scene scene = getStage().getScene();
        // Example: stage x 100, scene x 8 and width 800 put the popup's right edge at 908, the
        // scene's right edge.
        popupControl.show(
            getStage(),
            getStage().getX() + scene.getX() + scene.getWidth(),
            getStage().getY() + scene.getY() + scene.getHeight() - statusBar.getHeight()
        );
    }

    /**
     * Runs on both gaining and losing focus, since the new value is not checked.
     */
    private void onFocused(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        if (currentScreen != null) {
            currentScreen.onRefresh();
        }
    }

    public void setOnCloseHandler(EventHandler<WindowEvent> handler) {
        this.onCloseHandler = handler;
    }

    /**
     * Initiates a window closing event and if closing is not canceled, stops application
     */
    public void shutdown() {
        // Builds a close-request event, so a programmatic exit goes through the same close-handler
        // veto as closing the window.
        shutdown(new WindowEvent(getStage().getOwner(), WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Initiates the <tt>onCloseHandler</tt> for the specified window closing event
     * and if closing is not canceled, stops application
     * @param event window closing event
     */
    public void shutdown(WindowEvent event) {
        // The handler cancels the exit by consuming the event.
        if (onCloseHandler != null) {
            onCloseHandler.handle(event);
        }

        if (!event.isConsumed()) {
            // Tasks stop before the Spring context closes, and only then does the JavaFX platform
            // exit.
            taskManager.shutdown();
            context.close();
            Platform.exit();
        }
    }

    /**
     * Inserting at index 0 makes this screen's divider divider 0, which is set to the last
     * remembered left position.
     */
    private void openLeftSideScreen(Class<? extends Screen> screenClass) {
        currentLeftSideScreen = context.getBean(screenClass);
        sidePanes.getItems().add(0, currentLeftSideScreen.getRoot());
        sidePanes.setDividerPosition(0, leftDividerPosition);
    }

    private void openRightSideScreen(Class<? extends Screen> screenClass) {
        currentRightSideScreen = context.getBean(screenClass);
        sidePanes.getItems().add(sidePanes.getItems().size(), currentRightSideScreen.getRoot());
        // The new divider is index 0 without a left screen and index 1 with one. With a single
        // item between the side screens, that is the last divider, set to the remembered right
        // position (0.7 at first).
        sidePanes.setDividerPosition(currentLeftSideScreen == null ? 0 : 1, rightDividerPosition);
    }

    private void closeLeftSideScreen() {
        if (currentLeftSideScreen != null) {
            // Saves the divider the user may have dragged, so reopening restores it.
            leftDividerPosition = sidePanes.getDividerPositions()[0];
            sidePanes.getItems().remove(currentLeftSideScreen.getRoot());
            currentLeftSideScreen = null;
        }
    }

    private void closeRightSideScreen() {
        if (currentRightSideScreen != null) {
            double[] dividers = sidePanes.getDividerPositions();
            // The right screen's divider is the last one, however many there are.
            rightDividerPosition = dividers[dividers.length - 1];
            sidePanes.getItems().remove(currentRightSideScreen.getRoot());
            currentRightSideScreen = null;
        }
    }

    /**
     * The status-bar poller calls this or hideWaitingPane on every poll, so a manual call lasts
     * only until the next poll, at most 800 ms later.
     */
    public void showWaitingPane() {
        waiting.setVisible(true);
        toolBar.setDisable(true);
        leftSidePane.setDisable(true);
        rightSidePane.setDisable(true);
    }

    public void hideWaitingPane() {
        waiting.setVisible(false);
        toolBar.setDisable(false);
        leftSidePane.setDisable(false);
        rightSidePane.setDisable(false);
    }

    /**
     * Adds the specified item to the end of Toolbar
     * @param item toolbar item
     */
    public void addToolbarItem(Node item) {
        // Items are appended after those declared in Main.fxml, including the menu button when it
        // is kept.
        item.getStyleClass().add("tool-bar-button");
        toolBar.getItems().add(item);
    }

    /**
     * Adds a separator to the end of Toolbar
     */
    public void addToolbarSeparator() {
        toolBar.getItems().add(new Separator(Orientation.VERTICAL));
    }

}
