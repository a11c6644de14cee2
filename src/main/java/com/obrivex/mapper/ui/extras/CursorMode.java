/*
 * Six named cursor modes; the enum holds no data or behaviour.
 */
package com.obrivex.mapper.ui.extras;

public enum CursorMode {
    LAYER, VIEWPORT, NONE, ADD_MARKER, MARKER, DRAG_MARKER;
}
