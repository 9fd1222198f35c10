// Part of the replacement of the app's backend server (stand-in): the Weather Underground API (/weather/...).
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Stands in for the Weather Underground API under /weather/api/{key}/{conditions|forecast10day}/q/
 * {lat},{lng}.json, in its JSON shapes. The weather is computed from the position and the date:
 * temperature from latitude, season and local hour; the sky from a fixed hash of the rounded
 * position and the day, so the same place and day always get the same weather.
 */
final class WeatherService {
    private static final String[][] SKY = {
        // upper bound of the day's hash (0..99), icon, conditions text, cloud cooling in degrees C
        {"35", "clear", "Clear", "0"},
        {"55", "partlycloudy", "Partly Cloudy", "1"},
        {"70", "mostlycloudy", "Mostly Cloudy", "2"},
        {"80", "cloudy", "Overcast", "3"},
        {"92", "rain", "Rain", "4"},
        {"96", "tstorms", "Thunderstorm", "3"},
        {"100", "fog", "Fog", "2"},
    };

    private final BackendServer server;

    WeatherService(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/weather/api", this::handle);
    }

    void handle(Call c) throws Exception {
        // path: /{key}/{feature}/q/{lat},{lng}.json
        String[] parts = c.path.split("/");
        if (parts.length != 5 || !"q".equals(parts[3]) || !parts[4].endsWith(".json")) {
            error(c, "invalidquery", "the request is not of the form /{key}/{feature}/q/{lat},{lng}.json");
            return;
        }
        String[] ll = parts[4].substring(0, parts[4].length() - 5).split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(ll[0]);
            lng = Double.parseDouble(ll[1]);
        } catch (RuntimeException e) {
            error(c, "querynotfound", "No cities match your search query");
            return;
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            error(c, "querynotfound", "No cities match your search query");
            return;
        }
        long now = Store.now();
        ObjectNode reply = Call.JSON.createObjectNode();
        reply.putObject("response").put("version", "0.1");
        if ("conditions".equals(parts[2])) {
            conditions(reply, lat, lng, now);
        } else if ("forecast10day".equals(parts[2])) {
            forecast(reply, lat, lng, now);
        } else {
            error(c, "unknownfeature", "unknown feature " + parts[2]);
            return;
        }
        c.send(200, reply);
    }

    private static void error(Call c, String type, String description) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        ObjectNode e = reply.putObject("response").putObject("error");
        e.put("type", type);
        e.put("description", description);
        c.send(200, reply);
    }

    /** Mean temperature (C) of the local day: warm at the equator, colder and more seasonal toward the poles. */
    private static double dailyMean(double lat, ZonedDateTime day) {
        int doy = day.getDayOfYear();
        int warmest = lat >= 0 ? 200 : 17;
        double amplitude = 0.16 * Math.abs(lat);
        return 29 - 0.33 * Math.abs(lat) + amplitude * Math.cos(2 * Math.PI * (doy - warmest) / 365.0);
    }

    /** The sky of a day at a position: index into SKY. */
    private static int sky(double lat, double lng, ZonedDateTime day) {
        String key = String.format(Locale.US, "%.1f,%.1f,%s", lat, lng, day.toLocalDate());
        int h = (Geo.digest(key)[0] & 0xff) * 100 / 256;
        int i = 0;
        while (h >= Integer.parseInt(SKY[i][0])) {
            i++;
        }
        return i;
    }

    private static String icon(int sky, double tempC) {
        String icon = SKY[sky][1];
        if (tempC < 1 && ("rain".equals(icon) || "tstorms".equals(icon))) {
            return "snow";
        }
        return icon;
    }

    private static String text(int sky, double tempC) {
        return "snow".equals(icon(sky, tempC)) ? "Snow" : SKY[sky][2];
    }

    private static double high(double lat, double lng, ZonedDateTime day) {
        return dailyMean(lat, day) + 5 - Integer.parseInt(SKY[sky(lat, lng, day)][3]);
    }

    private static double low(double lat, double lng, ZonedDateTime day) {
        return dailyMean(lat, day) - 5 + Integer.parseInt(SKY[sky(lat, lng, day)][3]) / 2.0;
    }

    private static long f(double c) {
        return Math.round(c * 9 / 5 + 32);
    }

    private void conditions(ObjectNode reply, double lat, double lng, long now) {
        ZonedDateTime local = server.geo.localTime(lat, lng, now);
        double hi = high(lat, lng, local);
        double lo = low(lat, lng, local);
        double hourly = (hi + lo) / 2 + (hi - lo) / 2 * Math.cos(2 * Math.PI * (local.getHour() + local.getMinute() / 60.0 - 15) / 24);
        double temp = Math.round(hourly * 10) / 10.0;
        double feels = temp < 10 ? temp - 2 : temp > 27 ? temp + 2 : temp;
        int sky = sky(lat, lng, local);
        boolean night = local.getHour() < 6 || local.getHour() >= 20;
        ObjectNode o = reply.putObject("current_observation");
        ObjectNode where = o.putObject("display_location");
        Geo.Place near = server.geo.near(lat, lng);
        String[] name = near == null ? new String[0] : near.formatted.split(", ");
        where.put("full", near == null ? String.format(Locale.US, "%.3f, %.3f", lat, lng) : near.formatted);
        where.put("city", name.length > 0 ? name[0] : "");
        where.put("state", name.length > 2 ? name[1] : "");
        where.put("country", name.length > 1 ? name[name.length - 1] : "");
        where.put("latitude", String.format(Locale.US, "%.6f", lat));
        where.put("longitude", String.format(Locale.US, "%.6f", lng));
        o.put("observation_epoch", String.valueOf(now));
        o.put("weather", text(sky, temp));
        o.put("temp_c", temp);
        o.put("temp_f", Math.round((temp * 9 / 5 + 32) * 10) / 10.0);
        o.put("feelslike_c", String.valueOf(Math.round(feels)));
        o.put("feelslike_f", String.valueOf(f(feels)));
        o.put("relative_humidity", (45 + sky * 7) + "%");
        o.put("icon", (night ? "nt_" : "") + icon(sky, temp));
    }

    private void forecast(ObjectNode reply, double lat, double lng, long now) {
        ArrayNode days = reply.putObject("forecast").putObject("simpleforecast").putArray("forecastday");
        ZonedDateTime local = server.geo.localTime(lat, lng, now).withHour(12).withMinute(0).withSecond(0).withNano(0);
        for (int i = 0; i < 10; i++) {
            ZonedDateTime day = local.plusDays(i);
            double hi = high(lat, lng, day);
            double lo = low(lat, lng, day);
            int sky = sky(lat, lng, day);
            ObjectNode d = days.addObject();
            ObjectNode date = d.putObject("date");
            date.put("epoch", String.valueOf(day.toEpochSecond()));
            date.put("day", day.getDayOfMonth());
            date.put("month", day.getMonthValue());
            date.put("year", day.getYear());
            date.put("weekday", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
            d.put("period", i + 1);
            d.putObject("high").put("fahrenheit", String.valueOf(f(hi))).put("celsius", String.valueOf(Math.round(hi)));
            d.putObject("low").put("fahrenheit", String.valueOf(f(lo))).put("celsius", String.valueOf(Math.round(lo)));
            d.put("conditions", text(sky, (hi + lo) / 2));
            d.put("icon", icon(sky, (hi + lo) / 2));
            d.put("pop", Integer.parseInt(SKY[sky][3]) * 20);
        }
    }
}
