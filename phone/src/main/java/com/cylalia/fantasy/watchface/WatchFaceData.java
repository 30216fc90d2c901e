/*
 * Serializable description of a watch face's layout. It covers background images, hand images with
 * pivots, rotation directions, drawing priorities and shadow offsets, plus show flags, positions,
 * rotations and text styling for the time, am/pm, date, week, day, month, battery, weather,
 * temperature and PM2.5 readouts. All fields are public and mutable, and none are validated. The
 * only behaviour is toString, which prints a subset of the fields for logging.
 */
package com.cylalia.fantasy.watchface;

import java.io.Serializable;
import java.util.List;

public class WatchFaceData implements Serializable {

    /**
     * Defaults to 24-hour time. updateInterval starts at 1000 and timeDelay at 0, while every
     * unassigned boolean starts false and every unassigned number starts at 0.
     */
    public boolean isHour24 = true;
    public int updateInterval = 1000;
    public boolean secondHandClockwise;   //초침 회전방향
    public boolean hourHandClockwise;
    public boolean minuteHandClockwise;
    /**
     * Plain ints; no range is checked in this class.
     */
    public int hourHandPriority;
    public int minuteHandPriority;
    public int secondHandPriority;
    public long timeDelay = 0;

    public int loopCount = -1;                   /* 무한반복 */
    public String name;

    public String background;
    public String ambientBackground;

    public float hourShadowTranslateX;                         /* hour hand shadow */
    public float hourShadowTranslateY;
    public float minuteShadowTranslateX;                        /* minute hand shadow */
    public float minuteShadowTranslateY;
    public float secondShadowTranslateX;                        /* second hand shadow */
    public float secondShadowTranslateY;

    public String hourHand;                       /* Hand resource */
    public String hourHandShadow;
    /**
     * Each pivot defaults to 0.5 on both axes, for all three hands.
     */
    public float hourHandPositionX=0.5f;               /* rotate position */
    public float hourHandPositionY=0.5f;
    public String minuteHand;
    public String minuteHandShadow;
    public float minuteHandPositionX=0.5f;
    public float minuteHandPositionY=0.5f;
    public String secondHand;
    public String secondHandShadow;
    public float secondHandPositionX=0.5f;
    public float secondHandPositionY=0.5f;
    /**
     * Ambient mode has its own hour and minute hand images but no second hand field.
     */
    public String ambientHourHand;
    public String ambientMinuteHand;

    public boolean showTime;
    public String timeSuffix;
    public float timePositionX;
    public float timePositionY;
    public float timeRotateDegree;            /* time init Rotate */
    public boolean showAmpm;
    public String am;
    public String pm;
    public float amPmPositionX;
    public float amPmPositionY;

    public boolean showDate;
    public String dateSuffix;
    public float datePositionX;
    public float datePositionY;

    public boolean showWeek;
    public float weekPositionX;
    public float weekPositionY;
    public float weekRotateDegree;

    public boolean showDay;
    public String daySuffix;
    public float dayPositionX;
    public float dayPositionY;
    public float dayRotateDegree;

    public boolean showMonth;
    /**
     * fonts is the only array field and stays null until assigned.
     */
    public String[] fonts;
    public float monthPositionX;
    public float monthPositionY;
    public float monthRotateDegree;

    /**
     * A count, not a flag: battery imagery has no show boolean of its own here.
     */
    public int batteryImageCount;
    public float batteryImagePositionX;
    public float batteryImagePositionY;

    public boolean showWeatherIcon ;
    /**
     * pm25Icon is a String grouped with the weather icon fields, while its position fields sit in
     * the PM2.5 group below.
     */
    public String pm25Icon ;
    public float weatherIconPositionX;
    public float weatherIconPositionY;

    public boolean showBatteryText;
    public String batteryTextSuffix;
    public float batteryTextPositionX;
    public float batteryTextPositionY;

    public boolean showTemperature;
    public float temperatureTextPositionX;
    public float temperatureTextPositionY;
    public float temperatureTextSize;
    public String temperatureTextColor;
    /**
     * Paint index and align are raw ints; this class does not map them to any paint or alignment
     * value.
     */
    public int temperatureTextPaintIndex;
    public int temperatureTextAlign;


    public boolean showPm25;
    public float pm25TextPositionX;
    public float pm25TextPositionY;
    public float pm25IconPositionX;
    public float pm25IconPositionY;
    public float pm25TextSize;
    public String pm25TextColor;
    public int pm25TextPaintIndex;
    public int pm25TextAlign;

    /**
     * backgrounds is a list that sits alongside the single background string; it stays null unless
     * assigned.
     */
    public List<String> backgrounds;
    public boolean showWeatherBackground;

    public boolean isFromAssets;

    /**
     * Prints the name, backgrounds, hands and the time, am/pm, date, week and day fields. It omits
     * the rest, such as month, battery, weather, temperature, PM2.5, pivots and priorities. The
     * text ends with ', }'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WatchFaceData{");
        sb.append("name='").append(name).append('\'');
        sb.append(", background='").append(background).append('\'');
        sb.append(", ambientBackground='").append(ambientBackground).append('\'');

        sb.append(", hourHand='").append(hourHand).append('\'');
        sb.append(", minuteHand='").append(minuteHand).append('\'');
        sb.append(", secondHand='").append(secondHand).append('\'');

        sb.append(", showTime=").append(showTime);
        sb.append(", timeSuffix='").append(timeSuffix).append('\'');
        sb.append(", timePositionX=").append(timePositionX);
        sb.append(", timePositionY=").append(timePositionY);

        sb.append(", showAmpm=").append(showAmpm);
        sb.append(", am='").append(am).append('\'');
        sb.append(", pm='").append(pm).append('\'');
        sb.append(", amPmPositionX=").append(amPmPositionX);
        sb.append(", amPmPositionY=").append(amPmPositionY);

        sb.append(", showDate=").append(showDate);
        sb.append(", dateSuffix='").append(dateSuffix).append('\'');
        sb.append(", datePositionX=").append(datePositionX);
        sb.append(", datePositionY=").append(datePositionY);

        sb.append(", showWeek=").append(showWeek);
        sb.append(", weekPositionX=").append(weekPositionX);
        sb.append(", weekPositionY=").append(weekPositionY);

        sb.append(", showDay=").append(showDay);
        sb.append(", daySuffix='").append(daySuffix).append('\'');
        sb.append(", dayPositionX=").append(dayPositionX);
        sb.append(", dayPositionY=").append(dayPositionY);
        sb.append(", ");
        sb.append('}');
        return sb.toString();
    }
}
