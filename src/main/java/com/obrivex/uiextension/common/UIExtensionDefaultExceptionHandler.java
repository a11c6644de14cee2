package com.obrivex.uiextension.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

/**
 * <p>This is default implementation of the Exception Handler. Adjust this as you want,
 * or implement your own.</p>
 *
 * <p>Attention! Exception Handler must be set in the main method,
 * in order to catch any exceptions.</p>
 *
 */
public class UIExtensionDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Alert that will be showing. Built on first use, on the JavaFX Application Thread, so the
     * handler can be created on any thread, before the toolkit starts too.
     */
    private Alert errorDialog;

    /**
     * Text area for include the exception stacktrace
     */
    private TextArea exceptionContent;

    /**
     * Show exception in the errorDialog
     * @param t thread that threw the exception
     * @param e uncaught exception
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The handler may be called on any thread, but the alert and text area may only be touched
        // on the JavaFX Application Thread.
        Platform.runLater(
            new Runnable() {
                @Override
                public void run() {
                    Alert dialog = getErrorDialog();
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    // Captures the whole stack trace, including its causes, as text.
                    e.printStackTrace(printWriter);
                    exceptionContent.setText(stringWriter.toString());
                    // show() does not block. Repeated exceptions reuse the same dialog, which then
                    // shows the latest trace.
                    dialog.show();
                }
            }
        );
    }

    /**
     * Builds errorDialog
     * @return errorDialog
     */
    private Alert buildErrorDialog() {
        errorDialog = new Alert(Alert.AlertType.ERROR);
        errorDialog.setTitle(getResourceBundle().getString("exception.title"));
        errorDialog.setHeaderText(getResourceBundle().getString("exception.header"));

        ((Stage)errorDialog.getDialogPane().getScene().getWindow()).getIcons().add(
            new Image(this.getClass().getResourceAsStream("/image/error.png"))
        );

        Label expandableHeader = new Label(getResourceBundle().getString("exception.expandable.header"));

        exceptionContent = new TextArea();
        exceptionContent.setEditable(false);
        exceptionContent.setWrapText(true);
        exceptionContent.setMaxWidth(Double.MAX_VALUE);
        exceptionContent.setMaxHeight(Double.MAX_VALUE);
        // Lets the trace area fill the expandable section in both directions when the dialog is
        // enlarged.
        GridPane.setVgrow(exceptionContent, Priority.ALWAYS);
        GridPane.setHgrow(exceptionContent, Priority.ALWAYS);

        GridPane expandableNode = new GridPane();
        expandableNode.setMaxWidth(Double.MAX_VALUE);
        expandableNode.add(expandableHeader, 0, 0);
        expandableNode.add(exceptionContent, 0, 1);

        errorDialog.getDialogPane().setExpandableContent(expandableNode);

        return errorDialog;
    }

    /**
     * Returns errorDialog in order to perform any actions with it.
     *
     * @return errorDialog
     */
    protected Alert getErrorDialog() {
        if (errorDialog == null) {
            buildErrorDialog();
        }
        return errorDialog;
    }

    /**
     * We can extend standard behavior by implementing or customize {@link UIExtensionDefaultExceptionHandler} and there need ResourceBundle.
     *
     * @return ResourceBundle for UI
     */
    protected ResourceBundle getResourceBundle() {
        return null;
    }
}
