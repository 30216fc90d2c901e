/*
 * Gives CloudManager.mergeCloudData a ThemeList parsed from JSON shaped like the server's sync
 * answer, with download rows and empty package files set up first. The first test checks which
 * rows and files remain and that a face found only in the cloud gets downloaded. The second checks
 * that an empty list makes only finished downloads go up to the signed-in uid's list, while
 * nothing local is removed. row, cloud, state and ids build the input and read
 * DownloadThemeDBHelper back.
 */
package com.cylalia.fantasy.app.manager;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.app.bean.Account;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadStaticPool;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.util.StoreUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.StandInServer;

import static com.cylalia.fantasy.app.download.DownloadWatchFaceManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cloud merge rule of CloudManager.mergeCloudData: finished downloads against the account's
 * cloud list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudManagerTest {

    @Before
    public void setUp() throws IOException {
        // Host.clearDownloads leaves only the rows each test creates.
        Host.start();
        Host.clearDownloads();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void validCloudListKeepsSharedDropsOthersAndDownloadsTheRest() throws IOException {
        row("1002", DownloadInfo.DownloadState.FINISHED);
        row("3001", DownloadInfo.DownloadState.FINISHED);
        row("2001", DownloadInfo.DownloadState.FINISHED);
        // 1004 is only STARTED, and the expected id set keeps it, so unfinished rows are outside
        // the merge rule.
        row("1004", DownloadInfo.DownloadState.STARTED);

        // 1001 only in the cloud, 1002 in both, 2001 deleted from the cloud, 3001 only here.
        CloudManager.getInstance().mergeCloudData(cloud("1001", 0, "1002", 0, "2001", 1));

        // Waits until the download of 1001 finishes. state returns -1 until the row exists.
        assertTrue(Host.idleUntil(() -> state("1001") == DownloadInfo.DownloadState.FINISHED.toInt(), 10000));
        assertEquals(new TreeSet<>(Arrays.asList("1001", "1002", "1004")), ids());
        // 3001 and 2001 lose their files along with their rows, while 1002, in both lists, keeps
        // its file.
        assertFalse(new File(StoreUtil.fileDir, "wf3001.mh").exists());
        assertFalse(new File(StoreUtil.fileDir, "wf2001.mh").exists());
        assertTrue(new File(StoreUtil.fileDir, "wf1002.mh").exists());
    }

    @Test
    public void missingCloudListUploadsFinishedDownloads() throws IOException {
        Account account = new Account();
        // The signed-in uid decides which server list receives the upload; the test reads it back
        // through uid=1002.
        account.uid = "1002";
        AccountManager.getInstance().login(account);
        row("1001", DownloadInfo.DownloadState.FINISHED);
        row("3001", DownloadInfo.DownloadState.FINISHED);
        row("1004", DownloadInfo.DownloadState.STARTED);

        // cloud() with no arguments gives {"list":[]}.
        CloudManager.getInstance().mergeCloudData(cloud());

        assertTrue("not uploaded", Host.idleUntil(() -> {
            String list = text("http://www.watchfaces.example/api/sync/get?uid=1002");
            return list.contains("\"id\":\"1001\"") && list.contains("\"id\":\"3001\"");
        }, 10000));
        // 1004 is not finished, so it is never uploaded.
        assertFalse(text("http://www.watchfaces.example/api/sync/get?uid=1002").contains("\"id\":\"1004\""));
        // All three local rows remain, so an empty cloud list deletes nothing here.
        assertEquals(new TreeSet<>(Arrays.asList("1001", "1004", "3001")), ids());
        // The list named no faces, so no download task is waiting.
        assertTrue(DownloadStaticPool.downloadingWatchFaceTasks.isEmpty());
        // The merge's end (posted before its upload reached the server) lets the next one run.
        ShadowLooper.idleMainLooper();
    }

    /** A stored download of face id, with its package file. */
    private static void row(String id, DownloadInfo.DownloadState state) throws IOException {
        // createNewFile leaves an empty file. The row points at it by name and path, so the tests
        // can check whether the merge deleted the package.
        File file = new File(StoreUtil.fileDir, "wf" + id + ".mh");
        file.createNewFile();
        DownloadTheme theme = new DownloadTheme();
        theme.id = id;
        theme.packageName = file.getName();
        theme.localPath = file.getPath();
        theme.state = state.toInt();
        DownloadThemeDBHelper.save(theme);
    }

    /** A cloud list of (id, deleted) pairs, as the server's sync answer body. */
    private static ThemeList cloud(Object... faces) {
        // The arguments come in pairs of id and deleted flag; an odd count runs past the array end
        // at faces[i + 1]. For example, cloud("1001", 0) gives
        // {"list":[{"id":"1001","package":"wf1001.mh","payStatus":"0","deleted":0}]}.
        StringBuilder json = new StringBuilder("{\"list\":[");
        for (int i = 0; i < faces.length; i += 2) {
            // A comma goes only before the second and later entries.
            json.append(i > 0 ? "," : "").append("{\"id\":\"").append(faces[i]).append("\",\"package\":\"wf")
                    .append(faces[i]).append(".mh\",\"payStatus\":\"0\",\"deleted\":").append(faces[i + 1]).append('}');
        }
        return new Gson().fromJson(json.append("]}").toString(), ThemeList.class);
    }

    private static int state(String id) {
        DownloadTheme row = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), id);
        // Returns -1 when there is no row, so polls can wait for the row to appear.
        return row == null ? -1 : row.state;
    }

    /**
     * Set equality ignores the order in which getAll returns rows.
     */
    private static Set<String> ids() {
        Set<String> ids = new TreeSet<>();
        for (DownloadTheme theme : DownloadThemeDBHelper.getAll()) {
            ids.add(theme.id);
        }
        return ids;
    }
}
