// Stand-in for the Baidu map SDK's MKOfflineMap: an in-memory offline map store. Its "server
// catalogue" is a short fixed list of cities; start(cityID) begins a download that advances 25%
// every 500 ms on the main looper, reporting each step (and each start and pause) to the listener
// as TYPE_DOWNLOAD_UPDATE with the city id. The downloaded state is kept for the whole process, as
// the SDK keeps it on disk; nothing is downloaded or drawn.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_NEW_OFFLINE = 1;

	private static final int STEP = 25;
	private static final long STEP_MS = 500;
	private static final Object[][] CATALOGUE = {
			{ 1, "北京市", 48_234_496 },
			{ 2, "上海市", 41_943_040 },
			{ 3, "广州市", 33_554_432 },
			{ 4, "深圳市", 29_360_128 },
			{ 5, "成都市", 900_000 },
	};
	/** Local packages by city id, shared by all instances as the SDK's storage would be. */
	private static final Map<Integer, MKOLUpdateElement> local = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Runnable> running = new LinkedHashMap<Integer, Runnable>();
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (Object[] c : CATALOGUE) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = (Integer) c[0];
			r.cityName = (String) c[1];
			r.size = (Integer) c[2];
			list.add(r);
		}
		return list;
	}

	/** Starts or resumes a city's download; false for an unknown, downloading or complete city. */
	public boolean start(final int cityID) {
		String name = cityName(cityID);
		if (name == null || running.containsKey(cityID)) {
			return false;
		}
		MKOLUpdateElement e = local.get(cityID);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = name;
			local.put(cityID, e);
		} else if (e.ratio >= 100) {
			return false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		Runnable step = new Runnable() {
			@Override
			public void run() {
				MKOLUpdateElement el = local.get(cityID);
				if (el == null) {
					running.remove(cityID);
					return;
				}
				el.ratio = Math.min(100, el.ratio + STEP);
				if (el.ratio >= 100) {
					el.status = MKOLUpdateElement.FINISHED;
					el.update = false;
					running.remove(cityID);
				} else {
					handler.postDelayed(this, STEP_MS);
				}
				report(cityID);
			}
		};
		running.put(cityID, step);
		handler.postDelayed(step, STEP_MS);
		report(cityID);
		return true;
	}

	public boolean pause(int cityID) {
		Runnable step = running.remove(cityID);
		if (step == null) {
			return false;
		}
		handler.removeCallbacks(step);
		local.get(cityID).status = MKOLUpdateElement.SUSPENDED;
		report(cityID);
		return true;
	}

	public boolean remove(int cityID) {
		Runnable step = running.remove(cityID);
		if (step != null) {
			handler.removeCallbacks(step);
		}
		return local.remove(cityID) != null;
	}

	/** A snapshot of every local package, or null when there is none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		if (local.isEmpty()) {
			return null;
		}
		ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
		for (Integer id : local.keySet()) {
			list.add(getUpdateInfo(id));
		}
		return list;
	}

	/** A snapshot of one city's local package, or null. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		MKOLUpdateElement e = local.get(cityID);
		if (e == null) {
			return null;
		}
		MKOLUpdateElement copy = new MKOLUpdateElement();
		copy.cityID = e.cityID;
		copy.cityName = e.cityName;
		copy.ratio = e.ratio;
		copy.status = e.status;
		copy.update = e.update;
		return copy;
	}

	/** Stops this instance's downloads (they stay suspended) and its reports. */
	public void destroy() {
		for (Integer id : running.keySet()) {
			local.get(id).status = MKOLUpdateElement.SUSPENDED;
		}
		running.clear();
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	/** Test hook: marks a complete local package as having a newer version on the "server". */
	public static void setUpdateAvailable(int cityID) {
		MKOLUpdateElement e = local.get(cityID);
		if (e != null) {
			e.update = true;
		}
	}

	/** Test hook: forgets every local package. */
	public static void resetLocal() {
		local.clear();
	}

	private void report(int cityID) {
		if (listener != null) {
			listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
		}
	}

	private static String cityName(int cityID) {
		for (Object[] c : CATALOGUE) {
			if ((Integer) c[0] == cityID) {
				return (String) c[1];
			}
		}
		return null;
	}
}
