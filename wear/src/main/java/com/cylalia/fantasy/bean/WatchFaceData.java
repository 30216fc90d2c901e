/*
 * Serializable bag of public settings for one watch face: background images, each hand's image,
 * shadow offsets, clockwise flag, position and priority, and which time, date, battery, weather,
 * PM2.5 and step elements to show and where. The fields are plain public values, a few with
 * non-zero defaults set at construction, plus an optional list of TimePeriod entries. No
 * serialVersionUID is declared, so Java serialization derives one from the class shape, and adding
 * or removing a field changes the serialized form.
 */
package com.cylalia.fantasy.bean;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.List;

public class WatchFaceData implements Serializable {

    public String name;
    public String background;
    public List<String> backgrounds;
    public String ambientBackground;
    public boolean isFromAssets;
    public String[] fonts;
    /**
     * Starts at -1, the only negative default in the class, and stays -1 until it is assigned.
     */
    public int loopCount = -1;
    public long timeDelay;
    public boolean showStepImage;
    public String hourHand;
    public boolean hourHandClockwise;
    public String hourHandShadow;
    public float hourShadowTranslateX;
    public float hourShadowTranslateY;
    public String minuteHand;
    public boolean minuteHandClockwise;
    public String minuteHandShadow;
    public float minuteShadowTranslateX;
    public float minuteShadowTranslateY;
    public String secondHand;
    public boolean secondHandClockwise;
    public String secondHandShadow;
    public float secondShadowTranslateX;
    public float secondShadowTranslateY;
    public String ambientHourHand;
    public String ambientMinuteHand;
    /**
     * Defaults to 1000; every hand position below defaults to 0.5f on both axes, so a face that
     * leaves them unset gives all three hands identical positions.
     */
    public int updateInterval = 1000;
    public float hourHandPositionX = 0.5f;
    public float hourHandPositionY = 0.5f;
    public float minuteHandPositionX = 0.5f;
    public float minuteHandPositionY = 0.5f;
    public float secondHandPositionX = 0.5f;
    public float secondHandPositionY = 0.5f;
    /**
     * The three priorities default to 0, so hands left unset all share the same priority.
     */
    public int hourHandPriority;
    public int minuteHandPriority;
    public int secondHandPriority;

    /**
     * The only flag that defaults to true; every show flag in this class starts false.
     */
    public boolean isHour24 = true;
    public boolean showTime;
    public String timeSuffix;
    public String ambientTimeSuffix;
    public float timePositionX;
    public float timePositionY;
    public float timeRotateDegree;
    public boolean showAmpm;
    public String am;
    public String pm;
    public float amPmPositionX;
    public float amPmPositionY;

    public boolean showDateText;
    public float dateTextPositionX;
    public float dateTextPositionY;
    /**
     * Holds the int ordinal of Paint.Align.CENTER rather than the enum, so it serializes as a
     * plain number; Paint.Align.values()[dateTextAlign] turns it back, and a reordered enum would
     * change what a stored value means.
     */
    public int dateTextAlign = Paint.Align.CENTER.ordinal();
    public float dateTextSize;
    /**
     * An int colour, while temperatureTextColor and pm25TextColor are strings, so these groups
     * store colours in different forms.
     */
    public int dateTextColor;
    public int dateTextPaintIndex;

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
    public float monthPositionX;
    public float monthPositionY;
    public float monthRotateDegree;

    public boolean showBatteryText;
    public float batteryTextPositionX;
    public float batteryTextPositionY;
    public String batteryTextSuffix;
    public boolean showWeatherIcon;
    public float weatherIconPositionX;
    public float weatherIconPositionY;
    public int batteryImageCount;
    public float batteryImagePositionX;
    public float batteryImagePositionY;
    /**
     * Defaults to "jpg" without a leading dot.
     */
    public String batterySuffix = "jpg";

    public boolean showWeatherBackground;
    public boolean showTemperature;
    public float temperatureTextPositionX;
    public float temperatureTextPositionY;
    public float temperatureTextSize;
    public int temperatureTextAlign;
    public String temperatureTextColor;
    public int temperatureTextPaintIndex;
    public boolean showPm25;
    public float pm25TextPositionX;
    public float pm25TextPositionY;
    public float pm25TextSize;
    public int pm25TextAlign;
    public String pm25TextColor;
    public String pm25Icon;
    public float pm25IconPositionX;
    public float pm25IconPositionY;
    public int pm25TextPaintIndex;

    public boolean showStepText;
    public float stepTextPositionX;
    public float stepTextPositionY;
    public float stepTextSize;
    public int stepTextAlign;
    public int stepTextColor;
    public int stepTextPaintIndex;
    public float stepPositionX;
    public float stepPositionY;
    public float stepRotateDegree;
    public String stepSuffix;

    public List<TimePeriod> timePeriods;

    /**
     * Prints only a subset of fields (name, background images, the three main hands, and the time,
     * am/pm, date, week and day settings), followed by the time periods.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WatchFaceData{" +
                "name='" + name + '\'' +
                ", background='" + background + '\'' +
                ", ambientBackground='" + ambientBackground + '\'' +
                ", hourHand='" + hourHand + '\'' +
                ", minuteHand='" + minuteHand + '\'' +
                ", secondHand='" + secondHand + '\'' +
                ", showTime=" + showTime +
                ", timeSuffix='" + timeSuffix + '\'' +
                ", timePositionX=" + timePositionX +
                ", timePositionY=" + timePositionY +
                ", showAmpm=" + showAmpm +
                ", am='" + am + '\'' +
                ", pm='" + pm + '\'' +
                ", amPmPositionX=" + amPmPositionX +
                ", amPmPositionY=" + amPmPositionY +
                ", showDate=" + showDate +
                ", dateSuffix='" + dateSuffix + '\'' +
                ", datePositionX=" + datePositionX +
                ", datePositionY=" + datePositionY +
                ", showWeek=" + showWeek +
                ", weekPositionX=" + weekPositionX +
                ", weekPositionY=" + weekPositionY +
                ", showDay=" + showDay +
                ", daySuffix='" + daySuffix + '\'' +
                ", dayPositionX=" + dayPositionX +
                ", dayPositionY=" + dayPositionY +
                ", ");
        // When timePeriods is null the bracket part is skipped and the text ends in ", }";
        // otherwise each period's own toString is appended with no separator, e.g.
        // "[TimePeriod{...}TimePeriod{...}]".
        if (timePeriods != null) {
            sb.append("[");
            for (TimePeriod time : timePeriods) {
                sb.append(time);
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }
}
