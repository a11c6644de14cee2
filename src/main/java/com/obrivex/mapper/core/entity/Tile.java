package com.obrivex.mapper.core.entity;

import com.obrivex.mapper.core.Constants;

import java.io.File;

import javafx.geometry.Point2D;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One map fragment: its point in tile units and its image file. Tiles are equal when their points
 * are equal, so a tile holding only a point finds its twin in a tile list.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "point")
public class Tile {

    private Point2D point;
    private File file;

    public Tile(Point2D point) {
        this.point = point;
    }

    public Point2D getPixelPoint() {
        return point.multiply(Constants.TILE_SIZE);
    }
}
