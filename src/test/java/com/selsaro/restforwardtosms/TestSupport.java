/*
 * Shared helpers for the Robolectric tests: launching MainActivity, waiting for asynchronous
 * results, taking the next service start request, and registering the notification tone with the
 * media player shadow. Much of the app's work is posted to the main looper, which Robolectric runs
 * only when it is idled, so launch and await both idle it.
 */
package com.selsaro.restforwardtosms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selsaro.restforwardtosms.services.SmsSendService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

public class TestSupport {

    public static MainActivity launch() {
        // setup drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 500 tries 10 ms apart, about five seconds in all, idling the main looper
        // each time so that toasts and AsyncTask results posted to it run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition that is still false at the end fails the test.
        assertTrue(condition.getAsBoolean());
    }

    public static Intent requestedService() {
        // Takes the next start request; if there is none, this returns null and the next line
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmsSendService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * ShadowMediaPlayer accepts only sources it knows, so the tone resource is registered with a
     * 200 ms duration and no preparation delay before any service plays it.
     */
    public static void registerTone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.selsaro.restforwardtosms/" + R.raw.dilin),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }
}
