/*
 * Checks that weather sent by a phone node over the data layer message API is both stored and
 * drawn. A face with sunny and rainy assets is unpacked and selected, and its first frame shows
 * the blue background and yellow sunny icon. A second client acting as the phone then sends a
 * weather message. The test polls frames until the rainy background and icon replace them, then
 * compares the stored weather text with what was sent.
 */
package com.cylalia.fantasy;

import android.graphics.Bitmap;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLayerListenerServiceTest {

    private static final int BLUE = 0xFF2050A0;
    private static final int YELLOW = 0xFFE0C020;
    private static final int GREEN = 0xFF20C040;
    private static final int GREY = 0xFF808080;

    /** The phone's weather is stored, and the face shows its background and icon. */
    @Test
    public void storesWeatherAndFaceShowsIt() throws Exception {
        // showWeatherIcon with positions of 0.25 puts the icon at (100,100) on the 400 px frame,
        // which is the pixel sampled for the icon. (300,300) stays on the background. rainy_bg.jpg
        // is a JPEG, so only Host.near can match it.
        Host.unpack("sky", Host.face("{\"background\":\"bg.png\",\"showWeatherIcon\":true,"
                        + "\"weatherIconPositionX\":0.25,\"weatherIconPositionY\":0.25}",
                "bg.png", BLUE, "sunny.png", YELLOW, "rainy.png", GREEN, "rainy_bg.jpg", GREY));
        new Settings().setCurrentWatchFace("sky");
        // The node is set before the listener service is built, so the service runs as the watch
        // node.
        System.setProperty(Host.NODE, "watch");
        Robolectric.buildService(DataLayerListenerService.class).create();
        final CanvasWatchFaceService.Engine engine = Host.bindFace();
        Bitmap frame = Host.frame(engine);
        assertTrue(Host.near(BLUE, frame.getPixel(300, 300)));
        assertTrue(Host.near(YELLOW, frame.getPixel(100, 100)));

        // A separate client built as the phone node; the messages it receives are not checked
        // here.
        GoogleApiClient phone = Host.client("phone", new ArrayList<String>());
        // Lets work queued on the main looper run before the message is sent.
        ShadowLooper.idleMainLooper();
        String weather = "{\"weatherId\":500,\"weather\":\"小雨\",\"temperature\":\"18\",\"pm25\":\"35\"}";
        Wearable.MessageApi.sendMessage(phone, "default_node",
                Constants.MessageId.MESSAGE_UPDATE_WEATHER, weather.getBytes("UTF-8"));

        // Rain: the face's rainy background and icon.
        assertTrue(Host.idleUntil(() -> {
            Bitmap shown = Host.frame(engine);
            return Host.near(GREY, shown.getPixel(300, 300)) && Host.near(GREEN, shown.getPixel(100, 100));
        }, 5000));
        // The stored weather must equal the sent JSON text exactly, not a re-serialised form of
        // it.
        assertEquals(weather, new Settings().getWeatherInfo());
    }
}
