/*
 * Runs JavaFX tasks on a Spring thread pool and tracks which tasks are still active. execute(Task)
 * rejects a task whose title matches a tracked one, adds it to the shared list, wraps its
 * completion handlers and hands it to the pool. The wrapped handlers drop the task from the list
 * once it succeeds, fails or is cancelled, and executeNoThrow turns a rejection into a false
 * result.
 */
package com.obrivex.uiextension.multithreading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class TaskManagerImpl extends ThreadPoolTaskExecutor implements TaskManager {

    private static final Logger log = LogManager.getLogger(TaskManagerImpl.class);

    /**
     * Shared between scheduling threads and completion handlers; copy-on-write lets execute
     * iterate while handlers remove entries.
     */
    private List<Task<?>> tasks;

    public TaskManagerImpl() {
        setCorePoolSize(10);
        tasks = new CopyOnWriteArrayList<>();
    }

    @Override
    public List<Task<?>> getTasks() {
        return tasks;
    }

    @Override
    public void execute(Task<?> newTask) throws TaskSchedulingException {
        // Titles act as the identity: scheduling a second "Export" task while one is tracked
        // throws, and the second task never runs.
        for (Task task : tasks) {
            if (task.getTitle().equals(newTask.getTitle())) {
                throw new TaskSchedulingException("The task is already scheduled: " + newTask.getTitle());
            }
        }
        tasks.add(newTask);
        interceptHandler(newTask);
        // The cast selects the pool's execute(Runnable); without it this call would resolve back
        // to execute(Task) and recurse.
        execute((Runnable) newTask);
    }

    @Override
    public boolean executeNoThrow(final Task<?> task) {
        try {
            execute(task);
            return true;
        } catch (TaskSchedulingException e) {
            log.info(e.getMessage());
            return false;
        }
    }

    /**
     * Handlers set on the task before execute are kept and run after the task leaves the list.
     */
    private void interceptHandler(Task<?> task) {
        // Task will be removed from the list after the end of the execution
        EventHandler<WorkerStateEvent> oldCancelledHandler = task.getOnCancelled();
        task.setOnCancelled(event -> {
            tasks.remove(task);
            if (oldCancelledHandler != null) {
                oldCancelledHandler.handle(event);
            }
        });
        EventHandler<WorkerStateEvent> oldFailedHandler = task.getOnFailed();
        task.setOnFailed(event -> {
            tasks.remove(task);
            if (oldFailedHandler != null) {
                oldFailedHandler.handle(event);
            }
        });
        EventHandler<WorkerStateEvent> oldSucceededHandler = task.getOnSucceeded();
        task.setOnSucceeded(event -> {
            tasks.remove(task);
            if (oldSucceededHandler != null) {
                oldSucceededHandler.handle(event);
            }
        });
    }

}
