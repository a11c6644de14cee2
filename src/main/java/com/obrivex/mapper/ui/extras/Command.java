/*
 * Holds one UI action's state (disabled and selected flags, text, tooltip, image, handler and key
 * combination) and builds JavaFX controls that share it. The disabled flag is bound one way into
 * every built control, and the selected flag both ways into toggle buttons and check menu items,
 * so all controls built from one command stay in step. Text is bound into menu entries only.
 * Tooltip, image and handler are read once when a control is built, so setting them later does not
 * reach controls already built. Buttons get the key combination through their scene, and menu
 * items get it as an accelerator.
 */
package com.obrivex.mapper.ui.extras;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class Command {

    /**
     * Shared by every control built from this command; changing it enables or disables all of them
     * at once.
     */
    private BooleanProperty disabled = new SimpleBooleanProperty(false);

    public boolean getDisabled() {
        return disabledProperty().get();
    }

    public final BooleanProperty disabledProperty() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        disabledProperty().set(disabled);
    }

    /**
     * Toggling a bound toggle button or check menu item writes back here and so reaches every
     * other control bound to it.
     */
    private BooleanProperty selected = new SimpleBooleanProperty(false);

    public boolean getSelected() {
        return selectedProperty().get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        selectedProperty().set(selected);
    }

    /**
     * Menu entries bind their text to this, so renaming the command relabels them live.
     */
    private StringProperty text = new SimpleStringProperty("");
    private Tooltip tooltip;
    private Image image;
    private EventHandler<ActionEvent> onAction;
    private KeyCombination keyCombination;

    public String getText() {
        return textProperty().get();
    }

    public final StringProperty textProperty() {
        return text;
    }

    public void setText(String text) {
        textProperty().set(text);
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public EventHandler<ActionEvent> getOnAction() {
        return onAction;
    }

    public void setOnAction(EventHandler<ActionEvent> onAction) {
        this.onAction = onAction;
    }

    public KeyCombination getKeyCombination() {
        return keyCombination;
    }

    public void setKeyCombination(KeyCombination keyCombination) {
        this.keyCombination = keyCombination;
    }

    /**
     * Runs each setter in order, so the properties created by the field initialisers receive the
     * given values instead of being replaced.
     */
    public Command(
            boolean disabled,
            String text,
            Tooltip tooltip,
            Image image,
            boolean selected,
            EventHandler<ActionEvent> onAction,
            KeyCombination keyCombination
    ) {
        setDisabled(disabled);
        setText(text);
        setTooltip(tooltip);
        setImage(image);
        setSelected(selected);
        setOnAction(onAction);
        setKeyCombination(keyCombination);
    }

    public Command(
            boolean disabled,
            String text,
            String tooltip,
            String image,
            boolean selected,
            EventHandler<ActionEvent> onAction,
            KeyCombination keyCombination
    ) {
        // Wraps the tooltip text in a new Tooltip and loads the image from the given URL string;
        // the Image constructor throws when that string is null or not a valid URL.
        this(
                disabled,
                text,
                new Tooltip(tooltip),
                new Image(image),
                selected,
                onAction,
                keyCombination
        );
    }

    public Button buildButton() {
        Button button = new Button();
        // Each control gets a fresh ImageView, since a JavaFX node can sit in only one parent at a
        // time; the Tooltip, by contrast, is one instance shared by all controls built here.
        button.setGraphic(new ImageView(getImage()));
        button.setTooltip(getTooltip());
        // The binding is one way, so calling setDisable on the button afterwards throws; enable or
        // disable it through the command.
        button.disableProperty().bind(disabledProperty());
        button.setOnAction(getOnAction());
        button.getStyleClass().add("toolbar-button");

        // Keeps the icon-only button from shrinking below 24 by 24 pixels.
        button.setMinSize(24, 24);

        // The key combination fires the button once it is in a scene, so it obeys the disabled
        // state too. A key press that the focused control used is left alone.
        // It is added to the first scene only: the button may leave and rejoin it, for instance
        // through the toolbar's overflow menu.
        if (getKeyCombination() != null) {
            button.sceneProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {
                    if (button.getScene() != null) {
                        button.sceneProperty().removeListener(this);
                        button.getScene().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                            // The combination is read from the command at each key press, so a
                            // later setKeyCombination changes which keys fire this button.
                            if (getKeyCombination().match(event)) {
                                button.fire();
                                event.consume();
                            }
                        });
                    }
                }
            });
        }

        return button;
    }

    public ToggleButton buildToggleButton() {
        ToggleButton toggleButton = new ToggleButton();
        toggleButton.setGraphic(new ImageView(getImage()));
        toggleButton.setTooltip(getTooltip());
        toggleButton.disableProperty().bind(disabledProperty());
        // Because the binding is bidirectional, setSelected on the command presses or releases the
        // button without a click, and that does not run onAction.
        toggleButton.selectedProperty().bindBidirectional(selectedProperty());
        toggleButton.setOnAction(getOnAction());

        toggleButton.setMinSize(24, 24);

        return toggleButton;
    }

    public <T> ComboBox<T> buildComboBox(){
        ComboBox<T> comboBox = new ComboBox<>();
        // The button cell carries the command's icon as its graphic; the items are left to the
        // caller.
        ListCell<T> buttonCell = new ListCell<>();
        buttonCell.setGraphic(new ImageView(getImage()));
        comboBox.setButtonCell(buttonCell);
        comboBox.setTooltip(getTooltip());
        comboBox.disableProperty().bind(disabledProperty());

        comboBox.setMinSize(24, 24);

        return comboBox;
    }

    public MenuItem buildMenuItem() {
        MenuItem menuItem = new MenuItem();
        menuItem.textProperty().bind(textProperty());
        menuItem.setGraphic(new ImageView(getImage()));
        menuItem.disableProperty().bind(disabledProperty());

        menuItem.setOnAction(getOnAction());

        // A null combination leaves the item with no accelerator.
        menuItem.setAccelerator(getKeyCombination());

        return menuItem;
    }

    public CheckMenuItem buildCheckMenuItem() {
        CheckMenuItem menuItem = new CheckMenuItem();
        menuItem.textProperty().bind(textProperty());
        menuItem.setGraphic(new ImageView(getImage()));
        menuItem.disableProperty().bind(disabledProperty());
        // Checking the item also presses toggle buttons built from the same command, since both
        // share the selected flag.
        menuItem.selectedProperty().bindBidirectional(selectedProperty());

        menuItem.setOnAction(getOnAction());

        menuItem.setAccelerator(getKeyCombination());

        return menuItem;
    }

    /**
     * A submenu header takes text, icon and disabled state but no handler or accelerator; the
     * caller adds the child items.
     */
    public Menu buildMenu() {
        Menu menu = new Menu();
        menu.textProperty().bind(textProperty());
        menu.setGraphic(new ImageView(getImage()));
        menu.disableProperty().bind(disabledProperty());

        return menu;
    }

}
