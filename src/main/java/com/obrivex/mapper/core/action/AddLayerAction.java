/*
 * Makes adding one layer an undoable step. Execute clears the layer's delete mark and rollback
 * sets it again. Flush removes the layer through LayerService only after a rollback.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

public class AddLayerAction extends Action {

    private LayerService layerService;
    private Layer layer;

    public AddLayerAction(LayerService layerService, Layer layer) {
        this.layerService = layerService;
        this.layer = layer;
    }

    @Override
    public void execute() {
        layer.unmarkForDelete();
    }

    @Override
    public void rollback() {
        layer.markForDelete();
    }

    @Override
    public void flush() {
        // A layer whose addition still stands is kept, so nothing is removed.
        if (isRolledBack()) {
            layerService.removeLayer(layer);
        }
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Add";
    }
}
