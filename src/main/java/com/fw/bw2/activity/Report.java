/*
 * Reports one day's mileage, stop count, total stop time and top speed for the selected device.
 * loadReport formats the chosen day, clears the labels and asks GetDevicesHistory for that day's
 * points from 00:00:00 to 23:59:59. onResponse walks the points in reply order, summing leg
 * distances, counting stop points and keeping the highest speed, then formats the results. Picking
 * a date in the dialog changes the day and reloads the report.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.DistanceCalculator;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 设备报表: one day's mileage, stops and top speed, computed from the device's track.
public class Report extends Activity implements ResponseListener {

	private Button dateButton;
	private TextView mileageTextView;
	private TextView stopsTextView;
	private TextView stopTimeTextView;
	private TextView topSpeedTextView;

	/**
	 * The day being reported, today until the user picks another.
	 */
	private Calendar day = Calendar.getInstance();

	/**
	 * Slash-separated year, month and day. The same text is shown on the date button and used as
	 * the prefix of both query times.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mileageTextView = (TextView) findViewById(R.id.textView_report_mileage);
		stopsTextView = (TextView) findViewById(R.id.textView_report_stops);
		stopTimeTextView = (TextView) findViewById(R.id.textView_report_stop_time);
		topSpeedTextView = (TextView) findViewById(R.id.textView_report_top_speed);
		dateButton = (Button) findViewById(R.id.button_report_date);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(Report.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only the date fields change; the time of day left in the Calendar does
						// not matter, because only the date is formatted.
						day.set(Calendar.YEAR, year);
						day.set(Calendar.MONTH, monthOfYear);
						day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						loadReport();
					}
				}, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
						day.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		loadReport();
	}

	/**
	 * The same GetDevicesHistory query DeviceHistory sends, for the whole day.
	 */
	private void loadReport() {
		String date = dateFormat.format(day.getTime());
		dateButton.setText(date);
		// The labels are cleared first, so a failed or empty reply leaves them blank rather than
		// showing the previous day's figures.
		showReport("", "", "", "");
		ServerRequest request = new ServerRequest(Report.this, 0, true, "GetDevicesHistory", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", PrefsStore.getInstance(Report.this).getSelectedDevice());
		params.put("StartTime", date + " 00:00:00");
		params.put("EndTime", date + " 23:59:59");
		params.put("TimeZones", PrefsStore.getInstance(Report.this).getTimeZone());
		params.put("ShowLBS", 1);
		params.put("MapType", PrefsStore.getInstance(Report.this).getMapType() == 1 ? "Google" : "Baidu");
		// Up to 10000 points are requested for the day; the report covers only the points that
		// come back.
		params.put("SelectCount", 10000);
		request.setResponseListener(Report.this);
		request.execute(params);
	}

	private void showReport(String mileage, String stops, String stopTime, String topSpeed) {
		mileageTextView.setText(mileage);
		stopsTextView.setText(stops);
		stopTimeTextView.setText(stopTime);
		topSpeedTextView.setText(topSpeed);
	}

	@Override
	public void onResponse(String url, int code, String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONArray points = null;
			// A non-zero state leaves points null, and it is reported the same way as a day with
			// no points.
			if (json.getInt("state") == 0) {
				points = json.getJSONArray("devices");
			}
			if (points == null || points.length() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				return;
			}
			// Mileage is the sum of the legs between consecutive points, in metres.
			double mileage = 0;
			double topSpeed = 0;
			int stops = 0;
			int stopMinutes = 0;
			// The previous point's position. The i > 0 check skips the first point, which has no
			// leg before it.
			double lastLat = 0, lastLng = 0;
			for (int i = 0; i < points.length(); i++) {
				JSONObject point = points.getJSONObject(i);
				double lat = Double.parseDouble(point.getString("lat"));
				double lng = Double.parseDouble(point.getString("lng"));
				if (i > 0) {
					mileage += DistanceCalculator.getDistance(lat, lng, lastLat, lastLng);
				}
				lastLat = lat;
				lastLng = lng;
				double speed = Double.parseDouble(point.getString("s"));
				if (speed > topSpeed) {
					topSpeed = speed;
				}
				// Each point flagged stop=1 counts as one stop and adds its "stm" value as minutes
				// of stopping.
				if (point.getInt("stop") == 1) {
					stops++;
					stopMinutes += Integer.parseInt(point.getString("stm"));
				}
			}
			DecimalFormat df = new DecimalFormat("0.00");
			String distance;
			// Example: 2345.6 m shows as "2.35km" and 850 m as "850.00m". Exactly 1000 m still
			// shows in metres, because the test is strictly greater.
			if (mileage > 1000) {
				distance = df.format(mileage / 1000.0) + "km";
			} else {
				distance = df.format(mileage) + "m";
			}
			String stopTime;
			// Example: 135 minutes shows as 2 with the hour label, then 15 with the minute label;
			// 45 minutes shows as minutes only.
			if (stopMinutes >= 60) {
				stopTime = (stopMinutes / 60) + getString(R.string.hour) + " "
						+ (stopMinutes % 60) + getString(R.string.minute);
			} else {
				stopTime = stopMinutes + getString(R.string.minute);
			}
			showReport(distance, String.valueOf(stops), stopTime,
					new DecimalFormat("0.0").format(topSpeed) + "km/h");
		} catch (JSONException e) {
			// A reply that is not JSON, or a point missing a key, is logged, and the labels stay
			// blank from loadReport.
			e.printStackTrace();
		}
	}
}
