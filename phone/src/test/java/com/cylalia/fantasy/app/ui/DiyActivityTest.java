/*
 * Drives the DIY watch-face editor end to end under Robolectric: each test picks parts from the
 * category pages, moves or turns the stickers with synthetic touches, then sends the face to a
 * connected WatchNode or saves it, and unpacks the package the watch receives to check its files
 * and its watchface_config.json. pick, parts, save and send work through the editor's views and
 * wait with Host.idleUntil, so each step has finished loading before the next one begins. drag,
 * rotateQuarter and touch build the MotionEvents. unzip, readAll and config turn the zip back into
 * bytes and a WatchFaceData. setUp must run first, because every helper reads mActivity and
 * mWatch.
 */
package com.cylalia.fantasy.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.WatchNode;
import com.cylalia.fantasy.app.ui.fragment.DiyFragment;
import com.cylalia.fantasy.util.DiyManager;
import com.cylalia.fantasy.watchface.ChangeFaceParam;
import com.cylalia.fantasy.watchface.WatchFaceData;
import com.google.android.gms.wearable.DataMap;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.server.StandInServer;

import static com.cylalia.fantasy.app.ui.DownloadActivityTest.read;
import static com.cylalia.fantasy.app.ui.DownloadActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The DIY editor (DiyActivity, its DiyFragment pages and the parts server). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class DiyActivityTest {

    /**
     * Built fresh by setUp for each test; the helpers find every view through it.
     */
    private DiyActivity mActivity;
    /**
     * Connected to the phone side, so a send has a watch to put its data item to; the tests read
     * items.get(0) as the face just sent.
     */
    private WatchNode mWatch;

    @Before
    public void setUp() throws IOException {
        // Runs before the activity is built, so the activity's first requests already find what
        // Host.start provides; tearDown stops the StandInServer after each test.
        Host.start();
        // Connected before the activity starts, so a send from any test finds a watch.
        mWatch = WatchNode.connect(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(DiyActivity.class).setup().get();
        TabLayout tabs = mActivity.findViewById(R.id.tablayout);
        // The category tabs arrive only after setup. Waiting up to 10000 ms here means every test
        // starts with its pages present, and a timeout fails setUp with this message.
        assertTrue("no part categories", Host.idleUntil(() -> tabs.getTabCount() > 0, 10000));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void buildsSendsAndSavesAFace() throws Exception {
        TabLayout tabs = mActivity.findViewById(R.id.tablayout);
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            categories.add(tabs.getTabAt(i).getText().toString());
        }
        // pick and parts look pages up by these exact titles, so the whole list is pinned, in
        // order.
        assertEquals(Arrays.asList("背景", "指针", "时间", "日期", "月份", "星期", "暗屏模式", "动态背景"), categories);

        pick("背景", 1);   // 201, after the gallery button
        // The gallery button and the parts of both pages the server lists.
        assertEquals(4, parts("背景").getAdapter().getItemCount());
        pick("指针", 0);   // 211
        // pick returns the newest sticker for day, time, month and week parts, so this is the day
        // sticker just added.
        View day = pick("日期", 0);   // 231: a sticker
        // Moves the day sticker 60 px right and 30 px up; the expected dayPositionX and
        // dayPositionY below assume it started at the layout's centre, 0.5 and 0.5.
        drag(day, 60, -30);

        // Send: the face is built and put to the watch as a DIY data item.
        mActivity.findViewById(R.id.send).performClick();
        // The send works in the background; up to 15000 ms covers fetching the picked parts and
        // building the zip.
        assertTrue(Host.idleUntil(() -> !mWatch.items.isEmpty(), 15000));
        DataMap item = mWatch.items.get(0);
        assertTrue(item.getBoolean("key_is_diy"));
        String id = item.getString("key_watchface_name");
        // The zip arrives as an asset on the data item. Its bytes are compared later with the
        // saved package, which shows the save stores this same package.
        byte[] zip = mWatch.asset(item, "key_watchface_zip");
        Map<String, byte[]> files = unzip(zip);
        // Every file sits under a folder named after the face id. The hands part brings its shadow
        // pictures too, not just the hands themselves.
        assertTrue(files.keySet().containsAll(Arrays.asList(id + "/bg.jpg", id + "/hour.png",
                id + "/minuteHandShadow.png", id + "/7-d.png")));
        WatchFaceData config = config(files, id);
        assertEquals("bg.jpg", config.background);
        assertEquals("hour.png", config.hourHand);
        // Only one hands part was picked, yet the second-hand shadow is filled: a single hands
        // part sets every hand field.
        assertEquals("secondHandShadow.png", config.secondHandShadow);
        // No time sticker was picked, so showTime stays false while the hands are shown.
        assertFalse(config.showTime);
        assertTrue(config.showDay);
        assertEquals("-d", config.daySuffix);
        View faceView = mActivity.findViewById(R.id.sticker_layout);
        // Position is a fraction of the sticker layout's size, counted from its centre: on a
        // layout 720 px wide, 60 px right gives 0.5 + 60/720, about 0.583. Up is negative y, so
        // the -30 px move gives less than 0.5.
        assertEquals(0.5f + 60f / faceView.getWidth(), config.dayPositionX, 0.001f);
        assertEquals(0.5f - 30f / faceView.getHeight(), config.dayPositionY, 0.001f);
        assertFalse(config.showMonth || config.showWeek);

        // The watch's success message ends the sending animation.
        mWatch.send("message_success_changing", "");
        // The toast confirms the success message reached the editor; the next check is on the
        // button's drawable.
        assertTrue(Host.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // While sending, the send button shows an AnimationDrawable; after the success message it
        // holds a plain picture again.
        assertFalse(((ImageView) mActivity.findViewById(R.id.send)).getDrawable() instanceof AnimationDrawable);

        // Save: name and author, then the face is in My DIY with its package and preview.
        save("我的表盘", "Me");
        // DiyManager is an app-wide singleton, read here once the editor has finished.
        List<ChangeFaceParam> diy = DiyManager.getInstance().getDiyList();
        assertEquals(1, diy.size());
        assertEquals(id, diy.get(0).name);
        assertEquals("我的表盘", diy.get(0).displayName);
        assertEquals("Me", diy.get(0).author);
        // Byte-equal to what the watch received, so the save keeps the sent package unchanged.
        assertArrayEquals(zip, read(new File(diy.get(0).faceAsset)));
        // The preview is only checked to exist and be non-empty, not for what it shows.
        assertTrue(new File(diy.get(0).previewAsset).length() > 0);
    }

    @Test
    public void digitalTimeDynamicBackgroundMonthWeekAndAmbientGoIntoTheConfig() throws Exception {
        // The dynamic background leaves background null; its frames go into backgrounds instead,
        // as the checks below show.
        pick("动态背景", 0);   // 271, three frames
        pick("时间", 0);       // 221: a sticker, instead of the hands
        // The time sticker is the first and only sticker so far, hence child 0; the month and week
        // stickers picked next are added after it.
        View time = ((ViewGroup) mActivity.findViewById(R.id.sticker_layout)).getChildAt(0);
        pick("月份", 0);
        pick("星期", 0);
        pick("暗屏模式", 1);   // 261, after the gallery button
        // Turned after month and week are added, so the rotation must stay with the time sticker
        // and reach the config as timeRotateDegree of 90, within 1 degree.
        rotateQuarter(time);

        Map<String, byte[]> files = send();
        String id = mWatch.items.get(0).getString("key_watchface_name");
        WatchFaceData config = config(files, id);
        assertNull(config.background);
        assertEquals(Arrays.asList("bg0001.jpg", "bg0002.jpg", "bg0003.jpg"), config.backgrounds);
        // Pinned exactly at 100 for this three-frame background.
        assertEquals(100, config.updateInterval);
        assertEquals("ambient_bg.jpg", config.ambientBackground);
        assertTrue(config.showTime);
        // A time sticker takes the place of the hands, so hourHand is null while showTime is true.
        assertNull(config.hourHand);
        assertEquals(90f, config.timeRotateDegree, 1f);
        assertTrue(config.showMonth && config.showWeek);
        assertFalse(config.showDay);
        // Each picked part's pictures are packed under the face folder, including the last frame
        // and the ambient picture.
        assertTrue(files.keySet().containsAll(Arrays.asList(id + "/bg0003.jpg", id + "/colon.png",
                id + "/month-12.png", id + "/sunday.png", id + "/ambient_bg.jpg")));
    }

    @Test
    public void galleryPictureBecomesTheBackground() throws Exception {
        // Nothing picked yet: nothing to save or send.
        mActivity.findViewById(R.id.save).performClick();
        // With nothing picked, save only shows this toast and opens no dialog, so ShadowDialog has
        // none yet.
        assertEquals("请选择表盘资源", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The gallery button: the album, then the crop into the editor's own file.
        pick("背景", 0);
        ShadowActivity shadow = shadowOf(mActivity);
        // The gallery button starts the album for a result; this takes that intent off
        // Robolectric's queue of started activities.
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Answers the album with a picture's content Uri, as a gallery app would; the editor then
        // asks for a crop.
        shadow.receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request's output Uri is the file the editor reads back after RESULT_OK, so the
        // test writes the picture there itself.
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        // Not a real image: the check below wants these exact bytes in bg.jpg, which shows the
        // editor copies the cropped file without re-encoding it.
        byte[] picture = "the cropped picture".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write(picture);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Gives the editor time to take in the cropped picture before the save.
        Host.idle(100);

        // Saved without sending first: the save builds the package.
        save("相册", "Me");
        ChangeFaceParam saved = DiyManager.getInstance().getDiyList().get(0);
        Map<String, byte[]> files = unzip(read(new File(saved.faceAsset)));
        // The package's folder is the saved face's name, the same id a send would use.
        assertArrayEquals(picture, files.get(saved.name + "/bg.jpg"));
        assertEquals("bg.jpg", config(files, saved.name).background);
        assertTrue(new File(saved.previewAsset).length() > 0);
    }

    @Test
    public void aFailedDownloadFailsTheSendAndADayKeepsTheHands() throws Exception {
        // Both parts lists load while the server is up, so afterwards only the chosen part's own
        // pictures need the network.
        assertTrue(Host.idleUntil(() -> parts("指针").getAdapter().getItemCount() > 0
                && parts("日期").getAdapter().getItemCount() > 0, 10000));
        // The network is down while the hands are picked: the send fails, no face without them.
        MainActivityTest.serverDown();
        // The hands' pictures cannot be fetched now. pick still returns once face_loading is
        // hidden, so the failure only shows at the send.
        pick("指针", 0);
        mActivity.findViewById(R.id.send).performClick();
        // A failed fetch ends the send with this toast and puts nothing to the watch.
        assertTrue(Host.idleUntil(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(mWatch.items.isEmpty());

        // Back online, a day is added: the send fetches the hands.
        Host.start();
        pick("日期", 0);
        // The send fetches the hands again, so a part whose load failed earlier is not dropped
        // from the face.
        Map<String, byte[]> files = send();
        assertTrue(files.containsKey(mWatch.items.get(0).getString("key_watchface_name") + "/hour.png"));
    }

    @Test
    public void previewLoadsPartsAfterItIsReattached() {
        View preview = mActivity.findViewById(R.id.preview);
        ViewGroup parent = (ViewGroup) preview.getParent();
        int index = parent.indexOfChild(preview);
        // Removing the preview and adding it back at the same index detaches and reattaches it;
        // the waits inside pick then prove parts still load into it.
        parent.removeView(preview);
        parent.addView(preview, index);
        pick("背景", 1);
    }

    @Test
    public void partsThatFailedToLoadAreFetchedOnTheNextStart() throws IOException {
        // Down before the page exists, so the page's first load of parts fails.
        MainActivityTest.serverDown();
        // A plain FragmentActivity hosts the page on its own, so only the fragment's own loading
        // is at work.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        DiyFragment page = DiyFragment.newInstance("1", "背景");
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        RecyclerView list = page.getView().findViewById(R.id.list);
        // One second lets the refused requests come back; only the gallery button is left in the
        // list.
        Host.idle(1000);
        assertEquals(1, list.getAdapter().getItemCount());   // the gallery button alone

        Host.start();
        // Stopping and restarting the host takes the fragment through its start again, which
        // reloads the parts: 4 is the gallery button plus three parts, as in
        // buildsSendsAndSavesAFace.
        host.pause().stop().restart().resume();
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 4, 10000));
    }

    /** Taps the part at position on the category's page and waits for it to load. */
    private View pick(String category, int position) {
        RecyclerView list = parts(category);
        // Parts arrive from the server; the row at position must exist before it can be tapped.
        assertTrue(category, Host.idleUntil(() -> list.getAdapter().getItemCount() > position, 10000));
        ViewGroup stickers = mActivity.findViewById(R.id.sticker_layout);
        // Counted before the tap, so the wait below sees only the sticker this pick adds.
        int stickerCount = stickers.getChildCount();
        row(list, position).performClick();
        View loading = mActivity.findViewById(R.id.face_loading);
        // face_loading is shown while the part loads; GONE means the load has ended, whether it
        // worked or not.
        assertTrue(category, Host.idleUntil(() -> loading.getVisibility() == View.GONE, 10000));
        // Only these four categories add a sticker; the others change the face itself, and pick
        // returns null for them.
        if (category.equals("时间") || category.equals("日期") || category.equals("月份") || category.equals("星期")) {
            assertTrue(category, Host.idleUntil(() -> stickers.getChildCount() > stickerCount, 10000));
            // The last child is the newest sticker, the one this pick added.
            return stickers.getChildAt(stickers.getChildCount() - 1);
        }
        return null;
    }

    /** Saves the face under that name and author; the editor closes. */
    private void save(String name, String author) {
        mActivity.findViewById(R.id.save).performClick();
        // The latest dialog is the one the save button just opened, where the name and author go.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.author)).setText(author);
        dialog.findViewById(R.id.save).performClick();
        // A finished save closes the editor, so isFinishing marks that the save is done.
        assertTrue(Host.idleUntil(mActivity::isFinishing, 10000));
    }

    /** The list of parts on the category's page. */
    private RecyclerView parts(String category) {
        // Pages are found by the category name in their arguments, not by tab position.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiyFragment
                    && category.equals(fragment.getArguments().getString(DiyFragment.EXTRA_THEME_NAME))) {
                return fragment.getView().findViewById(R.id.list);
            }
        }
        // Fails the test when none of the fragments is a page for that category.
        throw new AssertionError("no page " + category);
    }

    /** Sends the face to the watch and returns the files of the package it receives. */
    private Map<String, byte[]> send() throws IOException {
        mActivity.findViewById(R.id.send).performClick();
        assertTrue(Host.idleUntil(() -> !mWatch.items.isEmpty(), 15000));
        // Reads items.get(0), so it only suits a test that sends one face.
        return unzip(mWatch.asset(mWatch.items.get(0), "key_watchface_zip"));
    }

    /**
     * One finger moves the sticker by dx, dy, held up and left of its centre: on the picture of a
     * one- or two-digit day (45 or 90 x 75 px here), and within the delete handle's reach.
     */
    private static void drag(View sticker, float dx, float dy) {
        // For a 90 x 75 day this is (25, 9.5), and for 45 x 75 it is (2.5, 9.5): inside the
        // picture either way.
        float x = sticker.getWidth() / 2f - 20;
        float y = sticker.getHeight() / 2f - 28;
        // Down, one move, up: the sticker sees a single drag by dx, dy.
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        touch(sticker, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(sticker, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers across the sticker's centre turn a quarter clockwise. */
    private static void rotateQuarter(View sticker) {
        float x = sticker.getWidth() / 2f;
        float y = sticker.getHeight() / 2f;
        // Both two-finger events share this one timestamp.
        long t = SystemClock.uptimeMillis();
        // Pointer 0 goes down at the centre first; the two-finger events then move it 10 px left.
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger gets id 1 so the events can tell the two pointers apart.
        ids[1].id = 1;
        // from is a horizontal pair and to is a vertical pair, so the line between the fingers
        // turns from pointing right to pointing down. Because y grows downward on screen, that is
        // 90 degrees clockwise.
        float[][] from = {{x - 10, y}, {x + 10, y}};
        float[][] to = {{x, y - 10}, {x, y + 10}};
        for (float[][] at : new float[][][]{from, to}) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int i = 0; i < 2; i++) {
                coords[i].x = at[i][0];
                coords[i].y = at[i][1];
            }
            // The first event adds pointer index 1, using ACTION_POINTER_DOWN with the index
            // shifted by ACTION_POINTER_INDEX_SHIFT; the second moves both fingers together.
            int action = at == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Two pointers, with zero meta, button, device, edge, source and flag values and a
            // precision of 1.
            MotionEvent event = MotionEvent.obtain(t, t, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            sticker.dispatchTouchEvent(event);
            event.recycle();
        }
        // Ends the gesture where the second finger stopped.
        touch(sticker, MotionEvent.ACTION_UP, x, y + 10);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time; it is recycled after
        // dispatch, as obtain requires.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entry names are full paths such as id/bg.jpg; if a name repeats, the last entry's
            // bytes win.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAll stops at the end of the current entry, so each value holds that entry's
                // bytes alone.
                files.put(entry.getName(), readAll(in));
            }
        }
        return files;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Loops until read returns -1, the end of the entry; with an 8192-byte buffer a read never
        // returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static WatchFaceData config(Map<String, byte[]> files, String id) {
        // The config sits beside the pictures in the face folder.
        byte[] json = files.get(id + "/watchface_config.json");
        assertNotNull("no watchface_config.json", json);
        // Gson fills WatchFaceData's fields from the JSON names; fields the JSON lacks keep Java
        // defaults, null or false, which the null and false checks rely on.
        return new Gson().fromJson(new String(json, StandardCharsets.UTF_8), WatchFaceData.class);
    }
}
