/*
 * Makes adding a list of layers an undoable step. Execute clears each layer's delete mark and
 * rollback sets it again. Flush runs when ActionManager drops the action from its queue, and it
 * removes the layers through LayerService only if the action ended rolled back.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

import java.util.List;

public class AddAllLayersAction extends Action {

    private LayerService layerService;
    private List<Layer> layerList;

    public AddAllLayersAction(LayerService layerService, List<Layer> layerList) {
        this.layerService = layerService;
        this.layerList = layerList;
    }

    @Override
    public void execute() {
        layerList.forEach(Layer::unmarkForDelete);
    }

    @Override
    public void rollback() {
        layerList.forEach(Layer::markForDelete);
    }

    @Override
    public void flush() {
        // An executed addition keeps its layers, so flush leaves them alone in that case.
        if (isRolledBack()) {
            layerList.forEach(layerService::removeLayer);
        }
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Add all";
    }
}
