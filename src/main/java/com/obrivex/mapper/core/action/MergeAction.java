/*
 * Merges a list of layers into a target layer as one undoable step. Each source layer gets a
 * LayerBunch, which pairs it with two fresh Layer objects that LayerService receives as the new
 * and old tile sets for the target. Execute applies the bunches in list order and marks each
 * source for deletion. Rollback undoes them in reverse order and clears the marks. Flush lets go
 * of whichever tile set the final state no longer needs.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

import java.util.ArrayList;
import java.util.List;

public class MergeAction extends Action {

    private LayerService layerService;

    private Layer targetLayer;
    private List<LayerBunch> layerBunchList;

    public MergeAction(LayerService layerService, Layer targetLayer, List<Layer> mergedLayerList) {
        this.layerService = layerService;
        this.targetLayer = targetLayer;
        layerBunchList = new ArrayList<>(mergedLayerList.size());

        mergedLayerList.forEach(layer -> {
            // Each source layer gets its own fresh holders, so no two bunches share tile sets.
            layerBunchList.add(new LayerBunch(layer, new Layer(), new Layer()));
        });
    }

    public List<LayerBunch> getLayerBunchList() {
        return layerBunchList;
    }

    public Layer getTargetLayer() {
        return targetLayer;
    }

    @Override
    public void execute() {
        layerBunchList.forEach(bunch -> {
            layerService.applyAddingTiles(targetLayer, bunch.newTiles, bunch.oldTiles);
            // The source is marked only after its tiles have gone into the target, so each step
            // stays paired.
            bunch.actual.markForDelete();
        });
    }

    @Override
    public void rollback() {
        // Last merged first, so where merged layers overlap each one puts back what it displaced.
        for (int i = layerBunchList.size() - 1; i >= 0; i--) {
            LayerBunch bunch = layerBunchList.get(i);
            layerService.rollbackAddingTiles(targetLayer, bunch.newTiles, bunch.oldTiles);
            bunch.actual.unmarkForDelete();
        }
    }

    @Override
    public void flush() {
        layerBunchList.forEach(bunch -> {
            // After execute, the displaced old tiles are left over. After rollback, the added new
            // tiles are.
            layerService.flushTiles(isExecuted() ? bunch.oldTiles : bunch.newTiles);
            if (isExecuted()) {
                // Only an executed merge removes its source layers. A rolled-back merge has
                // unmarked them, so they stay.
                layerService.removeLayer(bunch.actual);
            }
        });
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Merge";
    }

    /**
     * Holds the state for one source layer. The action's rollback and flush reuse the same holders
     * that execute filled.
     */
    public static class LayerBunch {
        private Layer actual;
        private Layer newTiles;
        private Layer oldTiles;

        public LayerBunch(Layer actual, Layer newTiles, Layer oldTiles) {
            this.actual = actual;
            this.newTiles = newTiles;
            this.oldTiles = oldTiles;
        }

        public Layer getActual() {
            return actual;
        }

        public Layer getNewTiles() {
            return newTiles;
        }

        public Layer getOldTiles() {
            return oldTiles;
        }
    }
}
