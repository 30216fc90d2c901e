/*
 * Sends a downloaded face to the watch end to end. MainActivity's list drives downloads through
 * DownloadWatchFaceManager, and a tap on a row's icon sends the face as a data item that mWatch
 * records. The watch's reply, or its silence, then decides the current face in the database and in
 * the list. The second test runs a ChangeWatchRunnable by itself on a thread, for a package the
 * test never downloads. setUp resets the shared download store and the static sync flag; tearDown
 * closes the activity, the watch client and the server.
 */
package com.cylalia.fantasy.watchface.manager;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.WatchNode;
import com.cylalia.fantasy.app.adapter.ThemeAdapter;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManagerTest;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.util.StoreUtil;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;
import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A downloaded face sent from its row to the watch (WearDataSyncManager.sync,
 * ChangeWatchRunnable), with a second data layer client under node "watch" as the watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChangeWatchRunnableTest {

    private ActivityController<MainActivity> mMain;

    private WatchNode mWatch;

    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.clearDownloads();
        // The flag is static and survives between tests, so it is reset here; the checks below
        // read it as whether a sent face still waits for the watch's answer.
        WearDataSyncManager.setIsHasWatchFaceSync(false);

        // The second data layer client, connected before any activity starts; the test reads the
        // items and messages it receives.
        mWatch = WatchNode.connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mWatch.client.disconnect();
        StandInServer.stop();
    }

    @Test
    public void sendsFaceAndMarksItCurrentOnWatchAnswer() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        RecyclerView list = DownloadWatchFaceManagerTest.listOf(main, 1);
        // Queues only 1001 and 1002, the two faces the test later sends.
        for (ThemeList.Info info : ((ThemeAdapter) list.getAdapter()).getDatas()) {
            if (info.id.equals("1001") || info.id.equals("1002")) {
                DownloadWatchFaceManager.getInstance().addWatchFaceDownload(info);
            }
        }
        // Both rows must be FINISHED in the database before any tap, since the transfer sends the
        // package downloaded into StoreUtil.fileDir (compared byte for byte below).
        assertTrue(Host.idleUntil(() -> row("1001") != null && row("1001").state == DownloadInfo.DownloadState.FINISHED.toInt()
                && row("1002") != null && row("1002").state == DownloadInfo.DownloadState.FINISHED.toInt(), 10000));
        // The transport client must report connected before the tap, or the data item awaited
        // below has no link to travel over.
        assertTrue("watch not linked", Host.idleUntil(() -> TransmitionClient.getInstance().isConnected(), 5000));

        // Tap the transfer icon: the changing animation runs while the face goes to the watch.
        ImageView icon = DownloadWatchFaceManagerTest.cell(list, "1001").findViewById(R.id.imagev_download);
        icon.performClick();
        // Checked straight after the click and before any idling, so the animation must start on
        // the tap itself, not on the watch's answer.
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertTrue("no data item", Host.idleUntil(() -> !mWatch.items.isEmpty(), 10000));
        DataMap item = mWatch.items.get(0);
        assertEquals("wf1001", item.getString(Constants.Key.KEY_WATCHFACE_NAME));
        assertEquals("海洋", item.getString(Constants.Key.KEY_DISPLAY_NAME));
        assertTrue(item.getBoolean(Constants.Key.KEY_FORCE_UPDATE));
        assertFalse(item.getBoolean(Constants.Key.KEY_IS_DIY));
        assertNotNull(item.getAsset(Constants.Key.KEY_PREVIEW));
        // The zip asset must equal the downloaded package byte for byte, so the face goes over
        // unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(StoreUtil.fileDir, "wf1001.mh").toPath()),
                mWatch.asset(item, Constants.Key.KEY_WATCHFACE_ZIP)));
        // A non-null syncingTheme marks the phone as waiting for the watch's answer about this
        // face.
        assertTrue(Host.idleUntil(() -> FantasyApplication.application.syncingTheme != null, 5000));

        // The watch answers success: the face becomes the current one, in the database and the list.
        mWatch.send(Constants.MessageId.MESSAGE_SUCCESS_CHANGING, "");
        // The answer comes as a message, not a data item; the row turning current and the flag
        // turning false show that the answer ended the wait.
        assertTrue(Host.idleUntil(() -> row("1001").isCurrentTheme == 1, 5000));
        assertFalse(WearDataSyncManager.isHasWatchFaceSync());
        View cell = DownloadWatchFaceManagerTest.cell(list, "1001");
        // The current face's cell gets the border_line background and shows the still transfer
        // icon again instead of the animation.
        assertEquals(R.drawable.border_line, shadowOf(cell.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_theme_transfer, shadowOf(((ImageView) cell.findViewById(R.id.imagev_download))
                .getDrawable()).getCreatedFromResId());
        // The face in use, bound before another downloaded one in its row, is not sent again.
        cell.findViewById(R.id.imagev_download).performClick();
        // The flag stays false, so the tap on the face in use started no new send.
        assertFalse(WearDataSyncManager.isHasWatchFaceSync());

        // No answer for the next face: after 15 s the change is given up, the current face stays.
        ImageView other = DownloadWatchFaceManagerTest.cell(list, "1002").findViewById(R.id.imagev_download);
        other.performClick();
        // Two items: the second face arrives as a new data item next to the first, and the phone
        // waits again.
        assertTrue(Host.idleUntil(() -> mWatch.items.size() == 2 && FantasyApplication.application.syncingTheme != null, 10000));
        // Advancing the main looper 14 s and then 1 s more brackets the give-up: the flag is still
        // set after the first step and cleared after the second.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(WearDataSyncManager.isHasWatchFaceSync());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(WearDataSyncManager.isHasWatchFaceSync());
        assertNull(FantasyApplication.application.syncingTheme);
        // A timeout touches no rows: 1002 stays not current and 1001 stays current.
        assertEquals(0, row("1002").isCurrentTheme);
        assertEquals(1, row("1001").isCurrentTheme);
        // Looked up again after the timeout so the check sees the row as it is bound now, with the
        // transfer icon rather than the animation.
        other = DownloadWatchFaceManagerTest.cell(list, "1002").findViewById(R.id.imagev_download);
        assertEquals(R.drawable.icon_theme_transfer, shadowOf(other.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void packageThatCannotBeReadIsNotSent() throws Exception {
        // An array, so the lambda can write to it; it stays false unless the runnable reports a
        // result.
        final boolean[] told = {false};
        // The package is gone by the time the transfer runs.
        Thread send = new Thread(new ChangeWatchRunnable.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setThemeName("wf1001.mh")
                .setPath(new File(StoreUtil.fileDir, "wf1001.mh").getPath())
                .setCallBack(result -> told[0] = true)
                .build());
        // Runs the runnable on its own thread; join waits at most 20 s for it to end.
        send.start();
        send.join(20000);
        // Idles 200 ms so that anything the runnable posted to the main looper has run before the
        // checks.
        Host.idle(200);
        // A package that cannot be read ends the transfer with neither a data item nor a callback.
        assertTrue(mWatch.items.isEmpty());
        assertFalse(told[0]);
    }

    /**
     * Reads one download row by ID; the first test's wait checks the result for null, so a missing
     * row counts as not yet downloaded.
     */
    private static DownloadTheme row(String id) {
        return DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), id);
    }
}
