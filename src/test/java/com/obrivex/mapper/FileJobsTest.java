/*
 * Drives the program's file jobs against real folders under data and marker_types: stitching
 * layers into one PNG, zipping a layer's tiles, importing client sessions on automatic update, and
 * saving then reloading state in a second Spring context. All tests share one started app and its
 * MapperModel, taken once in start. Most tests first move the view to a far-apart spot with goTo,
 * so their layers land away from other tests' layers. Settings switched on for a test are set back
 * in finally blocks.
 */
package com.obrivex.mapper;

import static com.obrivex.mapper.TestApp.addLayer;
import static com.obrivex.mapper.TestApp.bean;
import static com.obrivex.mapper.TestApp.fx;
import static com.obrivex.mapper.TestApp.goTo;
import static com.obrivex.mapper.TestApp.sessionFolder;
import static com.obrivex.mapper.TestApp.settle;
import static com.obrivex.mapper.TestApp.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.core.CoreContextConfig;
import com.obrivex.mapper.core.bean.DumpingService;
import com.obrivex.mapper.core.bean.MapGeneratorService;
import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.bean.ProjectService;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.mapper.core.entity.Zoom;
import com.obrivex.mapper.ui.model.MapperModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stitching, dumping, automatic update and persistence: what the program writes and reads.
 */
class FileJobsTest {

    private static MapperModel model;

    @BeforeAll
    static void start() {
        TestApp.start();
        model = bean(MapperModel.class);
    }


    @Test
    void stitchWritesOnePngOfAllChosenTiles() throws Exception {
        goTo(5000, 0);
        File first = sessionFolder("stitchFirst", 0, 0, 1, 0);
        Layer a = addLayer(first);
        goTo(5005, 0);
        File second = new File("data", "stitchSecond");
        second.mkdirs();
        TestApp.tile(new File(second, "tile_0_0.png"), 0x00ff00);
        Layer b = addLayer(second);
        File result = new File("data", "stitched.png");
        // A one-slot array, because the task lambda cannot assign a local; it is read only after
        // settle.
        boolean[] done = new boolean[1];
        fx(() -> model.buildAndRunTask("Stitching layers",
                task -> done[0] = bean(MapGeneratorService.class).stitchLayerInOneFile(task, List.of(a, b), result)));
        settle();

        // The map shows a at tiles 4999-5000 and b's tile_0_0 at 5005.
        assertTrue(done[0]);
        BufferedImage image = ImageIO.read(result);
        // The width spans tiles 4999 to 5005, 7 tiles of 100 pixels each; the height is one row.
        assertEquals(700, image.getWidth());
        assertEquals(100, image.getHeight());
        // x 150 falls in the second column, tile 5000, which is first's tile_1_0.
        assertEquals(ImageIO.read(new File(first, "tile_1_0.png")).getRGB(5, 5), image.getRGB(150, 50));
        // x 350 is the fourth column, tile 5002, where no layer has a tile, so it stays opaque
        // black.
        assertEquals(0xff000000, image.getRGB(350, 50));
        // x 650 is the last column, tile 5005, b's green tile read back with full alpha.
        assertEquals(0xff00ff00, image.getRGB(650, 50));
    }

    @Test
    void dumpZipsTheLayersTilesUnderTheirTileNames() throws Exception {
        goTo(5100, 0);
        // One of the three tiles has negative coordinates, to check that the minus sign survives
        // in the entry name.
        File folder = sessionFolder("dump", 0, 0, 1, 0, -1, 3);
        Layer layer = addLayer(folder);
        File zip = new File("data", "dump.zip");
        assertTrue(bean(DumpingService.class).dumpLayer(layer, zip));

        Set<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
                // Each entry's bytes must equal the session file of the same name, so the zip
                // holds the images unchanged.
                assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(folder, entry.getName()).toPath()), in.readAllBytes()));
            }
        }
        // TreeSets make the check independent of entry order.
        assertEquals(new TreeSet<>(List.of("tile_0_0.png", "tile_1_0.png", "tile_-1_3.png")), names);
    }

    @Test
    void automaticUpdateImportsClientSessionsAndDropsSmallOnesButTheCurrent() throws Exception {
        File client = new File("data", "client");
        sessionFolder("client/big", 0, 0, 1, 0);
        File small = sessionFolder("client/small", 0, 0);
        sessionFolder("client/current", 0, 0);
        // Marks current as the client's running session, which must be kept even though it has
        // only one tile.
        Files.writeString(new File(client, "currentsession.js").toPath(), "var currentSession = 'current';\n");
        Settings settings = bean(ProjectService.class).getSettings();
        settings.setClientSessionFolder(client);
        // With a threshold of 1, the one-tile sessions small and current count as small, while
        // big, with two tiles, does not.
        settings.setTileCountOfSmallLayers(1);
        settings.setRemoveSmallLayers(true);
        settings.setAutomaticUpdateLayers(true);
        try {
            // Polls up to 15 seconds for the update to delete small's folder, ending early once it
            // is gone.
            long end = System.currentTimeMillis() + 15000;
            while (small.exists() && System.currentTimeMillis() < end) {
                sleep(100);
            }
        } finally {
            // Switched off in finally, so no later test sees layers imported or removed behind its
            // back.
            settings.setAutomaticUpdateLayers(false);
            settings.setRemoveSmallLayers(false);
        }
        sleep(1200);
        settle();

        Set<String> names = model.getSessionList().stream().map(Layer::getName).collect(Collectors.toSet());
        assertTrue(names.contains("big"));
        assertTrue(names.contains("current"));
        assertFalse(names.contains("small"));
        assertFalse(small.exists());
    }

    @Test
    void closingAndStartingAgainBringsBackSettingsMarkersTypesAndLayers() {
        goTo(5200, 0);
        Layer layer = addLayer(sessionFolder("persist", 0, 0, 1, 0));
        fx(() -> layer.moveLayer(new Point2D(3, -2)));
        ProjectService projectService = bean(ProjectService.class);
        MarkerService markerService = bean(MarkerService.class);
        Settings settings = projectService.getSettings();
        settings.setGridColor(Color.BLUE);
        settings.setOverwriteOnMerge(true);
        settings.setTileCountOfSmallLayers(4);
        Marker marker = new Marker(new Point2D(12, 34));
        marker.setType(markerService.getMarkerTypeMap().get("Water"));
        marker.setEssence("42");
        markerService.addMarker(marker);
        File icon = new File("marker_types", "persist.png");
        TestApp.tile(icon, 0x345678);
        markerService.addMarkerType(new MarkerType(icon, "Persisted"));
        projectService.save();
        markerService.save();

        // Kept and put back in finally, so whatever default handler the second context installs
        // does not outlive it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A fresh context knows only what save wrote, so each check below compares reloaded state
        // with the live objects.
        AnnotationConfigApplicationContext again = new AnnotationConfigApplicationContext(CoreContextConfig.class);
        try {
            ProjectService loaded = again.getBean(ProjectService.class);
            assertEquals(Color.BLUE, loaded.getGridColor());
            assertTrue(loaded.isOverwriteOnMerge());
            assertEquals(4, loaded.getSettings().getTileCountOfSmallLayers());
            // Matched by folder, because the reloaded layer is a different object.
            Layer back = loaded.getSessionList().stream()
                    .filter(l -> l.getFolder().equals(layer.getFolder())).findFirst().orElseThrow();
            assertEquals(layer.getIncrement(), back.getIncrement());
            assertEquals(layer.getTileCount(), back.getTileCount());
            assertEquals(layer.getTileList(Zoom.Z16).size(), back.getTileList(Zoom.Z16).size());

            MarkerService markers = again.getBean(MarkerService.class);
            // Matched by pixel point for the same reason.
            Marker found = markers.getMarkerList().stream()
                    .filter(m -> m.getPixelPoint().equals(marker.getPixelPoint())).findFirst().orElseThrow();
            assertEquals("Water", found.getType().getLabel());
            assertEquals("42", found.getEssence());
            assertEquals(icon, markers.getMarkerTypeMap().get("Persisted").getFile());
        } finally {
            again.close();
            Thread.setDefaultUncaughtExceptionHandler(handler);
            markerService.removeMarker(marker);
            settings.setOverwriteOnMerge(false);
        }
    }
}
