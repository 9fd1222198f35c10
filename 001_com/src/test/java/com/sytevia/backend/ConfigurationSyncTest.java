package com.sytevia.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import com.sytevia.AppRun;
import com.sytevia.common.EdoConstants;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.utils.EdoUtilities;

/**
 * The remote configuration the server serves is the one the app goes by (a class of its own: the
 * app fetches it once per half hour of its process).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncTest {

    @Test
    public void theServedConfigurationIsTheOneTheAppGoesBy() {
        // the server makes a tablet model a free-trial model (the app's own default names another)
        AppRun.backend().setConfiguration("{\"defaultExecutionUrl\":\"" + AppRun.backend().getBaseUrl()
                + "/execution/executeActions\",\"FreeTrialDeviceModelPattern\":\".*SM-T800.*\"}");
        ShadowBuild.setModel("SM-T800");
        AppRun.login("trial@example.com", "Secret123");
        // the load fetches the configuration alongside the user's data and keeps its time once it is in
        assertTrue(AppRun.waitUntil(() -> EdoUtilities.getPref(EdoConstants.PRE_KEY_LAST_GET_CONFIG) != null, 10000));

        PremiumWebActivity premium = AppRun.launch(PremiumWebActivity.class);
        AppRun.settle(500);
        String url = shadowOf((WebView) ReflectionHelpers.getField(premium, "webview")).getLastLoadedUrl();
        assertTrue(url, url.contains("deviceModel=" + android.os.Build.BRAND + ".SM-T800") && url.contains("promo=2"));
    }
}
