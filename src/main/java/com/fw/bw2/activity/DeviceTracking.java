/*
 * Shows one selected tracking device on a Baidu map beside the phone's own position, refreshing
 * the device about every fifteen seconds and the phone fix through the Baidu location client.
 * onResume starts a background thread that posts a tick to refreshHandler each second. When the
 * countdown reaches zero, requestTracking asks the server for the device, onResponse parses the
 * reply into deviceInfo, and deviceHandler redraws the car marker, its popup, the route line and
 * the distance. LocationReceiver updates myLocation in parallel, and both paths read trackMode to
 * decide whether the camera follows the phone, follows the car or fits both. onPause stops the
 * ticker and the location client, so the screen refreshes only while in the foreground.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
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

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.bw2.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.DistanceCalculator;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//追踪界面
public class DeviceTracking extends Activity implements android.view.View.OnClickListener, ServerRequest.ResponseListener {
	private BaiduMap baiduMap;
	// 用于显示地图
	private MapView mapView = null;

	private DeviceInfo deviceInfo;

	private TextView addressText;

	/**
	 * Read from preferences in onCreate and again in onResume, so a device picked elsewhere is
	 * used on return; sent as DeviceID in each tracking request.
	 */
	private int deviceId = 0;
	private TextView timeoutText;
	/**
	 * Number of one-second ticks between tracking requests; refreshCountdown is reset to this
	 * after each request and shown in timeoutText.
	 */
	private int refreshPeriod = 15;
	/**
	 * Set to 1 in onResume and by the refresh button, so the very next tick reaches zero and
	 * requests at once.
	 */
	private int refreshCountdown = 15;
	/**
	 * Latest accepted phone fix from LocationReceiver and latest device position from
	 * deviceHandler; each is null until its first value arrives, and the route, distance and
	 * camera code skip their work while the needed one is null.
	 */
	private LatLng myLocation;
	private LatLng carLocation;
	private CheckBox carCheckBox;
	private CheckBox personCheckBox;
	public LocationReceiver locationListener = new LocationReceiver();
	/**
	 * Set in onCreate so the first tracking reply zooms to 16 in car mode or fits both points in
	 * free mode; deviceHandler clears it after every reply.
	 */
	boolean zoomOnNextFix = false;
	/**
	 * Same one-shot role for the first accepted phone fix in free mode; LocationReceiver clears it
	 * after any fix received while resumed.
	 */
	boolean fitOnFirstFix = false;
	/**
	 * Car icon and popup are created on the first tracking reply and only updated in place
	 * afterwards, so the map view holds one of each.
	 */
	private ImageView carMarker;
	/**
	 * Ticker started in onResume and interrupted in onPause.
	 */
	private Thread trackingThread = null;
	private TextView popupText = null;
	private View popupView = null;
	private int trackMode = 0;// 0未选中，1选中自己，2选中车

	/**
	 * Polyline from car to phone; drawRoute removes the previous one before adding a new one, so
	 * only one line is shown.
	 */
	Overlay routeOverlay;
	LocationClient locationClient;
	/**
	 * Stays 0 when login type is 0 and the selected id is not found in the device array.
	 */
	int deviceModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		zoomOnNextFix = true;
		fitOnFirstFix = true;
		setContentView(R.layout.devicetracking);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.btn_dp).setOnClickListener(this);
		findViewById(R.id.cb_person).setOnClickListener(this);
		findViewById(R.id.cb_car).setOnClickListener(this);
		findViewById(R.id.btn_track).setOnClickListener(this);
		personCheckBox = (CheckBox) findViewById(R.id.cb_person);
		carCheckBox = (CheckBox) findViewById(R.id.cb_car);
		Application app = ((Application) getApplication());
		// Login type 0 looks the model up in the application's device list by the selected id; any
		// other login type reads it straight from preferences.
		if (PrefsStore.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < app.getDeviceArray().length(); i++) {
				try {
					JSONObject json = Application.getDeviceArray().getJSONObject(i);
					if (PrefsStore.getInstance(this).getSelectedDevice() == json.getInt("id")) {
						deviceModel = json.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = PrefsStore.getInstance(this).getSelectedDeviceModel();
		}
		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText(
				PrefsStore.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		timeoutText = (TextView) findViewById(R.id.textView_timeout);

		mapView = (MapView) findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		MapStatus.Builder builder = new MapStatus.Builder();
		// Starting camera, used until a car or phone position arrives.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		deviceId = PrefsStore.getInstance(this).getSelectedDevice();
		// 百度定位
		locationClient = new LocationClient(getApplicationContext());

		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll matches the coordinate system the Baidu map draws in, so fixes can be placed
		// without conversion; the scan span asks for a fix every 10000 ms.
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		locationClient.setLocOption(option);
		baiduMap.setMyLocationEnabled(true);
		BaiduMap.OnMapStatusChangeListener listener = new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// The center is the map's target. In lock modes 1 and 2, any pan that leaves the
				// center off the locked point is snapped back to it.
				LatLng center = status.target;
				if (trackMode == 1) {
					// 锁定中心为自己地址
					if (myLocation != null
							&& (center.latitude != myLocation.latitude || center.longitude != myLocation.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(myLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				} else if (trackMode == 2) {
					// 锁定车
					if (carLocation != null
							&& (center.latitude != carLocation.latitude || center.longitude != carLocation.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(carLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}
			}

			@Override
			public void onMapStatusChange(MapStatus arg0) {

			}

		};
		baiduMap.setOnMapStatusChangeListener(listener);
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each zoom button steps one level, disables itself once the map's limit is
				// reached and re-enables the opposite button.
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom + 1));
				if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom - 1));
				if (baiduMap.getMapStatus().zoom <= baiduMap.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		// Both positions are still null here, so this call hides the distance row.
		updateDistance();
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Reads the box itself rather than arg1; both give the new checked state.
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				} else {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});
		// Map type 1 hides the navigation button.
		if (PrefsStore.getInstance(DeviceTracking.this).getMapType() == 1) {
			findViewById(R.id.btn_nav).setVisibility(View.GONE);
		}
		// performClick toggles the car box and runs onClick, which sets trackMode to 2 when the
		// box ends up checked; carCheckBox and personCheckBox must already be assigned for that
		// handler.
		findViewById(R.id.cb_car).performClick();// 默认选中汽车
		if (deviceModel == 183) {
			// 型号183显示CR按钮
			findViewById(R.id.btn_track).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.btn_track).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a toast and returns false when the GPS provider is off; onClick uses it to block
	 * navigation.
	 */
	private boolean checkGpsEnabled() {
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		if (!enabled) {
			Toast.makeText(DeviceTracking.this, R.string.checkGPS_PS, Toast.LENGTH_LONG).show();
			return false;

		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Set true only when the Baidu map app is found; the navigation intent starts only then.
		boolean alreadyInstalled = false;
		switch (v.getId()) {
		case R.id.btn_track:
			// The handler sends the CR command only for model 183, the same model that shows this
			// button.
			trackHandler.sendEmptyMessage(0);
			break;
		case R.id.button_back: {
			finish();
		}
			break;
		case R.id.button_refresh:
			// Resetting both first flags shows the loading text again and passes true as the third
			// ServerRequest argument; countdown 1 makes the posted tick reach zero and request at
			// once.
			firstTrackingRequest = true;
			firstAddressRequest = true;
			refreshCountdown = 1;
			refreshHandler.sendEmptyMessage(0);
			break;
		case R.id.btn_nav:
			// Navigation needs GPS on and both positions known; otherwise it returns with nothing
			// started.
			if (!checkGpsEnabled()) {
				return;
			}
			try {
				if (myLocation == null || carLocation == null) {
					return;
				}
				// Builds an intent URI for the Baidu map app asking for driving directions from
				// the phone position to the car, with the car labelled by the selected device
				// name.
				String navigationUri = "intent://map/direction?" + "origin=latlng:" + myLocation.latitude + ","
						+ myLocation.longitude + "|" + "name:我的位置" + // 终点
						"&destination=latlng:" + carLocation.latitude + "," + carLocation.longitude + "|" + "name:"
						+ PrefsStore.getInstance(this).getSelectedDeviceName() + "&mode=driving" + "&src=ExampleCo|GPS"
						+ "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
				// Intent.getIntent parses that URI; a parse failure lands in the catch below.
				Intent intent = Intent.getIntent(navigationUri);
				if (!isAppInstalled("com.baidu.BaiduMap")) {// 判断百度地图是否存在
					alreadyInstalled = false;
					Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装百度地图", 3000).show();
					Log.e("GasStation", "没有安装百度地图客户端");
				} else {
					alreadyInstalled = true;
				}
				if (alreadyInstalled) {
					startActivity(intent); // 启动调用
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_panoview:
			startActivity(new Intent(this, PanoView.class));
			break;
		case R.id.btn_dp:
			// Clears both follow modes and frames the phone and car together.
			carCheckBox.setChecked(false);
			personCheckBox.setChecked(false);
			trackMode = 0;
			fitMapToPoints();
			break;
		case R.id.cb_person:
			// The two boxes exclude each other: checking one unchecks the other, centers at zoom
			// 16 on its position when known, and sets the lock mode that onMapStatusChangeFinish,
			// deviceHandler and LocationReceiver follow. Unchecking falls back to mode 0.
			if (((CheckBox) v).isChecked()) {
				carCheckBox.setChecked(false);
				if (myLocation != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLocation).zoom(16); // 放大
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				trackMode = 1;
			} else {
				trackMode = 0;
			}
			break;
		case R.id.cb_car:
			if (((CheckBox) v).isChecked()) {
				personCheckBox.setChecked(false);
				if (carLocation != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(carLocation).zoom(16); // 放大
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				trackMode = 2;
			} else {
				trackMode = 0;
			}
			break;
		}
	}

	private boolean isAppInstalled(String packageName) {
		// Asked of the package manager: other apps' data folders are not visible to this app.
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void updateDistance() {

		// Hides the row while either position is unknown or the phone position has a 0 or -1
		// coordinate.
		if (carLocation == null || myLocation == null || myLocation.latitude == 0 || myLocation.longitude == 0
				|| myLocation.latitude == -1 || myLocation.longitude == -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
		double distance = DistanceCalculator.getDistance(carLocation.latitude, carLocation.longitude,
				myLocation.latitude, myLocation.longitude);
		// Worked cases: 800 m shows as 800m, 2500 m shows as 2km because the int cast truncates,
		// and anything over 3,000,000 m hides the row.
		if (distance > 3000 * 1000) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			// 超过3000公里时不显示
		} else {
			if (distance < 1000) {
				((TextView) findViewById(R.id.textView_distance))
						.setText(getResources().getString(R.string.distance_between_you_and_car) + " "
								+ String.valueOf((int) distance) + "m");
			} else {
				((TextView) findViewById(R.id.textView_distance))
						.setText(getResources().getString(R.string.distance_between_you_and_car) + " "
								+ String.valueOf((int) (distance / 1000)) + "km");
			}
		}
	}

	/**
	 * Called after every car update and phone fix; replaces any earlier line with a straight
	 * two-point polyline from car to phone, width 5.
	 */
	public void drawRoute() {
		if (carLocation == null || myLocation == null) {
			return;
		}
		if (routeOverlay != null) {
			routeOverlay.remove();
		}
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(carLocation);
		points.add(myLocation);
		OverlayOptions ooPolyline = new PolylineOptions().points(points)
				.color(Color.rgb(0, 255, 51)).width(5);
		routeOverlay = baiduMap.addOverlay(ooPolyline);
	}

	/**
	 * With both positions it frames the bounds holding both; with one it centers on that one at
	 * zoom 16; with none it leaves the camera as is.
	 */
	private void fitMapToPoints() {

		if (myLocation != null && carLocation != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(myLocation);
			builder.include(carLocation);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		} else if (carLocation != null) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(carLocation).zoom(16); // 放大
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		} else if (myLocation != null) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(myLocation).zoom(16); // 放大
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}

	}

	/**
	 * Both flags start true and are cleared after the first request of each kind; the refresh
	 * button sets them again.
	 */
	private boolean firstTrackingRequest = true;
	private boolean firstAddressRequest = true;
	/**
	 * Runs once per tick on the main thread. Example: onResume sets refreshCountdown to 1 and
	 * posts a tick, which drops it to 0, requests tracking and resets it to 15; the thread's ticks
	 * then count 14, 13 and so on, requesting again when 0 is reached.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				refreshCountdown--;
				if (refreshCountdown <= 0) {
					requestTracking();
					refreshCountdown = refreshPeriod;
				}
				// Shows the remaining seconds by replacing #n in the string resource.
				timeoutText.setText(getResources().getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(refreshCountdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler trackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (deviceModel == 183) {
					// 型号183发送CR
					sendCommand("CR", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Lets the geocoding thread hand its result to the main thread, where the address text view is
	 * set.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				addressText
						.setText(PrefsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Holds the pending delayed refit; each new refit cancels the previous timer first, so at most
	 * one waits at a time.
	 */
	Timer refreshTimer;
	/**
	 * Runs on the main thread after each tracking reply and reads the deviceInfo built in
	 * onResponse.
	 */
	private Handler deviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Each reply also asks for the car's address below, so the address text follows
				// the car.
				super.handleMessage(msg);
				// 刷新地址
				requestAddress(deviceInfo.latitude, deviceInfo.longitude);

				carLocation = new LatLng(deviceInfo.latitude, deviceInfo.longitude);
				// deviceInfo.address carries the server's course string, parsed as an int to pick
				// the icon together with deviceInfo.course; a non-numeric value throws and the
				// catch below skips the rest of the update.
				Drawable source = getResources()
						.getDrawable(CourseHelper.getCourseIconRes(Integer.parseInt(deviceInfo.address), deviceInfo.course));
				MapViewLayoutParams.Builder paramsBuilder = new MapViewLayoutParams.Builder();
				paramsBuilder.position(carLocation);
				paramsBuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
				paramsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

				if (carMarker == null) {
					carMarker = new ImageView(DeviceTracking.this);
					carMarker.setImageDrawable(source);
					mapView.addView(carMarker, paramsBuilder.build());
				} else {
					carMarker.setImageDrawable(source);
					mapView.updateViewLayout(carMarker, paramsBuilder.build());
				}
				String state = "";
				// deviceInfo.course holds the number parsed from the status field; values 0 to 4
				// pick a status label followed by the state text, and any other value leaves the
				// label empty.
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
				String satellites = "";
				// satellites holds isGPS; 3 and any unlisted value give an empty source label.
				switch (deviceInfo.satellites) {
				case 0:
					satellites = "LBS";
					break;
				case 1:
					satellites = getResources().getString(R.string.GPS);
					break;
				case 2:
					satellites = "WIFI";
					break;
				case 4:
					satellites = "北斗";
					break;
				case 5:
					satellites = "GLONASS";
					break;

				default:
					break;
				}
				String popupString = deviceInfo.deviceName + " " + satellites + " " + state + "\n" + deviceInfo.sn
						+ "\n" + getResources().getString(R.string.speed) + ":" + deviceInfo.speed + "Km/h " + " "
						+ getResources().getString(R.string.course) + ":"
						+ getResources().getString(CourseHelper.getCourseStringRes(Integer.parseInt(deviceInfo.address)));
				// updateTime is taken as minutes. Example: 1500 gives days 1, hours (1500 - 1440)
				// / 60 = 1 and minutes 0; days is left out when zero, hours only when days and
				// hours are both zero, and minutes always shows.
				if (deviceInfo.alarmEnabled && deviceInfo.updateTime != null && deviceInfo.updateTime.length() > 0) {
					int days = Integer.parseInt(deviceInfo.updateTime) / (24 * 60);
					int hours = (Integer.parseInt(deviceInfo.updateTime) - days * 24 * 60) / 60;
					int minutes = Integer.parseInt(deviceInfo.updateTime) - days * 24 * 60 - hours * 60;
					popupString += "\n" + getResources().getString(R.string.parkingTime) + ":" + (days > 0 ? days
							+ getResources().getString(R.string.day) : "")
							+ (hours > 0 || days > 0 ? (hours + getResources().getString(R.string.hour)) : "") + minutes
							+ getResources().getString(R.string.minute);
				}
				// 弹出气泡
				paramsBuilder = new MapViewLayoutParams.Builder();
				paramsBuilder.position(carLocation);
				// The popup is anchored by its bottom edge 10 dp above the car position, so it
				// sits over the marker.
				paramsBuilder.yOffset(-dpToPx(10));
				paramsBuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
				paramsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				if (popupView == null) {
					popupView = getLayoutInflater().inflate(R.layout.pop_view, null);
					popupText = (TextView) popupView.findViewById(R.id.textcache);
					popupText.setText(popupString);
					mapView.addView(popupView, paramsBuilder.build());
				} else {
					popupText.setText(popupString);
					mapView.updateViewLayout(popupView, paramsBuilder.build());
				}
				// Car mode recenters on the car on every reply, zooming only while zoomOnNextFix
				// is set; free mode fits both points only on the first reply, and again 500 ms
				// later via a Timer whose task hops back to the main thread.
				if (trackMode == 2) {// 跟踪车
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(carLocation); // 设置换心点
					if (zoomOnNextFix) {
						builder.zoom(16);// 放大
					}
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else if (trackMode == 0 && zoomOnNextFix) {
					fitMapToPoints();
					if (refreshTimer != null) {
						refreshTimer.cancel();
						refreshTimer.purge();
					}
					// 延时再调一次
					refreshTimer = new Timer();
					refreshTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The refit reads the locations and moves the map, so it runs on the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fitMapToPoints();
								}
							});
						}
					}, 500);

				}
				// Cleared on every reply, so later replies keep the user's zoom.
				zoomOnNextFix = false;
				drawRoute();
				updateDistance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * True between onResume and onPause; LocationReceiver only draws while it is set.
	 */
	private boolean resumed;

	/**
	 * Receives fixes from locationClient, registered in onCreate.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Drops null fixes and any fix whose latitude and longitude both lie within 0.00000001
			// of zero.
			if (location == null || location.getLongitude() == 0 && location.getLatitude() == 0
					|| location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001
							&& location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					// 设置定位数据的精度信息，单位：米
					.direction(100)// 此处设置开发者获取到的方向信息，顺时针0-360
					.latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			myLocation = new LatLng(location.getLatitude(), location.getLongitude());
			// A fix that arrives while paused stops the client instead of drawing; onResume starts
			// it again.
			if (resumed) {
				if (trackMode == 0 && fitOnFirstFix) {
					fitMapToPoints();
					if (refreshTimer != null) {
						refreshTimer.cancel();
						refreshTimer.purge();
					}
					// 延时再调一次
					refreshTimer = new Timer();
					refreshTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The refit reads the locations and moves the map, so it runs on the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fitMapToPoints();
								}
							});
						}
					}, 500);
				} else if (trackMode == 1) {
					// 锁定中心为自己地址
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLocation);// 设置换心点
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				fitOnFirstFix = false;
				drawRoute();
				updateDistance();
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumed = false;
		if (trackingThread != null) {
			// Interrupting breaks the sleep in the ticker loop and ends the thread; the next
			// resume makes a fresh one.
			trackingThread.interrupt();
		}
		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		deviceId = PrefsStore.getInstance(this).getSelectedDevice();
		// Countdown 1 plus the tick posted here requests tracking right away rather than after
		// fifteen ticks.
		refreshCountdown = 1;
		refreshHandler.sendEmptyMessage(0);

		// Posts one tick per second until interrupted; the handler runs each tick on the main
		// thread.
		trackingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		trackingThread.start();

		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		super.onResume();
	}

	@Override
	public void onResponse(String url, int requestCode, String results) {
		// Request code 0 is tracking, 101 a sent command, and any other code, such as the 1 used
		// for addresses, is treated as an address string.
		if (requestCode == 0) {
			try {
				JSONObject obj = new JSONObject(results);

				// Only state 0 builds a fresh deviceInfo; for other states the handler is still
				// posted and works with whatever deviceInfo already holds.
				if (obj.getInt("state") == 0) {
					deviceInfo = new DeviceInfo();
					deviceInfo.deviceType = PrefsStore.getInstance(this).getSelectedDevice();
					deviceInfo.deviceName = PrefsStore.getInstance(this).getSelectedDeviceName();
					// Several fields hold other server values than their names say: sn takes
					// positionTime, address takes course, alarmEnabled takes isStop == 1,
					// updateTime takes stm and satellites takes isGPS; deviceHandler reads them in
					// those roles.
					deviceInfo.sn = obj.getString("positionTime");
					deviceInfo.longitude = Double.parseDouble(obj.getString("lng"));
					deviceInfo.latitude = Double.parseDouble(obj.getString("lat"));
					deviceInfo.address = obj.getString("course");
					deviceInfo.speed = Double.parseDouble(obj.getString("speed"));
					deviceInfo.alarmEnabled = obj.getInt("isStop") == 1;
					// stm may be absent; its lookup failure is ignored and updateTime keeps
					// whatever a new DeviceInfo holds.
					try {
						deviceInfo.updateTime = obj.getString("stm");
					} catch (Exception ex) {
					}
					deviceInfo.satellites = obj.getInt("isGPS");
					deviceInfo.state = "";

					// A status such as "2-abc" gives course 2 and state "abc". A plain
					// status is read as an int and leaves state empty.
					if (obj.getString("status").indexOf("-") >= 0) {
						String[] status = obj.getString("status").split("-");
						deviceInfo.course = Integer.parseInt(status[0]);
						if (status.length > 1) {
							deviceInfo.state = status[1];
						}
					} else {
						deviceInfo.course = obj.getInt("status");
					}

				}
				deviceHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 101) { // send command

			// Replies -1, -2 and -3 each show a toast; -4 and any other reply show nothing.
			if (results.equals("-1")) {
				Toast.makeText(DeviceTracking.this, R.string.device_notexist, 3000).show();
			} else if (results.equals("-2")) {
				Toast.makeText(DeviceTracking.this, R.string.device_offline, 3000).show();
			} else if (results.equals("-3")) {
				Toast.makeText(DeviceTracking.this, R.string.command_send_failed, 3000).show();
			} else if (results.equals("-4")) {

			}
		}
		else {
			// 获取地址
			if (results.length() > 0) {
				// An empty address reply leaves the current text in place.
				addressText.setText(
						PrefsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + results);
			}
		}
	}

	/**
	 * Request code 0 routes the reply to the tracking branch of onResponse; the third argument is
	 * true only for the first request since the last reset.
	 */
	private void requestTracking() {
		ServerRequest request = new ServerRequest(this, 0, firstTrackingRequest, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
		firstTrackingRequest = false;
	}

	private void requestAddress(double lat, double lng) {

		if (firstAddressRequest) {
			addressText.setText(
					PrefsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		}
		// Locales containing zh ask the app's server with request code 1; all others query
		// Google's geocoding service on a separate thread.
		if (Locale.getDefault().toString().contains("zh")) {
			ServerRequest request = new ServerRequest(this, 1, false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("MapType", "Baidu");
			params.put("Language", Locale.getDefault().toString());
			request.setResponseListener(this);
			request.execute(params);
		} else {
			fetchAddressFromGoogle(lat, lng);
		}
		firstAddressRequest = false;
	}

	/**
	 * 远程获取地址
	 * 
	 * @param lat
	 * @param lng
	 */
	public void fetchAddressFromGoogle(double lat, double lng) {
		// Network I/O runs off the main thread; every outcome except an empty results array posts
		// text to addressHandler, using no_result for a non-200 reply or any exception.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String urlS = "http://maps.googleapis.com/maps/api/geocode/json?latlng=";
					urlS += String.valueOf(lat) + "," + String.valueOf(lng);
					String lan = Locale.getDefault().toString();
					urlS += "&sensor=false&Language=" + lan;
					URL url = new URL(urlS);

					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestProperty("Accept-Language", Locale.getDefault().toString());

					urlConn.setConnectTimeout(3000);
					urlConn.setRequestMethod("GET");
					urlConn.setRequestProperty("Content-Type", "application/json");
					int code = urlConn.getResponseCode();
					if (code == 200) {
						InputStream stream = urlConn.getInputStream();
						JSONObject results = new JSONObject(readStream(stream));
						JSONArray resultArray = results.getJSONArray("results");
						if (resultArray.length() > 0) {
							// Uses the first result's formatted_address.
							String address = resultArray.getJSONObject(0).getString("formatted_address");
							Message msgMessage = new Message();
							msgMessage.obj = address;
							addressHandler.sendMessage(msgMessage);
						}

					} else {
						Message msgMessage = new Message();
						msgMessage.obj = getString(R.string.no_result);
						addressHandler.sendMessage(msgMessage);

					}
					urlConn.disconnect();
				} catch (IOException e) {
					Message msgMessage = new Message();
					msgMessage.obj = getString(R.string.no_result);
					addressHandler.sendMessage(msgMessage);

					e.printStackTrace();
				} catch (Exception e1) {
					Message msgMessage = new Message();
					msgMessage.obj = getString(R.string.no_result);
					addressHandler.sendMessage(msgMessage);

					e1.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then decodes with the platform
	 * default charset; on an IO error it returns whatever was read so far.
	 */
	public String readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			for (int n; (n = in.read(buffer)) != -1; out.write(buffer, 0, n));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(out.toByteArray());
	}

	/**
	 * 单位转换
	 * 
	 * @param dpValue
	 *            dp数值
	 * @return px数值
	 */
	public int dpToPx(float dpValue) {
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 1.5 gives 15.5, so 15
		// px, and at density 2.0 gives 20.5, so 20 px.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Sends a command for the selected device with request code 101, so the reply reaches the
	 * command branch of onResponse; SN is sent empty and the model as a string.
	 */
	private void sendCommand(String commandType, String parameters) {
		ServerRequest trans = new ServerRequest(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> commandparams = new HashMap<String, Object>();
		commandparams.put("SN", "");
		commandparams.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
		commandparams.put("CommandType", commandType);
		commandparams.put("Model", String.valueOf(deviceModel));
		commandparams.put("Paramter", parameters);
		trans.setResponseListener(this);
		trans.execute(commandparams);
	}
}
