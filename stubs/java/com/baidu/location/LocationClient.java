// Stand-in for the Baidu location SDK's LocationClient: it invents no fixes, it relays the host's.
// start() posts, on the main looper, the last known fix of Android's LocationManager (GPS provider
// first when the option opens GPS, then the network provider) to the registered listeners, and,
// when the option's scan span is 1000 ms or more, registers location updates at that interval on
// the main looper and relays each one. No fix means no callback. Coordinates are passed through
// unchanged. A missing location permission (SecurityException) or provider just yields no fixes.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable firstFix = new Runnable() {
		@Override
		public void run() {
			Location last = null;
			for (String provider : providers()) {
				last = lastKnown(provider);
				if (last != null) {
					break;
				}
			}
			if (last != null) {
				deliver(last);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		mainHandler.post(firstFix);
		if (option.getScanSpan() >= 1000) {
			LocationManager lm = locationManager();
			if (lm != null) {
				for (String provider : providers()) {
					try {
						lm.requestLocationUpdates(provider, option.getScanSpan(), 0f, updates,
								Looper.getMainLooper());
					} catch (SecurityException e) {
						// no permission: no fixes
					} catch (IllegalArgumentException e) {
						// no such provider on this device
					}
				}
			}
		}
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		mainHandler.removeCallbacks(firstFix);
		LocationManager lm = locationManager();
		if (lm != null) {
			try {
				lm.removeUpdates(updates);
			} catch (SecurityException e) {
				// nothing was registered
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	private void deliver(Location location) {
		if (!started) {
			return;
		}
		BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(),
				location.getAccuracy());
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(fix);
		}
	}

	private List<String> providers() {
		List<String> list = new ArrayList<String>();
		if (option.isOpenGps()) {
			list.add(LocationManager.GPS_PROVIDER);
		}
		list.add(LocationManager.NETWORK_PROVIDER);
		return list;
	}

	private Location lastKnown(String provider) {
		LocationManager lm = locationManager();
		if (lm == null) {
			return null;
		}
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
