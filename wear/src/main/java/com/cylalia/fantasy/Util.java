/*
 * Stateless helpers for the watch face: debug logging, turning a Calendar into hand rotation
 * angles, reading and parsing a JSON description file, and building month and weekday image file
 * names. They also map numeric weather ids to status names through a fixed table and load a bitmap
 * from a data layer asset. The weather table is the only static state; it is filled once when the
 * class loads and only read after that.
 */
package com.cylalia.fantasy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.cylalia.fantasy.bean.WatchFaceData;
import com.cylalia.fantasy.bean.WeatherInfo;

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
    /**
     * Because this is true, every call to the log overloads writes at debug level.
     */
    public static final boolean DEBUG = true;

    public static void log(String msg) {
        log(TAG, msg);
    }
    
    /**
     * Both overloads route through here, so DEBUG gates them; fromJsonFile calls Log.d directly
     * instead.
     */
    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
    
    /**
     * hourOnly steps by whole hours: 15° per hour in 24-hour mode, 30° in 12-hour mode. Otherwise
     * it always uses 30° per hour plus the minute fraction, so 03:30 gives 90 + 15 = 105.
     * HOUR_OF_DAY 15 gives 450, which as a rotation equals 90.
     */
    public static float caculateHourDegree(Calendar calendar, boolean hourOnly, boolean is24Hour) {
        final float perDegree = 360.0F / (is24Hour ? 24F : 12F);
        return hourOnly ? (perDegree * calendar.get(Calendar.HOUR_OF_DAY)) :
                30 * calendar.get(Calendar.HOUR_OF_DAY) + 30 * calendar.get(Calendar.MINUTE) / 60F;
    }

    /**
     * 6° per minute. Unless minuteOnly, 0.1° per second is added, so 10:20:30 gives 120 + 3 = 123.
     */
    public static float caculateMinuteDegree(Calendar calendar, boolean minuteOnly) {
        final float perDegree = 6.0F;
        return minuteOnly ? (perDegree * calendar.get(Calendar.MINUTE)) :
                perDegree * calendar.get(Calendar.MINUTE) + 6 * calendar.get(Calendar.SECOND) / 60F;
    }

    /**
     * Counts whole seconds only, so 45 seconds gives 270.
     */
    public static float caculateSecondDegree(Calendar calendar) {
        return caculateSecondDegree(calendar, true);
    }
    
    /**
     * With ignoreMillis false the hand moves smoothly: second 10 with a time ending in 500 ms
     * gives 6 × 10.5 = 63. The millisecond fraction comes from the epoch time, not from a Calendar
     * field.
     */
    public static float caculateSecondDegree(Calendar calendar, boolean ignoreMillis) {
        final float perDegree = 6.0F;
        final long currentTimeMillis = calendar.getTimeInMillis();
        return ignoreMillis ? (perDegree * calendar.get(Calendar.SECOND)) :
                perDegree * (calendar.get(Calendar.SECOND) + currentTimeMillis % 1000L / 1000F);
    }

    /**
     * A read error yields an empty string from getFileContent, and that string is still passed to
     * the parser.
     */
    public static WatchFaceData fromJsonFile(File file) {
        String content = getFileContent(file);
        Log.d(TAG, "fromJsonFile: " + content);
        return JSON.parseObject(content, WatchFaceData.class);
    }

    /**
     * Lines are joined with no separator, so line breaks vanish; JSON stays valid because JSON
     * strings cannot hold raw line breaks. A missing file or any other read error returns an empty
     * string.
     */
    public static String getFileContent(File file) {
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();
            return builder.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Get month image resource name
     *
     * @param month March:2; April:3; ... Jan: 0; Feb:1
     * @return month-3.png
     */
    public static String getMonthResourceName(int month) {
        // Takes a zero-based month as Calendar.MONTH gives it, so 0 gives month-1.png and 11 gives
        // month-12.png.
        return "month-" + (month + 1) + ".png";
    }

    /**
     * Get week day image resource name
     *
     * @param dayOfWeek Monday:1 ... Saturday:6; anything else is Sunday
     */
    public static String getWeekDayResourceName(int dayOfWeek) {
        // The values 0 and 7, and any negative value, all fall through to sunday.png.
        switch (dayOfWeek) {
            case 1:
                return "monday.png";
            case 2:
                return "tuesday.png";
            case 3:
                return "wednesday.png";
            case 4:
                return "thursday.png";
            case 5:
                return "friday.png";
            case 6:
                return "saturday.png";
            default:
                return "sunday.png";
        }
    }

    /**
     * Get hour
     * In 12-hour format, A.M.(上午) equals to P.M.(下午)
     * 
     * @param calendar time
     * @return hour
     */
    public static int getHour(Calendar calendar) {
        // Reads the 24-hour setting from the application context on each call. In 12-hour mode
        // HOUR runs from 0 to 11, so 15:40 gives 3, and both noon and midnight give 0.
        return DateFormat.is24HourFormat(DreamApplication.getInstance())
                ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR);
    }

    /**
     * Groups numeric weather ids under status names. Many ids share one name, and an id that is
     * not listed has no entry.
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
    
    /**
     * A null weather and an id missing from the table both give sunny; for example, 802 gives
     * cloudy and 123 gives sunny.
     */
    public static String getWeatherStatus(WeatherInfo weather) {
        if (weather == null) {
            return "sunny";
        }
        
        // The int is boxed for the lookup, and containsKey is checked first so that get never
        // yields null here.
        int weatherId = weather.weatherId;
        if (WEATHER_STATUS.containsKey(weatherId)) {
            return WEATHER_STATUS.get(weatherId);
        }
        
        return "sunny";
    }

    /**
     * await() blocks the calling thread until the asset descriptor result arrives, so call this
     * from a background thread. A null asset or a failed status returns null, as does decodeStream
     * for data it cannot decode. Once the stream is obtained, finally closes it and ignores any
     * close errors.
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient googleApiClient, Asset asset) {
        if (asset == null) {
            return null;
        }

        DataApi.GetFdForAssetResult result = Wearable.DataApi
                .getFdForAsset(googleApiClient, asset).await();
        if (result.getStatus().isSuccess()) {
            InputStream inputStream = null;
            try {
                inputStream = result.getInputStream();
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignored.
                    }
                }
            }
        }

        return null;
    }
}
