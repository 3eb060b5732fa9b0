/*
 * Restarts SmsSendService when a broadcast arrives. It does so only while the stored "active"
 * preference is true, so a server the user switched off stays off.
 */
package com.selsaro.restforwardtosms.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selsaro.restforwardtosms.utils.SettingsHelper;

public class RestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SettingsHelper.getDefaults("active", false, context)) return;
        // From Android O onward a background app must use startForegroundService, which obliges
        // the service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, SmsSendService.class));
        } else {
            context.startService(new Intent(context, SmsSendService.class));
        }
    }
}
