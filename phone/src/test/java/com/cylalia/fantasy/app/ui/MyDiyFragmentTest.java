/*
 * Exercises the second tab of DownloadActivity, which lists the faces the DIY editor has saved.
 * Each test first writes entries through DiyManager with saved, then builds the activity, pages to
 * index 1 and reads rows with the list, names and row helpers of DownloadActivityTest. The first
 * test takes one face through a send with no watch (fails), a send to a WatchNode (the data item
 * and asset are checked), and a delete in edit mode that removes both files and the entry. The
 * second deletes through DiyManager, outside the fragment, and checks that the list follows.
 */
package com.cylalia.fantasy.app.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.WatchNode;
import com.cylalia.fantasy.util.DiyManager;
import com.cylalia.fantasy.watchface.ChangeFaceParam;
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
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static com.cylalia.fantasy.app.ui.DownloadActivityTest.list;
import static com.cylalia.fantasy.app.ui.DownloadActivityTest.names;
import static com.cylalia.fantasy.app.ui.DownloadActivityTest.read;
import static com.cylalia.fantasy.app.ui.DownloadActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My DIY faces, the second tab of DownloadActivity (MyDiyFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class MyDiyFragmentTest {

    @Before
    public void setUp() throws IOException {
        // Host.start is also what brings the server back in WatchFaceListFragmentTest, so it pairs
        // with StandInServer.stop in tearDown.
        Host.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void listsSendsAndDeletesDiyFaces() throws Exception {
        // The createTime values fix the order: 200 is newer than 100, so b2 is expected above a1.
        ChangeFaceParam first = saved("a1", "晨曦", 100);
        ChangeFaceParam second = saved("b2", "午夜", 200);

        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = list(controller.get(), MyDiyFragment.class);
        // Newest first: row 0 is b2, row 1 is a1.
        assertEquals(Arrays.asList("午夜", "晨曦"), names(list));

        // No watch yet: the send fails after its wait for the link, and the toast says so.
        row(list, 0).findViewById(R.id.imagev_download).performClick();
        // Up to 20 s with the clock running, because the send first waits for a link that never
        // comes before it reports the failure toast.
        assertTrue(Host.idleWithClockUntil(() -> "更换失败!".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // From here on sends reach this node, and what it receives collects in watch.items.
        WatchNode watch = WatchNode.connect(RuntimeEnvironment.getApplication());
        // Send the newest to the watch: package, preview and name in a DIY data item.
        row(list, 0).findViewById(R.id.imagev_download).performClick();
        // The send is asynchronous; wait for the first data item to arrive.
        assertTrue(Host.idleUntil(() -> !watch.items.isEmpty(), 10000));
        DataMap item = watch.items.get(0);
        assertEquals("b2", item.getString("key_watchface_name"));
        assertEquals("午夜", item.getString("key_display_name"));
        assertTrue(item.getBoolean("key_is_diy"));
        // The bytes the watch received must equal the package file on disk, so the whole file is
        // sent and not its path.
        assertArrayEquals(read(new File(second.faceAsset)), watch.asset(item, "key_watchface_zip"));
        assertNotNull(item.getAsset("key_preview"));
        // The toast comes 2 s after the send's result: let the clock run.
        assertTrue(Host.idleWithClockUntil(() -> "更换成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A successful send also records b2 as DiyManager's current item.
        assertEquals("b2", DiyManager.getInstance().getCurrentItemName());

        // Edit mode: the icon deletes the face, its package and its preview.
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        // In edit mode the same icon deletes instead of sending; row 1 is a1, the older face.
        row(list, 1).findViewById(R.id.imagev_download).performClick();
        // Lets the delete and the list refresh run before the files and the entry list are
        // checked.
        Host.idle(100);
        assertFalse(new File(first.faceAsset).exists());
        assertFalse(new File(first.previewAsset).exists());
        List<ChangeFaceParam> left = DiyManager.getInstance().getDiyList();
        assertEquals(1, left.size());
        assertEquals("b2", left.get(0).name);
        // The row is gone from the adapter too, not only from DiyManager.
        assertEquals(Arrays.asList("午夜"), names(list));
    }

    @Test
    public void listEmptiedElsewhereShowsThePlaceholder() throws Exception {
        saved("a1", "晨曦", 100);
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = list(controller.get(), MyDiyFragment.class);
        assertEquals(Arrays.asList("晨曦"), names(list));

        // The fragment takes no part in this delete, so the list must pick up a change made
        // elsewhere.
        DiyManager.getInstance().deleteDiyItem("a1");
        Host.idle(100);
        // An empty names list: no row stays behind for the deleted face.
        assertEquals(Arrays.asList(), names(list));
    }

    /** A face as the DIY editor saves it: package and preview in the DIY folder, and the entry. */
    private static ChangeFaceParam saved(String name, String displayName, long createTime) throws IOException {
        // Files go in DiyManager's own folder, where the fragment and the delete look for them.
        File dir = DiyManager.getInstance().getDiyDir();
        ChangeFaceParam param = new ChangeFaceParam();
        param.name = name;
        param.displayName = displayName;
        param.author = "Me";
        param.createTime = createTime;
        param.forceUpdate = true;
        // Both assets hold absolute paths; the first test reads faceAsset back to compare with
        // what the watch got, and checks both paths are gone after the delete.
        param.faceAsset = write(new File(dir, name + ".mh"), "package " + name);
        param.previewAsset = write(new File(dir, name + ".jpg"), "preview " + name);
        // The entry is added only once both of its files exist.
        DiyManager.getInstance().addDiyItem(param);
        return param;
    }

    /**
     * Writes text as UTF-8 over any existing file and returns the absolute path, so saved can
     * store it straight into the entry.
     */
    private static String write(File file, String text) throws IOException {
        // Creates the folder if needed; the result of mkdirs is not checked, and an existing
        // folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file.getAbsolutePath();
    }
}
