/*
 * Tests MarkerService and MapMatchingService against one Spring context, which TestApp.start()
 * starts once for the class. All tests share the single markerService, so tests that add markers
 * or types remove them afterwards and leave its lists as they found them. The tests cover MD5 tile
 * matching backed by CacheService hashes, filtering markers by a key, fitting type icons into
 * 32x32, keeping a broken markers.xml aside, and removing a type.
 */
package com.obrivex.mapper.core.bean;

import static com.obrivex.mapper.TestApp.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.TestApp;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.geometry.Point2D;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MatchingAndMarkerServiceTest {

    /**
     * Shared by every test; tests that add to it undo their changes in finally blocks or at the
     * end.
     */
    private static MarkerService markerService;

    @BeforeAll
    static void start() {
        TestApp.start();
        // Looked up only after TestApp.start(), because bean() needs the started context.
        markerService = bean(MarkerService.class);
    }

    @Test
    void tilesMatchByEqualMd5UnlessTheHashIsAnInvalidOne() throws Exception {
        // The test uses tile_0_0.png and tile_1_0.png from this folder, matching the coordinate
        // pairs passed after the name.
        File folder = TestApp.sessionFolder("md5", 0, 0, 1, 0);
        File first = new File(folder, "tile_0_0.png");
        File twin = new File(folder, "twin.png");
        // A byte-for-byte copy, so both files must hash alike and match.
        Files.copy(first.toPath(), twin.toPath());
        MapMatchingService matching = bean(MapMatchingService.class);
        assertTrue(matching.matchTilesByMD5(first, twin));
        // A different tile's content gives a different hash, so it does not match.
        assertFalse(matching.matchTilesByMD5(first, new File(folder, "tile_1_0.png")));

        File blank = new File(folder, "blank.png");
        File blankTwin = new File(folder, "blankTwin.png");
        Files.copy(first.toPath(), blank.toPath());
        Files.copy(first.toPath(), blankTwin.toPath());
        CacheService cache = bean(CacheService.class);
        // Both copies get this cached hash instead of a computed one; even though the hashes are
        // equal, the match below is expected to be refused for this value.
        cache.putMD5Hash(blank, "27166B2B1B679C54E00649A56A574BEB");
        cache.putMD5Hash(blankTwin, "27166B2B1B679C54E00649A56A574BEB");
        assertFalse(matching.matchTilesByMD5(blank, blankTwin));
    }

    @Test
    void filterMatchesAnyFieldIgnoringCaseAndTakesTheKeyLiterally() {
        Marker rock = new Marker(new Point2D(1, 1));
        rock.setComment("Big Rock");
        Marker ore = new Marker(new Point2D(2, 2));
        // The default type map is expected to hold a "Clay" entry.
        ore.setType(markerService.getMarkerTypeMap().get("Clay"));
        ore.setVitality("731");
        markerService.addMarker(rock);
        markerService.addMarker(ore);
        // The finally block removes both markers, so other tests see the shared service unchanged
        // even when an assertion fails.
        try {
            assertEquals(List.of(rock), markerService.filterByKey("bIG rOCK"));
            // contains rather than equals, since other markers in the shared service may also
            // match "cla" through their type.
            assertTrue(markerService.filterByKey("cla").contains(ore));
            assertEquals(List.of(ore), markerService.filterByKey("731"));
            // As a regex "B.g" would match "Big"; the empty result shows the key is matched as
            // plain text.
            assertTrue(markerService.filterByKey("B.g").isEmpty());
        } finally {
            markerService.removeMarker(rock);
            markerService.removeMarker(ore);
        }
    }

    @Test
    void typeImagesAreFittedInto32x32() throws Exception {
        new File("data").mkdirs();
        File wide = new File("data", "wide.png");
        BufferedImage source = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        // Filling the whole image makes every pixel of the source opaque.
        source.getGraphics().fillRect(0, 0, 64, 40);
        ImageIO.write(source, "png", wide);
        File fitted = new File("data", "fitted.png");
        assertTrue(markerService.fitMarkerTypeImage(wide, fitted));
        BufferedImage result = ImageIO.read(fitted);
        assertEquals(32, result.getWidth());
        assertEquals(32, result.getHeight());
        // Per the assertions, 64x40 is scaled down to 32 wide. Row 2 lies in a transparent band
        // and the centre (16,16) is covered. The alpha is read from the top byte with >>> 24.
        assertEquals(0, result.getRGB(16, 2) >>> 24);
        assertEquals(255, result.getRGB(16, 16) >>> 24);

        File small = new File("data", "small.png");
        // A 10x10 opaque black image; per the assertions it sits in the centre and is not
        // stretched, so (5,5) stays transparent and (16,16) is covered.
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", small);
        assertTrue(markerService.fitMarkerTypeImage(small, fitted));
        result = ImageIO.read(fitted);
        assertEquals(0, result.getRGB(5, 5) >>> 24);
        assertEquals(255, result.getRGB(16, 16) >>> 24);
        // A missing file and a file that is not an image both give false instead of throwing.
        assertFalse(markerService.fitMarkerTypeImage(new File("data", "none.png"), fitted));
        File text = new File("data", "text.png");
        Files.writeString(text.toPath(), "not an image");
        assertFalse(markerService.fitMarkerTypeImage(text, fitted));
    }

    @Test
    void anUnreadableMarkersFileIsKeptAsideNotOverwritten() throws Exception {
        // Saving first makes markers.xml exist and hold the current state, which is restored in
        // the finally block.
        markerService.save();
        // Removes any older backup so the assertion below reads the one this run writes.
        Files.deleteIfExists(new File("markers.xml.bak").toPath());
        File file = new File("markers.xml");
        String stored = Files.readString(file.toPath());
        Files.writeString(file.toPath(), "<broken");
        try {
            // A new MarkerService instance reads the broken file, and the shared singleton is left
            // alone. Its type map still holds "Clay" afterwards, so an unreadable file falls back
            // to the default types.
            MarkerService fresh = TestApp.context().getAutowireCapableBeanFactory().createBean(MarkerService.class);
            assertTrue(fresh.getMarkerTypeMap().containsKey("Clay"));
            fresh.save();
            // Saving moved the broken content into markers.xml.bak instead of overwriting it.
            assertEquals("<broken", Files.readString(new File("markers.xml.bak").toPath()));
        } finally {
            Files.writeString(file.toPath(), stored);
        }
    }

    @Test
    void removingATypeResetsItsMarkersAndDeletesItsImage() {
        File icon = new File("marker_types", "doomed.png");
        // Writes the icon file for the type, so removing the type has an image to delete.
        TestApp.tile(icon, 0x777777);
        MarkerType doomed = new MarkerType(icon, "Doomed");
        markerService.addMarkerType(doomed);
        Marker marker = new Marker(new Point2D(3, 3));
        marker.setType(doomed);
        markerService.addMarker(marker);

        // One call resets the marker to the none type, deletes the icon file and drops "Doomed"
        // from the type map.
        markerService.removeMarkerType(doomed);
        assertSame(MarkerType.getNoneType(), marker.getType());
        assertFalse(icon.exists());
        assertFalse(markerService.getMarkerTypeMap().containsKey("Doomed"));
        // The marker itself stays in the service until removed here.
        markerService.removeMarker(marker);
    }
}
