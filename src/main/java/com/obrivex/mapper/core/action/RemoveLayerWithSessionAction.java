/*
 * Makes removing a list of layers an undoable step. When flushed, it calls
 * removeLayerAndSessionFolder for each layer instead of removeLayer. Execute and rollback only set
 * or clear each layer's delete mark.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

import java.util.List;

public class RemoveLayerWithSessionAction extends Action {

    private LayerService layerService;
    private List<Layer> layerList;

    public RemoveLayerWithSessionAction(LayerService layerService, List<Layer> layerList) {
        this.layerService = layerService;
        this.layerList = layerList;
    }

    @Override
    public void execute() {
        layerList.forEach(Layer::markForDelete);
    }

    @Override
    public void rollback() {
        layerList.forEach(Layer::unmarkForDelete);
    }

    @Override
    public void flush() {
        // Nothing is deleted for a removal that was undone before flushing.
        if (isExecuted()) {
            layerList.forEach(layerService::removeLayerAndSessionFolder);
        }
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Remove session";
    }
}
