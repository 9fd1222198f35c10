package com.sytevia.clientactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import com.sytevia.AppRun;
import com.sytevia.schedule.ScheduledReceiver;
import com.sytevia.ui30.SmartTaskActivity;

/**
 * A scheduled SMS (EdoActionClientScheduledSMS) waits for its alarm and is then handed to the SMS
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSmsTest {

    @Test
    public void dueScheduledSmsIsSent() {
        AppRun.login("sms@example.com", "secret12");
        EdoActionClientScheduledSMS action = new EdoActionClientScheduledSMS();
        action.ctx = AppRun.launch(SmartTaskActivity.class);
        action.handler = new Handler(Looper.getMainLooper());
        action.params = new HashMap<String, Object>();
        action.params.put("smsTo", "5550123");
        action.params.put("smsText", "Running late, \"see\" you at 8");
        long due = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
        action.params.put("time", due);
        action.execute();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(due, AppRun.fireAlarm(ScheduledReceiver.class));
        assertEquals("5550123", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Running late, \"see\" you at 8", sms.getLastSentTextMessageParams().getText());

        // two numbers parted by a comma and a space: both are sent to
        action.params.put("smsTo", "5550123, 5550456");
        action.params.put("time", due + 60 * 1000L);
        action.execute();
        assertEquals(due + 60 * 1000L, AppRun.fireAlarm(ScheduledReceiver.class));
        assertEquals("5550456", sms.getLastSentTextMessageParams().getDestinationAddress());
    }
}
