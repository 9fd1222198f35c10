package com.sytevia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.ui30.PreferencesActivity;
import com.sytevia.ui30.RecipeSettingsActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.webengine.EdoWebdoEngine;

/**
 * The device location (set for the run with the app's location hook) is reported to the server
 * and feeds the weather card, the weather page and the drive-home card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationCardsTest {

    private static void at(String lat, String lng) {
        HashMap<String, Object> here = new HashMap<>();
        here.put("latitude", lat);
        here.put("longitude", lng);
        EdoLocationManager.simulateLocation(true, here);
    }

    /** What the outside service (its replacement) answers. */
    private static JsonNode ask(String url) throws Exception {
        try (InputStream in = new URL(AppRun.backend().getBaseUrl() + url).openStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    @Test
    public void theLocationIsReported() {
        at("47.6062", "-122.3321");
        AppRun.login("erin@example.com", "Secret123");
        JsonNode geo = AppRun.backend().getUser("erin@example.com").path("geoLocation");
        assertEquals("47.6062", geo.path("latitude").asText());
        assertEquals("-122.3321", geo.path("longitude").asText());
    }

    /** "temperature° conditions" the weather service (its replacement) gives for Paris now. */
    private static String parisWeather() throws Exception {
        JsonNode now = ask("/weather/api/key/conditions/q/48.8566,2.3522.json").path("current_observation");
        return Math.round(now.path("temp_f").asDouble()) + "\u00b0 " + now.path("weather").asText();
    }

    @Test
    public void theWeatherCardAndPageShowTheConditionsThere() throws Exception {
        at("48.8566", "2.3522");
        // the computed temperature follows the clock: the app's answer is the one before or after its fetch
        String before = parisWeather();
        AppRun.login("fred@example.com", "Secret123");
        SmartTaskActivity feed = AppRun.feed("weather-feed");
        String weather = AppRun.shows(feed, before + " Paris") ? before : parisWeather();
        assertTrue(AppRun.shows(feed, weather + " Paris"));

        // open the card, then its Forecast button
        ListView list = feed.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).toString().contains(" Paris")) {
                AppRun.touch(list.getChildAt(i), 100, 100);
            }
        }
        AppRun.next(5000);
        StringBuilder json = new StringBuilder();
        AppRun.dataService().getTasksByType(2011).get(0).toJsonString(json);
        EdoWebdoEngine.getInstance().performSelector("executeTask:params:", json.toString(), "{}");
        Activity page = AppRun.next(5000);
        AppRun.screenshot(page, "weather-page");
        assertTrue(AppRun.shows(page, "Paris Now " + weather.replace("\u00b0", "\u00b0F")));
    }

    @Test
    public void aDirectionsCardAppearsForASavedHome() throws Exception {
        at("37.7793", "-122.4193");
        AppRun.login("gina@example.com", "Secret123");
        JsonNode found = ask("/maps/api/geocode/json?address=100+Oak+Street,+Oakland").path("results").path(0);
        HashMap<String, Object> home = new HashMap<>();
        home.put("address", found.path("formatted_address").asText());
        home.put("latitude", found.path("geometry").path("location").path("lat").asText());
        home.put("longitude", found.path("geometry").path("location").path("lng").asText());

        // Do-its > Traffic To Home: the settings page saves the home address
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), RecipeSettingsActivity.class);
        settings.putExtra("TASK_TYPE", 2002);
        AppRun.launch(RecipeSettingsActivity.class, settings);
        EdoWebdoEngine.getInstance().performSelector("savePreferences:",
                new ObjectMapper().writeValueAsString(java.util.Map.of("location", home)));
        AppRun.settle(2000);
        JsonNode leg = ask("/maps/api/directions/json?origin=37.7793,-122.4193&destination="
                + home.get("latitude") + "," + home.get("longitude")).path("routes").path(0).path("legs").path(0);
        assertTrue(AppRun.shows(AppRun.feed("directions-feed"), leg.path("duration_in_traffic").path("text").asText() + " to home"));

        // Preferences > Distance: km relabels the card
        PreferencesActivity prefs = AppRun.launch(PreferencesActivity.class);
        prefs.findViewById(R.id.activity_preferences_distance_value).performClick();
        prefs.onBackPressed();
        AppRun.settle(1000);
        assertTrue(AppRun.shows(AppRun.feed("directions-km"), leg.path("distance").path("text").asText()));

        // at home, the card goes
        at(home.get("latitude").toString(), home.get("longitude").toString());
        AppRun.refresh();
        assertFalse(AppRun.shows(AppRun.feed("directions-at-home"), "to home"));
    }
}
