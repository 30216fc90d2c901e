/*
 * A task the thread pool can run. It can be cancelled and compared with other tasks, and run
 * returns a status code such as SUCCESS or FAIL.
 */
package com.cylalia.fantasy.app.threadpool;

public interface BaseTask extends Comparable<BaseTask> {
    public static final int SUCCESS = 1;
    public static final int FAIL = 2;

    void cancel();

    boolean isCancelled();

    int run();
}
