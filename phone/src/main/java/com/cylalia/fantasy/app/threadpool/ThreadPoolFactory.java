/*
 * Builds a BaseThreadPool from the given options. A null argument is replaced by a new default
 * ThreadPoolOptions before construction.
 */
package com.cylalia.fantasy.app.threadpool;

public class ThreadPoolFactory {
    public static BaseThreadPool create(ThreadPoolOptions option) {
        return initialize(option);
    }

    private static BaseThreadPool initialize(ThreadPoolOptions option) {
        if (option == null) {
            option = new ThreadPoolOptions();
        }
        return new BaseThreadPool(option);
    }

}
