/*
 * Lets the user create or edit a circular geofence: the zone centre is always the visible centre
 * of the map, and the radius comes from a seek bar in 100 m steps, drawn as a ring overlay sized
 * in pixels. Intent extras seed the name, centre and radius when editing. The phone's own position
 * arrives through the location client, and the device position arrives as the reply to a
 * "GetTracking" request sent at creation; both can frame the map once. Server replies come back
 * through onResponse, told apart by request type, 0 for saving and 1 for tracking, and a saved
 * zone ends the activity with result 1.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.bw2.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.RingView;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements OnClickListener,ServerRequest.ResponseListener {
	// 定位相关
	LocationClient locationClient;
	private MapView mapView = null;
	/**
	 * Receives the location client's fixes, every 10 s per the option set in onCreate, and keeps
	 * personLocation current.
	 */
	public DeviceLocationListener locationListener = new DeviceLocationListener();
	private BaiduMap baiduMap;
	private DeviceInfo trackingInfo;
	/**
	 * Lets only the first valid phone fix frame the map; centerOnFirst does the same for the first
	 * tracking reply. Both are cleared when an existing zone has coordinates, so the map stays on
	 * that zone.
	 */
	boolean locateOnFirst =true;
	boolean centerOnFirst =true;
	private RingView radiusRing;
	/**
	 * Both stay 0 for a new zone, and 0 on either coordinate is treated as "no zone centre" in
	 * onCreate.
	 */
	private double zoneLatitude ;
	private double zoneLongitude ;
	/**
	 * Sent as GeofenceID when saving; 0 is kept for a new zone.
	 */
	private int zoneId ;
	/**
	 * Filled by the tracking reply, while personLocation is filled by the location client; each
	 * stays null until its first value, and the follow and jump actions skip a null location.
	 */
	private LatLng carLocation;
	private LatLng personLocation;
	private RelativeLayout mapContainer;
	private TextView radiusLabel;
	private EditText nameInput;
	private SeekBar radiusBar;
	/**
	 * Zoom level at the last ring redraw, so map changes redraw the ring only when the zoom
	 * changed and not on a plain pan.
	 */
	private float lastZoom ;
	/**
	 * True between onResume and onPause; a fix arriving while it is false stops the location
	 * client.
	 */
	private boolean resumed;
	// 0: 普通, 1: 跟随自己的位置, 2: 跟随车辆
	private int mapMode =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicezonepoint);

		 TextView textView  = (TextView) findViewById(R.id.textView_Title);
		nameInput = (EditText) findViewById(R.id.editText_name);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_zoomin).setOnClickListener(this);
		findViewById(R.id.button_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_person).setOnClickListener(this);
		findViewById(R.id.btn_car).setOnClickListener(this);
        Intent intent = getIntent();
		zoneId = 0;
		 // A missing "New" extra defaults to true, so only an explicit false takes the edit path,
		 // which expects an integer "id" extra; missing lat or lng leave the centre at 0.
		 if(intent.getBooleanExtra("New", true)==false){
				if(intent.getStringExtra("lat")!=null&&intent.getStringExtra("lat").length()>0){
					zoneLatitude = Double.parseDouble(intent.getStringExtra("lat"));
				}
				if(intent.getStringExtra("lng")!=null&&intent.getStringExtra("lng").length()>0){
					zoneLongitude = Double.parseDouble(intent.getStringExtra("lng"));
				}
				
				zoneId = Integer.parseInt(intent.getStringExtra("id"));
				nameInput.setText(intent.getStringExtra("name"));
				textView.setText( getResources().getString(R.string.editelEctronic));
			}else{
				textView .setText( getResources().getString(R.string.addElectronic));
			}
		 
		radiusLabel =(TextView) findViewById(R.id.textView_radius);
		radiusBar = (SeekBar) findViewById(R.id.seekBar_Radius);
		if(intent.getStringExtra("radius")!=null&&intent.getStringExtra("radius").length()>0){
			// Inverse of the (progress + 1) * 100 radius rule, e.g. "500" gives 500 / 100 - 1 = 4;
			// a value such as "550" gives 4.5, truncated to 4, so it shows as 500 m.
			radiusBar.setProgress((int)(Double.parseDouble(intent.getStringExtra("radius"))/100-1));
		}
		// 初始化地图
		mapView = (MapView) findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		// The ring is centred in the map container, which is the same point saved as the zone
		// centre.
		radiusRing  = new RingView(this );
		mapContainer =(RelativeLayout)findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mapContainer.addView(radiusRing,params);
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll fixes use the same coordinate type the map is drawn in, so fixes can be placed on
		// it directly.
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		locationClient.setLocOption(option);
		// 启用位置图层
		baiduMap.setMyLocationEnabled(true);
		// 有围栏坐标时定位到围栏，否则显示默认区域
		if (zoneLatitude != 0&&zoneLongitude !=0) {
			locateOnFirst = false;
			centerOnFirst =false;
			LatLng zoneLocation = new LatLng(zoneLatitude,zoneLongitude);
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(zoneLocation).zoom(16f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}else{
			MapStatus.Builder builder = new MapStatus.Builder();
			// With no zone centre, the map starts zoomed out to level 5 over a fixed point until a
			// location frames it.
			builder.target(new LatLng(35.915,112.4035)).zoom(5f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}
		
		findViewById(R.id.button_increase).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Keeps progress within 0..max; setProgress also fires the seek bar
						// listener, which redraws the ring as well.
						if (radiusBar.getProgress()<radiusBar.getMax()){
							radiusBar.setProgress(radiusBar.getProgress()+1);
							updateRadius();
						}							
					}
				});
		findViewById(R.id.button_reduce).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (radiusBar.getProgress()>0){
							radiusBar.setProgress(radiusBar.getProgress()-1);
							updateRadius();
						}	
					}
				});

		
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener(){

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
				
				if(lastZoom != baiduMap.getMapStatus().zoom){
					updateRadius();
				}							
			}
			

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Midpoint of the visible bounds, the same formula the save button uses for the
				// zone centre.
				LatLng mapCenter= 
						new LatLng(( status.bound.northeast.latitude+status.bound.southwest.latitude)/2,
								( status.bound.northeast.longitude+status.bound.southwest.longitude)/2);
				// In follow modes, a gesture that leaves the map off the followed point snaps the
				// centre back to it.
				if (mapMode == 1) {
					if (personLocation != null&&( mapCenter.latitude != personLocation.latitude
							|| mapCenter.longitude != personLocation.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(personLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				} else if (mapMode ==2) {
					if (carLocation != null&&( mapCenter.latitude != carLocation.latitude
							|| mapCenter.longitude != carLocation.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(carLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				} 			
			}

		});
		
		radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				updateRadius();			
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		
			
		});
		// Visible bounds and container size are only usable once the map has loaded, so the first
		// correct ring size is computed here.
		baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			@Override
	        public void onMapLoaded() {
	            updateRadius();
	        }

	    });
	
		
		requestTracking();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Stops with a toast on a blank name; any exception reading the bounds also shows a toast,
		// and the break leaves the switch before any request is built.
		case R.id.button_save:
			String zoneName = nameInput.getText().toString();
			double lat =0;
			double lng =0;
			double radius=0;
			if (zoneName == null || zoneName.trim().length() == 0) {
				Toast.makeText(this, R.string.name_empty, 3000).show();
			}else{
				try {
					lat = ( baiduMap.getMapStatus().bound.northeast.latitude+ baiduMap.getMapStatus().bound.southwest.latitude)/2;
				} catch (Exception e) {
					Toast.makeText(this, R.string.point_error, 3000).show();
					break;
				}
				try {
					lng =( baiduMap.getMapStatus().bound.northeast.longitude+ baiduMap.getMapStatus().bound.southwest.longitude)/2;
				} catch (Exception e) {
					Toast.makeText(this, R.string.point_error, 3000).show();
					break;
				}
				try {
					// Progress is never below 0, so the radius is at least 100 m, e.g. progress 4
					// gives 500 m.
					radius =(radiusBar.getProgress()+1)*100;
					if (radius<100) {
						Toast.makeText(this, R.string.radius_error_100, 3000).show();
						break;
					}
				} catch (Exception e) {
					Toast.makeText(this, R.string.radius_error, 3000).show();
					break;
				}						
				// 请求类型 0: 保存围栏
				ServerRequest req = new ServerRequest(this,
						0, true,
						"SaveGeofence");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Login type 0 sends the stored user id; any other login type sends -1.
				if (PrefsStore.getInstance(this).getLoginType() == 0) {
					params.put("UserID", PrefsStore.getInstance(this).getUserId());
				} else {
					params.put("UserID", -1);
				}
				params.put("DeviceID", PrefsStore.getInstance(this)
						.getSelectedDevice());
				params.put("GeofenceName", nameInput.getText().toString().trim());
				params.put("Remark", "");
				params.put("Lat", String.valueOf(lat));
				params.put("Lng", String
						.valueOf(lng));
				params.put("Radius", String.valueOf(radius));
				params.put("GeofenceID", zoneId);
				params.put("MapType", "Baidu");
				req.setResponseListener(this);
				req.execute(params);
			}
			
			break;
		case R.id.button_zoomin:
			 // Zooms one level, then disables this button at the map's limit and re-enables the
			 // opposite one.
			 baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom+1));
			if(baiduMap.getMapStatus().zoom>=baiduMap.getMaxZoomLevel()){
				findViewById(R.id.button_zoomin).setEnabled(false);
			}
			findViewById(R.id.button_zoomout).setEnabled(true);
			break;
		case R.id.button_zoomout:
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom-1));
			if(baiduMap.getMapStatus().zoom<=baiduMap.getMinZoomLevel()){
				findViewById(R.id.button_zoomout).setEnabled(false);
			}
			findViewById(R.id.button_zoomin).setEnabled(true);
			break;
		case R.id.btn_car:
			if(carLocation !=null){
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(carLocation).zoom(16f);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));	
			}			
			break;
		case R.id.btn_person:
			if(personLocation !=null){
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(personLocation).zoom(16f);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}				
			break;
		default:
			break;
		}
	}
	
	/**
	 * Frames whichever of the two locations are known; callers set one of them just before
	 * calling, so the builder is never empty, and with a single point the bounds shrink to that
	 * point.
	 */
	private void fitBoundsToPoints() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if(personLocation !=null){
			builder.include(personLocation);			
		}
		if(carLocation !=null){
			builder.include(carLocation);			
		}		
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/**
	 * Created on the main thread, so it applies tracking results to map views there. If no reply
	 * with state 0 has arrived, trackingInfo is null, the exception is caught below, and the map
	 * and centerOnFirst stay as they were.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				carLocation = new LatLng(trackingInfo.latitude,
						trackingInfo.longitude);
				Drawable drawable = getResources().getDrawable(
						CourseHelper.getCourseIconRes(trackingInfo.course,
								trackingInfo.status));
				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(carLocation);
				builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
				// Map layout mode pins the marker to a geographic position, so it moves with the
				// map when panned or zoomed.
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The first reply adds the marker view; later replies only swap its course icon
				// and move it.
				if (carMarker == null) {
					carMarker = new ImageView(DeviceZonePoint.this );
					carMarker.setImageDrawable(drawable);
					mapView.addView(carMarker,
							builder.build());
				} else {
					carMarker.setImageDrawable(drawable);
					mapView.updateViewLayout(carMarker,
							builder.build());
				}
				
				if (mapMode == 2) {
					MapStatus.Builder builders = new MapStatus.Builder();
					builders.target(carLocation);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builders.build()));
				}else if (mapMode ==0) {
					if (centerOnFirst)
					fitBoundsToPoints();
				}
				centerOnFirst =false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private ImageView carMarker;
	
	/**
	 * Converts the radius in metres to pixels: map width in metres measured along the north edge,
	 * then radius / width * container width. For example, 500 m on a 2000 m wide map in a 1080 px
	 * container gives a 270 px radius.
	 */
	private void updateRadius() {
		lastZoom = baiduMap.getMapStatus().zoom;
		int radius=(radiusBar.getProgress()+1)*100;
		radiusLabel.setText(getResources().getString(R.string.radius)+" "
				+ radius+" m");		
		double mapWidthMeters = DeviceZonePoint.distanceMeters(
				baiduMap.getMapStatus().bound.northeast.latitude,
				baiduMap.getMapStatus().bound.northeast.longitude,
				baiduMap.getMapStatus().bound.northeast.latitude,
				baiduMap.getMapStatus().bound.southwest.longitude);
		double radiusPixel =radius/mapWidthMeters*mapContainer.getWidth();
		radiusRing.radius=radiusPixel;
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)radiusRing.getLayoutParams();
		// The cast applies before doubling, so 270.6 px becomes 270, then a 540 px square.
		param.height = param.width=(int) radiusPixel*2;
		 // Equal margins centre the square, e.g. (1080 - 540) / 2 = 270 px on each side.
		 param.setMargins((mapContainer.getWidth()- param.width)/2,
				 (mapContainer.getHeight()- param.height)/2,
				 (mapContainer.getWidth()- param.width)/2,
				 (mapContainer.getHeight()- param.height)/2);
		radiusRing.setLayoutParams(param);
	}

	/**
	 * Haversine great-circle distance in metres on a sphere of radius 6378137 m, with inputs in
	 * degrees. For two equator points one degree apart, s = 2 * asin(sin(pi / 360)) = pi / 180
	 * rad, and 0.017453 * 6378137 gives about 111319 m.
	 */
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = (lat1 * Math.PI / 180.0);
		double radLat2 = (lat2 * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng1 - lng2) * Math.PI / 180.0;
		double sinA = Math.sin(a / 2);
		double sinB = Math.sin(b / 2);
		double s = 2 * Math.asin(Math.sqrt(sinA * sinA + Math.cos(radLat1) * Math.cos(radLat2)
				* sinB * sinB));
		s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
		return s;
	}
	/**
	 * 定位实时车辆信息
	 */
	private void requestTracking() {
		// 请求类型 1: 获取车辆实时位置
		ServerRequest req = new ServerRequest(this, 1, false, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Asks for the live position of the selected device, with the stored time zone and the
		// locale's language code.
		params.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		req.setResponseListener(this);
		req.execute(params);
	}


	@Override
	protected void onDestroy() {
		// Forwards lifecycle events to the MapView, which needs them to manage its rendering.
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumed = false;
		mapView.onPause();
		if (locationClient != null) {
			// Fixes stop while the screen is hidden, and onResume starts them again.
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}		
		super.onResume();
	}
	public class DeviceLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {
			// 忽略空位置和 (0,0) 附近的无效位置
			if (location == null||(location.getLongitude() == 0&&location.getLatitude() == 0)
					||(location.getLongitude()<1/1e8&&location.getLatitude()<1/1e8
					&&location.getLongitude()>-1/1e8&&location.getLatitude()>-1/1e8)) {
				return;
			} else {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				baiduMap.setMyLocationData(locData);
				personLocation = new LatLng(
						location.getLatitude(), location
								.getLongitude());
				// In normal mode, only the first valid fix frames the map, together with the
				// device position if that is already known.
				if (resumed) {
					if (mapMode == 1) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(personLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					} else if (mapMode ==0) {
						if (locateOnFirst)
						fitBoundsToPoints();
					}
				} else {
					if (locationClient != null) {
						locationClient.stop();
					}
				}
				// Cleared after the first valid fix, even a paused one, so later fixes never
				// reframe the map.
				locateOnFirst=false;
			}
		}

	}

	@Override
	public void onResponse(String url, int type, String response) {
		if(type == 0){
			// A value above 0 counts as success, and result code 1 tells the caller a zone was
			// saved. A reply that is no integer (an error text, or empty) counts as a failure.
			int saved = 0;
			try {
				saved = Integer.parseInt(response);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if(saved >0){
				Toast.makeText(this, R.string.saveSucess, 3000).show();
				setResult(1);
				finish();
			}else{
				Toast.makeText(this, R.string.savefailed, 3000).show();
			}
			
		}else if(type == 1){
			JSONObject json;
			try {
				json = new JSONObject(response);
				// State 0 means position data follows; the handler message is sent whatever the
				// state.
				int state = json.getInt("state");
				if (state == 0) {
					trackingInfo = new DeviceInfo();
					trackingInfo.id = PrefsStore.getInstance(this)
							.getSelectedDevice();
					trackingInfo.deviceName = PrefsStore.getInstance(this)
							.getSelectedDeviceName();
					trackingInfo.positionTime = json.getString("positionTime");
					trackingInfo.longitude = Double.parseDouble(json.getString("lng"));
					trackingInfo.latitude = Double.parseDouble(json.getString("lat"));
					trackingInfo.course = json.getInt("course");
					trackingInfo.speed = Double.parseDouble(json.getString("speed"));
					trackingInfo.isStop = json.getInt("isStop") == 1;
					trackingInfo.statusText ="";
					// A status such as "2-abc" gives status 2 and statusText "abc"; a status
					// without "-" is read as a plain integer.
					if(json.getString("status").indexOf("-")>=0){
						String[] parts =json.getString("status").split("-");
						trackingInfo.status = Integer.parseInt(parts[0]);
						if(parts.length >1){
							trackingInfo.statusText=parts[1];
						}
					}else{
						trackingInfo.status = json.getInt("status");
					}	
				} 
				uiHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press, a touch outside the focused text field hides the soft keyboard before normal
        // dispatch; other events go to the window first, then to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v =this.getCurrentFocus();
            if (isOutsideEditText( v, event)) {
                InputMethodManager mInput =(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(mInput != null){
                    mInput.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }
    //判断点击EditText外部区域
    public boolean isOutsideEditText(View view, MotionEvent event) {
        // Compares the touch point with the field's rectangle in window coordinates; the bounds
        // are strict, so a touch on an edge counts as outside, and false is returned when the
        // focus is not a text field.
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                //当前点击的为EditText内部区域
                return false;
            } else {
                //当前点击的为EditText外部区域
                return true;
            }
        }
        //如果焦点不是EditText，直接返回false
        return false;
    }
}
