/*
 * Plain mutable settings that BaseThreadPool reads each time it makes a decision, so a change made
 * while the pool runs takes effect at its next decision. The setters do no checks.
 */
package com.cylalia.fantasy.app.threadpool;

/**
 * Settings of a BaseThreadPool. The defaults: 3 threads of normal priority, none kept when idle,
 * an idle thread waits 1000 ms for work, failed tasks are not run again, first in first out.
 */
public class ThreadPoolOptions {

    /**
     * Which waiting task runs next: the oldest (FIFO), the newest (LIFO), or the least by the
     * tasks' compareTo (PRIORITY).
     */
    public enum ExecutionOrder {
        FIFO, LIFO, PRIORITY
    }

    private int size = 3;
    /**
     * Passed to Thread.setPriority, which throws IllegalArgumentException for a value outside
     * Thread.MIN_PRIORITY to Thread.MAX_PRIORITY.
     */
    private int priority = Thread.NORM_PRIORITY;
    /**
     * Compared with the pool's live thread count: while that count is at or below keep, idle
     * threads wait with no time limit.
     */
    private int keep = 0;
    /**
     * The pool waits at least 1 ms, even when this is 0 or negative.
     */
    private long waitPeriod = 1000;
    private boolean replayFailTask = false;
    /**
     * With PRIORITY, a task that compares lower runs sooner.
     */
    private ExecutionOrder executionOrder = ExecutionOrder.FIFO;

    public int getSize() {
        return size;
    }

    /**
     * Most threads that run tasks at once.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getKeep() {
        return keep;
    }

    /**
     * Threads that stay alive when there is no work; the others end after waitPeriod.
     */
    public void setKeep(int keep) {
        this.keep = keep;
    }

    public long getWaitPeriod() {
        return waitPeriod;
    }

    /**
     * Milliseconds an idle thread waits for a new task.
     */
    public void setWaitPeriod(long waitPeriod) {
        this.waitPeriod = waitPeriod;
    }

    public boolean isReplayFailTask() {
        return replayFailTask;
    }

    /**
     * Whether a task whose run returns FAIL, and that was not cancelled, is queued again.
     */
    public void setReplayFailTask(boolean replayFailTask) {
        this.replayFailTask = replayFailTask;
    }

    public ExecutionOrder getExecutionOrder() {
        return executionOrder;
    }

    public void setExecutionOrder(ExecutionOrder executionOrder) {
        this.executionOrder = executionOrder;
    }
}
