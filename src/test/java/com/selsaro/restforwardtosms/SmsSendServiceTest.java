package com.selsaro.restforwardtosms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.selsaro.restforwardtosms.services.SmsSendService;
import com.selsaro.restforwardtosms.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.net.*;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SmsSendServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    private Intent intent;
    private ServiceController<SmsSendService> service;
    private ShadowMediaPlayer player;

    @Before
    public void startFromApp() {
        // The SmsManager shadow keeps the last sent message between tests, so it is cleared first.
        sms.clearLastSentTextMessageParams();
        TestSupport.registerTone();
        // Keeps the shadow of the player the service creates, so tests can check which sound it
        // plays.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        TestSupport.launch().startSmsService();
        intent = TestSupport.requestedService();
        service = Robolectric.buildService(SmsSendService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void destroy() {
        if (service != null) service.destroy();
    }

    private String get(String query) throws Exception {
        // Sends a GET with the given query and returns the whole reply body.
        return new Scanner(new URL("http://127.0.0.1:8084/?" + query).openStream()).useDelimiter("\\A").next();
    }

    private void destroyWithActive(boolean active) {
        SettingsHelper.setDefaults("active", active, app);
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRunsInForegroundAndToastsAddress() {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("Server Running on address:" + IPUtils.getIpAddress(app) + ":8084", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFreesPortWithoutRestart() throws Exception {
        destroyWithActive(false);
        assertNull(shadowOf(app).getNextStartedService());
        // Binding the port throws if the service still holds it, so this line passes only when the
        // port was freed.
        new ServerSocket(SmsSendService.port).close();
    }

    @Test
    public void destroyedWhileActiveIsRestarted() {
        destroyWithActive(true);
        TestSupport.requestedService();
    }

    @Test
    public void forwardSendsSmsPlaysToneAndCounts() throws Exception {
        assertTrue(get("phone=+15550100&msg=hello").contains("OK: +15550100"));
        // The toast carries the running send count in brackets, which is 1 for this first message.
        TestSupport.await(() -> "[1] Sent To +15550100".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", sms.getLastSentTextMessageParams().getText());
        assertEquals(R.raw.dilin, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1, SettingsHelper.getDefaults("smsCount", 0, app));
    }

    @Test
    public void longMessageIsSplit() throws Exception {
        // With a limit of 10, the 25-character message splits into "aaaaaaaaaa", "bbbbbbbbbb" and
        // "ccccc": three sends, the last of them "ccccc".
        SettingsHelper.setDefaults("maxMsgLen", 10, app);
        get("phone=+15550100&msg=aaaaaaaaaabbbbbbbbbbccccc");
        TestSupport.await(() -> service.get().sendCounter.get() == 3);
        TestSupport.await(() -> "ccccc".equals(sms.getLastSentTextMessageParams().getText()));
        // When called directly with an empty number, the send must end in the failure toast, with
        // nothing after "to ".
        service.get().sendSMS("", "aaaaaaaaaab", 10);
        TestSupport.await(() -> "Failed to send to ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void badRequestsSendNothing() throws Exception {
        // Numbers without a leading + are refused, and an empty msg counts as missing.
        assertTrue(get("phone=15550100&msg=hello").contains("MUST START WITH +"));
        assertTrue(get("phone=+15550100&msg=").contains("MISSING"));
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(0, SettingsHelper.getDefaults("smsCount", 0, app));
    }

    @Test
    public void trialLimitNeedsUpgrade() throws Exception {
        // With 76 sends already counted, the trial refuses the next request.
        SettingsHelper.setDefaults("smsCount", 76, app);
        assertTrue(get("phone=+15550100&msg=hello").contains("UPGRADE NEEDED"));
        TestSupport.await(() -> "MSG Ignored, must upgrade App".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(sms.getLastSentTextMessageParams());

        // The service is rebuilt from the same intent after "isPaid" is set, so a fresh instance
        // sees the paid state and the same request now succeeds.
        service.destroy();
        SettingsHelper.setDefaults("isPaid", true, app);
        service = Robolectric.buildService(SmsSendService.class, intent).create().startCommand(0, 1);
        assertTrue(get("phone=+15550100&msg=hello").contains("OK: "));
        TestSupport.await(() -> sms.getLastSentTextMessageParams() != null);
    }
}
