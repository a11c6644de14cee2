/*
 * Checks Utils conversions with fixed numbers, each assertion a worked example of one rule.
 */
package com.obrivex.mapper.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.mapper.core.entity.Viewport;
import com.obrivex.mapper.core.entity.Zoom;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void adjustNumberRoundsDownToAMultipleOfTheScaleAlsoBelowZero() {
        assertEquals(4, Utils.adjustNumber(5, 4));
        assertEquals(0, Utils.adjustNumber(0, 2));
        // Rounds toward negative infinity, not toward zero: -1 with scale 2 gives -2, where
        // integer division would give 0.
        assertEquals(-2, Utils.adjustNumber(-1, 2));
        assertEquals(-2, Utils.adjustNumber(-2, 2));
        assertEquals(-4, Utils.adjustNumber(-3, 2));
        assertEquals(-16, Utils.adjustNumber(-1, 16));
    }

    @Test
    void parseTileNameReadsBothCoordinatesOrRefusesOtherNames() {
        assertEquals(new Point2D(3, -2), Utils.parseTileName("tile_3_-2.png"));
        assertNull(Utils.parseTileName("tile_3.png"));
        // A name lacking the second coordinate gives null, but a non-digit coordinate throws
        // instead.
        assertThrows(NumberFormatException.class, () -> Utils.parseTileName("tile_a_1.png"));
    }

    @Test
    void canvasAndAbsolutePointsConvertBothWays() {
        Viewport viewport = new Viewport(new Point2D(100, 100), 800, 600);
        Point2D canvas = Utils.getPointOnCanvas(new Point2D(500, 300), Zoom.Z2, viewport);
        // The numbers fit subtracting the viewport point and halving at Z2: (500 − 100) / 2 = 200
        // and (300 − 100) / 2 = 100.
        assertEquals(new Point2D(200, 100), canvas);
        assertEquals(new Point2D(500, 300), Utils.convertCanvasPointToAbsolutePoint(canvas, Zoom.Z2, viewport));
    }

    @Test
    void layerCentreIsTheMiddleOfItsTilesShiftedByItsIncrement() {
        Layer layer = new Layer();
        layer.getDefaultTileList().add(new Tile(new Point2D(0, 0)));
        layer.getDefaultTileList().add(new Tile(new Point2D(2, 1)));
        layer.setIncrement(new Point2D(3, 0));
        // The numbers fit 100-pixel tiles. On x the tiles span 0 to 300, middle 150, plus 3 × 100
        // of increment gives 450. On y they span 0 to 200, middle 100.
        assertEquals(new Point2D(450, 100), Utils.getLayerCenterPixelPoint(layer));
        assertEquals(new Point2D(4, 1), Utils.getLayerCenterPoint(layer));
    }
}
