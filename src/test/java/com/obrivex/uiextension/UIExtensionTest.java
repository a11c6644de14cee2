/*
 * Drives the UI framework as a caller would. start() builds a Spring context from SpringConfig and
 * fills UIExtensionProperties with a home screen, toolbar, navigation menu, Russian-localised
 * exception handler and one side-pane screen. It then calls initUIExtension on the JavaFX thread
 * through an anonymous UIExtensionApplication whose start does nothing. Tests read and change the
 * scene under the stage's StackPane root only through TestApp.fx, and wait out animations and
 * fades with sleep. The uncaught-exception handler that initialisation installs is kept in
 * installedHandler, and the previous one is put back so other tests report failures as before.
 */
package com.obrivex.uiextension;

import static com.obrivex.mapper.TestApp.fx;
import static com.obrivex.mapper.TestApp.nodes;
import static com.obrivex.mapper.TestApp.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.TestApp;
import com.obrivex.uiextension.common.DialogScreen;
import com.obrivex.uiextension.common.Managed;
import com.obrivex.uiextension.common.NavigationMenu;
import com.obrivex.uiextension.common.Screen;
import com.obrivex.uiextension.common.UIExtensionDefaultExceptionHandler;
import com.obrivex.uiextension.components.ScreenManager;
import com.obrivex.uiextension.multithreading.TaskManager;
import com.obrivex.uiextension.multithreading.TaskSchedulingException;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The UI framework as a caller sets it up through UIExtensionProperties.
 */
class UIExtensionTest {

    /**
     * Content for both screens and the dialog, so every screen loads the same FXML.
     */
    private static final String CONTENT = "/fxml/DebugDialog.fxml";

    private static AnnotationConfigApplicationContext context;
    private static Stage stage;
    private static ScreenManager screenManager;
    /**
     * The handler that initUIExtension installed, kept so a test can call it after the global
     * default has been restored.
     */
    private static Thread.UncaughtExceptionHandler installedHandler;

    /**
     * Common body for Home and Side: it loads CONTENT, reports the title "Home" and has no
     * resource bundle.
     */
    public abstract static class Plain extends Screen {
        @Override
        protected void postScreenInit() {
        }

        @Override
        protected String getContentURL() {
            return CONTENT;
        }

        @Override
        public String getTitle() {
            return "Home";
        }

        @Override
        protected ResourceBundle getResourceBundle() {
            return null;
        }
    }

    /**
     * Two empty subclasses give the framework two distinct types, one for the home screen and one
     * for the side pane.
     */
    @Managed
    public static class Home extends Plain {
    }

    @Managed
    public static class Side extends Plain {
    }

    /**
     * The menu body loads AskPoint.fxml; its toolbar button is found later by its "Menu" text.
     */
    @Managed
    public static class Menu extends NavigationMenu {
        @Override
        protected void postMenuInit() {
        }

        @Override
        protected String getMenuURL() {
            return "/fxml/AskPoint.fxml";
        }

        @Override
        protected ResourceBundle getResourceBundle() {
            return null;
        }
    }

    @Managed
    public static class Dialog extends DialogScreen<Void> {
        @Override
        protected void postDialogInit() {
            // The dialog body is filled here in postDialogInit from the same FXML as the screens.
            getDialog().getDialogPane().setContent(buildNode(CONTENT));
        }

        @Override
        public String getTitle() {
            // TestApp.window finds the opened dialog by this title.
            return "Framework dialog";
        }

        @Override
        protected ResourceBundle getResourceBundle() {
            return null;
        }
    }

    /**
     * Picks the ru_RU bundle, so the alert texts checked below come from the Russian localisation
     * whatever the default locale is.
     */
    public static class RussianHandler extends UIExtensionDefaultExceptionHandler {
        @Override
        protected ResourceBundle getResourceBundle() {
            return ResourceBundle.getBundle("com.obrivex.uiextension.localization.UIExtension", new Locale("ru", "RU"));
        }
    }

    @BeforeAll
    static void start() {
        TestApp.startPlatform();
        // Saved before initialisation replaces the default handler, so it can be restored at the
        // end of start().
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        context = new AnnotationConfigApplicationContext(SpringConfig.class);
        // The stage and the framework setup are created on the JavaFX Application Thread, as
        // JavaFX requires for a Stage.
        fx(() -> {
            stage = new Stage();
            UIExtensionProperties properties = new UIExtensionProperties();
            properties.setSpringContext(context);
            properties.setPrimaryStage(stage);
            properties.setHomeScreen(Home.class);
            properties.setEnableToolBar(true);
            properties.setNavigationMenu(Menu.class);
            properties.setDefaultExceptionHandler(RussianHandler.class);
            // "Side" is the label the side-pane toggle shows; the test finds the button by this
            // text.
            properties.addScreenToSidePane(Side.class, "Side", null, true);
            // Instead of Application.launch, initUIExtension is called directly on a throwaway
            // instance, so the empty start is never used.
            new UIExtensionApplication() {
                @Override
                public void start(Stage primaryStage) {
                }
            }.initUIExtension(properties);
        });
        // Read after fx returns, so the framework has finished registering its beans.
        screenManager = context.getBean(ScreenManager.class);
        installedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Restores the global handler while the framework's handler stays reachable through
        // installedHandler.
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @AfterAll
    static void stop() {
        // The stage is closed on the JavaFX thread before the context it was built from is closed.
        fx(stage::close);
        context.close();
    }

    private static StackPane root() {
        return (StackPane) stage.getScene().getRoot();
    }

    /**
     * Looks up the first node of the type that passes the test. It throws NoSuchElementException
     * when none matches, so a missing control fails the calling test at once.
     */
    private static <T extends Node> T node(Class<T> type, java.util.function.Predicate<T> test) {
        return fx(() -> nodes(root(), type).stream().filter(test).findFirst().orElseThrow());
    }

    @Test
    void homeScreenSidePaneToolbarAndStatusBarAreLaidOut() {
        assertTrue(stage.isShowing());
        // The layout is expected to hold a single SplitPane; at first its only item is the pane
        // with the side list.
        SplitPane sidePanes = node(SplitPane.class, s -> true);
        assertEquals(1, sidePanes.getItems().size());
        assertEquals(1, nodes((StackPane) sidePanes.getItems().get(0), javafx.scene.control.ListView.class).size());

        ToggleButton side = node(ToggleButton.class, b -> "Side".equals(b.getText()));
        // Selecting the Side toggle opens a second item in the split pane, and deselecting it
        // closes that item again.
        fx(() -> side.setSelected(true));
        assertEquals(2, sidePanes.getItems().size());
        fx(() -> side.setSelected(false));
        assertEquals(1, sidePanes.getItems().size());

        Button item = new Button("Extra");
        // addToolbarItem must give the button the toolbar style class and attach it to the stage's
        // scene.
        fx(() -> screenManager.addToolbarItem(item));
        assertTrue(item.getStyleClass().contains("tool-bar-button"));
        assertSame(stage.getScene(), item.getScene());

        // The task-manager button's text comes from the default-locale bundle, not from the
        // Russian handler's bundle.
        String title = ResourceBundle.getBundle("com.obrivex.uiextension.localization.UIExtension").getString("task.manager.title");
        node(Button.class, b -> title.equals(b.getText()));
    }

    @Test
    void navigationMenuSlidesInStaysOnAClickInsideAndHidesOnAClickOutside() {
        // Fires the menu button, then waits 500 ms for the slide-in animation.
        fx(node(Button.class, b -> "Menu".equals(b.getText()))::fire);
        sleep(500);
        assertTrue(fx(screenManager::isShowedNavigationMenu));
        // The menu frame is added as the root's topmost child. Its first child is the menu
        // content, where a click must keep the menu open.
        Pane frame = (Pane) fx(() -> root().getChildren().get(root().getChildren().size() - 1));
        Node placeholder = fx(() -> frame.getChildren().get(0));
        fx(() -> placeholder.fireEvent(click()));
        assertTrue(fx(screenManager::isShowedNavigationMenu));
        // A click on the frame itself, outside the content, hides the menu.
        fx(() -> frame.fireEvent(click()));
        assertFalse(fx(screenManager::isShowedNavigationMenu));
        sleep(500);
        // After the slide-out, the frame is removed from the root.
        assertFalse(fx(() -> root().getChildren().contains(frame)));

        // A second click while the menu slides in again leaves it shown once.
        fx(() -> {
            // Two calls in a row while the menu is still sliding in must leave it shown once and
            // not stack a second frame.
            screenManager.showNavigationMenu();
            screenManager.showNavigationMenu();
        });
        sleep(500);
        assertTrue(fx(screenManager::isShowedNavigationMenu));
        // Hides the menu again so later tests start with it closed.
        fx(() -> frame.fireEvent(click()));
        sleep(500);
    }

    /**
     * A synthetic primary-button click at (1,1) with a click count of 1. All modifier and
     * button-down flags are false and stillSincePress is true, so it counts as a plain click.
     */
    private static MouseEvent click() {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null);
    }

    @Test
    void shortMessagesShowThenFadeAndOver255CharactersAreRefused() {
        // 255 characters is the largest message accepted, and it shows as a Label on the root.
        fx(() -> screenManager.showShortMessage("x".repeat(255)));
        assertTrue(fx(() -> root().getChildren().stream().anyMatch(n -> n instanceof Label)));
        // One character more is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> screenManager.showShortMessage("x".repeat(256)));
        // 4500 ms outlasts the message's display and fade, after which the Label is gone.
        sleep(4500);
        assertFalse(fx(() -> root().getChildren().stream().anyMatch(n -> n instanceof Label)));
    }

    @Test
    void dialogOpensOverTheWindow() {
        fx(() -> screenManager.openDialog(Dialog.class));
        Window dialog = TestApp.window("Framework dialog");
        // The dialog's stage is owned by the main stage, so it opens over that window.
        assertSame(stage, ((Stage) dialog).getOwner());
        fx(((Stage) dialog)::close);
    }

    @Test
    void defaultExceptionHandlerShowsTheTraceInItsSubclassBundle() {
        // The second handler is made here, off the JavaFX Application Thread, as a main method
        // would make it.
        for (Thread.UncaughtExceptionHandler handler : List.of(installedHandler, new RussianHandler())) {
            // Both the installed handler and a freshly made one are called on the test thread.
            // Each must open an alert titled and headed from the ru_RU bundle, with the
            // exception's trace in its expandable text area.
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("oops"));
            Window alert = TestApp.window("Ошибка");
            fx(() -> {
                DialogPane pane = (DialogPane) alert.getScene().getRoot();
                assertEquals("Программная ошибка", pane.getHeaderText());
                assertTrue(nodes((javafx.scene.Parent) pane.getExpandableContent(), TextArea.class).get(0).getText()
                        .contains("java.lang.RuntimeException: oops"));
                ((Stage) alert).close();
            });
        }
        // The same bundle under Locale.US still gives the English text, so the Russian strings
        // above come only from the handler's locale.
        assertEquals("Close", ResourceBundle.getBundle("com.obrivex.uiextension.localization.UIExtension", Locale.US)
                .getString("common.close"));
    }

    @Test
    void taskManagerRefusesASecondTaskOfARunningTitle() {
        TaskManager taskManager = context.getBean(TaskManager.class);
        CountDownLatch release = new CountDownLatch(1);
        // This task waits on release and keeps running, so its title stays occupied.
        fx(() -> taskManager.execute(task("Busy", release)));
        try {
            // While "Busy" runs, execute refuses a second task of that title with
            // TaskSchedulingException. executeNoThrow returns false instead, and a task with
            // another title is accepted.
            fx(() -> assertThrows(TaskSchedulingException.class, () -> taskManager.execute(task("Busy", release))));
            assertFalse(fx(() -> taskManager.executeNoThrow(task("Busy", release))));
            assertTrue(fx(() -> taskManager.executeNoThrow(task("Other", new CountDownLatch(0)))));
        } finally {
            // Released in finally, so the blocking task ends even when an assertion above fails.
            release.countDown();
        }
        // Polls for up to 10 seconds until both tasks have left the manager's list; after that the
        // title "Busy" is free again.
        long end = System.currentTimeMillis() + 10000;
        while (!taskManager.getTasks().isEmpty() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertTrue(fx(() -> taskManager.executeNoThrow(task("Busy", new CountDownLatch(0)))));
    }

    /**
     * Made on the application thread, as the program makes its tasks, so the title is set at once.
     */
    private static Task<Void> task(String title, CountDownLatch release) {
        return fx(() -> new Task<Void>() {
            {
                updateTitle(title);
            }

            @Override
            protected Void call() {
                // Blocks on the latch, so a latch of 0 lets the task finish at once and a latch of
                // 1 holds it until countDown.
                TestApp.await(release);
                return null;
            }
        });
    }
}
