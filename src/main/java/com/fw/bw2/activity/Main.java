/*
 * Hosts the four main screens as tabs after a successful login: home, device list, monitoring and
 * messages. The monitoring tab uses MonitoringG when map type 1 is stored, and Monitoring
 * otherwise. Index 2 is the monitoring tab, and both the deviceId intent extra and the
 * com.fw.bw2.device broadcast switch to it. The broadcast receiver is registered only between
 * onResume and onPause. onCreate also asks for runtime permissions on API level M and later.
 */
package com.fw.bw2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.bw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;

import org.json.JSONArray;

public class Main extends TabActivity {
	private TabHost tabHost;
	/**
	 * Request code passed to requestPermissions and compared in onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabHost = this.getTabHost();
		View view;
		TextView tabText;
		ImageView imageView;
		Intent intent;

		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		tabText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		imageView = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
		tabText.setText(R.string.Home);
		imageView.setImageResource(R.drawable.main_tab_home);
		intent = new Intent().setClass(this, Home.class);
		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(view).setContent(intent));

		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		tabText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		imageView = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
		tabText.setText(R.string.DeviceList);
		imageView.setImageResource(R.drawable.main_tab_list);
		intent = new Intent().setClass(this, DeviceList.class);
		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(view).setContent(intent));

		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		tabText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		imageView = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
		tabText.setText(R.string.Monitoring);
		imageView.setImageResource(R.drawable.main_tab_tracking);
		intent = new Intent();
		// Map type 1 is the first spinner entry on the login screen; any other value, including 0,
		// selects Monitoring.
		if (PrefsStore.getInstance(this).getMapType() == 1) {
			intent.setClass(this, MonitoringG.class);
		} else {
			intent.setClass(this, Monitoring.class);
		}
		tabHost.addTab(tabHost.newTabSpec("tab_monitoring").setIndicator(view).setContent(intent));

		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		tabText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		imageView = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
		tabText.setText(R.string.Message);
		imageView.setImageResource(R.drawable.main_tab_message);
		intent = new Intent().setClass(this, Message.class);
		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(view).setContent(intent));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tagString) {
				
			}
		});

		requestAppPermissions();

		// A deviceId extra, where -1 means none, selects that device and opens the monitoring tab.
		// Its name is looked up in the device array loaded at login, and if the id is not found
		// the previously stored name stays.
		int deviceId=getIntent().getIntExtra("deviceId",-1);
		if(deviceId!=-1){
			PrefsStore.getInstance(this).setSelectedDevice(deviceId);
			JSONArray devices = Application.getDeviceArray();
			for (int i = 0; devices != null && i < devices.length(); i++) {
				if (devices.optJSONObject(i).optInt("id") == deviceId) {
					PrefsStore.getInstance(this).setSelectedDeviceName(devices.optJSONObject(i).optString("name"));
				}
			}
			tabHost.setCurrentTab(2);
		}
	}

	/**
	 * Below API level M, permissions are granted at install time, so nothing is requested.
	 * Otherwise, if any of the checked permissions is missing, the listed set is requested in a
	 * single call.
	 */
	private void requestAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
		) {
			return;
		} else {
			String[] permissionArray = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.VIBRATE,
					Manifest.permission.RECORD_AUDIO};
			requestPermissions(permissionArray, permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if (requestCode == permissionRequestCode) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; the exit dialog appears only on the first, non-repeated event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Switches to the monitoring tab (index 2) when the device broadcast arrives while this
	 * activity is resumed.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.bw2.device")) {
				Main.this.tabHost.setCurrentTab(2);
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so each unregister matches one register and no
		// broadcast is handled while the activity is paused.
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fw.bw2.device");
		this.registerReceiver(deviceReceiver, intentFilter);
	}
	
	/**
	 * Same exit dialog as on the login screen: confirming kills the process, cancelling only
	 * closes the dialog.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
