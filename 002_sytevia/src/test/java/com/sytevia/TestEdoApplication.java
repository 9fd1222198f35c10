package com.sytevia;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.samsung.android.sdk.accessory.ProviderPeer;
import com.sytevia.services.EdoConsumerService;

/**
 * The Gear app as Robolectric hosts it (Robolectric picks this class up in place of EdoApplication).
 * It does what the watch would do around the app: the phone is in range (a ProviderPeer, which a
 * test or the start command gives its data), and the accessory agent EdoConsumerService runs, so
 * binding it hands its binder to the app. When the app ends, the agent stops and the phone goes.
 */
public class TestEdoApplication extends EdoApplication {
    private final ProviderPeer peer = new ProviderPeer();
    private ServiceController<EdoConsumerService> consumerService;

    /** The phone at the other end of the running app's accessory link. */
    public static ProviderPeer peer() {
        return ((TestEdoApplication) RuntimeEnvironment.getApplication()).peer;
    }

    /** The last request the phone received from the app ({request=.., taskId=..} as sent). */
    public static Map<String, String> lastRequest() {
        List<Map<String, String>> received = peer().getReceived();
        return received.get(received.size() - 1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        peer.attach();
        Intent intent = new Intent(this, EdoConsumerService.class);
        consumerService = Robolectric.buildService(EdoConsumerService.class, intent).create();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, EdoConsumerService.class),
                consumerService.get().onBind(intent));
    }

    @Override
    public void onTerminate() {
        peer.detach();
        consumerService.destroy();
        super.onTerminate();
    }
}
