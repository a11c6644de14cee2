package com.obrivex.uiextension.common;

import com.obrivex.uiextension.components.ScreenBuilder;
import com.obrivex.uiextension.components.ScreenManager;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class can be used to build Dialog.
 *
 * <b>Attention!</b><br>
 * Each class, derived from this and which need to be autowired by Spring has to be annotated with {@link Managed} annotation!!!
 *
 * <pre>
 *  @Managed
 *  public class AboutDialog extends DialogScreen<Object> {
 *      @Override
 *      protected void postDialogInit() {
 *          Node content = buildNode(URL);
 *
 *          getDialog().getDialogPane().setContent(content);
 *
 *          ButtonType okButtonType = new ButtonType(ResourceUtil.getString(BUNDLE_NAME, "button.ok"), ButtonData.CANCEL_CLOSE);
 *          getDialog().getDialogPane().getButtonTypes().add(okButtonType);
 *      }
 *
 *      @Override
 *      public String getTitle() {
 *          return ResourceUtil.getString(BUNDLE_NAME, "title");
 *      }
 *
 *      @Override
 *      protected ResourceBundle getResourceBundle() {
 *          return ResourceUtil.getBundle(BUNDLE_NAME);
 *      }
 *  }
 * </pre>
 *
 * @param <R> dialog result type
 */
@Managed
public abstract class DialogScreen<R> {
    /**
     * Field injection, so this is null until Spring finishes building the bean; use it from
     * initForm or later, never from a constructor or field initializer.
     */
    @Autowired
    private ScreenManager screenManager;

    /**
     * Created together with the instance so that owner and style can be set before the dialog is
     * first shown. JavaFX rejects initStyle and initOwner after that point.
     */
    private Dialog<R> dialog = new Dialog<>();

    /**
     * Initialize dialog form: sets utility style, owner stage and title, then calls {@link #postDialogInit()}.
     */
    @PostConstruct
    protected void initForm() {
        // Runs after Spring has injected screenManager, which initOwner needs. postDialogInit
        // comes last so that subclasses find style, owner and title already set.
        getDialog().initStyle(StageStyle.UTILITY);
        getDialog().initOwner(getScreenManager().getStage());
        getDialog().setTitle(getTitle());
        postDialogInit();
    }

    /**
     * Initialize dialog form. Child classes there must sets style, modality properties and buttons depending on requirements.
     */
    protected abstract void postDialogInit();

    /**
     * Sets parameters for the dialog. Does nothing by default.
     *
     * @param args contains parameters that used in dialog.
     */
    public void setArguments(Object... args) {
    }


    /**
     * Show dialog.
     */
    public void show() {
        dialog.show();
    }

    /**
     * Show and wait dialog result.
     * @see Dialog#showAndWait()
     * @return dialog result.
     */
    public Optional<R> showAndWait() {
        // Blocks until the dialog closes. The Optional is empty when the dialog closes without a
        // result.
        return dialog.showAndWait();
    }

    /**
     * This is helper method. Loads dialog UI content.
     *
     * @param url dialog UI content.
     * @return loaded UI content
     */
    @SuppressWarnings("unchecked")
    protected Node buildNode(String url) {
        // The factory returns this instance for any controller class, so this dialog becomes the
        // FXML controller and its @FXML fields are filled during load.
        FXMLLoader loader = ScreenBuilder.buildForm(url, getResourceBundle(), controllerClass -> DialogScreen.this);
        return loader.getRoot();
    }

    /**
     * Returns dialog in order to perform any actions with it.
     *
     * @return dialog
     */
    protected Dialog<R> getDialog() {
        return dialog;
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
     * Used as title for the dialog.
     * @see Dialog#setTitle(String)
     *
     * @return dialog title.
     */
    public abstract String getTitle();

    /**
     * We can extend standard dialog interaction by implementing or customize {@link javafx.scene.control.DialogPane}
     * In any case we have to load dialog UI resources by means ScreenBuilder and there need ResourceBundle.
     *
     * @return ResourceBundle for Dialog UI
     */
    protected abstract ResourceBundle getResourceBundle();
}
