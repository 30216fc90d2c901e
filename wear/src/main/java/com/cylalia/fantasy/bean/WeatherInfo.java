/*
 * Serializable weather snapshot; toString quotes every field, including the int weatherId, which
 * prints as weatherId='3' for id 3.
 */
package com.cylalia.fantasy.bean;

import java.io.Serializable;

public class WeatherInfo implements Serializable {

    public int weatherId;
    public String weather;
    public String pm25;
    public String temperature;

    @Override
    public String toString() {
        return "WeatherInfo{" +
                "weatherId='" + weatherId + '\'' +
                ", weather='" + weather + '\'' +
                ", pm25='" + pm25 + '\'' +
                ", temperature='" + temperature + '\'' +
                '}';
    }
}
