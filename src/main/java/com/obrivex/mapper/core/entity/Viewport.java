package com.obrivex.mapper.core.entity;

import com.obrivex.mapper.core.Constants;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The visible part of the map: its top-left point, width and height, all in absolute pixels.
 */
@Getter
@Setter
@AllArgsConstructor
public class Viewport {

    private Point2D point;
    private double width;
    private double height;

    public Rectangle2D getRectangle() {
        return new Rectangle2D(point.getX(), point.getY(), width, height);
    }

    /**
     * The centre of the view in whole tile units.
     */
    public Point2D getWorldCenterPoint() {
        return new Point2D(
                Math.floor((point.getX() + width / 2) / Constants.TILE_SIZE),
                Math.floor((point.getY() + height / 2) / Constants.TILE_SIZE));
    }

    /**
     * Puts the given absolute pixel point at the centre of the view. Width and height are already
     * absolute, so the zoom does not change the result.
     */
    public void moveToCenterPoint(Point2D pixelPoint, Zoom zoom) {
        point = pixelPoint.subtract(width / 2, height / 2);
    }
}
