/*
 * Lists the selected device's geofences and opens DeviceZonePoint to add or edit one. loadZones
 * posts GetGeofence on create, and again whenever DeviceZonePoint returns result code 1.
 * onResponse replaces the zones list from the reply and tells the adapter to redraw. Row positions
 * index straight into zones, which is the list the adapter reads.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected device's fences from GetGeofence. "Add" opens DeviceZonePoint for a new fence, a row
 * opens it for that fence; a result of 1 (saved) reloads the list.
 */
public class DeviceZone extends Activity implements OnClickListener, ResponseListener {

	/**
	 * Each element is one fence object from the reply's "arr". Rows read name and radius; taps
	 * read id, name, lat, lng and radius.
	 */
	private List<JSONObject> zones = new LinkedList<JSONObject>();
	private ZoneAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_add).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ZoneAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject zone = zones.get(position);
					// An existing fence is passed as strings together with New=false. If any of
					// the five keys is missing, getString throws and nothing opens.
					Intent intent = new Intent(DeviceZone.this, DeviceZonePoint.class);
					intent.putExtra("New", false);
					intent.putExtra("id", zone.getString("id"));
					intent.putExtra("name", zone.getString("name"));
					intent.putExtra("lat", zone.getString("lat"));
					intent.putExtra("lng", zone.getString("lng"));
					intent.putExtra("radius", zone.getString("radius"));
					startActivityForResult(intent, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		loadZones();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_add:
			// Started without extras, unlike a row tap, which passes New=false and the fence's
			// fields.
			startActivityForResult(new Intent(this, DeviceZonePoint.class), 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the user backing out, keeps the list as it is.
		if (resultCode == 1) {
			loadZones();
		}
	}

	private void loadZones() {
		ServerRequest request = new ServerRequest(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Same UserID rule as SaveGeofence: the user id for login type 0, else -1.
		if (PrefsStore.getInstance(this).getLoginType() == 0) {
			params.put("UserID", PrefsStore.getInstance(this).getUserId());
		} else {
			params.put("UserID", -1);
		}
		params.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
		// Fences are requested for the Baidu map type regardless of the stored map type setting.
		params.put("MapType", "Baidu");
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int code, String response) {
		try {
			JSONObject root = new JSONObject(response);
			int state = root.getInt("state");
			// Cleared before the state is checked, so an error or a no-result reply shows an empty
			// list rather than stale fences.
			zones.clear();
			if (state == 0) {
				JSONArray array = root.getJSONArray("arr");
				for (int i = 0; i < array.length(); i++) {
					zones.add(array.getJSONObject(i));
				}
			} else if (state == 2002) {
				// State 2002 means no fences were found; any other non-zero state is reported as a
				// load error.
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class ZoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return zones.size();
		}

		@Override
		public Object getItem(int position) {
			return zones.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated anew; convertView is not reused.
			View row = LayoutInflater.from(DeviceZone.this).inflate(R.layout.devicezone_item, parent, false);
			// Name and radius use optString, so a missing key shows as empty text instead of
			// throwing; the radius is shown as the localized label, a space, the value and " m".
			JSONObject zone = zones.get(position);
			((TextView) row.findViewById(R.id.tv_name)).setText(zone.optString("name"));
			((TextView) row.findViewById(R.id.textView_radius)).setText(
					getResources().getString(R.string.radius) + " " + zone.optString("radius") + " m");
			return row;
		}
	}
}
