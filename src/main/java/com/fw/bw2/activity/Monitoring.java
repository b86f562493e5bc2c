/*
 * Shows the user's tracked devices as markers on a Baidu map, refreshed from the server on a
 * countdown, alongside the phone's own location. A thread started in onResume posts a tick to
 * countdownHandler each second. When the count runs out, requestMonitorData asks the server for
 * the device list. onResponse parses the reply into devices and hands off to deviceHandler, which
 * adds, moves or removes marker views keyed by device id, then recentres the map. The shared
 * viewMode (0 fit all, 1 follow my location, 2 follow the selected device) decides how replies,
 * location fixes and finished map gestures move the camera. Tapping a marker goes through onClick
 * to showDevice, which opens the popup, stores the selection in PrefsStore and looks up the
 * address.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.bw2.R;
import com.fw.bw2.service.Alert;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker image clicks arrive at onClick, and server replies arrive at onResponse, where request
 * code 0 is the device list and 1 is an address lookup.
 */
public class Monitoring extends Activity implements android.view.View.OnClickListener,
ServerRequest.ResponseListener {
	private MapView mapView = null;
	private BaiduMap map;
	/**
	 * Receives Baidu location fixes once onResume starts locationClient.
	 */
	public LocationReceiver locationListener = new LocationReceiver();
	/**
	 * Last usable fix, or null before the first one; fitBounds includes it and mode 1 centres on
	 * it.
	 */
	private LatLng myLocation;
	/**
	 * Position of the selected device, set by showDevice and by every deviceHandler pass; mode 2
	 * keeps the map centred on it.
	 */
	private LatLng selectedLocation;
	/**
	 * True until the first device reply is handled, so in mode 0 only that first reply fits the
	 * map to all devices.
	 */
	boolean fitOnLoad = false;
	/**
	 * Rebuilt from each server reply; the tag on each marker image is an index into this list.
	 */
	private List<DeviceInfo> devices;
	/**
	 * Last drawn DeviceInfo per id string, compared on each reply so unchanged markers are not
	 * redrawn.
	 */
	private HashMap<String, DeviceInfo> deviceMap;
	/**
	 * Marker view per id string; each is added to mapView once, then moved with updateViewLayout.
	 */
	private HashMap<String, RelativeLayout> markerLayouts;
	private LinearLayout addressLayout;
	private TextView addressView;
	private TextView timeoutView;
	/**
	 * Tilt and rotation at the last finished map change. A finished change that alters either one
	 * is not treated as a pan, so the map is not snapped back.
	 */
	private float lastOverlook;
	private float lastRotate;
	LocationClient locationClient;
	/**
	 * True until the first usable fix that arrives while resumed.
	 */
	boolean firstLocation = false;
	/**
	 * Pending delayed refit; any earlier one is cancelled before a new one is scheduled.
	 */
	Timer fitTimer;
	/**
	 * Seconds between polls; refreshCountdown drops by one on each one-second tick.
	 */
	private int refreshInterval = 15;
	private int refreshCountdown = refreshInterval;
	private Thread refreshThread = null;
	/**
	 * Whether popupView is currently attached to mapView; checked before removeView.
	 */
	private boolean popupVisible = true;
	private View popupView = null;
	private TextView popupInfoView = null;
	TextView deviceNameView;
	private CheckBox personCheck;
	private CheckBox carCheck;
	/**
	 * Device position the car buttons have stepped to, or -1 for none. onClick sets it to
	 * devices.size(), so the next btn_car press ends the cycle.
	 */
	private int	selectedIndex = -1;
	Button trackingButton;
	Button historyButton;
	Button commandButton;
	/**
	 * True between onResume and onPause; a location fix outside that window stops the client.
	 */
	private boolean resumed;
	private int viewMode = 2; //0: fit all 1: my location 2: selected device
	/**
	 * Starts at 0, so the first onResume always writes the title; later it is rewritten only when
	 * the stored user id changes.
	 */
	int lastUserId;
	TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		firstLocation = true;
		fitOnLoad = true;
		devices = new LinkedList<DeviceInfo>();
		deviceMap = new HashMap<String, DeviceInfo>();
		markerLayouts = new HashMap<String, RelativeLayout>();
		setContentView(R.layout.monitoring);
		// Forces a poll now: with the countdown at 1, the posted tick drops it to 0 and calls
		// requestMonitorData. addressLoading makes the next address lookup show the loading text.
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				needsReload = true;
				addressLoading = true;
				refreshCountdown = 1;
				countdownHandler.sendEmptyMessage(0);
			}
		});
		timeoutView = (TextView)findViewById(R.id.textView_timeout);

		addressLayout = (LinearLayout)findViewById(R.id.linearLayout_address);
		addressView = (TextView)findViewById(R.id.textView_address);
		addressView.setText("");
		// 获取地图控件引用
		mapView = (MapView)findViewById(R.id.bmapsView);
		map = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		MapStatus.Builder builder = new MapStatus.Builder();
		// Fixed starting centre at zoom 5, kept until a fit or a device selection moves the
		// camera.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener); //注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000 * 10);// 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		locationClient.setLocOption(option);
		// 开启定位图层
		map.setMyLocationEnabled(true);

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because showDevice and deviceHandler attach it to mapView at the
		// device's position and detach it again.
		popupView = inflater.inflate(R.layout.pop_view_monitoring, null);
		popupInfoView = (TextView)popupView.findViewById(R.id.textcache);
		deviceNameView = (TextView)popupView.findViewById(R.id.tv_device_name);
		trackingButton = (Button)popupView.findViewById(R.id.btn_tracking);
		historyButton = (Button)popupView.findViewById(R.id.btn_history);
		commandButton = (Button)popupView.findViewById(R.id.btn_command);

		trackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Monitoring.this, DeviceTracking.class));
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Monitoring.this, DeviceHistory.class));
			}
		});
		commandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {    
    	    	int model = 0;
    	    	// In login mode 0, the model comes from the device array entry whose id matches
    	    	// the selected device. If none matches, model stays 0 and SettingBW opens.
    	    	if(PrefsStore.getInstance(Monitoring.this).getLoginType()==0){
    				for(int i=0;i<Application.getDeviceArray().length();i++){
    					try {
    						JSONObject dev = Application.getDeviceArray().getJSONObject(i);
    						if(PrefsStore.getInstance(Monitoring.this).getSelectedDevice() == dev.getInt("id")){
    							model = dev.getInt("model");
    							break;
    						}
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    	    	}
    	    	else{
    	    		model = PrefsStore.getInstance(Monitoring.this).getSelectedDeviceModel();
    	    	}
    	    	
    	    	// Every model, including 0, opens SettingBW, which picks its commands by the
    	    	// model.
    	    	if(model == 89 || model == 41 || model == 43 || model == 62 || 
    	    	   (model >= 10 && model < 40) || model == 162 || model == 183){
    				startActivity(new Intent(Monitoring.this,SettingBW.class));
    	    	}
    	    	else{
    	    		startActivity(new Intent(Monitoring.this,SettingBW.class));
    	    	}
			}
		});
		// Tapping the popup closes it, clears the selection and switches to fit-all mode without
		// refitting the map.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedIndex = -1;
				if(popupVisible){
					mapView.removeView(popupView);
				}
				popupVisible = false;
				viewMode = 0;
				addressLayout.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Zooms one level. The button is disabled at the map's limit and the opposite
				// button is re-enabled.
				map.setMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom +  1.0F));
				if(map.getMapStatus().zoom >= map.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				map.setMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom -  1.0F));
				if(map.getMapStatus().zoom <= map.getMinZoomLevel()){
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		personCheck = (CheckBox) findViewById(R.id.cb_person);
		carCheck = (CheckBox) findViewById(R.id.cb_car);     

		// Checking it switches to following my location at zoom 16 if a fix exists, closes the
		// popup and address bar, and resets the car cycle. Unchecking only drops back to mode 0.
		personCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(personCheck.isChecked()){
					selectedIndex = -1;
					carCheck.setChecked(false);
					carCheck.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_car).setVisibility(View.GONE);
					addressLayout.setVisibility(View.GONE);
					if(popupVisible){
						mapView.removeView(popupView);
					}
					popupVisible = false;
					if(myLocation != null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(myLocation).zoom(16f);
						map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					viewMode = 1;
				}
				else{
					viewMode = 0;
				}
			}
			
		});
		// Starts the car cycle: it swaps this checkbox for btn_car and steps selectedIndex from -1
		// to 0. With an empty list the step is skipped but the swap still happens, and the next
		// btn_car press restores the checkbox.
		carCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(carCheck.isChecked()){
					personCheck.setChecked(false);
					carCheck.setVisibility(View.GONE);
					findViewById(R.id.btn_car).setVisibility(View.VISIBLE);
					addressLayout.setVisibility(View.VISIBLE);
					if(devices != null){
						if (selectedIndex < devices.size() - 1) {
							selectedIndex++;
							showDevice(selectedIndex);
							if(selectedLocation != null){
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(selectedLocation).zoom(16f);
								map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
							viewMode = 2;
						}
					}
				}
			}
		});
		// Steps to the next device at zoom 16. With 3 devices the index goes 0, 1, 2, and the
		// following press resets to -1, mode 0 and the checkbox.
		findViewById(R.id.btn_car).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (devices != null && selectedIndex < devices.size() - 1) {
					selectedIndex++;
					showDevice(selectedIndex);
					if(selectedLocation != null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(selectedLocation).zoom(16f);
						map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					viewMode = 2;
				}
				else{
					selectedIndex = -1;
					viewMode = 0;
					carCheck.setChecked(false);
					carCheck.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_car).setVisibility(View.GONE);
					addressLayout.setVisibility(View.GONE);
				}
			}
		});
		// Clears both follow modes, closes the popup and frames all devices and my location.
		findViewById(R.id.btn_dp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				personCheck.setChecked(false);
				carCheck.setChecked(false);
				carCheck.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_car).setVisibility(View.GONE);
				addressLayout.setVisibility(View.GONE);
				if(popupVisible){
					mapView.removeView(popupView);
				}
				popupVisible = false;
				viewMode = 0;
				fitBounds();
			}
		});
		map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MapStatus arg0) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Equal tilt and rotation means the finished change was a pan or zoom. In modes 1
				// and 2 the camera is moved back to the followed point whenever the centre
				// differs, so the user cannot drag away while following. Otherwise the new angles
				// are only recorded.
				if(lastOverlook == status.overlook && lastRotate == status.rotate){
					//如果手动滚动地图centre要改变
					LatLng centre = status.target;
					if(viewMode == 1){
						if(myLocation != null){
							if(centre.latitude != myLocation.latitude || centre.longitude != myLocation.longitude){
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(myLocation);
								map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
						}
					}
					else if(viewMode == 2){
						if(selectedLocation != null){
							if(centre.latitude != selectedLocation.latitude || centre.longitude != selectedLocation.longitude){
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(selectedLocation);
								map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
						}
					}
				}
				else{
					lastOverlook = status.overlook;
					lastRotate = status.rotate;
				}
			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {

			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0, int arg1) {

			}
		});
		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Satellite while checked, normal map otherwise.
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					map.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				}
				else{
					map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});
		// Opens the user list; on return, onResume refreshes the title if another user was chosen.
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Monitoring.this, UserList.class));	
			}
		});
		titleView = (TextView)findViewById(R.id.textView_Title);
		IntentFilter iif = new IntentFilter();
		// Broadcasts with this action put the screen into selected-device mode through
		// deviceReceiver.
		iif.addAction("com.fw.bw2.device");
		registerReceiver(deviceReceiver, iif);
	}
	/**
	 * Created on the main thread, so each tick runs there and may touch views. One message is one
	 * second. Example: from 1 the count drops to 0, a request goes out, the count resets to 15 and
	 * the label's "#n" shows 15.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) { 
			try{
				super.handleMessage(msg); 
				refreshCountdown--;
				if(refreshCountdown <= 0){
					requestMonitorData();
					refreshCountdown = refreshInterval;
				}
				timeoutView.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(refreshCountdown)));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} 
	};
	/**
	 * Passed to the next ServerRequest and cleared once it is sent; the refresh button sets it
	 * again.
	 */
	private boolean needsReload = true;
	/**
	 * When true, the next updateAddress first shows the loading text. It is cleared after each
	 * lookup, so periodic refreshes keep the previous address on screen.
	 */
	private boolean addressLoading = true;
	/**
	 * Frames the bounds of myLocation, if known, and of every device in the current list.
	 */
	private void fitBounds(){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if(myLocation != null)
			builder.include(myLocation);
		for(int i=0;i<devices.size();i++){
			builder.include(new LatLng(devices.get(i).lat, devices.get(i).lng));
		}
		map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}
	/**
	 * Request code 0 sends the reply to the device-list branch of onResponse.
	 */
	private void requestMonitorData(){
		ServerRequest rq = new ServerRequest(this, 0, needsReload, "GetMonitorByUserID", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID",PrefsStore.getInstance(this).getUserId());
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", Locale.getDefault().toString());
		rq.setResponseListener(this);
		rq.execute(params);
		needsReload = false;
	}
	/**
	 * Does nothing while the address bar is hidden. Locales containing "zh" ask the server, which
	 * answers through onResponse with code 1. Other locales use Google geocoding on a background
	 * thread, which answers through addressHandler.
	 */
	private void updateAddress(double lat, double lng){
		if(addressLayout.getVisibility() == View.VISIBLE){
			if(addressLoading){
				addressView.setText(PrefsStore.getInstance(this).getSelectedDeviceName()+":" + getResources().getString(R.string.loading));
			}
			if(Locale.getDefault().toString().contains("zh")){

				ServerRequest rq = new ServerRequest(this, 1, false, "GetAddressByLatlng");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Lat",String.valueOf(lat));
				params.put("Lng", String.valueOf(lng));
				params.put("MapType", "Baidu");
				params.put("Language", Locale.getDefault().toString());
				rq.setResponseListener(this);
				rq.execute(params);
			}
			else{
				reverseGeocode(lat, lng);
			}
			addressLoading = false;
		}
	}
	/**
	 * Carries the geocoding result from the background thread to the main thread before it touches
	 * addressView.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				addressView.setText(PrefsStore.getInstance(Monitoring.this).getSelectedDeviceName()+":" + msg.obj);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Starts a new thread for each call and takes formatted_address from the first result. A
	 * non-200 status or any exception posts the no_result text. A 200 reply with no results posts
	 * nothing, so the earlier or loading text stays.
	 */
	public void reverseGeocode(final double lat, final double lng) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					String language = Locale.getDefault().toString();
					URL url = new URL(
							"http://maps.googleapis.com/maps/api/geocode/json?latlng="
									+ lat
									+ ","
									+ lng
									+ "&sensor=false&"
									+ "Language=" + language);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-Type", "application/json");
					
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						JSONObject jsonObject = new JSONObject(readStream(is));
						JSONArray result = jsonObject.getJSONArray("results");
						if (result.length() > 0) {
							JSONObject addr = result.getJSONObject(0);
							String address = addr.getString("formatted_address");
							android.os.Message msg = new android.os.Message();
							msg.obj = address;
							addressHandler.sendMessage(msg);
						}
					} else {
						android.os.Message msg = new android.os.Message();
						msg.obj = getString(R.string.no_result);
						addressHandler.sendMessage(msg);
					}
					conn.disconnect();
				} catch (IOException e) {
					android.os.Message msg = new android.os.Message();
					msg.obj = getString(R.string.no_result);
					addressHandler.sendMessage(msg);
					e.printStackTrace();
				} catch (Exception e) {
					android.os.Message msg = new android.os.Message();
					msg.obj = getString(R.string.no_result);
					addressHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Copies the stream in 1 KB chunks until read returns -1 and decodes the bytes with the
	 * platform default charset. An IOException partway through returns what was read up to that
	 * point.
	 */
	public String readStream(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i;
		try {
			byte[] buff = new byte[1024];
			i = is.read(buff);

			while (i != -1) {
				bo.write(buff, 0, i);
				i = is.read(buff);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(bo.toByteArray());
	}
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		unregisterReceiver(deviceReceiver);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		resumed = false;
		if(refreshThread != null){
			refreshThread.interrupt();
		}
		mapView.onPause();
		if(locationClient != null){
			locationClient.stop();
		}
		super.onPause(); 
	}
	@Override
	protected void onResume() {
		resumed = true;
		refreshCountdown = 1;
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true){
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		mapView.onResume();
		if(locationClient != null){
			locationClient.start();
		}
		if(lastUserId != PrefsStore.getInstance(this).getUserId()){
			lastUserId = PrefsStore.getInstance(this).getUserId();
			// The login name is cut to 25 characters by TextUtil.truncate.
			titleView.setText(TextUtil.truncate(25, PrefsStore.getInstance(this).getLoginName()));
		}
		super.onResume();
	}
	/**
	 * An index past the end returns with nothing changed. Otherwise it rebuilds the popup text,
	 * attaches the popup above the device, stores the selection in PrefsStore and starts an
	 * address lookup.
	 */
	public void showDevice(int index){
		if(devices.size() <= index)return;
		if(popupVisible)
			mapView.removeView(popupView);

		String statusLabel = "";
		// Status codes 0 to 4 pick a label with statusText appended; any other code leaves the
		// label empty.
		switch(devices.get(index).status){
		case 0:statusLabel = getResources().getString(R.string.notenabled) + " " + devices.get(index).statusText;	break;
		case 1:statusLabel = getResources().getString(R.string.movement) + " " + devices.get(index).statusText;	break;
		case 2:statusLabel = getResources().getString(R.string.stationary) + " " + devices.get(index).statusText;	break;
		case 3:statusLabel = getResources().getString(R.string.offline) + " " + devices.get(index).statusText;	break;
		case 4:statusLabel = getResources().getString(R.string.arrears) + " " + devices.get(index).statusText;	break;
		default:break;
		}

		String sourceLabel = "";
		// locationType comes from the reply's "isGPS" field; 3 and unlisted values leave the
		// source empty.
		switch(devices.get(index).locationType){
		case 0:sourceLabel = "LBS";	break;
		case 1:sourceLabel = getResources().getString(R.string.GPS);	break;
		case 2:sourceLabel = "WIFI";	break;
		case 4:sourceLabel = "北斗";	break;
		case 5:sourceLabel = "GLONASS";break;
		default: break;
		}
		String info = sourceLabel + " " + statusLabel + "\n" 
				+ devices.get(index).positionTime + "\n"
				+ getResources().getString(R.string.speed) + ":" + devices.get(index).speed + "Km/h  "
				+ getResources().getString(R.string.course) + ":" + getResources().getString(CourseHelper.getCourseStringRes(devices.get(index).course));
		// Parking time is shown only for stopped devices.
		if(devices.get(index).isStop){
			// stopMinutes is a count of minutes, so 1565 gives 1 day, 2 hours and 5 minutes. Hours
			// are printed whenever days are, even when zero, and minutes are always printed.
			int day = Integer.parseInt(devices.get(index).stopMinutes) / (24 * 60);
			int hour = (Integer.parseInt(devices.get(index).stopMinutes) - day * 24 * 60) / 60;
			int minute = Integer.parseInt(devices.get(index).stopMinutes) - day * 24 * 60 - hour * 60;
			info += "\n" + getResources().getString(R.string.parkingTime) 
					+ ":" +
					(day > 0 ? day + getResources().getString(R.string.day) : "") +
					(hour > 0 || day > 0 ? (hour + getResources().getString(R.string.hour)) : "") +
					minute + getResources().getString(R.string.minute);
		}
		deviceNameView.setText(devices.get(index).name);
		popupInfoView.setText(info);

		selectedLocation = new LatLng(devices.get(index).lat, devices.get(index).lng);
		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
		builder.position(selectedLocation);
		builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
		// A negative offset lifts the popup above its anchor; at density 2, 10 dp is 20 px.
		builder.yOffset(-dpToPx(10));
		builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		mapView.addView(popupView, builder.build());

		// A new selection clears the old address and shows the loading text on the lookup below.
		addressLoading = true;
		popupVisible = true;
		addressView.setText("");
		addressLayout.setVisibility(View.VISIBLE);
		PrefsStore.getInstance(this).setSelectedDevice(devices.get(index).id);
		PrefsStore.getInstance(this).setSelectedDeviceName(devices.get(index).name);
		PrefsStore.getInstance(this).setXm(devices.get(index).isXm);
		boolean hasInfo = false;
		// Copies the device's sendCommand string from Application's device array into PrefsStore;
		// "0-0-0-0-0" is stored when no entry has the selected id.
		for(int i=0;i<Application.getDeviceArray().length();i++){
			try {
				JSONObject dev = Application.getDeviceArray().getJSONObject(i);
				if(PrefsStore.getInstance(this).getSelectedDevice() == dev.getInt("id")){
					PrefsStore.getInstance(this).setCommand(dev.getString("sendCommand"));
					hasInfo = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(!hasInfo){
			PrefsStore.getInstance(this).setCommand("0-0-0-0-0");
		}

		updateAddress(devices.get(index).lat, devices.get(index).lng);

	}
	@Override
	public void onResponse(String action, int resultID, String result) {
		if(resultID == 0){
			try {
				JSONObject json = new JSONObject(result);
				devices.clear();
				JSONArray arr = json.getJSONArray("devices");
				int length = arr.length();
				for(int i=0;i<length;i++){
					JSONObject d = arr.getJSONObject(i);
					DeviceInfo device = new DeviceInfo();
					device.id	= d.getInt("id");
					// isXm is optional, and only the value 1 makes it true.
					if(d.has("isXm")){
						device.isXm = 	d.getInt("isXm") == 1;
					}
					else{
						device.isXm = 	false;
					}
					device.name	= d.getString("name");
					device.positionTime	= d.getString("positionTime");
					// Coordinates and speed arrive as strings and are parsed to doubles.
					device.lng	= Double.parseDouble(d.getString("lng"));
					device.lat	= Double.parseDouble(d.getString("lat"));
					device.course	= d.getInt("course");
					device.speed	= Double.parseDouble(d.getString("speed"));
					device.locationType	= d.getInt("isGPS");
					device.isStop	= d.getInt("isStop") == 1;
					device.stopMinutes	= d.getString("stm");
					device.statusText    = "";
					// Status is either a plain int or "code-text". For example, "3-abc" gives
					// status 3 and statusText "abc". "2-" splits to just "2", so statusText stays
					// empty.
					if(d.getString("status").indexOf("-") >= 0){
						String[] statuses = d.getString("status").split("-");
						device.status	= Integer.parseInt(statuses[0]);
						if(statuses.length > 1){
							device.statusText = statuses[1];
						}
					}
					else{
						device.status	= d.getInt("status");
					}
					devices.add(device);
				}
				// Marker and popup work happens in deviceHandler on the main looper.
				deviceHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			// An empty address reply hides the text instead of showing just the device name.
			if(result.length() > 0){
				addressView.setVisibility(View.VISIBLE);
				addressView.setText(PrefsStore.getInstance(this).getSelectedDeviceName()+":" + result);
			}
			else{
				addressView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Rebuilds the map from devices. It redraws changed or new markers, retags every marker with
	 * its index, drops markers for ids no longer listed, recentres by viewMode, then refreshes the
	 * popup if it is open. Any exception is caught and printed, so the work stops partway.
	 */
	private Handler deviceHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				int newSelectedIndex = -1;
				for(int i=0;i<devices.size();i++){
					if(PrefsStore.getInstance(Monitoring.this).getSelectedDevice() == devices.get(i).id){
						newSelectedIndex = i;
						// The selected device's position is refreshed even when its marker is
						// unchanged.
						selectedLocation = new LatLng(devices.get(i).lat, devices.get(i).lng);
					}
					String key = String.valueOf(devices.get(i).id);

					// A marker is redrawn only for a new id or a change in status, course,
					// latitude or longitude.
					if(!deviceMap.containsKey(key) || 
							deviceMap.get(key).status != devices.get(i).status || 
							deviceMap.get(key).course != devices.get(i).course ||
							deviceMap.get(key).lat != devices.get(i).lat ||
							deviceMap.get(key).lng != devices.get(i).lng){



						LatLng location = new LatLng(devices.get(i).lat, devices.get(i).lng);
						Drawable courseRes = getResources().getDrawable(CourseHelper.getCourseIconRes(devices.get(i).course, devices.get(i).status));
						RelativeLayout markerLayout = null;

						if(PrefsStore.getInstance(Monitoring.this).getSelectedDevice() == devices.get(i).id){
							selectedLocation = location;
						}
						if(markerLayouts.containsKey(key)){
							markerLayout = markerLayouts.get(key);
						}
						else{
							markerLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.map_item_bd, null);
						}
						TextView caption = (TextView)markerLayout.findViewById(R.id.textView_map_item);
						ImageView image = (ImageView)markerLayout.findViewById(R.id.imageView_map_item);

						image.setImageDrawable(courseRes);
						image.setOnClickListener(Monitoring.this);
						// The tag is the list index that onClick parses back into showDevice.
						image.setTag(i);

						caption.setText(devices.get(i).name);
						MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
						builder.position(location);
						builder.width(dpToPx(400));
						builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
						builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
						// Stores this reply's entry so the next comparison is against what is now
						// drawn.
						deviceMap.put(String.valueOf(devices.get(i).id), devices.get(i));
						if(markerLayouts.containsKey(key)){
							mapView.updateViewLayout(markerLayout, builder.build());
						}
						else{
							mapView.addView(markerLayout, builder.build());
							markerLayouts.put(key, markerLayout);
						}
					}
					// A marker kept as it was still takes the device's index in this list.
					markerLayouts.get(key).findViewById(R.id.imageView_map_item).setTag(i);
				}
				// Devices the reply no longer holds (removed, or another user's before a switch)
				// lose their marker and entry.
				Iterator<String> ids = markerLayouts.keySet().iterator();
				while(ids.hasNext()){
					String id = ids.next();
					boolean listed = false;
					for(DeviceInfo device : devices){
						// Checks the id against each device in the new list.
						listed |= id.equals(String.valueOf(device.id));
					}
					if(!listed){
						mapView.removeView(markerLayouts.get(id));
						deviceMap.remove(id);
						ids.remove();
					}
				}
				// In mode 2, moves the camera only if the centre is not already on the selected
				// device.
				if(viewMode == 2 && selectedLocation != null){
					LatLng centre = map.getMapStatus().target;
					if(selectedLocation != null && (centre.latitude != selectedLocation.latitude || centre.longitude != selectedLocation.longitude)){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(selectedLocation);
						map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}
				else if(viewMode == 0 && fitOnLoad){
					fitBounds();
					if(fitTimer != null){
						fitTimer.cancel();
						fitTimer.purge();
					}
					fitTimer = new Timer();
					fitTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The refit reads the device list and moves the map, so it runs on the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fitBounds();
								}
							});
						}
					}, 500);
				}
				// Cleared after the first reply whatever the mode, so later refreshes in mode 0 do
				// not refit.
				fitOnLoad = false;
				// The popup is open and the selected device is in the new list, so the popup is
				// detached and re-added at the new position with fresh text. The address lookup
				// shows no loading text unless addressLoading was set again.
				if(popupVisible && newSelectedIndex > -1){
					mapView.removeView(popupView);
					updateAddress(devices.get(newSelectedIndex).lat, devices.get(newSelectedIndex).lng);
					String statusLabel = "";
					switch(devices.get(newSelectedIndex).status){
					case 0:statusLabel = getResources().getString(R.string.notenabled) + " " + devices.get(newSelectedIndex).statusText;	break;
					case 1:statusLabel = getResources().getString(R.string.movement) + " " + devices.get(newSelectedIndex).statusText;	break;
					case 2:statusLabel = getResources().getString(R.string.stationary) + " " + devices.get(newSelectedIndex).statusText;	break;
					case 3:statusLabel = getResources().getString(R.string.offline) + " " + devices.get(newSelectedIndex).statusText;	break;
					case 4:statusLabel = getResources().getString(R.string.arrears) + " " + devices.get(newSelectedIndex).statusText;	break;
					default:break;
					}

					String sourceLabel = "";

					switch(devices.get(newSelectedIndex).locationType){
					case 0:sourceLabel = "LBS";	break;
					case 1:sourceLabel = getResources().getString(R.string.GPS);	break;
					case 2:sourceLabel = "WIFI";	break;
					case 4:sourceLabel = "北斗";	break;
					case 5:sourceLabel = "GLONASS";	break;
					default: break;
					}

					// Here source and status go on separate lines, unlike in showDevice.
					String info = sourceLabel + "\n" + statusLabel + "\n" 
							+ devices.get(newSelectedIndex).positionTime + "\n"
							+ getResources().getString(R.string.speed) + ":" + devices.get(newSelectedIndex).speed + "Km/h  "
							+ getResources().getString(R.string.course) + ":" + getResources().getString(CourseHelper.getCourseStringRes(devices.get(newSelectedIndex).course));
					if(devices.get(newSelectedIndex).isStop){
						int day = Integer.parseInt(devices.get(newSelectedIndex).stopMinutes) / (24 * 60);
						int hour = (Integer.parseInt(devices.get(newSelectedIndex).stopMinutes) - day * 24 * 60) / 60;
						int minute = Integer.parseInt(devices.get(newSelectedIndex).stopMinutes) - day * 24 * 60 - hour * 60;
						info += "\n" + getResources().getString(R.string.parkingTime) 
								+ ":" +
								(day > 0 ? day + getResources().getString(R.string.day) : "") +
								(hour > 0 || day > 0 ? (hour + getResources().getString(R.string.hour)) : "") +
								minute + getResources().getString(R.string.minute);
					}

					deviceNameView.setText(devices.get(newSelectedIndex).name);
					popupInfoView.setText(info);
					MapViewLayoutParams.Builder builder1 = new MapViewLayoutParams.Builder();
					builder1.position(selectedLocation);
					builder1.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
					builder1.yOffset(-dpToPx(10));
					builder1.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
					mapView.addView(popupView, builder1.build());
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} 
	};
	
	/**
	 * Switches to selected-device mode and shows the car controls. Because popupVisible is set,
	 * the next deviceHandler pass re-adds the popup for the device stored in PrefsStore.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("com.fw.bw2.device")){
				viewMode = 2;
				popupVisible = true;
				personCheck.setChecked(false);
				carCheck.setVisibility(View.GONE);
				findViewById(R.id.btn_car).setVisibility(View.VISIBLE);  
				addressLayout.setVisibility(View.VISIBLE); 
	    	}
	    }
	};

	/**
	 * 定位SDK监听函数
	 */
	public class LocationReceiver implements BDLocationListener {

		/**
		 * Fixes with both coordinates within 1e-8 of zero are dropped. While resumed, mode 1
		 * follows the fix, and the first fix in mode 0 fits the map like the first device reply.
		 * After pausing, a late fix stops the client.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			//Receive Location 
			if (location == null
					|| (location.getLongitude() == 0 && location.getLatitude() == 0) || (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001 && location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001)) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())
			.direction(100).latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			map.setMyLocationData(locData);
			myLocation = new LatLng(location.getLatitude(), location.getLongitude());
			if(resumed){
				if(viewMode == 1){ 
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLocation);
					map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				else if(firstLocation  && viewMode == 0){
					fitBounds();
					if(fitTimer != null){
						fitTimer.cancel();
						fitTimer.purge();
					}
					fitTimer = new Timer();
					fitTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The refit reads the device list and moves the map, so it runs on the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fitBounds();
								}
							});
						}
					}, 500);
				} 
				// Cleared after the first fix that arrives while resumed, whatever the mode.
				firstLocation = false;
			} 
			else if(locationClient != null){
				locationClient.stop();
			}
		}  
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat opens the exit dialog. Back is always reported as handled, so it
		// never finishes the activity directly; other keys, such as volume, go on as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}      
	/**
	 * Confirming stops the Alert service, then kills the whole process; cancelling only closes the
	 * dialog.
	 */
	protected void showExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent alertIntent = new Intent();
				alertIntent.setClass(Monitoring.this,
						Alert.class);
				stopService(alertIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 is 15.0 + 0.5, cast to 15.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
	@Override
	public void onClick(View v) {
		int index = Integer.parseInt(v.getTag().toString());
		viewMode = 2;
		showDevice(index);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(selectedLocation);
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		selectedIndex = devices.size();
	}
}
