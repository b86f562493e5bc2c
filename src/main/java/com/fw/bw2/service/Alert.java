package com.fw.bw2.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fw.bw2.R;
import com.fw.bw2.activity.DeviceMessage;
import com.fw.bw2.activity.Main;
import com.fw.gps.util.Application;
import com.fw.gps.util.NotificationHelper;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm service. Started by Home after login and stopped on logout or exit. While it runs it asks
 * GetWarnList for page 1 every 30 s on the main looper and shows every alarm whose id is above the
 * highest id seen so far. The first reply only records that id, so old alarms are not shown.
 */
public class Alert extends Service implements ServerRequest.ResponseListener {
	private static final int FOREGROUND_ID = -1;
	private static final long POLL_INTERVAL = 30000;

	private Handler handler = new Handler(Looper.getMainLooper());
	private int lastId = 0;
	private boolean firstPoll = true;
	private boolean running;

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			requestWarnList();
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		handler.post(poll);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every startForegroundService must be followed by startForeground.
		Notification.Builder nb = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nb.setChannelId(NotificationHelper.CHANNEL_DEFAULT);
		}
		nb.setSmallIcon(R.drawable.icon);
		nb.setContentTitle(getString(R.string.app_name));
		nb.setContentText(getString(R.string.alert_running));
		startForeground(FOREGROUND_ID, nb.build());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	/**
	 * Same query as the Message screen: login type 0 asks by user id, any other type by the
	 * selected device. Nothing is sent while there is no user or device (not logged in).
	 */
	private void requestWarnList() {
		PrefsStore prefs = PrefsStore.getInstance(this);
		int id = prefs.getLoginType() == 0 ? prefs.getUserId() : prefs.getSelectedDevice();
		if (id == 0) {
			return;
		}
		ServerRequest request = new ServerRequest(this, 0, false, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", id);
		params.put("TypeID", prefs.getLoginType());
		params.put("PageNo", 1);
		params.put("PageCount", 30);
		params.put("TimeZones", prefs.getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int requestCode, String response) {
		if (!running) {
			return;
		}
		try {
			JSONObject root = new JSONObject(response);
			int state = root.getInt("state");
			if (state == 0) {
				JSONArray array = root.getJSONArray("arr");
				int highest = lastId;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					int alarmId = obj.getInt("id");
					if (alarmId > highest) {
						highest = alarmId;
					}
					if (!firstPoll && alarmId > lastId) {
						String name = obj.getString("name");
						NotificationHelper.showNotification(this, alarmId,
								deviceIntent(alarmId, name), name, obj.getString("warn"));
					}
				}
				lastId = highest;
				firstPoll = false;
			} else if (state == 2002) {
				firstPoll = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the app at the alarm's device through the "deviceId" extra: for a device login,
	 * DeviceMessage with the selected device's alarms; else Main at the device of that name in the
	 * cached device list. Without one Main opens as usual.
	 */
	private PendingIntent deviceIntent(int alarmId, String name) {
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int deviceId = 0;
		if (PrefsStore.getInstance(this).getLoginType() != 0) {
			intent.setClass(this, DeviceMessage.class);
			deviceId = PrefsStore.getInstance(this).getSelectedDevice();
		} else if (Application.getDeviceArray() != null) {
			JSONArray devices = Application.getDeviceArray();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				if (device != null && name.equals(device.optString("name"))) {
					deviceId = device.optInt("id");
					break;
				}
			}
		}
		if (deviceId != 0) {
			intent.putExtra("deviceId", deviceId);
		}
		return PendingIntent.getActivity(this, alarmId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
