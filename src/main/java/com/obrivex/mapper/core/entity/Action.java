/*
 * Base for undoable operations: subclasses supply execute, rollback, flush and toString, while one
 * flag records whether the action currently stands executed or rolled back.
 */
package com.obrivex.mapper.core.entity;

public abstract class Action {

    /**
     * Starts true, so a new action counts as executed until setExecuted(false) is called.
     */
    private boolean executed = true;

    public boolean isExecuted() {
        return executed;
    }

    public boolean isRolledBack() {
        return !executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public abstract void execute();
    public abstract void rollback();
    public abstract void flush();
    @Override
    public abstract String toString();
}
