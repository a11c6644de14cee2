/*
 * Russian texts for the ru_RU locale under the same five keys as the base bundle, which a lookup
 * falls back to for any key missing here.
 */
package com.obrivex.uiextension.localization;

import java.util.ListResourceBundle;

public class UIExtension_ru_RU extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"common.close", "Закрыть"},
            {"task.manager.title", "Менеджер задач"},
            {"exception.title", "Ошибка"},
            {"exception.header", "Программная ошибка"},
            {"exception.expandable.header", "Подробности"}
        };
    }

}
