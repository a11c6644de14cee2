/*
 * English texts for the en_US locale under the same five keys as the base bundle, with identical
 * values, so en_US lookups resolve here first.
 */
package com.obrivex.uiextension.localization;

import java.util.ListResourceBundle;

public class UIExtension_en_US extends ListResourceBundle {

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
