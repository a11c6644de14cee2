/*
 * Makes removing a list of layers an undoable step. Execute sets each layer's delete mark and
 * rollback clears it. Flush removes the layers through LayerService when the action is dropped.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

import java.util.List;

public class RemoveLayerAction extends Action {

    private LayerService layerService;
    private List<Layer> layerList;

    public RemoveLayerAction(LayerService layerService, List<Layer> layerList) {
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
        // An undone removal leaves its layers in place, so only an executed one removes them.
        if (isExecuted()) {
            layerList.forEach(layerService::removeLayer);
        }
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Remove";
    }
}
