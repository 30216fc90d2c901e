// Part of the stand-in HTTP server (see StandInServer): the weather source that the phone app's
// Api.requestWeather asks, http://weather.watchfaces.example.
//
//   GET /api/weather?lat&lon   the place nearest the coordinates (great-circle distance) as the
//                              watch's WeatherInfo: {"weatherId","weather","pm25","temperature"};
//                              400 when lat or lon is missing or not a number
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class WeatherSite implements StandInServer.Site {

    static final String HOST = "weather.watchfaces.example";

    private final List<JsonObject> places = new ArrayList<>();

    WeatherSite(DataFolder data) throws IOException {
        for (JsonElement e : data.array("weather/places.json")) {
            places.add(e.getAsJsonObject());
        }
    }

    @Override
    public boolean handle(Call call) throws IOException {
        if (!"/api/weather".equals(call.path)) {
            return false;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(call.param("lat"));
            lon = Double.parseDouble(call.param("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            call.sendText(400, "lat and lon required");
            return true;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject place : places) {
            double d = distance(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        JsonObject weather = new JsonObject();
        weather.addProperty("weatherId", nearest.get("weatherId").getAsInt());
        weather.addProperty("weather", nearest.get("weather").getAsString());
        weather.addProperty("pm25", nearest.get("pm25").getAsString());
        weather.addProperty("temperature", nearest.get("temperature").getAsString());
        call.sendJson(weather);
        return true;
    }

    /** Central angle between two points (haversine), enough to compare distances. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
