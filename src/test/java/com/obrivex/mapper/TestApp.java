/*
 * Boots the JavaFX platform and the program once per JVM, after removing files an earlier run left
 * in the working directory, and grabs the Spring context through ContextCatcher so tests can fetch
 * beans. start() has to run before bean(), settle(), addLayer() and the other helpers, because the
 * context and stage stay null until then. Work on JavaFX state goes through fx(), which blocks the
 * test thread until it ends. settle() waits for the program's background tasks so that assertions
 * see their results.
 */
package com.obrivex.mapper;

import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.action.AddLayerAction;
import com.obrivex.mapper.core.bean.ActionManager;
import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.MapperApplication;
import com.obrivex.mapper.ui.extras.CanvasPane;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.multithreading.TaskManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Starts the program once per test run, as its start command does, in the working directory
 * Surefire gives the tests, and offers the steps the tests share.
 */
public final class TestApp {

    /**
     * Each tile sessionFolder writes takes the next value from addAndGet, so consecutive tiles get
     * different colours and a pixel tells which file it came from. Being atomic, two threads never
     * receive the same value.
     */
    private static final AtomicInteger colour = new AtomicInteger(0x102030);
    /**
     * Written from whatever thread builds the context and read from the test thread, hence
     * volatile. Each new context overwrites it, so it holds the latest one.
     */
    private static volatile AnnotationConfigApplicationContext lastContext;
    private static AnnotationConfigApplicationContext context;
    private static Stage stage;

    /**
     * Picked up by the program's component scan, so the tests reach the context it builds.
     */
    @Component
    public static class ContextCatcher implements ApplicationContextAware {
        /**
         * The cast holds only if the program builds an AnnotationConfigApplicationContext. Any
         * other kind fails here with ClassCastException.
         */
        @Override
        public void setApplicationContext(ApplicationContext applicationContext) {
            lastContext = (AnnotationConfigApplicationContext) applicationContext;
        }
    }

    private TestApp() {
    }

    /**
     * synchronized together with the null check, so test classes that call this from several
     * threads still start the program only once.
     */
    public static synchronized void start() {
        if (context != null) {
            return;
        }
        // Relative to the working directory, so the program starts without these files and folders
        // from an earlier run.
        for (String name : new String[] {"project", "config.xml", "markers.xml", "marker_types", "data"}) {
            Utils.delete(new File(name));
        }
        startPlatform();
        fx(() -> {
            stage = new Stage();
            new MapperApplication().start(stage);
            return null;
        });
        // If no context was recorded by the time start returned, context stays null and the guard
        // above lets the next start() call try again.
        context = lastContext;
        settle();
    }

    /**
     * Platform.startup throws IllegalStateException when the toolkit already runs. The latch is
     * then released at once, instead of waiting for a callback that never comes.
     */
    public static void startPlatform() {
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Platform.startup(latch::countDown);
            // Keeps the toolkit alive after the last window closes, so later tests still have an
            // application thread.
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            latch.countDown();
        }
        await(latch);
    }

    public static AnnotationConfigApplicationContext context() {
        return context;
    }

    public static AnnotationConfigApplicationContext lastContext() {
        return lastContext;
    }

    public static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public static Stage stage() {
        return stage;
    }

    /**
     * On the application thread the callable runs inline, because queuing it and then waiting on
     * that same thread would block forever. From other threads it is queued with runLater and
     * awaited for up to 20 seconds. A timeout, an interruption or any exception from the callable
     * all come out as a RuntimeException.
     */
    public static <T> T fx(Callable<T> callable) {
        try {
            if (Platform.isFxApplicationThread()) {
                return callable.call();
            }
            FutureTask<T> task = new FutureTask<>(callable);
            Platform.runLater(task);
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void fx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits until no task runs and the application thread has handled what the tasks left it.
     */
    public static void settle() {
        // Polls every 20 ms for up to 30 seconds, then goes on without failing. runLater runs
        // runnables in the order posted, so the first empty fx call returns only after all work
        // queued before it. The second covers work those runnables queued in turn.
        TaskManager taskManager = bean(TaskManager.class);
        long end = System.currentTimeMillis() + 30000;
        while (!taskManager.getTasks().isEmpty() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        fx(() -> null);
        fx(() -> null);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A session folder with one 100x100 tile of its own colour at each point.
     */
    public static File sessionFolder(String name, int... points) {
        File folder = new File("data", name);
        folder.mkdirs();
        // points holds x,y pairs: sessionFolder("a", 0, 0, 1, 0) writes tile_0_0.png and
        // tile_1_0.png. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < points.length; i += 2) {
            tile(new File(folder, "tile_" + points[i] + "_" + points[i + 1] + ".png"), colour.addAndGet(0x050301));
        }
        return folder;
    }

    public static void tile(File file, int rgb) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a layer as the Add command does once its folder is chosen.
     */
    public static Layer addLayer(File folder) {
        MapperModel model = bean(MapperModel.class);
        LayerService layerService = bean(LayerService.class);
        // The result leaves the lambda through a one-element array, since a lambda cannot assign a
        // local. The undo action is queued only when a layer came back, and settle() waits for the
        // task before the result is read.
        Layer[] result = new Layer[1];
        fx(() -> model.buildAndRunTask("Adding layers", task -> {
            result[0] = layerService.addSessionLayer(task, folder, model.getViewport());
            if (result[0] != null) {
                bean(ActionManager.class).putActionInQueue(new AddLayerAction(layerService, result[0]));
            }
        }));
        settle();
        return result[0];
    }

    /**
     * Moves the view, so the layers a test adds land on ground of their own.
     */
    public static void goTo(int x, int y) {
        MapperModel model = bean(MapperModel.class);
        // Coordinates are scaled by 100, the side of the tiles tile() writes, so goTo(6000, 0)
        // centres the view on (600000, 0) at Z1.
        fx(() -> model.getViewport().moveToCenterPoint(new Point2D(x * 100, y * 100), Zoom.Z1));
    }

    public static void select(Layer... layers) {
        fx(() -> bean(MapperModel.class).selectLayers(List.of(layers)));
    }

    /**
     * Polls every 50 ms for up to 10 seconds for a showing Stage whose title matches exactly. The
     * AssertionError fails the test with the title, rather than with a later NullPointerException.
     */
    public static Window window(String title) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Window found = fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                    .findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            sleep(50);
        }
        throw new AssertionError("No window " + title);
    }

    /**
     * Types into the text fields of the dialog with that title, in their order, and presses OK.
     */
    public static void answerDialog(String title, String... texts) {
        // The scene root must be a DialogPane or the cast fails. Passing more texts than there are
        // fields throws IndexOutOfBoundsException, and fewer leaves the rest unchanged.
        Window window = window(title);
        fx(() -> {
            DialogPane pane = (DialogPane) window.getScene().getRoot();
            List<Node> fields = new ArrayList<>(pane.lookupAll(".text-field"));
            for (int i = 0; i < texts.length; i++) {
                ((TextField) fields.get(i)).setText(texts[i]);
            }
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
    }

    /**
     * Depth-first, each parent before its children, and the root itself counts when it matches.
     */
    public static <T extends Node> List<T> nodes(Parent root, Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> result) {
        if (type.isInstance(node)) {
            result.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, result);
            }
        }
    }

    public static CanvasPane canvas() {
        return fx(() -> nodes(stage.getScene().getRoot(), CanvasPane.class).get(0));
    }

    /**
     * Fires a mouse event at a point of the map canvas, as the pointer would.
     */
    public static void mouse(javafx.event.EventType<MouseEvent> type, MouseButton button, double x, double y, boolean control) {
        // x and y are canvas-local, turned into the scene and screen points the event needs. The
        // primary or middle down flag is set on every type but release, since the button is up
        // after a release. Only control varies among the modifiers, the click count is 1, and the
        // canvas is the target whatever lies at the point.
        CanvasPane canvas = canvas();
        fx(() -> {
            Point2D scene = canvas.localToScene(x, y);
            Point2D screen = canvas.localToScreen(x, y);
            boolean down = type != MouseEvent.MOUSE_RELEASED;
            canvas.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(), button, 1,
                    false, control, false, false,
                    down && button == MouseButton.PRIMARY, down && button == MouseButton.MIDDLE, false,
                    false, false, false, null));
        });
    }
}
