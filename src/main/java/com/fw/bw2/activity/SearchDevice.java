/*
 * Searches the app-wide cached device list by name and lets the user pick a match. search refills
 * devices with the entries whose name contains the trimmed text, then refreshes the adapter.
 * Tapping a row hands that entry to selectDevice, which writes it to PrefsStore. It then either
 * keeps the screen open or returns the device id with RESULT_OK. The adapter highlights the row of
 * whichever device is currently selected.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds devices of the account's cached device list whose name holds the typed text (case is
 * ignored). Picking one selects it as a row tap in DeviceList does.
 */
public class SearchDevice extends Activity implements OnClickListener {
	private EditText searchInput;
	private ListView listView;
	/**
	 * The current matches, in the cached list's order; row positions index into this list.
	 */
	private List<JSONObject> devices = new LinkedList<JSONObject>();
	private DeviceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_device);

		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.editText_search);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new DeviceAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDevice(devices.get(position));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_search:
			search(searchInput.getText().toString().trim());
			break;
		}
	}

	private void search(String text) {
		// Cleared first, so an empty query or a missing cache gives an empty list and the
		// no-result toast.
		devices.clear();
		JSONArray array = Application.getDeviceArray();
		try {
			if (array != null && text.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject device = array.getJSONObject(i);
					// Both sides are lower-cased, so "abc" matches a device named "Car ABC-1".
					if (device.getString("name").toLowerCase().contains(text.toLowerCase()))
						devices.add(device);
				}
			}
		} catch (JSONException e) {
			// A bad entry ends the scan early, keeping the matches found so far.
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		if (devices.size() == 0)
			Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The same writes as a row tap in DeviceList. A device that is not enabled is remembered and the
	 * screen stays open; an enabled one goes back to DeviceList, which broadcasts it once Main is
	 * resumed (Main does not listen while this screen covers it).
	 */
	private void selectDevice(JSONObject device) {
		try {
			PrefsStore.getInstance(this).setSelectedDevice(device.getInt("id"));
			PrefsStore.getInstance(this).setSelectedDeviceName(device.getString("name"));
			// sendCommand is required. If it is missing, the JSONException stops the selection
			// here, after the id and name are already stored.
			PrefsStore.getInstance(this).setCommand(device.getString("sendCommand"));
			if (device.has("isXm"))
				PrefsStore.getInstance(this).setXm(device.getInt("isXm") == 1);

			int deviceStatus = 0;
			// The status is either a plain code or "code-text". For example, "2-5min" yields 2 and
			// "0" yields 0, and only code 0 keeps the screen open.
			if (device.getString("status").indexOf("-") >= 0) {
				deviceStatus = Integer.parseInt(device.getString("status").split("-")[0]);
			} else {
				deviceStatus = device.getInt("status");
			}
			if (deviceStatus == 0) {
				Toast.makeText(this, R.string.notenabled, Toast.LENGTH_LONG).show();
				// Redraws the list so the highlight moves to the newly selected row.
				adapter.notifyDataSetChanged();
			} else {
				// The caller receives the chosen id in the "deviceId" extra.
				setResult(RESULT_OK, new Intent().putExtra("deviceId", device.getInt("id")));
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entry; the click listener reads devices directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse DeviceList's row layout and are inflated anew each time.
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.devicelist_item, parent, false);
			TextView nameView = (TextView) layout.findViewById(R.id.devicelist_item_textView_name);
			try {
				nameView.setText(devices.get(position).getString("name"));
				// The selected device's row is highlighted as in DeviceList.
				if (devices.get(position).getInt("id") == PrefsStore.getInstance(SearchDevice.this).getSelectedDevice())
					layout.setBackgroundColor(Color.rgb(0, 125, 255));
				else
					layout.setBackgroundColor(Color.WHITE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}
	}
}
