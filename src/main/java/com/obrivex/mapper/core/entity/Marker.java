/*
 * Describes a marker placed on the map: a pixel position, a marker type and four free-text fields.
 * All the text fields start empty and the type starts as the none type. Lombok generates a getter
 * and a setter for every field.
 */
package com.obrivex.mapper.core.entity;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Marker {

    private Point2D pixelPoint;
    private MarkerType type;
    private String essence;
    private String substance;
    private String vitality;
    private String comment;

    public Marker() {
        // With no argument, the marker sits at the pixel origin.
        this(new Point2D(0.0, 0.0));
    }

    public Marker(Point2D point) {
        this.type = MarkerType.getNoneType();
        this.pixelPoint = point;
        this.essence = "";
        this.substance = "";
        this.vitality = "";
        this.comment = "";
    }

    /**
     * Shifts by a pixel delta; for example, (10, 10) moved by (5, -3) becomes (15, 7).
     */
    public void move(Point2D delta) {
        this.pixelPoint = this.pixelPoint.add(delta);
    }

    public enum Type {
        /**
         * Each constant loads its image from the classpath when the enum is initialized, so all
         * four images load on the first use of Type.
         */
        NONE("None", new Image("/image/marker/none.png")),
        SOIL("Soil", new Image("/image/marker/soil.png")),
        WATER("Water", new Image("/image/marker/water.png")),
        CLAY("Clay", new Image("/image/marker/clay.png"));

        String label;
        Image image;

        Type(String label, Image image) {
            this.label = label;
            this.image = image;
        }

        public String getLabel() {
            return label;
        }

        public Image getImage() {
            return image;
        }
    }
}
