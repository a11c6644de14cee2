package com.obrivex.uiextension.common;

import com.obrivex.uiextension.components.ScreenBuilder;
import com.obrivex.uiextension.components.ScreenManager;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class can be used to build screen.
 *
 * <b>Attention!</b><br>
 * Each class, derived from this and which need to be autowired by Spring has to be annotated with {@link Managed} annotation!!!
 *
 * <pre>
 *  &#64;Managed
 *  public class HomeScreen extends Screen {
 *      &#64;Autowired
 *	    private IAuthenticationService authService;
 *	    private String content = "%s\n%s";
 *	    &#64;FXML
 *	    private Label greetings;
 *	    private Node root;
 *
 *	    &#64;Override
 *	    protected void postScreenInit() {
 *		    greetings.setText(String.format(content, ResourceUtil.getString(BUNDLE_NAME, "quote.line1"), ResourceUtil.getString(BUNDLE_NAME, "quote.line2")));
 *		    greetings.setWrapText(true);
 *	    }
 *
 *	    &#64;Override
 *	    protected ResourceBundle getResourceBundle() {
 *		    return ResourceUtil.getBundle(BUNDLE_NAME);
 *	    }
 *
 *	    &#64;Override
 *	    protected String getContentURL() {
 *		    return CONTENT_URL;
 *	    }
 *
 *	    &#64;Override
 *	    public String getTitle() {
 *		    return ResourceUtil.getString(BUNDLE_NAME, "title");
 *	    }
 *	}
 *  </pre>
 *
 */
@Managed
public abstract class Screen {
    @Autowired
    private ScreenManager screenManager;

    /**
     * Set once in initForm and null before that.
     */
    private Node root;

    /**
     * Initialize screen content.
     */
    @PostConstruct
    protected void initForm() {
        // Any controller class named in the FXML resolves to this instance, so @FXML fields here
        // and in subclasses are injected during load, before postScreenInit. Prototype scope means
        // every new bean loads the FXML again.
        FXMLLoader loader = ScreenBuilder.buildForm(getContentURL(), getResourceBundle(), controllerClass -> Screen.this);
        root = loader.getRoot();

        // Runs once root and all @FXML fields are set. In overrides that call super.initForm
        // first, such as NavigationMenu, this hook fires before their own extra loading.
        postScreenInit();
    }

    /**
     * Here we setting text to controls and/or others.
     */
    protected abstract void postScreenInit();

    /**
     *  If we used Cache of screens and screen was in cache, means it has initialized earlier,
     *  so we need some synchronize actions.
     */
    public void onRefresh() {
    }

    /**
     * Helper method.
     * Returns root pane of the content page.
     *
     * @return root pane of the content page.
     */
    public Node getRoot() {
        return root;
    }

    /**
     * Returns Screen Manager in order to perform any actions with it.
     * @see ScreenManager
     *
     * @return Screen Manager
     */
    protected ScreenManager getScreenManager() {
        return screenManager;
    }

    /**
     * Helper method.
     * Returns URL to the content page.
     *
     * @return URL to the content page.
     */
    protected abstract String getContentURL();

    /**
     * Returns title of the content page.
     *
     * @return title of the content page.
     */
    public abstract String getTitle();

    /**
     * We can extend standard behavior by implementing or customize {@link Screen} and there need ResourceBundle.
     *
     * @return ResourceBundle for UI
     */
    protected abstract ResourceBundle getResourceBundle();
}
