/*
 * Fills four labels for the selected device: name, serial, model and status. Starting values come
 * from PrefsStore, with an empty status. If the app-wide device array holds an entry whose id
 * matches the selected device, that entry's fields replace the starting values, and its status
 * string is turned into a label by statusText.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.fw.bw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 设备信息: the selected device as the app holds it; no server call.
public class DeviceInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		PrefsStore prefs = PrefsStore.getInstance(this);
		String name = prefs.getSelectedDeviceName();
		String sn = prefs.getDeviceSn();
		// The model is stored as a number, so it is turned into text to share the String slot that
		// the device entry can overwrite.
		String model = String.valueOf(prefs.getSelectedDeviceModel());
		String status = "";

		// The stored device list entry of the selected device, when the list holds it.
		JSONArray devices = Application.getDeviceArray();
		if (devices != null) {
			for (int i = 0; i < devices.length(); i++) {
				try {
					JSONObject device = devices.getJSONObject(i);
					// Entries for other devices are skipped, and the break below ends the scan at
					// the first match.
					if (device.getInt("id") != prefs.getSelectedDevice()) {
						continue;
					}
					if (device.has("name")) {
						name = device.getString("name");
					}
					if (device.has("sn")) {
						sn = device.getString("sn");
					}
					if (device.has("model")) {
						model = device.getString("model");
					}
					if (device.has("status")) {
						status = statusText(device.getString("status"));
					}
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		((TextView) findViewById(R.id.textView_deviceinfo_name)).setText(name);
		((TextView) findViewById(R.id.textView_deviceinfo_sn)).setText(sn);
		((TextView) findViewById(R.id.textView_deviceinfo_model)).setText(model);
		((TextView) findViewById(R.id.textView_deviceinfo_status)).setText(status);
	}

	/**
	 * "code" or "code-text": the label of the code (0 not enabled, 1 moving, 2 stationary,
	 * 3 offline, 4 arrears) followed by the text after the first "-".
	 */
	private String statusText(String status) {
		// Without a dash, the whole string is the code and there is no extra text.
		String code = status;
		String text = "";
		int dash = status.indexOf("-");
		if (dash >= 0) {
			code = status.substring(0, dash);
			text = status.substring(dash + 1);
		}
		String label = "";
		if (code.equals("0")) {
			label = getString(R.string.notenabled);
		} else if (code.equals("1")) {
			label = getString(R.string.movement);
		} else if (code.equals("2")) {
			label = getString(R.string.stationary);
		} else if (code.equals("3")) {
			label = getString(R.string.offline);
		} else if (code.equals("4")) {
			label = getString(R.string.arrears);
		}
		// Example: "1-12km/h" gives code "1" and text "12km/h", so the result is the moving label,
		// a space, then "12km/h". "3" returns the offline label alone. An unknown code such as
		// "9-x" returns only "x".
		if (label.length() > 0 && text.length() > 0) {
			return label + " " + text;
		}
		return label + text;
	}
}
