/*
 * Creates one Command per map-editing action after Spring injects its collaborators, binding each
 * to a MapperModel handler and, for some, a keyboard shortcut. fillToolbar turns the commands into
 * buttons for the ScreenManager toolbar, and buildContextMenu turns them into menu items for a
 * context menu. refresh then sets their disabled and selected states from the current layer
 * selection and the undo history. initializeCommands must run before the other methods, because
 * they read the command fields it assigns. The merge entries list the global layers at the moment
 * they are built, so they are a snapshot of that moment.
 */
package com.obrivex.mapper.ui.model;

import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Visibility;
import com.obrivex.mapper.ui.extras.Command;
import com.obrivex.uiextension.components.ScreenManager;

import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandModel {

    @Autowired
    private MapperModel mapperModel;

    @Autowired
    private ScreenManager screenManager;

    private Command addLayer;
    private Command addAllLayer;
    private Command removeLayer;
    private Command removeLayerWithSession;
    private Command refreshLayer;
    private Command mergeLayerWith;
    private Command gotoPoint;
    private Command moveLayerToPoint;
    private Command focusLayer;
    private Command layerVisibility;
    private Command undoAction;
    private Command redoAction;
    private Command moveToFront;
    private Command moveToBack;
    private Command findMatches;
    private Command stitchLayers;
    private Command dumpLayer;
    private Command addMarker;
    private Command openSettings;

    private Command debugCommand;

    /**
     * Runs once after injection, so mapperModel is already set when the handler method references
     * are bound. Each command carries a label, a tooltip, an icon path, a handler and an optional
     * shortcut.
     */
    @PostConstruct
    public void initializeCommands() {
        addLayer = new Command(false, "Add", "Add layer", "/image/add.png", false,
                mapperModel::handleAddLayer, null);
        addAllLayer = new Command(false, "Add all", "Add layers from folder", "/image/add_all.png", false,
                mapperModel::handleAddAllLayer, null);
        removeLayer = new Command(true, "Remove", "Remove layers (Del)", "/image/remove.png", false,
                mapperModel::handleRemoveLayer,
                new KeyCodeCombination(KeyCode.DELETE));
        removeLayerWithSession = new Command(true, "Remove session", "Remove layers with session", "/image/remove_session.png", false,
                mapperModel::handleRemoveLayerWithSession, null);
        refreshLayer = new Command(true, "Refresh", "Refresh layer (Ctrl+R)", "/image/reload.png", false,
                mapperModel::handleReloadLayer,
                new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN));
        // Has no handler of its own. buildMergeButton supplies the button's action, and
        // fillMergeMenu supplies one entry per global layer for the menu.
        mergeLayerWith = new Command(true, "Merge with ...", "Merge layers with global map", "/image/merge_with.png", false,
                null, null);
        // Has an empty label; in this class it is built only as a toolbar button, next to its
        // icon.
        gotoPoint = new Command(false, "", "Goto point on the map", "/image/goto.png", false,
                mapperModel::handleGotoPoint, null);
        moveLayerToPoint = new Command(true, "Move to point", "Move layer to point on the map", "/image/move_to_point.png", false,
                mapperModel::handleMoveLayerToPoint, null);
        // Casting null to Tooltip fixes the constructor overload used for a command that has no
        // tooltip and no icon.
        focusLayer = new Command(true, "Goto layer", (Tooltip) null, null, false,
                mapperModel::handleFocusLayer, null);
        // Has no handler; its submenu items from buildVisibilityMenu do the work, and its Ctrl+H
        // combination is reused as the accelerator of the toggle item.
        layerVisibility = new Command(true, "Visible", (Tooltip) null, null, false,
                null,
                new KeyCodeCombination(KeyCode.H, KeyCombination.CONTROL_DOWN));
        // Undo and redo have empty labels and appear only on the toolbar. refresh disables them
        // when the model reports no step to undo or redo.
        undoAction = new Command(true, "", "Undo last action (Ctrl+Z)", "/image/undo.png", false,
                mapperModel::handleUndoAction,
                new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN));
        redoAction = new Command(true, "", "Redo last action (Ctrl+Y)", "/image/redo.png", false,
                mapperModel::handleRedoAction,
                new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN));
        findMatches = new Command(true, "Find matches", "Find in other layers (Ctrl+M)", "/image/find_matches.png", false,
                mapperModel::handleFindMatches,
                new KeyCodeCombination(KeyCode.M, KeyCombination.CONTROL_DOWN));
        stitchLayers = new Command(false, "Stitch layers", "Stitch layers to one file", "/image/stitch.png", false,
                mapperModel::handleStitchLayers, null);
        dumpLayer = new Command(false, "Dump layer", "Dump layer into zip archive", "/image/dump.png", false,
                mapperModel::handleDumpSessionLayer, null);
        addMarker = new Command(false, "Add marker", "Add marker (Ctrl+P)", "/image/add_marker.png", false,
                mapperModel::handleAddMarker,
                new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN));
        openSettings = new Command(false, "", "Mapper settings", "/image/settings.png", false,
                mapperModel::handleOpenSettings, null);
        moveToFront = new Command(true, "Move to front", "Move layer to front", "/image/bring_forward.png", false,
                mapperModel::handleMoveLayerToFront, null);
        moveToBack = new Command(true, "Move to background", "Move layer to nackground", "/image/bring_backward.png", false,
                mapperModel::handleMoveLayerToBackground, null);
        debugCommand = new Command(false, "", (Tooltip) null, null, false, mapperModel::handleDebug, null);
    }

    /**
     * Adds buttons in this sequence, with separators grouping them: layer management, history,
     * draw order, combining layers, navigation and export, markers, then settings.
     */
    public void fillToolbar() {
        screenManager.addToolbarItem(addLayer.buildButton());
        screenManager.addToolbarItem(addAllLayer.buildButton());
        screenManager.addToolbarItem(removeLayer.buildButton());
        screenManager.addToolbarItem(removeLayerWithSession.buildButton());
        screenManager.addToolbarItem(refreshLayer.buildButton());
        screenManager.addToolbarSeparator();
        screenManager.addToolbarItem(undoAction.buildButton());
        screenManager.addToolbarItem(redoAction.buildButton());
        screenManager.addToolbarSeparator();
        screenManager.addToolbarItem(moveToBack.buildButton());
        screenManager.addToolbarItem(moveToFront.buildButton());
        screenManager.addToolbarSeparator();
        // A custom button rather than mergeLayerWith.buildButton(), so a click opens the list of
        // global layers instead of running a single handler.
        screenManager.addToolbarItem(buildMergeButton());
        screenManager.addToolbarItem(stitchLayers.buildButton());

        screenManager.addToolbarItem(gotoPoint.buildButton());
        screenManager.addToolbarItem(moveLayerToPoint.buildButton());

        screenManager.addToolbarItem(findMatches.buildButton());

        screenManager.addToolbarItem(dumpLayer.buildButton());
        screenManager.addToolbarSeparator();
        screenManager.addToolbarItem(addMarker.buildButton());
        screenManager.addToolbarSeparator();
        screenManager.addToolbarItem(openSettings.buildButton());
    }

    /**
     * Each call builds a new menu, including fresh merge entries, so a menu built later reflects
     * the global layers present at that later time.
     */
    public ContextMenu buildContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(
                addLayer.buildMenuItem(),
                addAllLayer.buildMenuItem(),
                removeLayer.buildMenuItem(),
                removeLayerWithSession.buildMenuItem(),
                refreshLayer.buildMenuItem(),
                new SeparatorMenuItem(),
                moveToBack.buildMenuItem(),
                moveToFront.buildMenuItem(),
                new SeparatorMenuItem(),
                buildMergeMenu(),
                moveLayerToPoint.buildMenuItem(),
                findMatches.buildMenuItem(),
                buildVisibilityMenu()
        );
        return contextMenu;
    }

    /**
     * Commands that act on the whole selection need at least one layer. Focus, move to point, find
     * matches and the two draw-order commands need exactly one, so they are disabled for two or
     * more layers too.
     */
    public void refresh() {
        // The disabled states are evaluated afresh on every call. Commands not touched here, such
        // as add, stitch, dump or settings, keep whatever state they were built with.
        removeLayer.setDisabled(mapperModel.isSelectionHasNoElements());
        removeLayerWithSession.setDisabled(mapperModel.isSelectionHasNoElements());
        mergeLayerWith.setDisabled(mapperModel.isSelectionHasNoElements());
        refreshLayer.setDisabled(mapperModel.isSelectionHasNoElements());
        layerVisibility.setDisabled(mapperModel.isSelectionHasNoElements());
        focusLayer.setDisabled(!mapperModel.isSelectionHasOneElement());
        moveLayerToPoint.setDisabled(!mapperModel.isSelectionHasOneElement());
        findMatches.setDisabled(!mapperModel.isSelectionHasOneElement());
        moveToFront.setDisabled(!mapperModel.isSelectionHasOneElement());
        moveToBack.setDisabled(!mapperModel.isSelectionHasOneElement());

        // checked only when every selected layer is visible
        boolean state = !mapperModel.isSelectionHasNoElements();
        // Example: with three selected layers where the second is hidden, the loop stops at the
        // second layer and state becomes false. With an empty selection the loop is skipped and
        // state stays false.
        if (state) {
            for (Layer layer : mapperModel.getSelectedLayers()) {
                if (!layer.isVisible()) {
                    state = false;
                    break;
                }
            }
        }
        // Marks the Visible command as selected or not, mirroring whether the whole selection is
        // visible.
        layerVisibility.setSelected(state);
        undoAction.setDisabled(!mapperModel.isUndoAvailable());
        redoAction.setDisabled(!mapperModel.isRedoAvailable());
    }

    /**
     * Gives the context menu a submenu whose children are the global layers listed by
     * fillMergeMenu.
     */
    private Menu buildMergeMenu() {
        Menu mergeMenu = mergeLayerWith.buildMenu();
        fillMergeMenu(mergeMenu.getItems());
        return mergeMenu;
    }

    /**
     * Each call creates its own popup and fills it once, so global layers added afterwards do not
     * appear on this button.
     */
    private Button buildMergeButton() {
        Button mergeButton = mergeLayerWith.buildButton();

        ContextMenu mergeContextMenu = new ContextMenu();
        fillMergeMenu(mergeContextMenu.getItems());

        // Setting the action here replaces any action the command put on the button. The popup
        // opens directly under the button, with no offset.
        mergeButton.setOnAction(event -> mergeContextMenu.show(mergeButton, Side.BOTTOM, 0, 0));

        return mergeButton;
    }

    /**
     * Adds one item per global layer, labelled with the layer name. Each lambda captures its own
     * layer, so choosing an item merges the selection with that layer. If there are no global
     * layers, the list stays empty.
     */
    private void fillMergeMenu(ObservableList<MenuItem> menuItemList) {
        for (Layer layer : mapperModel.getGlobalLayers()) {
            MenuItem menuItem = new MenuItem(layer.getName());
            menuItem.setOnAction(event -> mapperModel.handleMergeLayerWith(layer));
            menuItemList.add(menuItem);
        }
    }

    /**
     * The toggle item flips visibility through the event-taking handler. The three items after the
     * separator instead pass a fixed Visibility level: NONE, PARTLY or FULL.
     */
    private Menu buildVisibilityMenu() {
        Menu layerVisibilityMenu = layerVisibility.buildMenu();
        MenuItem toggle = new MenuItem("Toggle visibility", new ImageView("/image/visibility.png"));
        toggle.setOnAction(mapperModel::handleToggleVisibility);
        // Shows the Ctrl+H shortcut of the visibility command on the toggle item, tying that key
        // combination to the toggle action.
        toggle.setAccelerator(layerVisibility.getKeyCombination());
        MenuItem invisible = new MenuItem("Invisible");
        invisible.setOnAction(event -> mapperModel.handleToggleVisibility(Visibility.NONE));
        MenuItem partly = new MenuItem("Partly");
        partly.setOnAction(event -> mapperModel.handleToggleVisibility(Visibility.PARTLY));
        MenuItem visible = new MenuItem("Visible");
        visible.setOnAction(event -> mapperModel.handleToggleVisibility(Visibility.FULL));
        layerVisibilityMenu.getItems().addAll(toggle, new SeparatorMenuItem(), invisible, partly, visible);
        return layerVisibilityMenu;
    }

}
