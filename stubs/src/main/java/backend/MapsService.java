// Part of the replacement of the app's backend server (stand-in): the Google Maps geocoding and directions APIs (/maps/api/...).
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * Stands in for the Google Maps geocoding and directions web services under /maps/api/...: answers
 * in their JSON shapes, computed by {@link Geo} from the address, the position or the two points given.
 */
final class MapsService {
    private final BackendServer server;

    MapsService(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/maps/api/geocode/json", this::geocode);
        server.route("/maps/api/directions/json", this::directions);
    }

    /**
     * ?address= ; {"status":"OK","results":[{"formatted_address","geometry":{"location":{"lat","lng"}}}]}.
     * ?latlng=lat,lng (reverse) answers the known city within 60 km, its parts in "address_components".
     */
    void geocode(Call c) throws Exception {
        String address = c.param("address");
        ObjectNode reply = Call.JSON.createObjectNode();
        if (c.param("latlng") != null) {
            reverse(c, reply, server.geo.geocode(c.param("latlng")));
            return;
        }
        if (address == null || address.trim().isEmpty()) {
            reply.put("status", "INVALID_REQUEST");
            reply.putArray("results");
            c.send(200, reply);
            return;
        }
        Geo.Place p = server.geo.geocode(address);
        if (p == null) {
            reply.put("status", "ZERO_RESULTS");
            reply.putArray("results");
        } else {
            reply.put("status", "OK");
            ObjectNode r = reply.putArray("results").addObject();
            r.put("formatted_address", p.formatted);
            ObjectNode loc = r.putObject("geometry").putObject("location");
            loc.put("lat", p.lat);
            loc.put("lng", p.lng);
        }
        c.send(200, reply);
    }

    private void reverse(Call c, ObjectNode reply, Geo.Place at) throws Exception {
        Geo.Place p = at == null ? null : server.geo.near(at.lat, at.lng);
        reply.put("status", at == null ? "INVALID_REQUEST" : p == null ? "ZERO_RESULTS" : "OK");
        ArrayNode results = reply.putArray("results");
        if (p != null) {
            ObjectNode r = results.addObject();
            r.put("formatted_address", p.formatted);
            String[] parts = p.formatted.split(", ");
            ArrayNode components = r.putArray("address_components");
            for (int i = 0; i < parts.length; i++) {
                String type = i == 0 ? "locality" : i == parts.length - 1 ? "country" : "administrative_area_level_1";
                ObjectNode part = components.addObject();
                part.put("long_name", parts[i]);
                part.putArray("types").add(type);
            }
            ObjectNode loc = r.putObject("geometry").putObject("location");
            loc.put("lat", p.lat);
            loc.put("lng", p.lng);
        }
        c.send(200, reply);
    }

    /**
     * ?origin=&destination=[&departure_time=now|epoch] ; {"status":"OK","routes":[{"summary","legs":[{
     * "distance":{value,text},"duration":{value,text},"duration_in_traffic":{value,text},"start_address",
     * "end_address","start_location","end_location"}]}]}.
     */
    void directions(Call c) throws Exception {
        ObjectNode reply = Call.JSON.createObjectNode();
        String origin = c.param("origin");
        String destination = c.param("destination");
        Geo.Place from = origin == null ? null : server.geo.geocode(origin);
        Geo.Place to = destination == null ? null : server.geo.geocode(destination);
        if (origin == null || destination == null) {
            reply.put("status", "INVALID_REQUEST");
        } else if (from == null || to == null) {
            reply.put("status", "NOT_FOUND");
        } else if (Geo.meters(from.lat, from.lng, to.lat, to.lng) > 1500000) {
            reply.put("status", "ZERO_RESULTS");
        }
        if (reply.has("status")) {
            reply.putArray("routes");
            c.send(200, reply);
            return;
        }
        String dep = c.param("departure_time");
        long when = dep == null || "now".equals(dep) ? Store.now() : Store.longOf(dep);
        int meters = Geo.roadMeters(from.lat, from.lng, to.lat, to.lng);
        int seconds = Geo.driveSeconds(meters);
        ZonedDateTime local = server.geo.localTime(from.lat, from.lng, when);
        int inTraffic = (int) Math.round(seconds * Geo.trafficFactor(local));
        reply.put("status", "OK");
        ObjectNode route = reply.putArray("routes").addObject();
        Geo.Place near = server.geo.near(to.lat, to.lng);
        route.put("summary", near != null ? "to " + near.formatted : "to destination");
        ObjectNode leg = route.putArray("legs").addObject();
        leg.putObject("distance").put("value", meters).put("text", String.format(Locale.US, "%.1f km", meters / 1000.0));
        leg.putObject("duration").put("value", seconds).put("text", minutes(seconds));
        leg.putObject("duration_in_traffic").put("value", inTraffic).put("text", minutes(inTraffic));
        leg.put("start_address", from.formatted);
        leg.put("end_address", to.formatted);
        leg.putObject("start_location").put("lat", from.lat).put("lng", from.lng);
        leg.putObject("end_location").put("lat", to.lat).put("lng", to.lng);
        c.send(200, reply);
    }

    static String minutes(int seconds) {
        int m = Math.max(1, Math.round(seconds / 60f));
        if (m < 60) {
            return m + (m == 1 ? " min" : " mins");
        }
        int h = m / 60;
        return h + (h == 1 ? " hour " : " hours ") + (m % 60) + " mins";
    }
}
