/*
 * Tests the list of finished downloads. Rows go straight into the DownloadTheme table, each with
 * its package file. DownloadActivity is then driven to send a face to a WatchNode, to delete rows
 * in edit mode, and to download again a face whose file is gone. The static helpers theme,
 * downloaded, read, list, row and names are shared with the other tests of this package,
 * DiyActivityTest among them; row lays out the RecyclerView before each lookup, so rows that just
 * changed are found.
 */
package com.cylalia.fantasy.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.WatchNode;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.bean.Account;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.util.StoreUtil;
import com.cylalia.fantasy.watchface.manager.WearDataSyncManager;
import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My downloads (DownloadActivity with MyDownloadFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadActivityTest {

    @Before
    public void setUp() throws IOException {
        // Brought up before each test; tearDown stops the StandInServer.
        Host.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        // The busy flag is process-wide; MainActivity's list clears it when the watch answers.
        WearDataSyncManager.setIsHasWatchFaceSync(false);
    }

    @Test
    public void listsSendsAndDeletesDownloads() throws Exception {
        // Signed in, so the deleted id is kept when the activity finishes, unlike in the
        // signed-out test.
        Account account = new Account();
        account.uid = "1001";
        AccountManager.getInstance().login(account);
        // createTime sets the order: 300, 200 and 100 put 森林, 黄昏 and 海洋 top to bottom.
        downloaded("wf1001", "海洋", 100);
        File forest = downloaded("wf1002", "森林", 300);
        File dusk = downloaded("wf1003", "黄昏", 200);
        DownloadTheme unfinished = theme("wf2001", "跑道", 400);
        // A STARTED row is not a finished download and must not be listed.
        unfinished.state = DownloadInfo.DownloadState.STARTED.toInt();
        unfinished.save();
        WatchNode watch = WatchNode.connect(RuntimeEnvironment.getApplication());

        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        RecyclerView list = list(controller.get(), MyDownloadFragment.class);
        // Newest first, and the unfinished 跑道 is left out.
        assertEquals(Arrays.asList("森林", "黄昏", "海洋"), names(list));

        // Send the newest to the watch: the face package arrives as a data item.
        row(list, 0).findViewById(R.id.imagev_download).performClick();
        assertTrue(Host.idleUntil(() -> !watch.items.isEmpty(), 10000));
        DataMap item = watch.items.get(0);
        // The face goes by its sn, wf1002, while the row's id is 1002.
        assertEquals("wf1002", item.getString("key_watchface_name"));
        assertFalse(item.getBoolean("key_is_diy"));
        // The asset carries the package file's bytes unchanged.
        assertArrayEquals(read(forest), watch.asset(item, "key_watchface_zip"));

        // Edit mode: the row's icon deletes the face's file and row.
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        // Row 1 is 黄昏; in edit mode the icon that sent a face now deletes it.
        row(list, 1).findViewById(R.id.imagev_download).performClick();
        Host.idle(100);
        assertFalse(dusk.exists());
        // Rows are keyed by id, which is the sn without its first two letters.
        assertFalse(DownloadThemeDBHelper.has("1003"));
        assertEquals(Arrays.asList("森林", "海洋"), names(list));

        // Leaving keeps the deleted id for the cloud list and tells the caller to refresh.
        controller.get().finish();
        // Only 1003 is kept, because sending wf1002 earlier deleted nothing.
        assertEquals(Collections.singleton("1003"), PreferencesManager.getInstance().getDelThemeList());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void signedOutDeletingTheLastLeavesThePlaceholderAndNoDeletedIds() throws Exception {
        // No login here, unlike in listsSendsAndDeletesDownloads.
        File ocean = downloaded("wf1001", "海洋", 100);
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        RecyclerView list = list(controller.get(), MyDownloadFragment.class);

        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        row(list, 0).findViewById(R.id.imagev_download).performClick();
        Host.idle(100);
        assertFalse(ocean.exists());
        assertTrue(names(list).isEmpty());
        // Once the last row is gone, position 0 holds the placeholder with the no-data picture.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imagev_no_data).getVisibility());

        controller.get().finish();
        // Signed out, the deleted id is not kept.
        assertTrue(PreferencesManager.getInstance().getDelThemeList().isEmpty());
    }

    @Test
    public void sendingADownloadWhoseFileIsGoneDownloadsItAgain() throws Exception {
        // The row stays FINISHED, but its file is removed.
        new File(downloaded("wf1001", "海洋", 100).getPath()).delete();
        WatchNode.connect(RuntimeEnvironment.getApplication());
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        RecyclerView list = list(controller.get(), MyDownloadFragment.class);

        // The send finds no file: a toast, the row leaves the list, and a new download starts.
        row(list, 0).findViewById(R.id.imagev_download).performClick();
        assertEquals(controller.get().getString(R.string.toast_sync_watch_face_file_no_exist),
                ShadowToast.getTextOfLatestToast());
        assertTrue(names(list).isEmpty());
        // Downloaded again from the server, and kept under its name.
        assertTrue(Host.idleUntil(() -> {
            // Looked up by ID 1001; the download runs in the background, so this polls until the
            // row is FINISHED.
            DownloadTheme again = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), "1001");
            return again != null && again.state == DownloadInfo.DownloadState.FINISHED.toInt();
        }, 15000));
        DownloadTheme again = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), "1001");
        assertEquals("海洋", again.name);
        // The new package is written where localPath points.
        assertTrue(new File(again.localPath).length() > 0);
    }

    static DownloadTheme theme(String sn, String name, long createTime) {
        DownloadTheme theme = new DownloadTheme();
        // The first two letters are dropped: wf1001 gives id 1001.
        theme.id = sn.substring(2);
        theme.name = name;
        theme.designer = "Lin";
        theme.packageName = sn + ".mh";
        theme.thumbnail = sn + ".png";
        // Package files live in StoreUtil.fileDir, named after the sn with .mh added.
        theme.localPath = new File(StoreUtil.fileDir, sn + ".mh").getAbsolutePath();
        theme.createTime = createTime;
        return theme;
    }

    /** A finished download as the download manager leaves it: the row and its package file. */
    static File downloaded(String sn, String name, long createTime) throws IOException {
        DownloadTheme theme = theme(sn, name, createTime);
        // FINISHED is the state the list shows.
        theme.state = DownloadInfo.DownloadState.FINISHED.toInt();
        theme.save();
        File file = new File(theme.localPath);
        // Creates the folder so the write below works even when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The contents are only compared, never parsed, so any bytes will do.
            out.write(("package of " + sn).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static byte[] read(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** The list of the fragment of that class in the activity's pager, once laid out. */
    static RecyclerView list(androidx.fragment.app.FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.recyclerview_download);
                // Rows bind after layout. The wait's result is not asserted, so a list with no
                // rows is still returned after 5000 ms.
                Host.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
                return list;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // Measuring and laying out at the list's current size binds the rows for the latest
        // adapter contents without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A position with no holder, one not laid out, makes this throw NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names on the list's rows, top to bottom; none for the placeholder. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.textv_theme_name);
            // The placeholder row has no name view, so it adds nothing.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
