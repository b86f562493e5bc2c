/*
 * Shows a tracked device and the phone's own position on a Google map, and polls the server for
 * the device's latest fix to redraw its marker, address, route line and distance. A background
 * thread posts a tick each second to countdownHandler, which calls fetchTracking when the
 * countdown runs out. The reply reaches onResponse, which fills deviceInfo and posts to
 * markerHandler so the map is updated on the UI thread. The map arrives asynchronously through
 * loadMapAsync, so much of the code first tests map or the two LatLng fields for null. trackMode
 * is shared by the click, camera and location callbacks and chooses whether the camera follows the
 * user (1), the device (2) or neither (0).
 */
package com.fw.bw2.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fw.bw2.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingG extends FragmentActivity implements View.OnClickListener, ServerRequest.ResponseListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener {
	/**
	 * countdown counts the seconds to the next poll. Setting it to 1 makes the next tick fetch at
	 * once, after which it restarts from refreshInterval.
	 */
	private int deviceId = 0, refreshInterval = 15, countdown = refreshInterval;
	private CheckBox car_checkBox, person_checkBox;
	private GoogleMap map;
	/**
	 * carLocation is set from each tracking reply and myLocation from accepted own-location fixes;
	 * either stays null until its first value arrives.
	 */
	private LatLng carLocation, myLocation;
	private TextView addressText, timeoutText;
	/**
	 * These are the coordinates last sent to the geocoder. They start at 0, so a first fix at
	 * exactly 0,0 is not looked up.
	 */
	private double lastLat, lastLng;
	/**
	 * Each flag is cleared after the first marker update or the first accepted own-location fix,
	 * so the automatic camera framing runs only once per source.
	 */
	boolean firstCamera = true, firstMyLocation = true;
	private Marker carMarker;
	private View markerView;
	private Polyline routeLine;
	private Thread pollThread = null;
	/**
	 * 0 leaves the camera free, 1 keeps it on myLocation and 2 keeps it on carLocation. The two
	 * check boxes and the fit button set it.
	 */
	private int trackMode = 0;
	int model;// 设备型号
	/**
	 * Runs on the thread that created the activity, so the countdown and its label are only
	 * changed there, even though ticks come from pollThread and from the refresh button. The label
	 * replaces "#n" in refresh_timeout with the seconds left.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				// At zero a tracking request is sent and the count restarts, so with
				// refreshInterval 15 the next request follows 15 ticks later.
				if (countdown <= 0) {
					fetchTracking();
					countdown = refreshInterval;
				}
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private DeviceInfo deviceInfo;
	private boolean firstRequest = true, firstAddress = true;
	/**
	 * Receives the first address line from the geocoder thread in msg.obj and shows it after the
	 * selected device name.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				addressText.setText(PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDeviceName() + ":" + msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Rebuilds the device marker from deviceInfo, which onResponse replaces only when the server
	 * reports state 0. If no fix has arrived yet, deviceInfo is null and the resulting exception
	 * is caught and printed.
	 */
	private Handler markerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The geocoder only runs again when the coordinates differ from the last lookup.
				lookupAddress(deviceInfo.latitude, deviceInfo.longitude);
				carLocation = new LatLng(deviceInfo.latitude, deviceInfo.longitude);

				// The icon resource is chosen from the numeric string in address and from course,
				// so a non-numeric address throws and skips the whole update.
				Drawable icon = getResources().getDrawable(CourseHelper.getCourseIconRes(Integer.parseInt(deviceInfo.address), deviceInfo.course));

				markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);

				TextView name_textview = (TextView) markerView.findViewById(R.id.textView_map_item);
				ImageView image_imageview = (ImageView) markerView.findViewById(R.id.imageView_map_item);
				image_imageview.setImageDrawable(icon);
				name_textview.setText(deviceInfo.deviceName);
				// course holds the first part of the server status. Values 0 to 4 each select a
				// label with state appended; any other value leaves the label empty.
				String state = "";
				switch (deviceInfo.course) {
				case 0:
					state = getResources().getString(R.string.notenabled) + " " + deviceInfo.state;
					break;

				case 1:
					state = getResources().getString(R.string.movement) + " " + deviceInfo.state;
					break;
				case 2:
					state = getResources().getString(R.string.stationary) + " " + deviceInfo.state;
					break;
				case 3:
					state = getResources().getString(R.string.offline) + " " + deviceInfo.state;
					break;
				case 4:
					state = getResources().getString(R.string.arrears) + " " + deviceInfo.state;
					break;
				default:
					break;
				}
				// isGPS values 0, 1, 2, 4 and 5 each name a positioning source; any other value
				// gives an empty label.
				String gps = "";
				switch (deviceInfo.satellites) {
				case 0:
					gps = "LBS";
					break;
				case 1:
					gps = getResources().getString(R.string.GPS);
					break;
				case 2:
					gps = "WIFI";
					break;
				case 4:
					gps = "北斗";
					break;
				case 5:
					gps = "GLONASS";
					break;
				}
				String title = deviceInfo.deviceName + " " + gps + " " + state + "\n" + deviceInfo.sn + "\n" + getResources().getString(R.string.speed)
						+ ":" + deviceInfo.speed + "Km/h  " + getResources().getString(R.string.course) + ":"
						+ getResources().getString(CourseHelper.getCourseStringRes(Integer.parseInt(deviceInfo.address)));
				// Parking time is added only when isStop was 1 and stm was present and non-empty.
				if (deviceInfo.alarmEnabled && deviceInfo.updateTime != null && deviceInfo.updateTime.length() > 0) {
					// stm is split as a count of minutes. For example, 1565 gives d = 1, the
					// remaining 125 gives h = 2 and m = 5, shown as 1 day 2 hours 5 minutes. Hours
					// are printed whenever days are, even when zero.
					int d = Integer.parseInt(deviceInfo.updateTime) / 60 / 24;
					int h = Integer.parseInt(deviceInfo.updateTime) - d * 24 * 60;
					h = h / 60;
					int m = Integer.parseInt(deviceInfo.updateTime) - d * 24 * 60 - h * 60;
					title +=  "\n" + getResources().getString(R.string.parkingTime) + ":" + (d > 0 ? d + getResources().getString(R.string.day) : "")
							+ (h > 0 || d > 0 ? h + getResources().getString(R.string.hour) : "") + m + getResources().getString(R.string.minute);
				}

				// Marker icons must be bitmaps, so the inflated view with its icon and name is
				// drawn into one.
				Bitmap carMarkerBitmap = captureViewBitmap(markerView);
				if (carMarker == null) {
					// The horizontal anchor is half the icon's width as a fraction of the whole
					// bitmap width; a 40 px icon on a 200 px bitmap gives 0.1. The vertical 0.5
					// centres it, and the info window sits on the top edge.
					carMarker = map.addMarker(new MarkerOptions()
							.position(carLocation)
							.title(title)
							.icon(BitmapDescriptorFactory
									.fromBitmap(carMarkerBitmap))
							.anchor(((float) (icon.getIntrinsicWidth() / 2d / carMarkerBitmap.getWidth())), 0.5f)
							.infoWindowAnchor(
									((float) (icon.getIntrinsicWidth() / 2d / carMarkerBitmap.getWidth())), 0));
				} else {
					// Later updates move and restyle the same marker instead of adding new ones.
					carMarker.setPosition(carLocation);
					carMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carMarkerBitmap));
					carMarker.setTitle(title);
				}
				drawRoute();
				updateDistance();
				// In follow-device mode the first update frames a box 0.01 degrees each way around
				// the device with 50 px padding. Later updates only recentre and keep the zoom.
				if (trackMode == 2) {
					if (firstCamera) {

						LatLngBounds.Builder bc = new LatLngBounds.Builder();
						bc.include(new LatLng(carLocation.latitude + 0.01, carLocation.longitude + 0.01));
						bc.include(new LatLng(carLocation.latitude - 0.01, carLocation.longitude - 0.01));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
					} else {
						map.moveCamera(CameraUpdateFactory.newLatLng(carLocation));
					}
				} else if (firstCamera && trackMode == 0) {
					fitCameraToBounds();
				}
				firstCamera = false;
				// Reopened after each update so the title text stays in view.
				carMarker.showInfoWindow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Backs the track button. The command is sent only for model 183, the same check onCreate uses
	 * to show the button.
	 */
	private Handler trackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (model == 183) {
					sendCommand("CR", "");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicetrackingg);

		person_checkBox = (CheckBox) findViewById(R.id.cb_person);
		car_checkBox = (CheckBox) findViewById(R.id.cb_car);

		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);
		findViewById(R.id.btn_dp).setOnClickListener(this);
		findViewById(R.id.cb_person).setOnClickListener(this);
		findViewById(R.id.cb_car).setOnClickListener(this);
		findViewById(R.id.btn_track).setOnClickListener(this);

		// With login type 0, the model comes from the cached device array entry whose id matches
		// the selected device. An unreadable entry is skipped and the search goes on; if nothing
		// matches, model stays 0.
		if(PrefsStore.getInstance(this).getLoginType() == 0){
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				try {
					JSONObject jo = Application.getDeviceArray().getJSONObject(i);
					if (PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDevice() == jo.getInt("id")) {
						model = jo.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Other login types read the model stored in preferences.
			model = PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDeviceModel();
		}
		
		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText(PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDeviceName() + ":"
				+ getResources().getString(R.string.loading));
		timeoutText = (TextView) findViewById(R.id.textView_timeout);
		updateDistance();

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
		if(PrefsStore.getInstance(DeviceTrackingG.this).getMapType() == 1){//地图类型为1时不显示导航按钮
			findViewById(R.id.btn_nav).setVisibility(View.GONE);
		}
		loadMapAsync();
		// Simulates a tap on the car box so its onClick branch runs as if the user had chosen it.
		// The map may not be set yet, in which case only the box state and trackMode change.
		findViewById(R.id.cb_car).performClick();
		
		if(model == 183){//只有型号183显示该按钮
			findViewById(R.id.btn_track).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.btn_track).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// Resetting both flags brings back the loading text and marks the next request as the
			// first. countdown 1 makes the posted tick fetch at once.
			firstRequest = true;
			firstAddress = true;
			countdown = 1;
			countdownHandler.sendEmptyMessage(0);
			break;
		case R.id.btn_panoview:
			startActivity(new Intent(DeviceTrackingG.this, PanoView.class));
			break;
		case R.id.btn_nav:

			try {
				// The route request needs both positions, so the button does nothing until each is
				// known.
				if(myLocation == null || carLocation == null){
					return;
				}
				Intent in = null;
					
				      in = Intent.getIntent("intent://map/direction?" +
				    		    "origin=latlng:"+myLocation.latitude+","+myLocation.longitude+"|name:我的位置"+
				    			"&destination=latlng:"+carLocation.latitude+","+carLocation.longitude+"|name:"+ PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDeviceName()+
				    		    "&mode=driving&src=ExampleCo|GPS" +
				    		    "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");  
					
				  // The intent is started only when its target package is installed; otherwise a
				  // toast asks the user to install it.
				  if(isAppInstalled("com.baidu.BaiduMap")){
				    startActivity(in);//调起百度地图客户端
				  }
				  else{
					 Toast.makeText(this, "要实现人车导航，请先安装百度地图", 3000).show();
				     Log.e("GasStation", "没有安装百度地图客户端");
				  }    
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.btn_dp:
			// setChecked does not fire the boxes' click listener, so their branches do not run.
			// This branch frees the camera and frames both points itself.
			car_checkBox.setChecked(false);
			person_checkBox.setChecked(false);
			map.getUiSettings().setScrollGesturesEnabled(true);
			trackMode = 0;
			fitCameraToBounds();
			break;
		case R.id.cb_car:

			// Checking the car box unchecks the person box and frames a 0.01 degree box around the
			// device. It also locks panning so that onCameraChange can keep the device centred.
			if (car_checkBox.isChecked()) {
				person_checkBox.setChecked(false);
				trackMode = 2;
				if (map != null) {
					if (carLocation != null) {

						LatLngBounds.Builder bc = new LatLngBounds.Builder();
						bc.include(new LatLng(carLocation.latitude + 0.01, carLocation.longitude + 0.01));
						bc.include(new LatLng(carLocation.latitude - 0.01, carLocation.longitude - 0.01));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));

					}
					map.getUiSettings().setScrollGesturesEnabled(false);
				}
				trackMode = 2;
			} else {
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(true);
				}
				trackMode = 0;
			}
			break;
		case R.id.cb_person:
			// Mirrors the car branch for the user's own position and ends in trackMode 1.
			if (person_checkBox.isChecked()) {
				car_checkBox.setChecked(false);
				if (myLocation != null) {
					if (myLocation != null) {

						LatLngBounds.Builder bc = new LatLngBounds.Builder();
						bc.include(new LatLng(myLocation.latitude + 0.01, myLocation.longitude + 0.01));
						bc.include(new LatLng(myLocation.latitude - 0.01, myLocation.longitude - 0.01));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));

					}
				}
				// As for the car box, the map may still be null here; then only trackMode is set.
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(false);
				}
				trackMode = 1;
			} else {
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(true);
				}
				trackMode = 0;
			}
			break;
		case R.id.btn_track:
			// Goes through trackHandler, which checks the model before sending.
			trackHandler.sendEmptyMessage(0);
			break;

		default:
			break;
		}
	}

	/*
	 * 向设备发送指令
	 */
	private void sendCommand(String commandType, String parameter) {
		// Request id 101 routes the reply to the command branch of onResponse. SN is sent empty
		// and the model is sent as a string.
		ServerRequest sr = new ServerRequest(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", String.valueOf(model));	       
		params.put("Paramter", parameter);
		sr.setResponseListener(this);
		sr.execute(params);
	}

	// Asked of the package manager: other apps' data folders are not visible to this app.
	private boolean isAppInstalled(String packageName){  
		// Returns false only when the package manager reports the name as unknown.
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Requests the map from the fragment. The callback stores it and configures it, so any code
	 * that runs before the callback sees map as null.
	 */
	private void loadMapAsync() {
		if (map == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					DeviceTrackingG.this.map = map;
					if (DeviceTrackingG.this.map != null) {
						// The Map is verified. It is now safe to manipulate
						// the map.
						configureMap();
					}
				}
			});
		}
	}

	/**
	 * Installs the info window adapter, registers this activity for own-location and camera
	 * changes, hides the my-location button, shows zoom controls and turns the own-location layer
	 * on. onPause and onResume toggle that layer afterwards.
	 */
	private void configureMap() {
		map.setInfoWindowAdapter(new MarkerInfoAdapter());
		map.setOnMyLocationChangeListener(this);
		map.setOnCameraChangeListener(this);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.setMyLocationEnabled(true);
	}

	/**
	 * Reuses one inflated view for every marker and shows only the marker's title in it.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View contents;

		MarkerInfoAdapter() {
			contents = getLayoutInflater().inflate(R.layout.pop_view, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			fillInfoWindow(marker, contents);
			return contents;
		}

		@Override
		public View getInfoContents(Marker marker) {
			fillInfoWindow(marker, contents);
			return contents;
		}

		private void fillInfoWindow(Marker marker, View view) {
			TextView tv = ((TextView) view.findViewById(R.id.textcache));
			tv.setText(marker.getTitle());
		}
	}

	/**
	 * Builds bounds from whichever of the two positions are known and moves the camera with 50 px
	 * padding. With neither known, the camera stays where it is.
	 */
	private void fitCameraToBounds() {
		LatLngBounds.Builder bc = new LatLngBounds.Builder();
		if (myLocation != null) {
			bc.include(myLocation);
		}
		if (carLocation != null) {
			bc.include(carLocation);
		}
		if (carLocation != null || myLocation != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
		}
	}

	private void updateDistance() {
		// The distance row is shown only when both positions are known and neither of the user's
		// coordinates is 0 or -1.
		if (carLocation != null && myLocation != null && myLocation.latitude != 0 && myLocation.longitude != 0
				&& myLocation.latitude != -1 && myLocation.longitude != -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			double distance = distanceMeters(carLocation.latitude, carLocation.longitude, myLocation.latitude,
					myLocation.longitude);
			// Distances of 3000 km or more hide the row. Under 1 km the row shows whole metres
			// (742.6 gives 742m); otherwise it shows truncated kilometres (2500 gives 2km).
			if (distance < 3000000) {
				if (distance < 1000) {
					((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
							R.string.distance_between_you_and_car)
							+ " " + String.valueOf((int) distance) + "m");
				} else {
					((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
							R.string.distance_between_you_and_car)
							+ " " + String.valueOf((int) (distance / 1000)) + "km");
				}

			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * 计算距离，参数分别为第一点的经纬度，第二点的经纬度
	 **/
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {

		// Haversine great-circle distance using 6378137 m as the radius. Points 0.01 degree of
		// latitude apart give a = 0.000174533 rad, or about 1113 m.
		double EARTH_RADIUS = 6378137.0;
		double radLat1 = (lat1 * Math.PI / 180.0);
		double radLat2 = (lat2 * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng1 - lng2) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	private void fetchTracking() {
		// Request id 0 routes the reply to the tracking branch of onResponse. firstRequest is true
		// only for the first request after creation or after a refresh press.
		ServerRequest sr = new ServerRequest(this, 0, firstRequest, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("MapType", "Google");
		params.put("Language", Locale.getDefault().toString());
		sr.setResponseListener(this);
		sr.execute(params);
		firstRequest = false;
	}

	private void lookupAddress(final double lat, final double lng) {
		// Exact repeats are skipped, so a device that has not moved is not geocoded on every poll.
		if (lastLat == lat && lastLng == lng) {
			return;
		}
		lastLat = lat;
		lastLng = lng;
		// Only the first lookup, or the first after a refresh, restores the loading text; later
		// ones keep the old address until the new one arrives.
		if (firstAddress) {
			addressText.setText(PrefsStore.getInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		}
		// The geocoder blocks, so it runs off the UI thread, and the result goes back through
		// addressHandler. An empty or null result leaves the text as it is.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geoCoder = new Geocoder(DeviceTrackingG.this);
				try {
					List<Address> list = geoCoder.getFromLocation(lat, lng, 5);

					if (list != null && list.size() > 0) {
						Message msg = new Message();
						msg.obj = list.get(0).getAddressLine(0);
						addressHandler.sendMessage(msg);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		firstAddress = false;
	}

	@Override
	protected void onPause()

	{
		// Interrupting wakes the thread from sleep, and the InterruptedException ends its loop, so
		// no ticks arrive while paused.
		if (pollThread != null) {
			pollThread.interrupt();
		}
		if (map != null) {

			// The own-location layer is switched off while paused; onResume switches it back on.
			map.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The selected device is read again on each resume, so the next poll uses any selection
		// made elsewhere.
		deviceId = PrefsStore.getInstance(this).getSelectedDevice();
		// countdown 1 together with this tick makes the first poll happen immediately.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);

		// A new thread is made on each resume and stopped by onPause; it posts one tick per
		// second.
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
		super.onResume();
	}

	@Override
	public void onResponse(String tag, int id, String data) {
		// id 0 is the tracking reply from fetchTracking and 101 is the command reply from
		// sendCommand.
		if (id == 0) {
			try {
				JSONObject jobj = new JSONObject(data);

				// Only state 0 replaces deviceInfo. markerHandler is posted either way and redraws
				// from whatever deviceInfo holds.
				if (jobj.getInt("state") == 0) {
					DeviceInfo device = new DeviceInfo();
					deviceInfo = device;
					device.deviceType = PrefsStore.getInstance(DeviceTrackingG.this).getSelectedDevice();
					device.deviceName = PrefsStore.getInstance(this).getSelectedDeviceName();
					// Reply fields go into DeviceInfo fields under other names: positionTime into
					// sn, course into address, isStop into alarmEnabled, stm into updateTime and
					// isGPS into satellites. markerHandler reads them back under those names.
					device.sn = jobj.getString("positionTime");
					device.longitude = Double.parseDouble(jobj.getString("lng"));
					device.latitude = Double.parseDouble(jobj.getString("lat"));
					device.address = jobj.getString("course");
					device.speed = Double.parseDouble(jobj.getString("speed"));
					device.alarmEnabled = jobj.getInt("isStop") == 1;
					// stm is optional. When it is missing, updateTime is left unset, and the
					// parking time is skipped if that leaves it null or empty.
					try {
						device.updateTime = jobj.getString("stm");
					} catch (Exception e) {
						// 字段缺失时忽略
					}
					device.satellites = jobj.getInt("isGPS");
					device.state = "";
					// A status such as "1-abc" is split at each dash: the number before the first
					// dash goes into course and the next part into state, here 1 and "abc". A
					// status without a dash is read as a plain integer.
					if (jobj.getString("status").indexOf("-") >= 0) {
						String[] status = jobj.getString("status").split("-");
						device.course = Integer.parseInt(status[0]);
						if (status.length > 1) {
							device.state = status[1];
						}
					} else {
						device.course = jobj.getInt("status");
					}
				}
				markerHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 101) {// 下发指令
			// The replies -1, -2 and -3 each show a message; any other reply shows nothing.
			if (data.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (data.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (data.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			}
		}

	}

	/**
	 * Measures the view at its natural size, lays it out at that size and returns its drawing
	 * cache, so the bitmap shows the current text and icon.
	 */
	public static Bitmap captureViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int viewWidth = view.getMeasuredWidth();
		int viewHeight = view.getMeasuredHeight();

		view.layout(0, 0, viewWidth, viewHeight);

		view.buildDrawingCache();

		return view.getDrawingCache();
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// In a follow mode, any camera move away from the followed point snaps the camera back to
		// it and keeps the zoom. The marker's info window is reopened after every camera change.
		if (trackMode == 1 && myLocation != null) {
			if (position.target.latitude != myLocation.latitude || position.target.longitude != myLocation.longitude) {
				map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
			}
		}
		else if (trackMode == 2 && carLocation != null) {
			if (position.target.latitude != carLocation.latitude || position.target.longitude != carLocation.longitude) {
				map.moveCamera(CameraUpdateFactory.newLatLng(carLocation));
			}
		}
		if (carMarker != null) {
			carMarker.showInfoWindow();
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Fixes that are null, or within 1e-8 degrees of 0,0 on both axes, are ignored and
		// myLocation keeps its last value.
		if (location == null || (location.getLongitude() == 0 && location.getLatitude() == 0)
				|| (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001
						&& location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001)) {
			return;
		}

		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		// Follow-user mode recentres on each fix. Free mode fits both points only on the first
		// accepted fix.
		if (trackMode == 1) {
			map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
		} else {
			if (trackMode == 0 && firstMyLocation) {
				fitCameraToBounds();
			}

		}
		firstMyLocation = false;
		drawRoute();
		updateDistance();
	}

	/**
	 * Replaces the previous line with a straight green segment, 5 px wide, from the device to the
	 * user. Nothing changes unless both positions are known.
	 */
	public void drawRoute() {
		if (carLocation != null && myLocation != null) {

			if (routeLine != null) {
				routeLine.remove();
			}
			int color = Color.rgb(0x00, 0xff, 0x33);  
			PolylineOptions pol = new PolylineOptions().add(carLocation).add(myLocation);
			routeLine = map.addPolyline(
					pol.color(color).width(5));
		}
	}
}
