package com.obrivex.uiextension.multithreading;

import javafx.concurrent.Task;

/**
 * A task whose message and progress can be updated by the services it hands itself to.
 */
public abstract class UITask<T> extends Task<T> {

    @Override
    public void updateMessage(String message) {
        super.updateMessage(message);
    }

    @Override
    public void updateProgress(long workDone, long max) {
        super.updateProgress(workDone, max);
    }

}
