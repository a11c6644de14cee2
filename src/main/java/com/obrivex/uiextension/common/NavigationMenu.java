package com.obrivex.uiextension.common;

import com.obrivex.uiextension.components.ScreenBuilder;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

/**
 * This class can be used to build standard application navigation menu.
 *
 * <b>Attention!</b><br>
 * Each class, derived from this and which need to be autowired by Spring has to be annotated with {@link Managed} annotation!!!
 *
 * <pre>
 *  &#64;Managed
 *  public class MainNavigationMenu extends NavigationMenu {
 *      &#64;FXML
 *	    private Button logoff;
 *	    &#64;Autowired
 *	    private IAuthenticationService authService;
 *
 *	    &#64;Override
 *	    protected void postMenuInit() {
 *		    logoff.setText(Translation.getString(BUNDLE_NAME, "menu.logoff"));
 *	    }
 *
 *	    &#64;Override
 *	    protected ResourceBundle getResourceBundle() {
 *		    return ResourceUtil.getBundle(BUNDLE_NAME);
 *	    }
 *
 *	    &#64;Override
 *	    protected String getMenuURL() {
 *		    return MENU_URL;
 *	    }
 *
 *	    &#64;FXML
 *	    private void onLogOff() {
 *		    authService.logoff();
 *	    }
 *	}
 * </pre>
 *
 */
@Managed
public abstract class NavigationMenu extends Screen {
    @FXML
    private Pane placeholder;

    @Override
    protected void initForm() {
        // Must come first: it loads MenuContainer.fxml with this instance as controller, and that
        // load sets placeholder, which is used below.
        super.initForm();
        // The same instance is the controller again, so @FXML fields from the menu FXML are
        // injected into this object as well.
        FXMLLoader loader = ScreenBuilder.buildForm(getMenuURL(), getResourceBundle(), controllerClass -> NavigationMenu.this);
        placeholder.getChildren().add(loader.getRoot());

        // Called here rather than in postScreenInit, because super.initForm runs that hook before
        // the menu content is loaded.
        postMenuInit();
    }

    @Override
    protected void postScreenInit() {
    }

    /**
     * Most of time here we setting text to controls and/or others.
     */
    protected abstract void postMenuInit();

    protected abstract String getMenuURL();

    @Override
    protected final String getContentURL() {
        return "/fxml/MenuContainer.fxml";
    }

    @Override
    public final String getTitle() {
        return null;
    }

    /**
     * It can be invoked when navigation menu has to close.
     */
    protected void hide() {
        getScreenManager().hideNavigationMenu();
    }


    //------------------------------------------------------------------------------------------------------------------
    //  Handlers
    //------------------------------------------------------------------------------------------------------------------
    @FXML
    private void handleClickedOutside(Event event) {
        hide();
    }

    @FXML
    private void handleClickedInside(Event event) {
        // Stops the click from propagating to handlers on enclosing nodes, so a click inside the
        // menu does not also count as a click outside it.
        event.consume();
    }
}
