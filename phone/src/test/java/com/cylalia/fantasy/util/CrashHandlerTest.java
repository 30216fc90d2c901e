/*
 * Makes a worker thread die of an uncaught exception and checks what CrashHandler does with it: it
 * writes one log under the app's files/crash folder naming the thread, the exception and the
 * stack, and hands the crash once to the default handler installed before init. Both tests change
 * the process-wide default handler, so tearDown resets it after each.
 */
package com.cylalia.fantasy.util;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The crash log that FantasyApplication's CrashHandler writes. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CrashHandlerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Back to the handler chain a plain start makes (nothing before the crash handler).
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Cleared before init so that no handler from the hand-on test stays chained behind the
        // crash handler in later tests.
        CrashHandler.getInstance().init(mApp);
    }

    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        crash("boom in worker");
        File[] logs = new File(mApp.getFilesDir(), "crash").listFiles();
        assertNotNull(logs);
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // This class shows up because the throwing lambda is compiled into it, so its frames are
        // in the logged stack trace.
        assertTrue(log, log.contains("thread worker"));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom in worker"));
        assertTrue(log, log.contains(CrashHandlerTest.class.getName()));
    }

    @Test
    public void crashIsHandedOnOnceToThePreviousHandlerAfterASecondInit() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        CrashHandler.getInstance().init(mApp);
        // A second application start initialises it again.
        CrashHandler.getInstance().init(mApp);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        crash("boom again");
        // One hand-on after two inits: the second init must not chain the handler to itself or
        // wrap the lambda twice.
        assertEquals(1, handedOn.size());
        assertEquals("boom again", handedOn.get(0).getMessage());
    }

    /** An exception that nothing catches ends a worker thread. */
    private static void crash(String message) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        worker.start();
        // The default handler runs on the dying thread before that thread terminates, so once join
        // returns the handler has finished.
        worker.join();
    }
}
