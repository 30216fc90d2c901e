/*
 * Checks how a watch-face package download resumes, restarts or fails when a
 * DownloadWatchFaceTaskBean is run directly on the test thread. setUp reads the full package from
 * LOCATION into mPackage and leaves mFile absent. Each test then puts chosen bytes on disk, calls
 * run, and compares four things: the file's bytes, the info's total and downloaded counts, the
 * final state, and the callback sequence collected in mCalls. One test starts its own HttpServer,
 * to cover a redirect to another port with a query and an answer that has no Content-Length.
 * tearDown deletes the file and stops StandInServer.
 */
package com.cylalia.fantasy.app.download.task;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.DownloadWatchFaceTaskBean;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.http.HttpConstant;
import com.cylalia.fantasy.util.StoreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DownloadTaskImpl's transfer rules against the stand-in server: the catalogue's package address
 * answers 302 to the download host, which honours Range (206) and answers 416 past the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadTaskImplTest {

    /**
     * The catalogue address the task is given. The tests expect getUri to keep it, while realUri
     * records the address it was redirected to, LOCATION.
     */
    private static final String PACKAGE = HttpConstant.concat("wf1001.mh");
    private static final String LOCATION = "http://dl.watchfaces.example/mh/wf1001.mh";

    /**
     * The whole package as served, read fresh in setUp, so the expected bytes always match what
     * the server hands out.
     */
    private byte[] mPackage;
    private File mFile;
    /**
     * Each listener callback appends one word and a space, so the exact sequence is asserted, for
     * example "pre start finish ".
     */
    private final StringBuilder mCalls = new StringBuilder();

    @Before
    public void setUp() throws IOException {
        // Started before the read of LOCATION and before StoreUtil.fileDir is used below.
        Host.start();
        try (InputStream in = new URL(LOCATION).openStream()) {
            mPackage = readAll(in);
        }
        // mkdirs covers a missing fileDir. The delete makes each test decide for itself what is on
        // disk before the task runs.
        mFile = new File(StoreUtil.fileDir, "task-test.mh");
        mFile.getParentFile().mkdirs();
        mFile.delete();
    }

    @After
    public void tearDown() {
        mFile.delete();
        StandInServer.stop();
    }

    @Test
    public void resumesAfterRedirectWithRange() throws IOException {
        // The bytes on disk are kept as the start of the file; only the rest is asked for.
        byte[] kept = new byte[1000];
        // These 1000 zero bytes stand in the way of the real start of the package. If they are
        // still zero afterwards, the task appended the rest instead of rewriting the file.
        Files.write(mFile.toPath(), kept);
        DownloadWatchFaceTaskBean task = run(PACKAGE);

        assertEquals(LOCATION, task.realUri);
        assertEquals(PACKAGE, task.getUri());
        // The expected file is the package with bytes 0 to 999 replaced by zeros. Only bytes from
        // offset 1000 onward may come from the server.
        byte[] expected = mPackage.clone();
        Arrays.fill(expected, 0, kept.length, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(mFile.toPath()));
        // Total and downloaded both equal the full length, not length minus 1000, so the kept
        // bytes count as downloaded.
        assertEquals(mPackage.length, task.getInfo().getTotal());
        assertEquals(mPackage.length, task.getInfo().getDownloaded());
        assertEquals("pre start finish ", mCalls.toString());
        assertEquals(DownloadInfo.DownloadState.FINISHED, task.getInfo().getState());
    }

    @Test
    public void rangePastTheEndChecksTheWholeLength() throws IOException {
        // 416, then a request without Range: the same length counts as done, file untouched.
        byte[] same = new byte[mPackage.length];
        Files.write(mFile.toPath(), same);
        DownloadWatchFaceTaskBean task = run(PACKAGE);
        // The file still holds only zeros, so the length match alone decided the task was done and
        // nothing was written.
        assertArrayEquals(same, Files.readAllBytes(mFile.toPath()));
        assertEquals(mPackage.length, task.getInfo().getTotal());
        assertEquals("pre start finish ", mCalls.toString());

        // A longer file is deleted and downloaded again from the start.
        mCalls.setLength(0);
        // The file is 500 bytes longer than the package. Expecting exactly mPackage afterwards
        // proves the file was dropped and fetched from offset 0.
        Files.write(mFile.toPath(), new byte[mPackage.length + 500]);
        run(PACKAGE);
        assertArrayEquals(mPackage, Files.readAllBytes(mFile.toPath()));
        assertEquals("pre start finish ", mCalls.toString());
    }

    @Test
    public void resumesAfterRedirectToPortAndQueryWithUnknownLength() throws IOException {
        // A server of its own on 127.0.0.1 (not behind the proxy): 302 to an encoded path on its
        // port with a query, which answers the rest as 206 without a Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port; the base address is read back from the bound
        // socket.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The target has a percent-encoded space and a query. realUri must equal base + target, so
        // the task keeps the Location value as given.
        String target = "/mh/wf%201001.mh?v=2";
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The raw request URI is compared as a string, so the encoded form must reach the
            // server unchanged.
            if (exchange.getRequestURI().toString().equals("/start")) {
                exchange.getResponseHeaders().set("Location", base + target);
                exchange.sendResponseHeaders(302, -1);
            } else if (exchange.getRequestURI().toString().equals(target) && range != null) {
                // Removes every non-digit from the header, so "bytes=1000-" gives 1000. This
                // handles only an open-ended range.
                int start = Integer.parseInt(range.replaceAll("\\D", ""));
                // A length of 0 makes HttpServer send a chunked body with no Content-Length, so
                // the task cannot learn the total from the headers.
                exchange.sendResponseHeaders(206, 0);
                exchange.getResponseBody().write(mPackage, start, mPackage.length - start);
            } else {
                // Any other request, including the target without a Range header, gets 404, so a
                // task that does not resume fails the test.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the chunked body, which is how the task sees the end of
            // the transfer.
            exchange.close();
        });
        server.start();
        try {
            // Here the kept 1000 bytes are the real start of the package, so the finished file
            // must equal mPackage exactly.
            Files.write(mFile.toPath(), Arrays.copyOf(mPackage, 1000));
            DownloadWatchFaceTaskBean task = run(base + "/start");
            assertEquals(base + target, task.realUri);
            assertArrayEquals(mPackage, Files.readAllBytes(mFile.toPath()));
            assertEquals("pre start finish ", mCalls.toString());
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void fiveFailuresCancelTheTask() {
        // The catalogue address is not served. The test expects the task to end cancelled, in
        // ERROR state, with error in place of finish, and with nothing written.
        DownloadWatchFaceTaskBean task = run(HttpConstant.concat("missing.mh"));
        assertTrue(task.isCancelled());
        assertEquals("pre start error ", mCalls.toString());
        assertEquals(DownloadInfo.DownloadState.ERROR, task.getInfo().getState());
        // File.length gives 0 for a missing file, so this covers both an empty file and no file.
        assertFalse(mFile.length() > 0);
    }

    /** Runs a task for uri into mFile on this thread, as the pool's thread would. */
    private DownloadWatchFaceTaskBean run(String uri) {
        DownloadWatchFaceTaskBean task = new DownloadWatchFaceTaskBean(uri, mFile.getPath(),
                new DownloadInfo("1001"), new DownloadListener<DownloadTask>() {
            @Override
            public boolean preDownload(DownloadTask task) {
                mCalls.append("pre ");
                // Returning true lets the transfer go on. BaseThreadPoolTest's listener returns
                // false to stop a task before any transfer.
                return true;
            }

            @Override
            public void startDownload(DownloadTask task) {
                mCalls.append("start ");
            }

            // Not recorded, so the asserted sequence does not depend on how many chunks arrived.
            @Override
            public void updateProgress(DownloadTask task) {
            }

            @Override
            public void finishDownload(DownloadTask task) {
                mCalls.append("finish ");
            }

            @Override
            public void errorDownload(DownloadTask task) {
                mCalls.append("error ");
            }
        }, new ThemeList.Info());
        // Called directly rather than through the pool, so the assertions that follow rely on
        // every callback having happened by the time run returns.
        task.run();
        return task;
    }

    /**
     * Copies the stream in 8192-byte reads until read returns -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
