/*
 * A thread pool that keeps its own queue and counters under the pool's monitor. addNewTask queues
 * a task and then wakes an idle worker or starts a new one; each Worker loops, taking a task in
 * nextTask with the lock held, running it without the lock, and putting a failed task back when
 * replay is on. mThreadCount counts live workers and mIdleCount those blocked in wait(), and
 * together they decide whether a new thread is needed or an idle one may end.
 */
package com.cylalia.fantasy.app.threadpool;

import com.cylalia.fantasy.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs BaseTasks on at most getSize() threads of the given priority, taking waiting tasks in the
 * options' ExecutionOrder. Threads start as tasks arrive; an idle thread waits getWaitPeriod() ms
 * for work and then ends, unless it is one of the getKeep() threads kept alive.
 */
public class BaseThreadPool {

    /**
     * Return codes of addNewTask.
     */
    public static final int TASK_RUNNING = 0;
    public static final int TASK_WAITING = 1;
    public static final int TASK_ADDED = 2;

    private static final String TAG = "BaseThreadPool";

    private final ThreadPoolOptions mOptions;
    /**
     * Tasks no worker has taken yet; contains and remove go by BaseTask's equals.
     */
    private final LinkedList<BaseTask> mWaiting = new LinkedList<BaseTask>();
    /**
     * Tasks a worker has taken; addNewTask reads it so a running task is not queued again.
     */
    private final List<BaseTask> mRunning = new ArrayList<BaseTask>();
    private int mThreadCount = 0;
    private int mIdleCount = 0;

    public BaseThreadPool(ThreadPoolOptions options) {
        mOptions = options;
    }

    /**
     * TASK_RUNNING when the task is already running, TASK_WAITING when it already waits, else
     * it is queued and TASK_ADDED comes back.
     */
    public synchronized int addNewTask(BaseTask task) {
        if (mRunning.contains(task)) {
            return TASK_RUNNING;
        }
        if (mWaiting.contains(task)) {
            return TASK_WAITING;
        }
        mWaiting.add(task);
        if (mIdleCount > 0) {
            // notify() wakes one idle worker, which leaves wait() in nextTask once this method
            // gives up the lock.
            notify();
        }
        // A thread starts only when more tasks wait than idle workers can take, e.g. size 3, two
        // threads of which one is idle, and two waiting: 2 > 1 and 2 < 3, so a third thread
        // starts.
        if (mWaiting.size() > mIdleCount && mThreadCount < mOptions.getSize()) {
            startThread();
        }
        return TASK_ADDED;
    }

    /**
     * Takes a waiting task out of the queue. A running task is not stopped here; its cancel()
     * does that.
     */
    public synchronized boolean removeTask(BaseTask task) {
        return mWaiting.remove(task);
    }

    private void startThread() {
        // Counted here under the lock, so the size limit holds even before the new thread reaches
        // nextTask.
        mThreadCount++;
        Thread thread = new Thread(new Worker(), "BaseThreadPool-" + mThreadCount);
        thread.setPriority(mOptions.getPriority());
        thread.start();
    }

    /**
     * The next task to run, or null when none came within the wait period and this thread ends.
     * Called with the lock held.
     */
    private BaseTask nextTask() throws InterruptedException {
        while (mWaiting.isEmpty()) {
            mIdleCount++;
            try {
                // Threads up to the keep count wait with no time limit; the others wait at most
                // the wait period, which Math.max keeps at 1 ms or more because wait(0) would wait
                // forever.
                if (mThreadCount <= mOptions.getKeep()) {
                    wait();
                } else {
                    wait(Math.max(1, mOptions.getWaitPeriod()));
                }
            } finally {
                mIdleCount--;
            }
            // A thread that woke with nothing to do ends while more threads are alive than the
            // keep count; with keep 0, every idle thread ends after its wait.
            if (mWaiting.isEmpty() && mThreadCount > mOptions.getKeep()) {
                return null;
            }
        }
        switch (mOptions.getExecutionOrder()) {
            case LIFO:
                return mWaiting.removeLast();
            case PRIORITY:
                // Collections.min takes the least task by BaseTask's natural order, scanning the
                // whole queue each time.
                BaseTask task = Collections.min(mWaiting);
                mWaiting.remove(task);
                return task;
            default:
                return mWaiting.removeFirst();
        }
    }

    private class Worker implements Runnable {
        @Override
        public void run() {
            while (true) {
                BaseTask task;
                synchronized (BaseThreadPool.this) {
                    try {
                        task = nextTask();
                    } catch (InterruptedException e) {
                        // An interrupted worker ends like an idle one whose wait ran out.
                        task = null;
                    }
                    if (task == null) {
                        // The count drops under the same lock that decided the thread ends, so
                        // addNewTask never counts a worker that is leaving.
                        mThreadCount--;
                        return;
                    }
                    mRunning.add(task);
                }
                // Starting at FAIL makes a task cancelled before it ran, or one that threw, count
                // as failed.
                int result = BaseTask.FAIL;
                try {
                    if (!task.isCancelled()) {
                        result = task.run();
                    }
                } catch (RuntimeException e) {
                    // The exception is logged and the worker goes on to its next task.
                    DebugLog.v(TAG, "task failed", e);
                }
                synchronized (BaseThreadPool.this) {
                    mRunning.remove(task);
                    // The task goes back at the end of the queue without notify(); this worker
                    // picks it up on its next pass unless another gets there first.
                    if (result == BaseTask.FAIL && mOptions.isReplayFailTask() && !task.isCancelled()) {
                        mWaiting.add(task);
                    }
                }
            }
        }
    }
}
