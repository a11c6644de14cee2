/*
 * Contract for running JavaFX tasks in the background, listing the active tasks and shutting down
 * execution.
 */
package com.obrivex.uiextension.multithreading;

import java.util.List;

import javafx.concurrent.Task;

public interface TaskManager {

    List<Task<?>> getTasks();

    void execute(Task<?> task) throws TaskSchedulingException;

    boolean executeNoThrow(Task<?> task);

    void execute(Runnable command);

    void shutdown();

}
