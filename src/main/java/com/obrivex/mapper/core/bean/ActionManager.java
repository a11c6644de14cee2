package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.entity.Action;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Linear undo/redo history of at most QUEUE_SIZE actions. queueIterator sits between the last
 * executed action and the first undone one.
 */
@Component
public class ActionManager {

    private static final int QUEUE_SIZE = 10;

    private LinkedList<Action> actionQueue;
    private ListIterator<Action> queueIterator;

    @PostConstruct
    public void initialization() {
        actionQueue = new LinkedList<>();
        queueIterator = actionQueue.listIterator(actionQueue.size());
    }

    @PreDestroy
    public void flush() {
        // Flushes from the newest action back to the oldest and empties the queue.
        ListIterator<Action> listIterator = actionQueue.listIterator(actionQueue.size());
        while (listIterator.hasPrevious()) {
            listIterator.previous().flush();
            listIterator.remove();
        }
    }

    public LinkedList<Action> getActionQueue() {
        return actionQueue;
    }

    /**
     * Put action into queue. If the queue has remaining actions which user rolled back - they will be removed.
     * If the queue has reached QUEUE_SIZE, the oldest action is removed and flushed. Put action in the end of the queue.
     */
    public void putActionInQueue(Action action) {
        // A new action discards the redo branch. Undone actions after the cursor are removed and
        // flushed.
        while (queueIterator.hasNext()) {
            Action removedAction = queueIterator.next();
            queueIterator.remove();
            removedAction.flush();
        }

        // The size is checked before adding, so the queue never holds more than QUEUE_SIZE. The
        // oldest action is flushed as it drops out.
        if (actionQueue.size() == QUEUE_SIZE) {
            Action removedAction = actionQueue.pollFirst();
            removedAction.flush();
        }

        // execute is never called here; the action must already be applied by the caller.
        actionQueue.addLast(action);
        // The list changed, so a fresh iterator is needed. Placing it at the end leaves nothing to
        // redo.
        queueIterator = actionQueue.listIterator(actionQueue.size());
    }

    public void undo() {
        if (queueIterator.hasPrevious()) {
            Action action = queueIterator.previous();
            action.rollback();
            action.setExecuted(false);
        }
    }

    public void redo() {
        if (queueIterator.hasNext()) {
            Action action = queueIterator.next();
            action.execute();
            action.setExecuted(true);
        }
    }

    /**
     * Remove & flush the given action from the queue
     */
    public void flush_test(Action action) {
        int cursor = queueIterator.nextIndex();
        int index = 0;
        Iterator<Action> iter = actionQueue.iterator();
        while (iter.hasNext()) {
            Action a = iter.next();
            if (action.equals(a)) {
                a.flush();
                iter.remove();
                // index counts the kept entries, so an entry removed before the cursor moves it one
                // place back. The scan goes on, so every equal entry is flushed.
                if (index < cursor) {
                    cursor--;
                }
            } else {
                index++;
            }
        }
        // Removal invalidates the old cursor. The new one stays between the same executed and
        // undone actions.
        queueIterator = actionQueue.listIterator(cursor);
    }

    public boolean isUndoAvailable() {
        return queueIterator.hasPrevious();
    }

    public boolean isRedoAvailable() {
        return queueIterator.hasNext();
    }
}
