/*
 * Makes a tile refresh of one layer an undoable step. Execute passes the layer and two fresh Layer
 * holders, for new and old tiles, to LayerService. Rollback passes the same three objects back,
 * and flush hands over whichever holder the final state leaves unused.
 */
package com.obrivex.mapper.core.action;

import com.obrivex.mapper.core.bean.LayerService;
import com.obrivex.mapper.core.entity.Action;
import com.obrivex.mapper.core.entity.Layer;

public class RefreshAction extends Action {

    private LayerService layerService;
    private Layer actual;
    private Layer newTiles;
    private Layer oldTiles;

    public RefreshAction(LayerService layerService, Layer actual) {
        this.layerService = layerService;
        this.actual = actual;

        this.newTiles = new Layer();
        this.oldTiles = new Layer();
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

    @Override
    public void execute() {
        layerService.applyAddingTiles(actual, newTiles, oldTiles);
    }

    @Override
    public void rollback() {
        layerService.rollbackAddingTiles(actual, newTiles, oldTiles);
    }

    @Override
    public void flush() {
        // If the refresh stands, the old tiles go. If it was undone, the new ones go.
        layerService.flushTiles(isExecuted() ? oldTiles : newTiles);
    }

    @Override
    public String toString() {
        return (isExecuted() ? "E " : "- ") + "Refresh";
    }
}
