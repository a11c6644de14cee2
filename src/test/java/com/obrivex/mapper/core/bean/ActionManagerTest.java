/*
 * Drives ActionManager with actions that only log which method ran, then compares the log with the
 * expected order of execute, rollback and flush calls.
 */
package com.obrivex.mapper.core.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrivex.mapper.core.entity.Action;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionManagerTest {

    private final List<String> log = new ArrayList<>();
    private ActionManager manager;

    private class Logged extends Action {
        private final String name;

        Logged(String name) {
            this.name = name;
        }

        @Override
        public void execute() {
            log.add("execute " + name);
        }

        @Override
        public void rollback() {
            log.add("rollback " + name);
        }

        @Override
        public void flush() {
            log.add("flush " + name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @BeforeEach
    void setUp() {
        manager = new ActionManager();
        // The manager is built with new, outside any container, so the test calls initialization()
        // itself.
        manager.initialization();
    }

    @Test
    void historyKeepsTenStepsAndFlushesTheOldestThatDropsOut() {
        for (int i = 1; i <= 11; i++) {
            manager.putActionInQueue(new Logged("a" + i));
        }
        // Queuing never calls execute. After eleven puts the log holds only the flush of a1, the
        // step pushed past the ten that are kept.
        assertEquals(List.of("flush a1"), log);
        for (int i = 0; i < 11; i++) {
            manager.undo();
        }
        // Only ten undos act, a11 down to a2, and the eleventh finds nothing. That leaves 1 flush
        // plus 10 rollbacks, 11 entries.
        assertEquals(11, log.size());
        assertEquals("rollback a2", log.get(10));
        assertFalse(manager.isUndoAvailable());
    }

    @Test
    void aNewActionFlushesAndDropsTheRedoBranch() {
        manager.putActionInQueue(new Logged("a"));
        manager.putActionInQueue(new Logged("b"));
        manager.undo();
        assertTrue(manager.isRedoAvailable());
        manager.putActionInQueue(new Logged("c"));
        // The undone b is flushed when c arrives, so redo has nothing to go back to.
        assertEquals(List.of("rollback b", "flush b"), log);
        assertFalse(manager.isRedoAvailable());
        manager.undo();
        manager.redo();
        assertEquals(List.of("rollback b", "flush b", "rollback c", "execute c"), log);
    }

    @Test
    void flushingOneActionKeepsTheOthersUndoneOrDone() {
        Logged a = new Logged("a");
        manager.putActionInQueue(a);
        manager.putActionInQueue(new Logged("b"));
        manager.putActionInQueue(new Logged("c"));
        manager.undo();
        // Only a is flushed: c stays undone and redoable, and b can still be undone and redone.
        manager.flush_test(a);
        assertTrue(manager.isRedoAvailable());
        manager.undo();
        manager.redo();
        manager.redo();
        assertEquals(List.of("rollback c", "flush a", "rollback b", "execute b", "execute c"), log);
        assertFalse(manager.isRedoAvailable());
    }

    @Test
    void flushGoesFromTheNewestToTheOldestAndEmptiesTheHistory() {
        manager.putActionInQueue(new Logged("a"));
        manager.putActionInQueue(new Logged("b"));
        manager.putActionInQueue(new Logged("c"));
        manager.flush();
        assertEquals(List.of("flush c", "flush b", "flush a"), log);
        assertTrue(manager.getActionQueue().isEmpty());
    }
}
