/*
 * Drives the watch face under Robolectric by building face files with Host.face and then choosing
 * one of two routes. A test either writes the files straight into the face folder with Host.unpack
 * and selects them in Settings, or sends them zipped from a phone client with Host.putFace. It
 * then binds the engine and samples pixels of 400 px frames. Exact colour checks are used only
 * against the built-in asset; images the tests made themselves go through Host.near. State shared
 * between steps lives in Settings, in DreamApplication's recent list and in the files under
 * Host.faceDir().
 */
package com.cylalia.fantasy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.wearable.watchface.CanvasWatchFaceService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.cylalia.fantasy.bean.RecentInfo;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The watch face: drawing the built-in and an unpacked face, its timer, and receiving a face from
 * the phone over the data layer with the rules that go with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamWatchFaceTest {

    private static final int BLUE = 0xFF2050A0;
    private static final int RED = 0xFFE02020;
    private static final int GREEN = 0xFF20C040;
    /**
     * The timer test advances the looper by exactly this updateInterval of 100 ms. The two file
     * names must match files passed to Host.face.
     */
    private static final String CONFIG = "{\"background\":\"bg.png\",\"hourHand\":\"hour.png\","
            + "\"updateInterval\":100}";

    /** The built-in face from assets, an unpacked face's config, a frame per interval. */
    @Test
    public void drawsBuiltInAndUnpackedFace() throws Exception {
        // With no face chosen, binding draws the built-in face from assets. (200,200) is the
        // centre of the 400 px frame, and it is compared exactly with the asset's pixel at
        // (256,256).
        Bitmap frame = Host.frame(Host.bindFace());
        Bitmap bg = BitmapFactory.decodeStream(
                RuntimeEnvironment.getApplication().getAssets().open("default/bg.jpg"));
        assertEquals(bg.getPixel(256, 256), frame.getPixel(200, 200));
        // The time: the colon's white dots, centred at the top.
        boolean colon = false;
        // Scans column x=200 from y=35 to 84 and passes on a single pixel that is exactly white,
        // so antialiased dot edges don't matter.
        for (int y = 35; y < 85; y++) {
            colon |= frame.getPixel(200, y) == Color.WHITE;
        }
        assertTrue(colon);

        // A blue background with a red hour hand: (20,20) is a corner the hand doesn't reach,
        // while the centre is expected to be covered by the hand.
        Host.unpack("ocean", Host.face(CONFIG, "bg.png", BLUE, "hour.png", RED));
        new Settings().setCurrentWatchFace("ocean");
        CanvasWatchFaceService.Engine engine = Host.bindFace();
        frame = Host.frame(engine);
        assertTrue(Host.near(BLUE, frame.getPixel(20, 20)));
        assertTrue(Host.near(RED, frame.getPixel(200, 200)));

        // Shown: the engine's timer marks a frame due every updateInterval (100 ms; a face without
        // a second hand would otherwise tick once a minute).
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        // Becoming visible alone marks a frame due, before any time passes.
        assertTrue(engine.isFrameDue());
        // In each pass, drawing clears the due flag, and the flag is set again only after the
        // looper clock moves the configured 100 ms. Two passes show the timer re-arms rather than
        // firing once.
        for (int tick = 0; tick < 2; tick++) {
            Host.frame(engine);
            assertFalse(engine.isFrameDue());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertTrue(engine.isFrameDue());
        }

        // A recent face whose folder is gone: the built-in face again, not the last face's setup.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DreamWatchFace.ACTION_CHAGE_FACE).putExtra("face_name", "gone"));
        ShadowLooper.idleMainLooper();
        // Compared with the same asset pixel as at the start, so the frame must have dropped
        // ocean's blue background.
        assertEquals(bg.getPixel(256, 256), Host.frame(engine).getPixel(200, 200));
    }

    /** A battery shown by a single image (battery0) at every level. */
    @Test
    public void drawsSingleBatteryImage() throws Exception {
        // A position of 0.5 on both axes is sampled at the frame centre, (200,200). battery0.jpg
        // is written as a JPEG, hence the near check.
        Host.unpack("one", Host.face("{\"batteryImageCount\":1,\"batteryImagePositionX\":0.5,"
                + "\"batteryImagePositionY\":0.5}", "battery0.jpg", GREEN));
        new Settings().setCurrentWatchFace("one");
        assertTrue(Host.near(GREEN, Host.frame(Host.bindFace()).getPixel(200, 200)));
    }

    /** A face package put by the phone is unpacked, switched to and answered. */
    @Test
    public void receivesFaceFromPhone() throws Exception {
        // The engine is bound before the package arrives, so this running engine is the one
        // expected to redraw. Binding also sets the node to watch before the phone client is made.
        CanvasWatchFaceService.Engine engine = Host.bindFace();
        List<String> phoneGot = new ArrayList<>();
        // phoneGot collects the paths of messages the watch sends back to the phone node.
        GoogleApiClient phone = Host.client("phone", phoneGot);
        Map<String, byte[]> files = Host.face(CONFIG, "bg.png", BLUE, "hour.png", RED);
        // The zip holds the files under a face/ folder, yet the check below expects them under
        // ocean/, the name passed here. The preview is a green JPEG.
        Host.putFace(phone, Host.zip(files), Host.image(GREEN, Bitmap.CompressFormat.JPEG),
                "ocean", "Ocean");

        // Success is judged by the answer message. The file, Settings and recent-list checks after
        // it rely on the watch having finished all of that work by then.
        assertTrue(Host.idleUntil(() -> phoneGot.contains("message_success_changing"), 5000));
        assertArrayEquals(files.get("bg.png"),
                Files.readAllBytes(new File(Host.faceDir(), "ocean/bg.png").toPath()));
        assertEquals("ocean", new Settings().getCurrentWatchFace());
        assertTrue(Host.near(BLUE, Host.frame(engine).getPixel(20, 20)));
        // The new face must be first in the recent list, carry the display name sent, and have a
        // preview path that decodes to the green image.
        RecentInfo recent = DreamApplication.getInstance().getRecentList().get(0);
        assertEquals("Ocean", recent.displayName);
        assertTrue(Host.near(GREEN, BitmapFactory.decodeFile(recent.preview).getPixel(10, 10)));
    }

    /** A face name that leaves the face folder is refused: nothing written, no answer. */
    @Test
    public void refusesFaceNameOutsideFolder() throws Exception {
        Host.bindFace();
        List<String> phoneGot = new ArrayList<>();
        GoogleApiClient phone = Host.client("phone", phoneGot);
        byte[] zip = Host.zip(Host.face(CONFIG, "bg.png", BLUE));
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Three escapes: ../evil would land beside the face folder, a/b would nest a folder, and
        // .. would unpack into the external folder itself. The last is why that folder's
        // watchface_config.json and bg.png are checked. The looper is idled after each put.
        for (String name : new String[] {"../evil", "a/b", ".."}) {
            Host.putFace(phone, zip, null, name, "Evil");
            ShadowLooper.idleMainLooper();
        }
        assertFalse(new File(external, "evil").exists());
        assertFalse(new File(Host.faceDir(), "a").exists());
        assertFalse(new File(external, "watchface_config.json").exists());
        assertFalse(new File(external, "bg.png").exists());
        // No answer, the default face still current and an empty recent list together show each
        // name was dropped before any state changed.
        assertFalse(phoneGot.contains("message_success_changing"));
        assertEquals(Constants.WATCHFACE_NAME_DEFAULT, new Settings().getCurrentWatchFace());
        assertTrue(DreamApplication.getInstance().getRecentList().isEmpty());
    }

    /** At most 30 faces are kept (the oldest goes, with its preview) and 5 recent ones. */
    @Test
    public void keepsThirtyFacesAndFiveRecent() throws Exception {
        Map<String, byte[]> files = Host.face(CONFIG, "bg.png", BLUE);
        File preview = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "preview");
        preview.mkdirs();
        long now = System.currentTimeMillis();
        // Thirty faces, each stamped 100 - i minutes ago: old0 is 100 minutes old and old29 is 71,
        // so old0 is the oldest by modification time.
        for (int i = 0; i < 30; i++) {
            // old0 was used longest ago.
            Host.unpack("old" + i, files).setLastModified(now - (100 - i) * 60000L);
        }
        // A preview file for old0, so the test can see it removed along with the face.
        assertTrue(new File(preview, "old0").createNewFile());
        List<RecentInfo> recent = DreamApplication.getInstance().getRecentList();
        // Adds old4 down to old0 with timestamps 1004 down to 1000, giving exactly five recent
        // entries in which old0 is oldest.
        for (int i = 4; i >= 0; i--) {
            // Listed newest first: old0 is the one used longest ago.
            RecentInfo info = new RecentInfo();
            info.name = "old" + i;
            info.timestamp = 1000 + i;
            recent.add(info);
        }

        Host.bindFace();
        List<String> phoneGot = new ArrayList<>();
        GoogleApiClient phone = Host.client("phone", phoneGot);
        // A 31st face forces one out, and old0 is expected to go, being oldest both by folder time
        // and in the recent list.
        Host.putFace(phone, Host.zip(files), null, "newest", "Newest");
        assertTrue(Host.idleUntil(() -> phoneGot.contains("message_success_changing"), 5000));

        // Counts entries in the face folder; 30 means exactly one was removed once newest was
        // added.
        assertEquals(30, Host.faceDir().listFiles().length);
        assertFalse(new File(Host.faceDir(), "old0").exists());
        assertFalse(new File(preview, "old0").exists());
        assertTrue(new File(Host.faceDir(), "old1").exists());
        assertTrue(new File(Host.faceDir(), "newest/watchface_config.json").exists());

        List<String> names = new ArrayList<>();
        for (RecentInfo info : JSON.parseArray(new Settings().getRecentList(), RecentInfo.class)) {
            names.add(info.name);
        }
        // Sorted because only membership is checked: newest joins, and old0, the oldest of the
        // five, drops out.
        Collections.sort(names);
        assertEquals("[newest, old1, old2, old3, old4]", names.toString());
    }
}
