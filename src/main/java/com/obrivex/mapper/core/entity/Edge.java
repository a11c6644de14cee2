package com.obrivex.mapper.core.entity;

import javafx.geometry.Point2D;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One side of a layer's outline, in pixels.
 */
@Getter
@AllArgsConstructor
public class Edge {

    private Point2D point1;
    private Point2D point2;
}
