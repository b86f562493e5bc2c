// Stand-in for the Baidu map SDK's BaiduMap: draws nothing, but keeps what the app gives it (map
// status, overlays, map type, my-location flag and data, listeners) so a run or a test can read it
// back. Status updates apply at once (on the main thread; calls from other threads are posted to
// it) and, when the centre or zoom actually changes, are reported to the status change listener
// afterwards, from the main looper.
// The visible bounds come from a Web-Mercator projection (256 px tiles) around the centre, sized
// by the MapView (or the screen, before the view is laid out).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 21f;
	private static final double TILE = 256;
	private static final double MAX_LAT = 85.05112878;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12f;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMapStatusChangeListener statusChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private boolean loadedPending;
	private boolean laidOut;

	BaiduMap(MapView view) {
		this.view = view;
	}

	// ---- status ----

	public MapStatus getMapStatus() {
		int w = viewWidth();
		int h = viewHeight();
		LatLng southwest = fromScreen(0, h);
		LatLng northeast = fromScreen(w, 0);
		return new MapStatus(target, zoom, new LatLngBounds(northeast, southwest));
	}

	public void setMapStatus(final MapStatusUpdate update) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setMapStatus(update);
				}
			});
			return;
		}
		LatLng newTarget = target;
		float newZoom = zoom;
		if (update.status != null) {
			if (update.status.target != null) {
				newTarget = update.status.target;
			}
			if (!Float.isNaN(update.status.zoom)) {
				newZoom = update.status.zoom;
			}
		} else if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			if (b.northeast == null || b.southwest == null) {
				return;
			}
			double x1 = mercX(b.southwest.longitude), x2 = mercX(b.northeast.longitude);
			double y1 = mercY(b.northeast.latitude), y2 = mercY(b.southwest.latitude);
			newTarget = new LatLng(latFromMercY((y1 + y2) / 2), lngFromMercX((x1 + x2) / 2));
			double zx = x2 - x1 > 0 ? log2(viewWidth() / (TILE * (x2 - x1))) : MAX_ZOOM;
			double zy = y2 - y1 > 0 ? log2(viewHeight() / (TILE * (y2 - y1))) : MAX_ZOOM;
			newZoom = (float) Math.min(zx, zy);
		} else if (!Float.isNaN(update.zoom)) {
			newZoom = update.zoom;
		}
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newZoom == zoom && newTarget.latitude == target.latitude
				&& newTarget.longitude == target.longitude) {
			return;
		}
		target = newTarget;
		zoom = newZoom;
		view.requestLayout();
		// As on a device, the listener hears of the change later, from the main looper, with the
		// status of that moment.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener l = statusChangeListener;
				if (l != null) {
					l.onMapStatusChangeStart(getMapStatus());
					l.onMapStatusChange(getMapStatus());
					l.onMapStatusChangeFinish(getMapStatus());
				}
			}
		});
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	// ---- my location ----

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	// ---- overlays ----

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	/** The overlays on the map, in the order added (removed ones are gone). */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	// ---- listeners ----

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public OnMapStatusChangeListener getOnMapStatusChangeListener() {
		return statusChangeListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	/** The callback is posted on the main looper once the MapView has been laid out. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		loadedPending = callback != null;
		if (laidOut) {
			postLoaded();
		}
	}

	/** Test hook: a user tap on a marker; returns what the app's listener returns. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	void onViewLaidOut() {
		laidOut = true;
		postLoaded();
	}

	private void postLoaded() {
		if (!loadedPending) {
			return;
		}
		loadedPending = false;
		final OnMapLoadedCallback callback = mapLoadedCallback;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	void destroy() {
		mainHandler.removeCallbacksAndMessages(null);
		loadedPending = false;
		statusChangeListener = null;
		markerClickListener = null;
		mapLoadedCallback = null;
	}

	// ---- projection ----

	Point toScreen(LatLng p) {
		double world = TILE * Math.pow(2, zoom);
		double dx = (mercX(p.longitude) - mercX(target.longitude)) * world;
		double dy = (mercY(p.latitude) - mercY(target.latitude)) * world;
		return new Point((int) Math.round(viewWidth() / 2.0 + dx), (int) Math.round(viewHeight() / 2.0 + dy));
	}

	LatLng fromScreen(int x, int y) {
		double world = TILE * Math.pow(2, zoom);
		double mx = mercX(target.longitude) + (x - viewWidth() / 2.0) / world;
		double my = mercY(target.latitude) + (y - viewHeight() / 2.0) / world;
		return new LatLng(latFromMercY(my), lngFromMercX(mx));
	}

	private int viewWidth() {
		if (view.getWidth() > 0) {
			return view.getWidth();
		}
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		return dm.widthPixels > 0 ? dm.widthPixels : 480;
	}

	private int viewHeight() {
		if (view.getHeight() > 0) {
			return view.getHeight();
		}
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		return dm.heightPixels > 0 ? dm.heightPixels : 800;
	}

	private static double mercX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	private static double mercY(double lat) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	private static double lngFromMercX(double x) {
		return x * 360.0 - 180.0;
	}

	private static double latFromMercY(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
