package com.sytevia.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.util.AQUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.op.EdoHttpUtils;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The device position. init starts the GPS and network providers; the newest fix they deliver is
 * kept and served to the discovery, weather and direction code. simulateLocation replaces the fix
 * with a given place (test tools).
 */
public class EdoLocationManager {
    static final String TAG = EdoLocationManager.class.getSimpleName();

    /**
     * Background updates: at most one fix every 5 minutes, or after 100 m.
     */
    static final long UPDATE_INTERVAL = 5 * 60 * 1000;
    static final float UPDATE_DISTANCE = 100;
    /**
     * updateLocation reports failure when no fix arrives within this time.
     */
    static final long FIX_TIMEOUT = 30 * 1000;

    /**
     * Result of updateLocation: 0 when a fix was obtained, -1 otherwise.
     */
    public interface Callback {
        void callback(int result);
    }

    /**
     * A position as text, the form the server calls and preferences use. latitude and longitude
     * are plain decimal numbers.
     */
    public static class EdoLocation {
        public String latitude;
        public String longitude;
        public String address;

        public EdoLocation() {
        }

        @Override
        public String toString() {
            return latitude + "," + longitude + (address == null ? "" : " (" + address + ")");
        }
    }

    private static EdoLocationManager instance;

    private final Context ctx;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Location currentLocation;
    private volatile Location simulatedLocation;
    private volatile String simulatedAddress;
    private Location namedLocation;
    private String locationName;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private EdoLocationManager(Context context) {
        ctx = context.getApplicationContext();
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Creates the manager, takes the newest last-known fix and registers for updates from every
     * enabled GPS or network provider. Without the location permission it keeps no fix.
     */
    public static synchronized void init(Context ctx) {
        if (instance == null) {
            instance = new EdoLocationManager(ctx);
            instance.start();
        }
    }

    /**
     * Creates the manager on the AQuery context when init has not run yet.
     */
    public static synchronized EdoLocationManager getInstance() {
        if (instance == null) {
            init(AQUtility.getContext());
        }
        return instance;
    }

    private void start() {
        for (String provider : enabledProviders()) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (currentLocation == null || last.getTime() > currentLocation.getTime())) {
                    currentLocation = last;
                }
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE,
                        listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                EdoLog.w(TAG, "no location permission for " + provider);
            }
        }
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<String>();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            } catch (IllegalArgumentException e) {
                // the device has no such provider
            }
        }
        return providers;
    }

    /**
     * The simulated place when one is set, otherwise the newest fix; null when there is none.
     */
    public Location getLocation() {
        Location simulated = simulatedLocation;
        return simulated != null ? simulated : currentLocation;
    }

    /**
     * The current position as text, or null. Only a simulated place carries an address.
     */
    public EdoLocation getEdoLoc() {
        Location loc = getLocation();
        if (loc == null) {
            return null;
        }
        EdoLocation edoLoc = new EdoLocation();
        edoLoc.latitude = String.valueOf(loc.getLatitude());
        edoLoc.longitude = String.valueOf(loc.getLongitude());
        if (loc == simulatedLocation) {
            edoLoc.address = simulatedAddress;
        }
        return edoLoc;
    }

    /**
     * "lat,lng" of the current position, or null when there is none.
     */
    public String getLatLng() {
        Location loc = getLocation();
        if (loc == null) {
            return null;
        }
        return loc.getLatitude() + "," + loc.getLongitude();
    }

    /**
     * The city of the current position by reverse geocoding with the maps service, or "unknown"
     * when there is no position or no answer. The lookup uses the network, so call it off the main
     * thread. The name is kept until the position changes.
     */
    public String getLocationName() {
        Location loc = getLocation();
        if (loc == null) {
            return "unknown";
        }
        synchronized (this) {
            if (loc == namedLocation) {
                return locationName;
            }
        }

        String name = "unknown";
        try {
            String url = EdoEnvironment.getMapsUrl() + "/api/geocode/json?latlng=" + loc.getLatitude() + ","
                    + loc.getLongitude();
            JsonNode json = EdoUtilities.jsonMapper().readTree(EdoHttpUtils.openUrl(url, "GET", null));
            for (JsonNode part : json.path("results").path(0).path("address_components")) {
                for (JsonNode type : part.path("types")) {
                    if ("locality".equals(type.asText())) {
                        name = part.path("long_name").asText();
                    }
                }
            }
        } catch (Exception e) {
            EdoLog.w(TAG, "reverse geocoding failed: " + e);
            return name;
        }

        synchronized (this) {
            namedLocation = loc;
            locationName = name;
        }
        return name;
    }

    /**
     * Asks the enabled providers for a fresh fix and calls cb on the main thread: 0 once a fix
     * arrives, -1 when no provider is enabled or none answers within 30 s. A simulated place
     * counts as a fresh fix.
     */
    public void updateLocation(final Callback cb) {
        if (simulatedLocation != null) {
            post(cb, 0);
            return;
        }

        final List<String> providers = enabledProviders();
        if (providers.isEmpty()) {
            EdoLog.w(TAG, "no location provider enabled");
            post(cb, -1);
            return;
        }

        FixRequest request = new FixRequest(cb);
        int requested = 0;
        for (String provider : providers) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
                requested++;
            } catch (SecurityException e) {
                EdoLog.w(TAG, "no location permission for " + provider);
            }
        }
        handler.postDelayed(request, requested > 0 ? FIX_TIMEOUT : 0);
    }

    /**
     * One updateLocation call: the first fix, or the timeout (run), ends it exactly once.
     */
    private class FixRequest implements LocationListener, Runnable {
        private final Callback cb;
        private boolean done;

        FixRequest(Callback cb) {
            this.cb = cb;
        }

        private void finish(Location location) {
            if (done) {
                return;
            }
            done = true;
            handler.removeCallbacks(this);
            locationManager.removeUpdates(this);
            if (location != null) {
                currentLocation = location;
            }
            cb.callback(location != null ? 0 : -1);
        }

        @Override
        public void run() {
            finish(null);
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private void post(final Callback cb, final int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.callback(result);
            }
        });
    }

    /**
     * Test hook: with on set, the place in addressInfo {address, latitude, longitude} (numbers or
     * numeric strings) becomes the current position; with on cleared, the provider fix is used
     * again.
     */
    public static void simulateLocation(boolean on, HashMap<String, Object> addressInfo) {
        EdoLocationManager manager = getInstance();
        if (on && addressInfo != null) {
            Location loc = new Location("simulated");
            loc.setLatitude(Double.parseDouble(addressInfo.get("latitude").toString()));
            loc.setLongitude(Double.parseDouble(addressInfo.get("longitude").toString()));
            loc.setTime(System.currentTimeMillis());
            Object address = addressInfo.get("address");
            manager.simulatedAddress = address == null ? null : address.toString();
            manager.simulatedLocation = loc;
            EdoLog.i(TAG, "simulated location: " + manager.getEdoLoc());
        } else {
            manager.simulatedLocation = null;
            manager.simulatedAddress = null;
        }
    }
}
