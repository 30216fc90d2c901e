/*
 * Static helpers for the watch-face editor. They cover debug logging, angles for analog hands from
 * a Calendar, and loading a WatchFaceData from a JSON file. They also build month and weekday
 * image file names and decode a Bitmap from a Wearable Asset. The angle methods return degrees
 * clockwise from twelve o'clock and do not reduce them modulo 360.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.cylalia.fantasy.watchface.WatchFaceData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Util {
    public static final String TAG = "DreamWatchFace";
    public static final boolean DEBUG = true;
    /**
     * Maps integer condition codes to weather names. Codes are mostly grouped by hundreds, with
     * single exceptions such as 721 to haze and 906 to hail. A code not listed has no entry.
     */
    private static final Map<Integer, String> WEATHER_STATUS = new HashMap<>();

    static {
        WEATHER_STATUS.put(200, "thunder");
        WEATHER_STATUS.put(201, "thunder");
        WEATHER_STATUS.put(202, "thunder");
        WEATHER_STATUS.put(210, "thunder");
        WEATHER_STATUS.put(211, "thunder");
        WEATHER_STATUS.put(212, "thunder");
        WEATHER_STATUS.put(221, "thunder");
        WEATHER_STATUS.put(230, "thunder");
        WEATHER_STATUS.put(231, "thunder");
        WEATHER_STATUS.put(232, "thunder");

        WEATHER_STATUS.put(300, "rainy");
        WEATHER_STATUS.put(301, "rainy");
        WEATHER_STATUS.put(302, "rainy");
        WEATHER_STATUS.put(310, "rainy");
        WEATHER_STATUS.put(311, "rainy");
        WEATHER_STATUS.put(312, "rainy");
        WEATHER_STATUS.put(313, "rainy");
        WEATHER_STATUS.put(314, "rainy");
        WEATHER_STATUS.put(321, "rainy");

        WEATHER_STATUS.put(500, "rainy");
        WEATHER_STATUS.put(501, "rainy");
        WEATHER_STATUS.put(502, "rainy");
        WEATHER_STATUS.put(503, "rainy");
        WEATHER_STATUS.put(504, "rainy");
        WEATHER_STATUS.put(511, "rainy");
        WEATHER_STATUS.put(520, "rainy");
        WEATHER_STATUS.put(521, "rainy");
        WEATHER_STATUS.put(522, "rainy");
        WEATHER_STATUS.put(531, "rainy");

        WEATHER_STATUS.put(600, "snowy");
        WEATHER_STATUS.put(601, "snowy");
        WEATHER_STATUS.put(602, "snowy");
        WEATHER_STATUS.put(611, "snowy");
        WEATHER_STATUS.put(612, "snowy");
        WEATHER_STATUS.put(615, "snowy");
        WEATHER_STATUS.put(616, "snowy");
        WEATHER_STATUS.put(620, "snowy");
        WEATHER_STATUS.put(621, "snowy");
        WEATHER_STATUS.put(622, "snowy");

        WEATHER_STATUS.put(701, "dusty");
        WEATHER_STATUS.put(711, "dusty");
        WEATHER_STATUS.put(721, "haze");
        WEATHER_STATUS.put(731, "dusty");
        WEATHER_STATUS.put(741, "dusty");
        WEATHER_STATUS.put(751, "dusty");
        WEATHER_STATUS.put(761, "dusty");
        WEATHER_STATUS.put(762, "dusty");
        WEATHER_STATUS.put(771, "dusty");
        WEATHER_STATUS.put(781, "dusty");

        WEATHER_STATUS.put(800, "sunny");

        WEATHER_STATUS.put(801, "cloudy");
        WEATHER_STATUS.put(802, "cloudy");
        WEATHER_STATUS.put(803, "cloudy");
        WEATHER_STATUS.put(804, "cloudy");

        WEATHER_STATUS.put(900, "thunder");
        WEATHER_STATUS.put(901, "thunder");
        WEATHER_STATUS.put(902, "thunder");
        WEATHER_STATUS.put(903, "gloomy");
        WEATHER_STATUS.put(904, "gloomy");
        WEATHER_STATUS.put(905, "gloomy");
        WEATHER_STATUS.put(906, "hail");
        WEATHER_STATUS.put(951, "gloomy");
        WEATHER_STATUS.put(952, "gloomy");
        WEATHER_STATUS.put(953, "gloomy");
        WEATHER_STATUS.put(954, "gloomy");
        WEATHER_STATUS.put(955, "gloomy");
        WEATHER_STATUS.put(956, "gloomy");
        WEATHER_STATUS.put(957, "gloomy");
        WEATHER_STATUS.put(958, "gloomy");
        WEATHER_STATUS.put(959, "gloomy");
        WEATHER_STATUS.put(960, "gloomy");
        WEATHER_STATUS.put(961, "gloomy");
        WEATHER_STATUS.put(962, "gloomy");

    }

    public static void log(String content) {
        log(TAG, content);

    }

    public static void log(String tag, String content) {
        // DEBUG is a compile-time true, so every call is logged at debug level.
        if (DEBUG) {
            Log.d(tag, content);
        }
    }


    /**
     * With hourOnly, the hand jumps a whole hour at a time: 15:00 gives 450 degrees on a 12-hour
     * dial and 225 on a 24-hour dial. Otherwise minutes move the hand smoothly on a 12-hour dial
     * whatever mode24Hour says, so 15:30 gives 15.5 × 30 = 465.
     */
    public static float caculateHourDegree(Calendar calendar, boolean hourOnly, boolean mode24Hour) {

        if (hourOnly) {
            float h = mode24Hour ? 24.0f : 12.0f;
            return calendar.get(Calendar.HOUR_OF_DAY) * 360f / h;
        }
        return (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0f) * 360f / 12.0f;
    }

    public static float caculateMinuteDegree(Calendar calendar, boolean minuteOnly) {
        if (minuteOnly) {
            return calendar.get(Calendar.MINUTE) * 360f / 60.0f;
        }
        // Seconds give a smooth sweep, so 20 min 30 s gives 20.5 × 6 = 123 degrees.
        return (calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) / 60.0f) * 360f / 60.0f;

    }

    public static float caculateSecondDegree(Calendar calendar) {
        // Defaults to whole seconds, so the hand ticks rather than sweeps.
        return caculateSecondDegree(calendar, true);
    }

    public static float caculateSecondDegree(Calendar calendar, boolean secondOnly) {
        // The millisecond part comes from the epoch time, so 45 s 500 ms gives 45.5 × 6 = 273
        // degrees in sweep mode.
        long millis = calendar.getTimeInMillis() % 1000;


        return ((secondOnly ? calendar.get(Calendar.SECOND)
                : calendar.get(Calendar.SECOND) + millis / 1000.0f) * 360f / 60.0f);
    }

    public static WatchFaceData fromJsonFile(File jsonFile) {
        // A file that cannot be read arrives here as an empty string, and that string is what gets
        // parsed.
        String jsonContent = getFileContent(jsonFile);
        log("fromJsonFile: " + jsonContent);
        return JSON.parseObject(jsonContent, WatchFaceData.class);
    }

    public static String getFileContent(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file)))) {
            StringBuilder sBuilder = new StringBuilder();
            String line;
            // readLine strips line breaks, so the lines are joined with no separator. This is
            // harmless for JSON but changes any multi-line string values.
            while ((line = reader.readLine()) != null) {
                sBuilder.append(line);
            }
            return sBuilder.toString();
        } catch (IOException e) {
            return "";
        }
    }

    public static String getMonthResourceName(int month) {
        // Expects a zero-based month as Calendar.MONTH gives it, so 0 gives month-1.png and 11
        // gives month-12.png.
        return "month-" + (month + 1) + ".png";
    }

    public static String getWeekDayResourceName(int weekday) {
        String resourceName;
        // Monday is 1 and Saturday is 6. Any other value, including 0, 7 or a negative, gives
        // sunday.png.
        switch (weekday) {
            case 1:
                resourceName = "monday.png";
                break;
            case 2:
                resourceName = "tuesday.png";
                break;
            case 3:
                resourceName = "wednesday.png";
                break;
            case 4:
                resourceName = "thursday.png";
                break;
            case 5:
                resourceName = "friday.png";
                break;
            case 6:
                resourceName = "saturday.png";
                break;
            default:
                resourceName = "sunday.png";
                break;
        }

        return resourceName;
    }

    public static int getHour(Calendar calendar) {
        // Returns the 24-hour hour, 0 to 23.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Extracts {@link Bitmap} data from the
     * {@link Asset}
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        // A null asset or a failed descriptor request returns null rather than throwing.
        if (asset == null) {
            return null;
        }

        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = null;
        Bitmap bitmap = null;
        // await blocks until the Wearable layer answers, so this must run off the UI thread.
        DataApi.GetFdForAssetResult result =
                Wearable.DataApi.getFdForAsset(apiClient, asset).await();
        if (result.getStatus().isSuccess()) {
            try {
                assetInputStream = result.getInputStream();

                // decode the stream into a bitmap
                bitmap = BitmapFactory.decodeStream(assetInputStream);
                return bitmap;
            } finally {
                // The stream is closed whether or not decoding succeeds. An error while closing is
                // ignored, so the decoded bitmap is still returned.
                if (assetInputStream != null) {
                    try {
                        assetInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            return null;
        }


    }

}
