/*
 * Base bundle of the UIExtension family, supplying English texts for the close label, task manager
 * title and error-display headers when no locale-specific bundle matches.
 */
package com.obrivex.uiextension.localization;

import java.util.ListResourceBundle;

public class UIExtension extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"common.close", "Close"},
            {"task.manager.title", "Task Manager"},
            {"exception.title", "Error"},
            {"exception.header", "An error has occurred."},
            {"exception.expandable.header", "Exception stack trace:"}
        };
    }

}
