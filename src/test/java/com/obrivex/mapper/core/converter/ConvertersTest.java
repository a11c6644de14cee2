/*
 * Checks the XML converters behind the XStreamMarshaller bean: Layer, Settings and
 * MarkerCollection are marshalled and read back, and hand-written XML in older versions is parsed.
 * roundTrip writes to a string and hands it to read, so both kinds of check go through the same
 * unmarshal call. tileFile is a real tile image in a session folder and serves as the existing
 * file that readers keep. Tiles pointing at missing.png show that entries whose file is absent are
 * dropped when read.
 */
package com.obrivex.mapper.core.converter;

import static com.obrivex.mapper.TestApp.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.TestApp;
import com.obrivex.mapper.core.entity.Edge;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.core.entity.MarkerCollection;
import com.obrivex.mapper.core.entity.MarkerType;
import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.core.entity.Zoom;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.oxm.xstream.XStreamMarshaller;

class ConvertersTest {

    /**
     * Taken from the context that TestApp.start() brings up, so it carries the application's
     * registered converters.
     */
    private static XStreamMarshaller marshaller;
    private static File tileFile;

    @BeforeAll
    static void start() {
        TestApp.start();
        marshaller = bean(XStreamMarshaller.class);
        // The folder is created with a tile at (4,5), which gives the tile_4_5.png file used
        // throughout.
        tileFile = new File(TestApp.sessionFolder("converters", 4, 5), "tile_4_5.png");
    }

    /**
     * Marshals value into an in-memory string and parses that string back, so a test sees exactly
     * what a save followed by a load would produce.
     */
    private static Object roundTrip(Object value) throws Exception {
        StringWriter writer = new StringWriter();
        marshaller.marshal(value, new StreamResult(writer));
        return read(writer.toString());
    }

    /**
     * Parses XML given as a string, so tests can feed documents written in older versions
     * directly.
     */
    private static Object read(String xml) throws Exception {
        return marshaller.unmarshal(new StreamSource(new StringReader(xml)));
    }

    @Test
    void layerRoundTripsAndReadsVersionsOneAndTwo() throws Exception {
        // Name, descriptor file and session folder; the descriptor must come back equal after the
        // round trip.
        Layer layer = new Layer("Named", new File("project/x/layer.xml"), new File("sessions/x"));
        // A negative y checks that the sign survives the attribute format.
        layer.setIncrement(new Point2D(2, -3));
        layer.setVisibility(Visibility.PARTLY);
        // An edge with distinct end points, so the test can tell that point2 is read back as
        // point2 and not swapped.
        layer.getSelection().add(new Edge(new Point2D(0, 0), new Point2D(0, 99)));
        Tile tile = new Tile(new Point2D(4, 5));
        tile.setFile(tileFile);
        layer.getTileList(Zoom.Z4).add(tile);
        // This tile points at a file that does not exist; it is written out but must not come
        // back.
        Tile missing = new Tile(new Point2D(6, 6));
        missing.setFile(new File("missing.png"));
        layer.getTileList(Zoom.Z4).add(missing);

        Layer back = (Layer) roundTrip(layer);
        assertEquals("Named", back.getName());
        assertEquals(layer.getDescriptor(), back.getDescriptor());
        assertEquals(new Point2D(2, -3), back.getIncrement());
        assertEquals(Visibility.PARTLY, back.getVisibility());
        assertEquals(new Point2D(0, 99), back.getSelection().get(0).getPoint2());
        // Of the two tiles written for Z4, only the one whose file exists is read back.
        assertEquals(1, back.getTileList(Zoom.Z4).size());
        assertEquals(tileFile, back.getTileList(Zoom.Z4).get(0).getFile());

        // Shared by the version 1 and version 2 documents; it points at tileFile so the tile is
        // kept.
        String tiles = "<list zoom=\"Z1\"><tile x=\"4.0\" y=\"5.0\" file=\"" + tileFile.getPath() + "\"/></list>";
        // A document with no version attribute is read in the first format. The XML has no name,
        // and the name comes out as "v1", the folder name that both the descriptor and session
        // paths share.
        Layer first = (Layer) read("<Layer><descriptor>project/v1/layer.xml</descriptor><session>sessions/v1</session>"
                + "<increment x=\"1.0\" y=\"2.0\"/>" + tiles + "</Layer>");
        assertEquals("v1", first.getName());
        // Visibility is absent from this format and defaults to FULL.
        assertEquals(Visibility.FULL, first.getVisibility());
        assertEquals(new Point2D(1, 2), first.getIncrement());
        // The Z1 list is the one returned as the default tile list.
        assertEquals(new Point2D(4, 5), first.getDefaultTileList().get(0).getPoint());

        // Version 2 adds a selection of edges. Its Z2 list only points at missing.png, so that
        // list is empty after reading.
        Layer second = (Layer) read("<Layer version=\"2\"><descriptor>project/v2/layer.xml</descriptor>"
                + "<session>sessions/v2</session><increment x=\"0.0\" y=\"1.0\"/>"
                + "<selection><edge x1=\"0.0\" y1=\"0.0\" x2=\"99.0\" y2=\"0.0\"/></selection>" + tiles
                + "<list zoom=\"Z2\"><tile x=\"0.0\" y=\"0.0\" file=\"missing.png\"/></list></Layer>");
        assertEquals(1, second.getSelection().size());
        assertEquals(1, second.getDefaultTileList().size());
        assertTrue(second.getTileList(Zoom.Z2).isEmpty());
    }

    @Test
    void settingsRoundTripAndReadVersionsOneToThree() throws Exception {
        // Every field is set away from its default, so a converter that skipped a field would fail
        // the round trip instead of passing by accident.
        Settings settings = new Settings();
        settings.setCurrentZoom(Zoom.Z8);
        settings.getViewport().setPoint(new Point2D(-10, 20));
        settings.getViewport().setWidth(640);
        settings.setGridColor(Color.BLUE);
        settings.setAutoMatching(true);
        settings.setAutomaticUpdateLayers(true);
        // An absolute file, so equality after the round trip does not depend on the working
        // directory.
        settings.setClientSessionFolder(new File("client").getAbsoluteFile());
        settings.setRemoveSmallLayers(true);
        settings.setTileCountOfSmallLayers(3);
        settings.setPartlyOpacity(0.25);

        Settings back = (Settings) roundTrip(settings);
        assertEquals(Zoom.Z8, back.getCurrentZoom());
        assertEquals(new Point2D(-10, 20), back.getViewport().getPoint());
        assertEquals(640, back.getViewport().getWidth());
        assertEquals(Color.BLUE, back.getGridColor());
        assertTrue(back.isAutoMatching());
        assertTrue(back.isAutomaticUpdateLayers());
        assertEquals(settings.getClientSessionFolder(), back.getClientSessionFolder());
        assertTrue(back.isRemoveSmallLayers());
        assertEquals(3, back.getTileCountOfSmallLayers());
        assertEquals(0.25, back.getPartlyOpacity());
        // An unset client session folder is written and read back as null, not as an empty path.
        assertNull(((Settings) roundTrip(new Settings())).getClientSessionFolder());

        // The viewport and colours that all three versions share. Colours are hex strings in
        // RRGGBBAA order, so 0xff0000ff is opaque red and 0x0000ffff is opaque blue.
        String common = "<zoom level=\"Z4\"/><viewport><x>1.0</x><y>2.0</y><width>3.0</width><height>4.0</height></viewport>"
                + "<colors><grid>0x0000ffff</grid><layerSelection>0xff0000ff</layerSelection></colors>";
        // Version 1 has no overwriteOnMerge element, so the flag keeps its default of false.
        Settings first = (Settings) read("<Settings version=\"1\">" + common + "</Settings>");
        assertEquals(Zoom.Z4, first.getCurrentZoom());
        assertEquals(4.0, first.getViewport().getHeight());
        assertEquals(Color.RED, first.getLayerSelectionColor());
        assertFalse(first.isOverwriteOnMerge());

        // Version 2 adds overwriteOnMerge and autoMatching but not automaticUpdateLayers, which
        // therefore stays false.
        Settings second = (Settings) read("<Settings version=\"2\">" + common
                + "<overwriteOnMerge>true</overwriteOnMerge><autoMatching>true</autoMatching></Settings>");
        assertTrue(second.isOverwriteOnMerge());
        assertTrue(second.isAutoMatching());
        assertFalse(second.isAutomaticUpdateLayers());

        // Version 3 nests the update settings and carries an empty clientSessionFolder element
        // along with a small-layer count of 7. partlyOpacity is not in this format, and the test
        // expects its default of 0.5.
        Settings third = (Settings) read("<Settings version=\"3\">" + common
                + "<overwriteOnMerge>false</overwriteOnMerge><autoMatching>false</autoMatching>"
                + "<checkForUpdateClientSessionFolder automaticUpdateLayers=\"true\"><clientSessionFolder></clientSessionFolder>"
                + "<removeSmallLayers enabled=\"true\">7</removeSmallLayers></checkForUpdateClientSessionFolder></Settings>");
        assertTrue(third.isAutomaticUpdateLayers());
        assertEquals(7, third.getTileCountOfSmallLayers());
        assertEquals(0.5, third.getPartlyOpacity());
    }

    @Test
    void markersRoundTripAndVersionOneMapsItsTypesOntoTheDefaults() throws Exception {
        MarkerCollection collection = new MarkerCollection();
        MarkerType type = new MarkerType(tileFile, "Ore");
        // The type is registered under the key "Ore", which the reader must use to reconnect
        // markers to it.
        collection.getMarkerTypeList().put("Ore", type);
        Marker marker = new Marker(new Point2D(5, 6));
        marker.setType(type);
        marker.setEssence("1");
        marker.setComment("note");
        collection.getMarkerList().add(marker);
        // This marker has no type set.
        collection.getMarkerList().add(new Marker(new Point2D(7, 8)));

        MarkerCollection back = (MarkerCollection) roundTrip(collection);
        Marker read = back.getMarkerList().get(0);
        assertEquals(new Point2D(5, 6), read.getPixelPoint());
        // assertSame checks that the marker points at the very instance stored in the read map,
        // not at a second copy.
        assertSame(back.getMarkerTypeList().get("Ore"), read.getType());
        assertEquals(tileFile, read.getType().getFile());
        assertEquals("note", read.getComment());
        // An untyped marker comes back as the shared none-type instance.
        assertSame(MarkerType.getNoneType(), back.getMarkerList().get(1).getType());

        // The quality values and comment shared by both version 1 markers.
        String quality = "<quality essence=\"1\" substance=\"2\" vitality=\"3\"/><comment>c</comment>";
        MarkerCollection first = (MarkerCollection) read("<MarkerCollection version=\"1\">"
                + "<marker><point x=\"1.0\" y=\"2.0\"/><type>WATER</type>" + quality + "</marker>"
                + "<marker><point x=\"3.0\" y=\"4.0\"/><type>NONE</type>" + quality + "</marker></MarkerCollection>");
        // Version 1 stores types as upper-case constants. The reader fills in the default types,
        // six of them, maps WATER onto the "Water" entry and maps NONE onto the shared none type.
        assertEquals(6, first.getMarkerTypeList().size());
        assertSame(first.getMarkerTypeList().get("Water"), first.getMarkerList().get(0).getType());
        assertEquals("2", first.getMarkerList().get(0).getSubstance());
        assertSame(MarkerType.getNoneType(), first.getMarkerList().get(1).getType());
    }
}
