/*
 * Serializable holder for one hour range and the image names for the background and each hand,
 * with ambient and shadow variants where present.
 */
package com.cylalia.fantasy.bean;

import java.io.Serializable;

public class TimePeriod implements Serializable {

    public int startHour;
    public int endHour;
    public String background;
    public String hourHand;
    public String ambientHourHand;
    public String hourHandShadow;
    public String minuteHand;
    public String ambientMinuteHand;
    public String minuteHandShadow;
    public String secondHand;
    public String secondHandShadow;

    /**
     * Lists every field in declaration order and quotes the string fields; a null string prints as
     * 'null' inside the quotes, because string concatenation turns null into the text null.
     */
    @Override
    public String toString() {
        return "TimePeriod{" +
                "startHour=" + startHour +
                ", endHour=" + endHour +
                ", background='" + background + '\'' +
                ", hourHand='" + hourHand + '\'' +
                ", ambientHourHand='" + ambientHourHand + '\'' +
                ", hourHandShadow='" + hourHandShadow + '\'' +
                ", minuteHand='" + minuteHand + '\'' +
                ", ambientMinuteHand='" + ambientMinuteHand + '\'' +
                ", minuteHandShadow='" + minuteHandShadow + '\'' +
                ", secondHand='" + secondHand + '\'' +
                ", secondHandShadow='" + secondHandShadow + '\'' +
                '}';
    }
}
