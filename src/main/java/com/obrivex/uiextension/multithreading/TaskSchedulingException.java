package com.obrivex.uiextension.multithreading;

/**
 * Thrown when a task cannot be scheduled, for instance when a task with the same title is already
 * running.
 */
public class TaskSchedulingException extends RuntimeException {

    public TaskSchedulingException(String message) {
        super(message);
    }

}
