/*
 * Robolectric tests of the main screen and of NetworkTask. Each test launches MainActivity through
 * TestSupport and checks tabs, permissions, the address text, licence state, the upgrade button,
 * the server switch and the settings tab, reading results back through SettingsHelper and
 * Robolectric shadows. Robolectric gives each test a fresh application, so preferences set in one
 * test do not carry into another.
 */
package com.selsaro.restforwardtosms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.*;

import com.google.android.material.tabs.TabLayout;
import com.selsaro.restforwardtosms.services.SmsSendService;
import com.selsaro.restforwardtosms.utils.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String tabText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_address)).getText().toString();
    }

    @Test
    public void launchShowsTabsAndStaysInTrialWhenLicenceServerFails() throws Exception {
        MainActivity activity = TestSupport.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.SEND_SMS));
        // 8084 is SmsSendService.port; the text must show the Wi-Fi address with that port and the
        // trial label.
        assertTrue(tabText(activity).contains(IPUtils.getIpAddress(app) + ":8084") && tabText(activity).contains("Trial"));
        // The launch reports its licence check as a toast, so the test waits for one; any text
        // other than "Validated" means the check did not pass.
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertNotEquals("Validated", ShadowToast.getTextOfLatestToast());
        // Neither the activity's flag nor the stored "isPaid" may have turned true.
        assertFalse(activity.getIsPaied() || SettingsHelper.getDefaults("isPaid", false, app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void paidLaunchHidesUpgradeButton() {
        // Stored before launch so that the activity starts in paid mode.
        SettingsHelper.setDefaults("isPaid", true, app);
        MainActivity activity = TestSupport.launch();
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(tabText(activity).contains("Full"));
    }

    @Test
    public void upgradeButtonOpensRegistrationPage() {
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.fab).performClick();
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        // The upgrade link must carry this installation's id as appId and must end with the
        // appType parameter.
        assertTrue(url.contains("/register.php?appId=" + Installation.id(app) + "&") && url.endsWith("&appType=restToSms"));
    }

    @Test
    public void launchWithActiveStoredStartsService() {
        // Stored before launch, so the launch alone must request the service.
        SettingsHelper.setDefaults("active", true, app);
        TestSupport.launch();
        TestSupport.requestedService();
    }

    @Test
    public void switchStartsAndStopsForwarding() {
        Switch active = TestSupport.launch().findViewById(R.id.switch_active);
        active.performClick();
        assertTrue(SettingsHelper.getDefaults("active", false, app));
        TestSupport.requestedService();
        active.performClick();
        assertFalse(SettingsHelper.getDefaults("active", true, app));
        // Switching off must issue a stop request for SmsSendService, by which point "active" is
        // already false.
        assertEquals(SmsSendService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsTabStoresSoundAndLength() {
        MainActivity activity = TestSupport.launch();
        // The sound box starts checked because the default is true, so one click stores false.
        activity.findViewById(R.id.check_sound).performClick();
        assertFalse(SettingsHelper.getDefaults("playSound", true, app));
        EditText maxMsgLen = activity.findViewById(R.id.edit_max_len);
        assertEquals("160", maxMsgLen.getText().toString());
        // "70" is stored, and then the empty text fails to parse and leaves 70 in place.
        maxMsgLen.setText("70");
        maxMsgLen.setText("");
        assertEquals(70, SettingsHelper.getDefaults("maxMsgLen", 0, app));
    }

    @Test
    public void networkTaskHandsBodyToCallback() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("valid".getBytes());
            exchange.close();
        });
        server.start();
        // A one-element array lets the anonymous callback write a result that the test can then
        // read.
        String[] answer = new String[1];
        new NetworkTask(new NetworkCallback() {
            @Override
            public void getResponse(String result) {
                answer[0] = result;
            }

            @Override
            public void getError(String error) {
                answer[0] = "error " + error;
            }
        }, "http://127.0.0.1:" + server.getAddress().getPort() + "/", null, NetworkTask.POST_GET.GET).execute();
        // await idles the main looper, which is where onPostExecute delivers the result.
        TestSupport.await(() -> answer[0] != null);
        server.stop(0);
        assertEquals("valid", answer[0]);
    }
}
