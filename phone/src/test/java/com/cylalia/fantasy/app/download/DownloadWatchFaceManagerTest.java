/*
 * Drives a real MainActivity against StandInServer to test the download of face 1001 from its row.
 * A tap shows the progress ring and stores a row, and a tap on the ring cancels the download and
 * deletes the row. A second download then runs to FINISHED, and the test checks the file, its
 * size, the transfer icon, the download count and the synced list. listOf and cell find the row's
 * views; text, get and bytes read the server's answers over HttpURLConnection; Blocker holds the
 * download thread so the cancel comes before the task starts.
 */
package com.cylalia.fantasy.app.download;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.adapter.ThemeAdapter;
import com.cylalia.fantasy.app.bean.Account;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.app.threadpool.BaseTask;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.util.StoreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A face downloaded from its row in the list (MainActivity, WatchFaceListFragment,
 * ThemeAdapter) through DownloadWatchFaceManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadWatchFaceManagerTest {

    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws IOException {
        // Servers and the mounted card come first; clearDownloads then removes pools and files
        // left by another test.
        Host.start();
        Host.clearDownloads();
    }

    @After
    public void tearDown() {
        // mMain is still null when the test failed before building the activity.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        StandInServer.stop();
    }

    @Test
    public void rowDownloadsCancelsAndRecordsFace() throws Exception {
        Account account = new Account();
        account.uid = "1002";
        // The login gives the account uid 1002, the account whose synced list is checked at the
        // end.
        AccountManager.getInstance().login(account);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        // The list of tab 1; cell then finds face 1001 in it.
        RecyclerView list = listOf(main, 1);
        View cell = cell(list, "1001");
        ImageView download = cell.findViewById(R.id.imagev_download);
        View ring = cell.findViewById(R.id.framelayout_progress);

        // A task ahead in the one download thread holds it, so the ring can be tapped first.
        CountDownLatch hold = new CountDownLatch(1);
        // The blocker is queued before the tap, so the face's task waits behind it and can't write
        // the file before the cancel.
        DownloadWatchFaceTaskBean.getThreadpool().addNewTask(new Blocker(hold));
        // The file name the download is expected to use, in StoreUtil.fileDir.
        File file = new File(StoreUtil.fileDir, "wf1001.mh");
        try {
            download.performClick();
            assertEquals(View.VISIBLE, ring.getVisibility());
            assertEquals(View.GONE, download.getVisibility());
            // The row is written at the tap, before any byte is downloaded.
            assertTrue(DownloadThemeDBHelper.has("1001"));

            ring.performClick();
            assertEquals(View.GONE, ring.getVisibility());
            assertEquals(View.VISIBLE, download.getVisibility());
            // Cancelling removes the row as well as the task.
            assertFalse(DownloadThemeDBHelper.has("1001"));
        } finally {
            // Released in finally, so a failed assertion doesn't leave the pool's thread blocked
            // for later tests.
            hold.countDown();
        }
        // Tasks run first in, first out: once a later one has run, the cancelled one would have.
        Blocker after = new Blocker(hold);
        DownloadWatchFaceTaskBean.getThreadpool().addNewTask(after);
        // The latch is already released, so after returns at once. Its having run proves every
        // earlier task, the cancelled one included, had its turn.
        assertTrue(Host.idleUntil(() -> after.ran, 10000));
        assertFalse("cancelled task ran", file.exists());

        // Downloaded to the end: a finished row, the transfer icon, the count and the cloud list.
        download.performClick();
        // The state is polled from the database, since the download runs on the pool thread.
        assertTrue(Host.idleUntil(() -> state("1001") == DownloadInfo.DownloadState.FINISHED.toInt(), 10000));
        DownloadTheme row = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), "1001");
        assertEquals(file.getPath(), row.localPath);
        assertEquals(file.length(), row.totalSize);
        // The file must be as long as the full body the server returns for the same face.
        assertEquals(bytes(get("http://dl.watchfaces.example/mh/wf1001.mh")).length, file.length());
        // The icon changes on the main looper after the download finishes, so it is polled as
        // well.
        assertTrue(Host.idleUntil(() ->
                shadowOf(download.getDrawable()).getCreatedFromResId() == R.drawable.icon_theme_transfer, 5000));
        // Polled until the first list page from the server carries downnum "121", i.e. until the
        // download count has reached the server.
        assertTrue("count not sent", Host.idleUntil(() ->
                text("http://www.watchfaces.example/api/theme/list?type=1&page=1").contains("\"downnum\":\"121\""), 5000));
        // Polled until the synced list of account 1002 holds face 1001.
        assertTrue("not in cloud list", Host.idleUntil(() ->
                text("http://www.watchfaces.example/api/sync/get?uid=1002").contains("\"id\":\"1001\""), 5000));
    }

    private static int state(String id) {
        DownloadTheme row = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), id);
        // -1 stands for no row yet, so the wait keeps polling instead of failing on null.
        return row == null ? -1 : row.state;
    }

    /** The face list of the tab at page, once its first page is shown. */
    public static RecyclerView listOf(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Waits up to 60 s for the pager's adapter and enough tabs for page, e.g. page 1 needs a
        // count of at least 2.
        assertTrue("no tabs", Host.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > page, 60000));
        pager.setCurrentItem(page);
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("no faces", Host.idleUntil(() -> {
            View root = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
            list[0] = root == null ? null : root.findViewById(R.id.recyclerview);
            // The adapter must hold more than one item, not only be non-empty, before the list
            // counts as shown.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 1;
        }, 30000));
        return list[0];
    }

    /** The cell of face id: row index / 2, left or right. */
    public static View cell(RecyclerView list, String id) {
        List<ThemeList.Info> faces = ((ThemeAdapter) list.getAdapter()).getDatas();
        int index = 0;
        // Searches by id; an id that isn't in the list runs past the end and throws
        // IndexOutOfBoundsException.
        while (!faces.get(index).id.equals(id)) {
            index++;
        }
        // A tall exact layout of 720x2560 lets the recycler bind rows down to the target, so its
        // view holder exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2560);
        View row = list.findViewHolderForAdapterPosition(index / 2).itemView;
        // Two faces per row: e.g. index 5 is in row 2, right cell (item2), and index 4 is in row
        // 2, left cell (item1).
        return row.findViewById(index % 2 == 0 ? R.id.item1 : R.id.item2);
    }

    public static String text(String url) {
        try {
            return new String(bytes(get(url)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed request reads as empty text, so the polling waits go on instead of
            // throwing.
            return "";
        }
    }

    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] bytes(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Holds the pool's thread until released. */
    private static final class Blocker implements BaseTask {
        private final CountDownLatch mHold;
        /**
         * Written on the pool thread and read by the test thread; volatile makes the write visible
         * there.
         */
        volatile boolean ran;

        Blocker(CountDownLatch hold) {
            mHold = hold;
        }

        @Override
        public int run() {
            ran = true;
            try {
                // ran is set first, so a waiter knows the task has started even while it is still
                // held here.
                mHold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return SUCCESS;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public int compareTo(BaseTask o) {
            // Equal to every task, so it never asks to be placed ahead of the face's task.
            return 0;
        }
    }
}
