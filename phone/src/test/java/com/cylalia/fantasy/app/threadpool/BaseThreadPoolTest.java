/*
 * Checks BaseThreadPool as ThreadPoolFactory builds it. Every pool has one thread, so a task held
 * on a CountDownLatch blocks it and the tasks added after it queue in a known order. Rec tasks
 * append their name to mRan when run, which is how the tests see run order, return codes, removal
 * and the replay of failed tasks. The last test uses DownloadWatchFaceTaskBean.start, whose
 * listener records the run in preDownload and returns false, so no transfer happens.
 */
package com.cylalia.fantasy.app.threadpool;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.DownloadWatchFaceTaskBean;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.download.task.DownloadTask;
import com.cylalia.fantasy.util.StoreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * BaseThreadPool as ThreadPoolFactory makes it, and as DownloadWatchFaceTaskBean.start uses it:
 * the order waiting tasks run in, addNewTask's return codes, removal, and replay of failed tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BaseThreadPoolTest {

    /**
     * Synchronized because the pool's thread appends while the test thread reads.
     */
    private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void waitingTasksRunInTheOptionsOrder() {
        // FIFO runs b before d because b was added first, and LIFO reverses that. Under PRIORITY,
        // d (2) comes before b (3).
        assertEquals(Arrays.asList("b", "d"), runQueued(ThreadPoolOptions.ExecutionOrder.FIFO));
        assertEquals(Arrays.asList("d", "b"), runQueued(ThreadPoolOptions.ExecutionOrder.LIFO));
        // PRIORITY: the least by compareTo first (b 3, c 1 but removed, d 2).
        assertEquals(Arrays.asList("d", "b"), runQueued(ThreadPoolOptions.ExecutionOrder.PRIORITY));
    }

    /**
     * One thread held by a running task; b, c, d queued behind it, c taken out again. Returns
     * the order b and d ran in.
     */
    private List<String> runQueued(ThreadPoolOptions.ExecutionOrder order) {
        mRan.clear();
        ThreadPoolOptions options = new ThreadPoolOptions();
        options.setSize(1);
        options.setExecutionOrder(order);
        // A new pool for each order, so no queue carries over between calls.
        BaseThreadPool pool = ThreadPoolFactory.create(options);
        // Holds a on the only thread so that b, c and d have to wait.
        CountDownLatch hold = new CountDownLatch(1);
        Rec a = new Rec("a", 0, BaseTask.SUCCESS, hold);
        Rec b = new Rec("b", 3, BaseTask.SUCCESS, null);
        Rec c = new Rec("c", 1, BaseTask.SUCCESS, null);
        Rec d = new Rec("d", 2, BaseTask.SUCCESS, null);
        try {
            assertEquals(BaseThreadPool.TASK_ADDED, pool.addNewTask(a));
            // Waits until a is really running. Otherwise a might still be queued, and the second
            // add would not report TASK_RUNNING.
            assertTrue(Host.idleUntil(() -> mRan.contains("a"), 5000));
            // Adding a running task again does not queue a second run: with three runs expected, a
            // appears only once.
            assertEquals(BaseThreadPool.TASK_RUNNING, pool.addNewTask(a));
            assertEquals(BaseThreadPool.TASK_ADDED, pool.addNewTask(b));
            assertEquals(BaseThreadPool.TASK_ADDED, pool.addNewTask(c));
            assertEquals(BaseThreadPool.TASK_ADDED, pool.addNewTask(d));
            // Re-adding a queued task returns TASK_WAITING and does not add it twice.
            assertEquals(BaseThreadPool.TASK_WAITING, pool.addNewTask(b));
            assertTrue(pool.removeTask(c));
        } finally {
            // In finally, so the pool thread is released even when an assertion above fails.
            hold.countDown();
        }
        // c comes before d or b in every order, so it would show within these three.
        assertTrue(Host.idleUntil(() -> mRan.size() == 3, 5000));
        // Skips a and copies the rest, since mRan is cleared on the next call.
        return new ArrayList<>(mRan.subList(1, mRan.size()));
    }

    @Test
    public void failedTasksRunAgainOnlyWhenReplayIsSet() {
        // The same scenario runs with each setting, each time on a new pool.
        for (boolean replay : new boolean[] {true, false}) {
            mRan.clear();
            ThreadPoolOptions options = new ThreadPoolOptions();
            options.setSize(1);
            options.setReplayFailTask(replay);
            BaseThreadPool pool = ThreadPoolFactory.create(options);
            Rec cancelled = new Rec("cancelled", 0, BaseTask.FAIL, null);
            // Cancelled before it is added, and no expected list contains "cancelled", so a
            // cancelled task never runs.
            cancelled.cancel();
            pool.addNewTask(cancelled);
            // "fail" answers FAIL on its first run only, held until "ok" waits behind it; a
            // replayed task goes to the end of the queue.
            CountDownLatch hold = new CountDownLatch(1);
            // Held until "ok" is queued, so a replayed "fail" goes in behind "ok" and runs
            // second-to-last.
            pool.addNewTask(new Rec("fail", 0, BaseTask.FAIL, hold));
            pool.addNewTask(new Rec("ok", 0, BaseTask.SUCCESS, null));
            hold.countDown();
            assertTrue(Host.idleUntil(() -> mRan.contains("ok"), 5000));
            // Added only after "ok" ran. With replay, the second run of "fail" was already queued,
            // giving fail, ok, fail, last.
            pool.addNewTask(new Rec("last", 0, BaseTask.SUCCESS, null));
            assertTrue(Host.idleUntil(() -> mRan.contains("last"), 5000));
            assertEquals(replay ? Arrays.asList("fail", "ok", "fail", "last") : Arrays.asList("fail", "ok", "last"), mRan);
        }
    }

    @Test
    public void downloadTaskStartReportsWhetherItWasQueued() {
        // Holds a's preDownload, so a stays running while b is started.
        CountDownLatch hold = new CountDownLatch(1);
        DownloadWatchFaceTaskBean running = bean("a", hold);
        DownloadWatchFaceTaskBean waiting = bean("b", null);
        try {
            // start returns true when the task was queued.
            assertTrue(running.start());
            assertTrue(Host.idleUntil(() -> mRan.contains("a"), 5000));
            // Already running: not queued again, and reported as started.
            assertFalse(running.start());
            // The running task keeps STARTED even though the second start returned false.
            assertEquals(DownloadInfo.DownloadState.STARTED, running.getInfo().getState());

            assertTrue(waiting.start());
            assertFalse(waiting.start());
            // The queued task shows TOSTART until its turn comes.
            assertEquals(DownloadInfo.DownloadState.TOSTART, waiting.getInfo().getState());
            // Cancelled while waiting: it is taken out of the queue and never runs.
            waiting.cancel();
        } finally {
            hold.countDown();
        }
        DownloadWatchFaceTaskBean after = bean("c", null);
        assertTrue(after.start());
        assertTrue(Host.idleUntil(() -> mRan.contains("c"), 5000));
        // Only a and c ran, so the cancelled b was never run.
        assertEquals(Arrays.asList("a", "c"), mRan);
    }

    /** A download task whose listener notes its run and stops it before any transfer. */
    private DownloadWatchFaceTaskBean bean(final String name, final CountDownLatch hold) {
        // Only a path inside fileDir is given; no file is made, because preDownload stops each
        // task.
        String path = new File(StoreUtil.fileDir, name + ".mh").getPath();
        return new DownloadWatchFaceTaskBean("http://dl.watchfaces.example/mh/" + name + ".mh", path,
                new DownloadInfo(name), new DownloadListener<DownloadTask>() {
            @Override
            public boolean preDownload(DownloadTask task) {
                mRan.add(name);
                await(hold);
                // Returning false ends the task before any transfer, so the address is never
                // fetched.
                return false;
            }

            @Override
            public void startDownload(DownloadTask task) {
            }

            @Override
            public void updateProgress(DownloadTask task) {
            }

            @Override
            public void finishDownload(DownloadTask task) {
            }

            @Override
            public void errorDownload(DownloadTask task) {
            }
        }, new ThemeList.Info());
    }

    /**
     * A null latch means no wait. An interrupt is restored on the thread rather than ignored.
     */
    private static void await(CountDownLatch hold) {
        try {
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Notes its name when run; FAIL answers only the first run. */
    private final class Rec implements BaseTask {
        final String mName;
        final int mPriority;
        /**
         * Not final: run sets it to SUCCESS after the first run, so a replayed FAIL task succeeds
         * the second time and is not replayed again.
         */
        int mResult;
        final CountDownLatch mHold;
        boolean mCancelled;

        Rec(String name, int priority, int result, CountDownLatch hold) {
            mName = name;
            mPriority = priority;
            mResult = result;
            mHold = hold;
        }

        @Override
        public int run() {
            mRan.add(mName);
            await(mHold);
            // The result is read before the reset, so the first run returns the result given to
            // the constructor.
            int result = mResult;
            mResult = SUCCESS;
            return result;
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public int compareTo(BaseTask other) {
            // A lower priority value sorts first. With the values used here (0 to 3), b against d
            // gives 3 - 2 = 1, so d comes first. The cast works only when both tasks are Rec.
            return mPriority - ((Rec) other).mPriority;
        }
    }
}
