/*
 * Runs the whole app under Robolectric for a set time so it can act as a live host. It launches
 * MainActivity, flips the server switch, and then keeps the emulated main thread turning while
 * printing every new toast and sent SMS. Robolectric does not run services by itself, so each
 * start request the app makes is picked up here and built into a real SmsSendService.
 */
package com.selsaro.restforwardtosms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.selsaro.restforwardtosms.services.SmsSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The host's part, as a phone does it: mvn -q test -Dtest=AppHost -Dapp.seconds=120 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TestSupport.registerTone();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.switch_active).performClick();
        SmsSendService service = null;
        int toasts = 0;
        // Polls every 50 ms until app.seconds have passed, with 60 seconds as the default.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60); System.currentTimeMillis() < end; Thread.sleep(50)) {
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            // A new start request, such as a restart, replaces the service instance kept for the
            // final onDestroy.
            if (started != null) service = Robolectric.buildService(SmsSendService.class, started).create().startCommand(0, 1).get();
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            // Remembering the toast count prevents the same latest toast from being printed on
            // every pass.
            toasts = ShadowToast.shownToastCount();
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null) {
                System.out.println("SMS to " + sent.getDestinationAddress() + ": " + sent.getText());
                // Cleared so that each message is printed only once.
                sms.clearLastSentTextMessageParams();
            }
        }
        // Destroying the last instance lets the service release what it holds, such as its port.
        if (service != null) service.onDestroy();
    }
}
