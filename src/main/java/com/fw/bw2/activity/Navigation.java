/*
 * Offers one-tap searches for nearby places of several kinds around the device's current position.
 * The stored map type picks one of two paths. Type 1 uses the platform LocationManager and Google
 * Maps search URLs. Any other value uses the Baidu LocationClient and Baidu place search. onResume
 * starts location updates and onPause stops them, and each listener also stops itself after its
 * first fix. openPlaceSearch turns that position into a search URL and opens either the Baidu map
 * app or NavigationView.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;

import java.io.File;
import java.util.List;

public class Navigation extends Activity {

	/**
	 * Position on the Baidu path in integer micro-degrees. It is null until the first fix, and
	 * openPlaceSearch does nothing while it is null.
	 */
	private GeoPoint currentPoint;

	LocationClient locationClient;
	public LocationReceiver locationReceiver = new LocationReceiver();
	private LocationManager locationManager;
	/**
	 * The network provider when enabled, else GPS, else null. With null, no updates are requested
	 * and lastLocation stays null.
	 */
	private String provider;
	/**
	 * Position on the Google path, seeded from the last known location and replaced by the first
	 * update.
	 */
	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Navigation.this.finish();
			}
		});

		// map type 1 uses Google Maps and the system location service
		if (PrefsStore.getInstance(this).getMapType() != 1) {
			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(locationReceiver);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Asks for a fix every 10000 ms, though LocationReceiver stops the client after the
			// first one.
			option.setScanSpan(10000);
			locationClient.setLocOption(option);
		} else {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// 获取所有可用的位置提供器
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				// 如果是Network
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				// 如果是GPS
				provider = LocationManager.GPS_PROVIDER;
			}
			if (provider != null) {
				// The seed lets a search carry coordinates before a fresh update arrives; it may
				// still be null.
				lastLocation = locationManager.getLastKnownLocation(provider);
			}
		}

		findViewById(R.id.button_hospital).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources()
								.getString(R.string.Hospital));
					}
				});
		findViewById(R.id.button_parkinglot).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources().getString(
								R.string.Parkinglot));
					}
				});
		findViewById(R.id.button_stations).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources().getString(
								R.string.Stations));
					}
				});
		findViewById(R.id.button_bank).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources().getString(R.string.Bank));
					}
				});
		findViewById(R.id.button_food).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources().getString(R.string.Food));
					}
				});
		findViewById(R.id.button_hotel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources()
								.getString(R.string.Hotel));
					}
				});
		findViewById(R.id.button_supermarket).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources().getString(
								R.string.Supermarket));
					}
				});
		findViewById(R.id.button_resort).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaceSearch(getResources()
								.getString(R.string.Resort));
					}
				});
		findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlaceSearch(getResources().getString(R.string.Bus));
			}
		});
	}

	@Override
	protected void onPause() {
		// Both stops are guarded because only one of locationClient and locationManager is
		// created, depending on the map type.
		if (locationClient != null)
			locationClient.stop();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Updates restart on every resume, so the position is refreshed each time the screen
		// returns even though each listener stops after one fix.
		if (locationClient != null)
			locationClient.start();
		// Requests updates every 3000 ms or after 1 m of movement; provider is checked because no
		// provider may be enabled.
		if (locationManager != null && provider != null) {
			// 监视地理位置变化
			locationManager.requestLocationUpdates(provider, 3000, 1,
					locationListener);
		}
		super.onResume();
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		// 记录新位置后停止监听
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
		}
	};

	/**
	 * 打开地图搜索
	 */
	private void openPlaceSearch(String search) {

		try {

			// The Baidu path needs currentPoint and silently does nothing without it. The Google
			// path still works without a location.
			if (PrefsStore.getInstance(this).getMapType() != 1) {
				if (currentPoint == null)
					return;
				Intent intent = null;
				String url = "";
				// When the Baidu map app's data directory exists, an intent URI is parsed into an
				// Intent aimed at that app. Otherwise the Baidu web search page opens in
				// NavigationView.
				if (isAppInstalled("com.baidu.BaiduMap")) {
					// Micro-degrees are divided back to degrees. For example, a latitude stored as
					// 39915000 is sent as 39.915.
					url = "intent://map/place/search?query=" + search
							+ "&location=" + currentPoint.getLatitudeE6()
							/ 1e6 + "," + currentPoint.getLongitudeE6() / 1e6
							+ "&coord_type=bd09ll&radius=1500"
							+ "&referer=ExampleCo|ExampleApp"
							+ "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					intent = Intent.getIntent(url);
				} else {
					url = "http://api.map.baidu.com/place/search?query=" + search
							+ "&location=" + currentPoint.getLatitudeE6()
							/ 1e6 + "," + currentPoint.getLongitudeE6() / 1e6
							+ "&coord_type=bd09ll&radius=1500&output=html";
					intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("search", search);
					intent.setClass(this, NavigationView.class);
				}
				startActivity(intent);
			} else {
				String url;
				// Without a position the search has no centre. With one, the map is centred on it
				// at zoom 13.5.
				if (lastLocation == null) {
					url = "https://www.google.com/maps/search/"+search+"/";
				} else {
					url = "https://www.google.com/maps/search/"+search+"/@"+lastLocation.getLatitude()+","+lastLocation.getLongitude()+",13.5z";
				}
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("search", search);
				intent.setClass(this, NavigationView.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			// Failures are only logged and the tap then has no effect. Examples are an unparsable
			// intent URI from Intent.getIntent or no activity to start.
			e.printStackTrace();
		}
	}

	/**
	 * 判断APP是否安装
	 */
	private boolean isAppInstalled(String packagename) {
		File file = new File("/data/data/" + packagename);
		return file.exists();
	}

	/**
	 * Stores the first non-null Baidu fix as currentPoint and stops the client until the next
	 * onResume.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			// Scales to integer micro-degrees for GeoPoint; the cast truncates, so 39.9150005
			// becomes 39915000.
			currentPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
			if (locationClient != null)
				locationClient.stop();
		}
	}
}
