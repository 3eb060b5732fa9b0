/*
 * Settings tab that shows and saves two preferences: whether to play a sound (default true) and
 * the maximum message length (default MAX_MSG_LENGTH_DEFAULT). Each widget is filled from the
 * stored value first and only then gets this fragment as its listener, so filling it writes
 * nothing back. Every change is saved at once, with no separate save step.
 */
package com.selsaro.restforwardtosms.ui.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.selsaro.restforwardtosms.R;
import com.selsaro.restforwardtosms.utils.SettingsHelper;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        CheckBox playSound = root.findViewById(R.id.check_sound);
        playSound.setChecked(SettingsHelper.getDefaults("playSound", true, getContext()));
        playSound.setOnCheckedChangeListener(this);
        EditText maxMsgLen = root.findViewById(R.id.edit_max_len);
        maxMsgLen.setText(String.valueOf(SettingsHelper.getDefaults("maxMsgLen", SettingsHelper.MAX_MSG_LENGTH_DEFAULT, getContext())));
        maxMsgLen.addTextChangedListener(this);
        return root;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.setDefaults("playSound", isChecked, getContext());
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // A value is stored on every keystroke, so typing 70 stores 7 and then 70. A number
            // outside int range, such as 99999999999, also ends up in the catch below.
            SettingsHelper.setDefaults("maxMsgLen", Integer.parseInt(s.toString()), getContext());
        } catch (NumberFormatException e) {
            //EMPTY OR NOT A NUMBER: THE STORED LENGTH STAYS
        }
    }

    /**
     * Only afterTextChanged is used, because it sees the complete edited text.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
