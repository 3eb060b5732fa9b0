/*
 * Builds the server tab: a text line with this device's Wi-Fi address, the service port and the
 * full or trial licence label, and a switch that turns the SMS service on and off. The hosting
 * activity must be a MainActivity, because its licence flag, running check and start and stop
 * methods are all used here. The switch writes the "active" preference, which
 * RestarterBroadcastReceiver and later launches read.
 */
package com.selsaro.restforwardtosms.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsaro.restforwardtosms.MainActivity;
import com.selsaro.restforwardtosms.R;
import com.selsaro.restforwardtosms.services.SmsSendService;
import com.selsaro.restforwardtosms.utils.IPUtils;
import com.selsaro.restforwardtosms.utils.SettingsHelper;

public class ServerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_server, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        TextView address = root.findViewById(R.id.text_address);
        // The address string resource takes three format arguments in this order: IP address,
        // port, licence label.
        address.setText(getString(R.string.address, IPUtils.getIpAddress(activity), SmsSendService.port,
                getString(activity.getIsPaied() ? R.string.full : R.string.trial)));
        Switch active = root.findViewById(R.id.switch_active);
        // The initial state is set before the listener is attached, so showing a service that is
        // already running does not start it again.
        active.setChecked(activity.isServiceRunning());
        active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored before the service is started or stopped, so anything
                // that reads "active" during the change, such as RestarterBroadcastReceiver,
                // already sees the new value.
                SettingsHelper.setDefaults("active", isChecked, activity);
                if (isChecked) activity.startSmsService();
                else activity.stopSmsService();
            }
        });
        return root;
    }
}
