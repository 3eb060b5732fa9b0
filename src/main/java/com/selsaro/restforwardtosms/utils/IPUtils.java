/*
 * Turns the Wi-Fi connection's IPv4 address, which is held as an int with the first octet in the
 * lowest byte, into dotted text.
 */
package com.selsaro.restforwardtosms.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class IPUtils {

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // Each shift followed by the mask takes one byte, from low to high; for example 0x0100A8C0
        // gives 192.168.0.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
