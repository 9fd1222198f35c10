// Part of the replacement of the app's backend server (stand-in): the geography behind its maps, weather and calendar answers.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geography for the map, weather and calendar replacements: addresses are found from the data file
 * places.json (a known city, plus a street part placed at a fixed spot near its centre that depends
 * only on the street text) or given as "lat,lng"; distances are great-circle; road distance and
 * driving time follow a plain model with rush-hour traffic by the place's local time.
 */
final class Geo {
    private static final Pattern LAT_LNG = Pattern.compile("^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");

    /** A found position. */
    static final class Place {
        final String formatted;
        final double lat;
        final double lng;
        final String timeZone;

        Place(String formatted, double lat, double lng, String timeZone) {
            this.formatted = formatted;
            this.lat = lat;
            this.lng = lng;
            this.timeZone = timeZone;
        }
    }

    private static final class Known {
        final List<String> names = new ArrayList<>();
        Place place;
    }

    private final List<Known> known = new ArrayList<>();

    Geo() throws Exception {
        for (JsonNode n : Call.JSON.readTree(DoDefinitions.resourceText("places.json"))) {
            Known k = new Known();
            k.names.add(normalize(n.path("name").asText()));
            for (JsonNode alias : n.path("aliases")) {
                k.names.add(normalize(alias.asText()));
            }
            k.place = new Place(n.path("formatted").asText(), n.path("lat").asDouble(), n.path("lng").asDouble(),
                    n.path("timeZone").asText());
            known.add(k);
        }
    }

    static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** The position of an address or "lat,lng" text, or null when it cannot be found. */
    Place geocode(String text) {
        Matcher ll = LAT_LNG.matcher(text);
        if (ll.matches()) {
            double lat = Double.parseDouble(ll.group(1));
            double lng = Double.parseDouble(ll.group(2));
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new Place(String.format(Locale.US, "%.6f,%.6f", lat, lng), lat, lng, nearest(lat, lng).place.timeZone);
        }
        String[] segments = text.split(",");
        Known best = null;
        String bestName = "";
        int bestSegment = -1;
        for (int i = 0; i < segments.length; i++) {
            String seg = " " + normalize(segments[i]) + " ";
            // The first of several parts is the street: there a place name counts only as the whole part.
            boolean street = i == 0 && segments.length > 1;
            for (Known k : known) {
                for (String name : k.names) {
                    if (name.length() > bestName.length()
                            && (street ? seg.equals(" " + name + " ") : seg.contains(" " + name + " "))) {
                        best = k;
                        bestName = name;
                        bestSegment = i;
                    }
                }
            }
            if (best != null) {
                break;
            }
        }
        if (best == null) {
            return null;
        }
        StringBuilder street = new StringBuilder();
        for (int i = 0; i < bestSegment; i++) {
            if (!segments[i].trim().isEmpty()) {
                street.append(street.length() > 0 ? ", " : "").append(segments[i].trim());
            }
        }
        String seg = normalize(segments[bestSegment]);
        String before = seg.substring(0, (" " + seg + " ").indexOf(" " + bestName + " ")).trim();
        if (!before.isEmpty()) {
            street.append(street.length() > 0 ? ", " : "").append(titleCase(before));
        }
        if (street.length() == 0) {
            return best.place;
        }
        byte[] h = digest(normalize(street.toString()));
        double dLat = ((h[0] & 0xff) / 255.0 - 0.5) * 0.04;
        double dLng = ((h[1] & 0xff) / 255.0 - 0.5) * 0.04;
        return new Place(street + ", " + best.place.formatted, round6(best.place.lat + dLat),
                round6(best.place.lng + dLng), best.place.timeZone);
    }

    /** The known place closest to a position. */
    Known nearest(double lat, double lng) {
        Known best = known.get(0);
        for (Known k : known) {
            if (meters(lat, lng, k.place.lat, k.place.lng) < meters(lat, lng, best.place.lat, best.place.lng)) {
                best = k;
            }
        }
        return best;
    }

    /** The known place within 60 km of a position, or null. */
    Place near(double lat, double lng) {
        Known k = nearest(lat, lng);
        return meters(lat, lng, k.place.lat, k.place.lng) <= 60000 ? k.place : null;
    }

    /** Local time at a position: the nearest known place's zone if within 60 km, else by longitude. */
    ZonedDateTime localTime(double lat, double lng, long epochSeconds) {
        Place p = near(lat, lng);
        ZoneId zone = p != null ? ZoneId.of(p.timeZone)
                : ZoneOffset.ofTotalSeconds((int) Math.round(lng / 15.0) * 3600);
        return Instant.ofEpochSecond(epochSeconds).atZone(zone);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Road distance: the straight line plus 30% for the street grid. */
    static int roadMeters(double lat1, double lng1, double lat2, double lng2) {
        return (int) Math.round(meters(lat1, lng1, lat2, lng2) * 1.3);
    }

    /** Driving time without traffic: 25 km/h for the first 5 km, 45 km/h up to 30 km, 80 km/h beyond. */
    static int driveSeconds(int roadMeters) {
        double km = roadMeters / 1000.0;
        double hours = Math.min(km, 5) / 25 + Math.max(0, Math.min(km, 30) - 5) / 45 + Math.max(0, km - 30) / 80;
        return (int) Math.round(hours * 3600);
    }

    /** Traffic factor by local time: weekday rush hours are slowest. */
    static double trafficFactor(ZonedDateTime t) {
        int h = t.getHour();
        boolean weekend = t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY;
        if (weekend) {
            return h >= 11 && h < 18 ? 1.1 : 1.0;
        }
        if ((h >= 7 && h < 9) || (h >= 16 && h < 19)) {
            return h < 12 ? 1.5 : 1.6;
        }
        if (h == 6 || h == 9 || h == 15 || h == 19) {
            return 1.2;
        }
        return 1.0;
    }

    static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static String titleCase(String s) {
        StringBuilder sb = new StringBuilder();
        for (String w : s.split(" ")) {
            if (!w.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return sb.toString();
    }
}
