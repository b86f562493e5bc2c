/*
 * Shows three alarm settings as checkboxes, each loaded from PrefsStore when the screen opens and
 * written back through its matching setter on every toggle; the back button closes the screen.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;

/**
 * The alarm alert, sound and vibration settings that Login stores from "warnStr" and
 * NotificationHelper reads. Each change is stored at once.
 */
public class AlarmSet extends Activity implements OnClickListener, CompoundButton.OnCheckedChangeListener {

	private CheckBox alarmAlert;
	private CheckBox alertSound;
	private CheckBox alertVibration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);
		findViewById(R.id.button_back).setOnClickListener(this);

		alarmAlert = (CheckBox) findViewById(R.id.cb_alarm_alert);
		alertSound = (CheckBox) findViewById(R.id.cb_alert_sound);
		alertVibration = (CheckBox) findViewById(R.id.cb_alert_vibration);
		alarmAlert.setChecked(PrefsStore.getInstance(this).isAlarmAlert());
		alertSound.setChecked(PrefsStore.getInstance(this).isAlertSound());
		alertVibration.setChecked(PrefsStore.getInstance(this).isAlertVibration());
		// Listeners are attached only after the initial setChecked calls, so loading the stored
		// values does not fire onCheckedChanged and write them straight back.
		alarmAlert.setOnCheckedChangeListener(this);
		alertSound.setOnCheckedChangeListener(this);
		alertVibration.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button == alarmAlert) {
			PrefsStore.getInstance(this).setAlarmAlert(checked);
		} else if (button == alertSound) {
			PrefsStore.getInstance(this).setAlertSound(checked);
		} else if (button == alertVibration) {
			PrefsStore.getInstance(this).setAlertVibration(checked);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any other id falls through the
		// switch with no effect.
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}
}
