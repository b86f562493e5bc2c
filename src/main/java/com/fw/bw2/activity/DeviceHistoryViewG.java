/*
 * Replays a device's recorded track on a Google map. Once the map fragment reports ready, track
 * JSON handed over through PrefsStore is parsed into DeviceInfo points. It is drawn as a polyline
 * with fixed start, end and stop markers, and each point gets a running distance. The play seek
 * bar's progress is the single index into those points, and every progress change goes through
 * showPoint, which moves one roaming marker and the camera. Playback is a background thread
 * posting messages to a Handler that advances the seek bar; unchecking the play box or pausing
 * interrupts it.
 */
package com.fw.bw2.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fw.bw2.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.DistanceCalculator;
import com.fw.gps.util.PrefsStore;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHistoryViewG extends FragmentActivity implements
		OnCameraChangeListener, OnMarkerClickListener {

	private GoogleMap map;
	/**
	 * Parallel to points by index; only stop points and the first and last points get a marker,
	 * other slots stay null.
	 */
	private Marker[] markers;// 固定点
	/**
	 * Created on the first showPoint and then moved and re-iconed for every later index.
	 */
	private Marker currentMarker;// 当前点
	private ImageButton backButton;
	private CheckBox playCheckBox;
	private SeekBar playSeekBar;
	private SeekBar speedSeekBar;
	private List<DeviceInfo> points;
	private Polyline routeLine;
	/**
	 * Stays true until the first showPoint zooms to level 15; loadTrack also checks it to show
	 * point 0 explicitly.
	 */
	private boolean initialZoom = true;
	private Thread playThread = null;
	private View markerView;

	/**
	 * Each message moves playback one step; on reaching the end it unchecks the play box, whose
	 * listener then stops the thread. Messages still queued after unchecking are ignored by the
	 * isChecked test.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() < playSeekBar.getMax()) {
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		points = new LinkedList<DeviceInfo>();

		setContentView(R.layout.devicehistoryviewg);

		backButton = (ImageButton) findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);
		// Starting from the end rewinds to 0 first; the seek bar is disabled while playing so only
		// the handler moves it.
		playCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() >= playSeekBar.getMax()) {
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
					startPlayback();
				} else {
					playSeekBar.setEnabled(true);
					stopPlayback();
				}
			}
		});

		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);

		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// User drags, handler steps and marker taps all reach showPoint through this
				// callback.
				showPoint(progress);
			}
		});

		CheckBox chbMapType = (CheckBox) findViewById(R.id.checkBox_maptype);
		chbMapType
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						CheckBox chbMapType = (CheckBox) DeviceHistoryViewG.this
								.findViewById(R.id.checkBox_maptype);
						if (chbMapType.isChecked()) {
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				});

		// Track loading waits for the asynchronous map callback, because drawing needs the map.
		setupMap();
	}

	/**
	 * Expects "state" 0 with a "devices" array. Coordinates and speed arrive as strings and are
	 * parsed to doubles. "c" goes into address and is later parsed as an int for course icon and
	 * text. "stop" equal to 1 marks a stop point in alarmEnabled.
	 */
	private void loadTrack(String str) {
		try {
			JSONObject json;
			JSONArray array;
			json = new JSONObject(str);

			points.clear();

			int iStat = json.getInt("state");
			if (iStat == 0) {
				array = json.getJSONArray("devices");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject item = array.getJSONObject(i);
					DeviceInfo deviceInfo = new DeviceInfo();
					// Every point carries the currently selected device type and name from
					// PrefsStore.
					deviceInfo.deviceType = PrefsStore.getInstance(this).getSelectedDevice();
					deviceInfo.deviceName = PrefsStore.getInstance(this).getSelectedDeviceName();
					
					deviceInfo.sn = item.getString("pt");
					deviceInfo.longitude = Double.parseDouble(item
							.getString("lng"));
					deviceInfo.latitude = Double.parseDouble(item
							.getString("lat"));
					deviceInfo.address = item.getString("c");
					deviceInfo.speed = Double.parseDouble(item.getString("s"));
					deviceInfo.alarmEnabled = item.getInt("stop") == 1;
					deviceInfo.satellites = item.getInt("g");
					deviceInfo.updateTime = item.getString("stm");

					// Stop points get course 2 and moving points course 1; showPoint passes this
					// with address to CourseHelper to pick the icon.
					if (deviceInfo.alarmEnabled)
						deviceInfo.course = 2;
					else
						deviceInfo.course = 1;

					points.add(deviceInfo);
				}
			}
			// A non-zero state and an empty array both end here.
			if (points.size() == 0) {
				Toast.makeText(DeviceHistoryViewG.this, R.string.no_result,
						3000).show();
				finish();
			} else {
				// Sized before addMarkers fills it, so slot i always belongs to point i.
				markers = new Marker[points.size()];
				drawRoute();
				addMarkers();
				computeDistances();
				playSeekBar.setProgress(0);
				playSeekBar.setMax(points.size() - 1);
				// Progress already at 0 and a max left at 100 (101 points) report no change; then the
				// first point is shown here.
				if (initialZoom)
					showPoint(0);
			}
		} catch (Exception e) {
			// Track text that is missing (already cleared) or malformed closes the screen too.
			e.printStackTrace();
			Toast.makeText(DeviceHistoryViewG.this, R.string.no_result, 3000).show();
			finish();
		}
	}

	private void setupMap() {
		if (this.map == null) {
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);

			fragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(final GoogleMap googleMap) {
					DeviceHistoryViewG.this.map = googleMap;
					if (DeviceHistoryViewG.this.map != null) {
						configureMap();
						loadTrack(PrefsStore.getInstance(DeviceHistoryViewG.this).sharedText);
						// The shared text is consumed once; a later map callback would load null
						// and close the screen through the catch.
						PrefsStore.getInstance(DeviceHistoryViewG.this).sharedText = null;
					}
				}

			});
		}
	}

	/**
	 * The adapter routes every info window through describePoint or the marker title.
	 */
	private void configureMap() {
		map.setInfoWindowAdapter(new PointInfoAdapter());

		map.getUiSettings().setMyLocationButtonEnabled(false);

		this.map.setOnCameraChangeListener(this);
		this.map.getUiSettings().setZoomControlsEnabled(true);
		this.map.setOnMarkerClickListener(this);
	}

	@Override
	protected void onPause() {
		// Unchecking fires the play listener, which stops the thread, so the check below normally
		// finds null.
		playCheckBox.setChecked(false);
		if (playThread != null)
			playThread.interrupt();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Delay is 1500 ms when the next point is a stop point, else 2^((100 − speed progress)/100 ×
	 * 5) × 20 ms. Speed progress 100 gives 20 ms, 50 gives about 113 ms, 0 gives 640 ms. The loop
	 * ends only when the thread is interrupted.
	 */
	private void startPlayback() {
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						long speed;
						if (points.size() > playSeekBar.getProgress() + 1
								&& points.get(playSeekBar.getProgress() + 1).alarmEnabled)
							speed = 1500;
						else {
							double speedScale = (double) (100 - speedSeekBar
									.getProgress()) / 100 * 5;
							speed = (long) (Math.pow(2, speedScale) * 20);
						}

						playHandler.sendEmptyMessage(0);
						// The message is posted before sleeping, so the first step happens at
						// once. An interrupt arriving outside sleep still makes the next sleep
						// throw.
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		playThread.start();
	}

	private void stopPlayback() {
		if (playThread != null)
			playThread.interrupt();
		playThread = null;
	}

	/**
	 * The stop check comes first, so a first or last point that is a stop point gets the mid-point
	 * icon. Titles "Point:<index>" let taps and info windows map back to the index.
	 */
	private void addMarkers() {
		for (int i = 0; i < points.size(); ++i) {
			if (points.get(i).alarmEnabled) {
				MarkerOptions markerOptions = new MarkerOptions()
						.position(
								new LatLng(points.get(i).latitude, points
										.get(i).longitude))
						.flat(true)
						.title("Point:" + i)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.midd_point));
				markers[i] = map.addMarker(markerOptions);
			} else {
				if (i == 0) {
					LatLng locLatLng = new LatLng(points.get(0).latitude,
							points.get(0).longitude);
					MarkerOptions startMarkerOpt = new MarkerOptions()
							.position(locLatLng)
							.flat(true)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.start_point));
					if (markers[0] != null)
						markers[0].remove();
					markers[0] = map.addMarker(startMarkerOpt);
					markers[0].setTitle("Point:" + i);
				} else if (i == points.size() - 1) {
					LatLng locLatLng = new LatLng(
							points.get(points.size() - 1).latitude, points.get(
									points.size() - 1).longitude);
					MarkerOptions endMarkerOpt = new MarkerOptions()
							.position(locLatLng)
							.flat(true)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.end_point));
					if (markers[points.size() - 1] != null)
						markers[points.size() - 1].remove();
					markers[points.size() - 1] = map.addMarker(endMarkerOpt);
					markers[points.size() - 1].setTitle("Point:" + i);
				}
			}
		}
	}

	/**
	 * Each point's mileage is the previous one's plus the leg to it. describePoint treats it as
	 * metres: legs of 400 and 700 give point 2 a mileage of 1100, shown as "1.10km".
	 */
	private void computeDistances() {
		// cumulative distance from the first point
		if (points.size() > 0) {
			points.get(0).mileage = 0;
			for (int i = 1; i < points.size(); i++) {
				double dis = DistanceCalculator.getDistance(
						points.get(i).latitude, points.get(i).longitude,
						points.get(i - 1).latitude, points.get(i - 1).longitude);

				points.get(i).mileage = dis + points.get(i - 1).mileage;
			}
		}
	}

	private void showPoint(int idx) {
			// Out-of-range indexes are ignored, so a progress change before points load does
			// nothing.
			if (points.size() <= 0 || idx < 0
					|| idx >= points.size()) {
				return;
			}

			LatLng locLatLng = new LatLng(points.get(idx).latitude,
					points.get(idx).longitude);
			Drawable dr = getResources().getDrawable(
					CourseHelper.getCourseIconRes(
							Integer.parseInt(points.get(idx).address),
							points.get(idx).course));
			// A fresh view is inflated each call and rendered to a bitmap for the marker icon.
			markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);

			TextView txtTitle = (TextView) markerView
					.findViewById(R.id.textView_map_item);
			ImageView img = (ImageView) markerView
					.findViewById(R.id.imageView_map_item);
			img.setImageDrawable(dr);

			txtTitle.setText(points.get(idx).deviceName);
			txtTitle.setVisibility(View.GONE);// 設置標題不顯示
			markerView.setTag(idx);

			String description = describePoint(idx);

			Bitmap bmp = viewToBitmap(markerView);

			if (currentMarker == null) {
				// Horizontal anchor is half the icon's width over the bitmap width, so the icon
				// centre sits on the position: a 40 px icon in a 200 px bitmap gives 0.1.
				currentMarker = map.addMarker(new MarkerOptions()
						.position(locLatLng)
						.title(description)
						.icon(BitmapDescriptorFactory.fromBitmap(bmp))
						.anchor((float) dr.getIntrinsicWidth() / 2 / bmp.getWidth(), 0.5f)
						.infoWindowAnchor((float) dr.getIntrinsicWidth() / 2 / bmp.getWidth(), 0.0f));
				currentMarker.setSnippet("-1");
			} else {
				currentMarker.setPosition(locLatLng);
				currentMarker.setTitle(description);
				currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
			}

			// Only the first shown point zooms; later ones only pan, keeping any zoom the user
			// chose.
			if (initialZoom) {
				initialZoom = false;
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLng, 15));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLng(locLatLng));
			}
			
			// These indexes already have a fixed marker, so the roaming one is hidden and the
			// fixed marker's info window opens instead.
			if (idx == 0 || idx == points.size() - 1
					|| points.get(idx).alarmEnabled) {
				currentMarker.setVisible(false);
				currentMarker.hideInfoWindow();
				markers[idx].showInfoWindow();
			} else {
				currentMarker.setVisible(true);
				currentMarker.showInfoWindow();
			}
	}

	private String describePoint(int idx) {
		String locString = "";
		// Codes 3 and any other unlisted value leave the positioning label empty.
		switch (points.get(idx).satellites) {
		case 0:
			locString = "LBS";
			break;
		case 1:
			locString = getResources().getString(R.string.GPS);
			break;
		case 2:
			locString = "WIFI";
			break;
		case 4:
			locString = "北斗";
			break;
		case 5:
			locString = "GLONASS";
			break;
		}

		String description = points.get(idx).deviceName + " " + locString
				+ "\n" + points.get(idx).sn;

		DecimalFormat df = new DecimalFormat("0.00");
		String km = "";
		// Exactly 1000 stays in metres as "1000.00m".
		if (points.get(idx).mileage > 1000) {
			km = df.format(points.get(idx).mileage / 1000) + "km";
		} else {
			km = df.format(points.get(idx).mileage) + "m";
		}
		description = description + "\n" + getString(R.string.mileage) + ":"
				+ km;
		if (points.get(idx).alarmEnabled) {
			// updateTime is taken as minutes: 1530 gives day 1, hour (1530 − 1440)/60 = 1, minute
			// 30. Hours also print as 0 when there is a day part.
			int day = Integer.parseInt(points.get(idx).updateTime) / 1440;
			int hour = ((Integer.parseInt(points.get(idx).updateTime))
					- (day * 24 * 60)) / 60;
			int minute = Integer.parseInt(points.get(idx).updateTime)
					- (day * 24 * 60) - (hour * 60);
			description = description
					+ "\n"
					+ getResources().getString(R.string.parkingTime)
					+ ":"
					+ (day > 0 ? day + getResources().getString(R.string.day)
							: "")
					+ (hour > 0 || day > 0 ? hour
							+ getResources().getString(R.string.hour) : "")
					+ minute + getResources().getString(R.string.minute);
		} else {
			description = description
					+ "\n"
					+ getResources().getString(R.string.speed)
					+ ":"
					+ points.get(idx).speed
					+ "Km/h  "
					+ getResources().getString(R.string.course)
					+ ":"
					+ getResources().getString(
							CourseHelper.getCourseStringRes(Integer
									.parseInt(points.get(idx).address)));
		}

		return description;
	}

	/**
	 * The old polyline is only hidden, not removed, before a new one is added; with fewer than two
	 * points nothing is drawn.
	 */
	public void drawRoute() {
		if (routeLine != null) {
			routeLine.setVisible(false);
		}

		if (points.size() < 2) {
			return;
		}

		int color = Color.rgb(0, 255, 0x33);

		PolylineOptions routeLineOpt = new PolylineOptions();
		for (int i = 0; i < points.size(); ++i) {
			routeLineOpt.add(new LatLng(points.get(i).latitude,
					points.get(i).longitude));
		}
		routeLine = map.addPolyline(routeLineOpt.color(color).width(5));

	}

	/**
	 * Measuring with UNSPECIFIED lets the view take its natural size. The view is never attached
	 * to a window, so measure and layout are needed before the drawing cache holds a bitmap.
	 */
	public static Bitmap viewToBitmap(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Reopens the roaming marker's info window after every camera move.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (currentMarker != null) {
			currentMarker.showInfoWindow();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Fixed markers jump playback to their index, and onProgressChanged then shows it. The
		// roaming marker's title is its description, so a tap on it toggles its window. Returning
		// true skips the map's default tap handling.
		if (marker.getTitle().length() > 6
				&& marker.getTitle().substring(0, 6).equals("Point:")) {
			playSeekBar.setProgress(Integer.parseInt(marker
					.getTitle()
					.substring(6, marker.getTitle().length())));
			return true;
		} else {
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			} else {
				marker.showInfoWindow();
			}

			return true;
		}
	}

	/**
	 * A single inflated view is reused for every marker. getInfoWindow never returns null, so the
	 * map uses that view for the whole window and does not ask getInfoContents.
	 */
	class PointInfoAdapter implements InfoWindowAdapter {

		private final View popupView = getLayoutInflater().inflate(
				R.layout.pop_view, null);

		@Override
		public View getInfoWindow(Marker marker) {
			fillContents(marker, popupView);
			return popupView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			fillContents(marker, popupView);
			return popupView;
		}

		private void fillContents(Marker marker, View view) {
			TextView m = (TextView) view.findViewById(R.id.textcache);
			// Fixed markers rebuild their text from the index; the roaming marker's title already
			// holds the full description.
			if (marker.getTitle().length() > 6
					&& marker.getTitle().substring(0, 6).equals("Point:")) {
				m.setText(describePoint(Integer.parseInt(marker
						.getTitle()
						.substring(6, marker.getTitle().length()))));
			} else {
				m.setText(marker.getTitle());
			}
		}
	}
}
