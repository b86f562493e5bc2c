/*
 * Collects a server address, an account (user name or plate, chosen by tab) and a password, then
 * logs in and routes the user onward. onClick validates the input and either sends the Login
 * request at once, when the server matches the stored one, or lets the checkServer worker thread
 * first resolve the server path and send it afterwards. The worker reaches the UI only through
 * three handlers bound to the main thread, for progress, dismissal and network errors. onResponse
 * handles both the Login reply (request code 0) and the GetDeviceList reply (request code 1),
 * copying the results into PrefsStore. A plate login goes straight to Home, while a user-name
 * login first loads the device list and then opens Main.
 */
package com.fw.bw2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener, ServerRequest.ResponseListener {
	/**
	 * Tab tags; onTabChanged and onClick compare the current tag against these same string objects
	 * to tell which tab is active.
	 */
	private static String tabUsername = "tab_username";
	private static String tabPlate = "tab_plate";
	private TabHost tabHost;
	private EditText serverInput;
	private EditText accountInput;
	private EditText passwordInput;
	private CheckBox rememberCheckBox;
	private Spinner mapTypeSpinner;
	private Button loginButton;
	private ProgressDialog progressDialog;
	/**
	 * Set by onClick before the worker starts; true means checkServer must show progress, save the
	 * new server and then send the Login request itself.
	 */
	private boolean serverChanged;
	/**
	 * Per-tab caches: both tabs share one account field and one password field, so onTabChanged
	 * saves the leaving tab's values here and restores the entering tab's.
	 */
	private String userNameCache;
	private String plateCache;
	private String userPasswordCache;
	private String platePasswordCache;
	ImageView logoView;
	/**
	 * Builds two tabs whose content panes are sections of the login layout. It then restores the
	 * saved server, map type, login type, account and, if remember is set, the password, and picks
	 * a logo by locale.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		tabHost = this.getTabHost();
		View view;
		
		view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		TextView titleText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		titleText.setText(R.string.loginbyUserName);
		tabHost.addTab(tabHost.newTabSpec(tabUsername).setIndicator(view).setContent(R.id.login_layout_user));
		
		view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		titleText = (TextView) view.findViewById(R.id.tab_item_view_textview);
		titleText.setText(R.string.loginbyPlate);
		tabHost.addTab(tabHost.newTabSpec(tabPlate).setIndicator(view).setContent(R.id.login_layout_plate));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabID) {
				// Entering the user-name tab stashes the plate values that were on screen and puts
				// the cached user-name values back; the else branch is the mirror case for the
				// plate tab.
				if (tabID == tabUsername) {
					accountInput.setHint(R.string.username);
					plateCache = accountInput.getText().toString().trim();
					platePasswordCache = passwordInput.getText().toString().trim();
					accountInput.setText(userNameCache);
					passwordInput.setText(userPasswordCache);
				} else {
					accountInput.setHint(R.string.plate);
					userNameCache = accountInput.getText().toString().trim();
					userPasswordCache = passwordInput.getText().toString().trim();
					accountInput.setText(plateCache);
					passwordInput.setText(platePasswordCache);
				}
				
			}
		});
		
		serverInput = (EditText) findViewById(R.id.editText_Server);
		accountInput = (EditText) findViewById(R.id.editText_UserName);
		passwordInput = (EditText) findViewById(R.id.editText_Password);
		
		mapTypeSpinner = (Spinner) findViewById(R.id.spinner_mapType);
		String[] mapTypeNames = new String[]{
			getResources().getString(R.string.googleMap),
			getResources().getString(R.string.baiduMap)
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mapTypeNames);
		mapTypeSpinner.setAdapter(adapter);
		// Map type is stored 1-based (1 for the first spinner entry, 2 for the second), so
		// position = type - 1. When no type is stored yet (0 or less), one is derived from the
		// device language and saved.
		if (PrefsStore.getInstance(this).getMapType() > 0 && mapTypeSpinner.getCount() > 1) {
			mapTypeSpinner.setSelection(PrefsStore.getInstance(this).getMapType() - 1);
		} else {
			// Any language code containing zh defaults to the second map entry; every other
			// language defaults to the first.
			if ((getResources().getConfiguration().locale.getLanguage()).indexOf("zh") > -1) {
				PrefsStore.getInstance(this).setMapType(2);
				mapTypeSpinner.setSelection(1);
			} else {
				PrefsStore.getInstance(this).setMapType(1);
				mapTypeSpinner.setSelection(0);
			}
		}
		mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Persists at once, so onClick and Main read the choice from PrefsStore rather
				// than from the spinner.
				PrefsStore.getInstance(Login.this).setMapType(position + 1);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		rememberCheckBox = (CheckBox) findViewById(R.id.checkBox_Remember);
		rememberCheckBox.setChecked(PrefsStore.getInstance(this).isLoginRemember());
		
		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);
		
		if (PrefsStore.getInstance(this).getServer() != null && PrefsStore.getInstance(this).getServer().length() > 0) {
			serverInput.setText(PrefsStore.getInstance(this).getServer());
		}
		
		// Login type 0 is the user-name tab and any other value is the plate tab, matching the tab
		// index onResponse saves after a successful login.
		if (PrefsStore.getInstance(this).getLoginType() == 0) {
			accountInput.setHint(R.string.username);
			tabHost.setCurrentTab(0);
		} else {
			accountInput.setHint(R.string.plate);
			tabHost.setCurrentTab(1);
		}
		// The account text is set only after the tab is selected. Switching to the plate tab fires
		// onTabChanged, which would otherwise move this restored value into userNameCache and
		// replace it with plateCache, which is still null.
		accountInput.setText(PrefsStore.getInstance(this).getUserName());
		if (PrefsStore.getInstance(this).isLoginRemember()) {
			passwordInput.setText(PrefsStore.getInstance(this).getUserPass());
		}
		
		

		logoView=(ImageView)findViewById(R.id.iv_logo);
	    if(getResources().getConfiguration().locale.getLanguage().contains("zh")){
            logoView.setImageResource(R.drawable.logo_zh);
        }else{
            logoView.setImageResource(R.drawable.logo_en);
        }
    }
	
	/**
	 * Validates the form and starts login. The Google Play services check applies only when map
	 * type 1 is selected. The remember flag is saved before validation, so it is kept even when
	 * the form is rejected.
	 */
	@Override
	public void onClick(View view) {
		if (PrefsStore.getInstance(this).getMapType() == 1) {
			if (!isGooglePlayServicesAvailable()) {
				Toast.makeText(this, R.string.not_support_google_map, 3000).show();
				return;
			}
		}
		
		PrefsStore.getInstance(this).setLoginRemember(rememberCheckBox.isChecked());
		
		String server = serverInput.getText().toString().trim();
		// Ideographic full stops are turned into ASCII dots and written back to the field, because
		// checkServer re-reads the field rather than this local value.
		if (server.contains("。")) {
			server = server.replace("。", ".");
			serverInput.setText(server);
		}
		server = server.replace("http://","");
		String userName = accountInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		// Checks run in the order server, account, password, and only the first empty one is
		// reported. The account message depends on which tab is active.
		if (server == null || server.length() == 0) {
			Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
		} else if (userName == null || userName.length() == 0) {
			if (tabHost.getCurrentTabTag() == tabUsername) {
				Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
			} else {
				Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
			}
		} else if (password == null || password.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
		} else {
			// When the server is unchanged, the Login request goes out here immediately and the
			// worker below only refreshes the server path. Otherwise login waits until the worker
			// has confirmed the new server.
			if (server.equals(PrefsStore.getInstance(this).getServer())) {
				serverChanged = false;

				// GMT offset of the device, in minutes
				int timezoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
						+ Calendar.getInstance().get(Calendar.DST_OFFSET);
				// Converts milliseconds to minutes, then splits with truncating division. For
				// UTC+5:30 the offset is 19800000 ms, 330 minutes, hour 5, minute 30, sent as
				// 5:30. For UTC-3:30 it is -210 minutes, hour -3, minute -30, and Math.abs makes
				// it -3:30.
				timezoneOffset= timezoneOffset/60000;
				int hour=timezoneOffset/60;
				int minute=timezoneOffset-hour*60;

				ServerRequest serverRequest = new ServerRequest(this, 0,
						(String) getResources().getText(R.string.loging), "Login");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Name", userName);
				params.put("Pass", password);
				// LoginType is the current tab index, 0 for user name and 1 for plate; onResponse
				// branches on the same index.
				params.put("LoginType", tabHost.getCurrentTab());
				params.put("GMT", hour+":"+String.format("%02d", Math.abs(minute)));
				params.put("LoginAPP", PrefsStore.defaultCode);
				serverRequest.setResponseListener(this);
				serverRequest.execute(params);
			} else {
				serverChanged = true;
			}

			// Started in both cases, so the server path saved in PrefsStore is refreshed on every
			// login attempt.
			new Thread(serverCheckTask).start();
		}
	}
	
	/**
	 * Worker body for checkServer. A Looper is prepared on this thread before the call. Because
	 * quitSafely is requested before loop, loop returns once any messages already due have been
	 * handled, instead of blocking the thread.
	 */
	private Runnable serverCheckTask = new Runnable() {
		public void run() {
			Looper.prepare();
			checkServer();
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};
	
	/**
	 * Runs off the main thread, so all UI work goes through the handlers. It reads one line from
	 * getapp.aspx on the server as the server path, then saves the server and the path together.
	 * Nothing is saved if the request throws IOException.
	 */
	public void checkServer() {
		if (serverChanged) {
			showProgressHandler.sendEmptyMessage(0);
		}
		
		HttpURLConnection getAppConnection = null;
		try {
			// Re-reads the field because the thread receives no arguments; onClick has already
			// written the dot-normalised form back to it.
			String server = serverInput.getText().toString().trim();
			server = server.replace("http://", "");
			String getAppUrlString = "http://" + server + "/getapp.aspx";
			URL getAppUrl = new URL(getAppUrlString);
			getAppConnection = (HttpURLConnection) getAppUrl.openConnection();
			getAppConnection.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(getAppConnection.getInputStream()));
			// Only the first line of the response is kept; readLine returns null on an empty body.
			String serverPath = in.readLine();
			if (PrefsStore.getInstance(this).debuggable) {
				Log.i("ServerPath", serverPath);
			}
			
			in.close();
			getAppConnection.disconnect();
			
			PrefsStore.getInstance(this).setServer(server);
			PrefsStore.getInstance(this).setServerPath(serverPath);
			
			// For a changed server, the Login request is sent only now, after the new server has
			// been stored. It repeats the parameters onClick builds for the unchanged case.
			if (serverChanged) {
				dismissProgressHandler.sendEmptyMessage(0);
				
				int timezoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
						+ Calendar.getInstance().get(Calendar.DST_OFFSET);
				timezoneOffset= timezoneOffset/60000;
				int hour=timezoneOffset/60;
				int minute=timezoneOffset-hour*60;

				String userName = accountInput.getText().toString().trim();
				String password = passwordInput.getText().toString().trim();

				ServerRequest serverRequest = new ServerRequest(this, 0,
						(String) getResources().getText(R.string.loging), "Login");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Name", userName);
				params.put("Pass", password);
				params.put("LoginType", tabHost.getCurrentTab());
				params.put("GMT", hour+":"+String.format("%02d", Math.abs(minute)));
				params.put("LoginAPP", PrefsStore.defaultCode);
				serverRequest.setResponseListener(this);
				serverRequest.execute(params);
			}
		} catch (IOException e) {
			// On failure the connection is closed and any progress dialog is dismissed; the
			// handler ignores a null dialog. A network error toast is then shown, and this method
			// sends no Login request.
			if (getAppConnection != null) {
				getAppConnection.disconnect();
			}
			dismissProgressHandler.sendEmptyMessage(0);
			networkErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}
	
	/**
	 * Every Back press is consumed, because true is returned for KEYCODE_BACK; the exit dialog
	 * opens only on the first event, not on auto-repeats.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirming ends the whole process with killProcess rather than finishing the activity;
	 * cancelling only closes the dialog.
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
	
	/**
	 * Single callback for both requests this activity sends: request code 0 is Login and 1 is
	 * GetDeviceList, and in each reply a state of 0 means success. A JSONException at this outer
	 * level is only logged, so a malformed reply leaves the screen as it is.
	 */
	@Override
	public void onResponse(String requestUrl, int requestCode, String responseText) {
		try {
			JSONObject jsonObject = new JSONObject(responseText);
			int ret = jsonObject.getInt("state");
			if (requestCode == 0) {
				if (ret == 0) {
					// The account field holds either a user name or a plate and is saved under the
					// same key either way; the saved tab index tells onCreate which one it is.
					PrefsStore.getInstance(this).setUserName(accountInput.getText().toString());
					PrefsStore.getInstance(this).setUserPass(passwordInput.getText().toString());
					PrefsStore.getInstance(this).setLoginType(
							tabHost.getCurrentTab());
					if (tabHost.getCurrentTab() == 0) {
						try {
							JSONObject userInfo = new JSONObject(jsonObject.getString("userInfo"));
							String warnStr = userInfo.getString("warnStr");
							if (warnStr == null || warnStr.length() == 0) {
								// An empty warn string falls back to every flag set to 1. Only the
								// first three dash-separated values are read, for alarm, sound and
								// vibration; for example 1-0-1 turns alarm and vibration on and
								// sound off.
								warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
							}
							String[] warnValues = warnStr.split("-");
							PrefsStore.getInstance(this).setAlarmAlert(Integer.parseInt(warnValues[0]) == 1);
							PrefsStore.getInstance(this).setAlertSound(Integer.parseInt(warnValues[1]) == 1);
							PrefsStore.getInstance(this).setAlertVibration(Integer.parseInt(warnValues[2]) == 1);
							int userId = userInfo.getInt("userID");
							// Logging in as a different user drops the previously selected device,
							// so the device-list reply cannot re-select a device from the earlier
							// account.
							if (PrefsStore.getInstance(this).getUserId() != userId) {
								PrefsStore.getInstance(this).setSelectedDevice(0);
								PrefsStore.getInstance(this).setSelectedDeviceName(null);
							}
							
							PrefsStore.getInstance(this).setUserId(userId);
							PrefsStore.getInstance(this).setOriginalUserId(userId);
							PrefsStore.getInstance(this).setUName(userInfo.getString("userName"));
							PrefsStore.getInstance(this).setLoginName(accountInput.getText().toString());
							PrefsStore.getInstance(this).setTimeZone(userInfo.getString("timeZone"));
							PrefsStore.getInstance(this).setUserType(userInfo.getInt("userType"));
							// Optional fields get defaults when absent: the risk flag false, the
							// two migration values 0, the license key empty and pay false.
							if (userInfo.has("fkurl")) {
								PrefsStore.getInstance(this).setRiskUrl(userInfo.getString("fkurl"));
								PrefsStore.getInstance(this).setHasRisk(true);
							} else {
								PrefsStore.getInstance(this).setHasRisk(false);
							}
							if (userInfo.has("new201710")) {
								PrefsStore.getInstance(this).setMigration201710(userInfo.getInt("new201710"));
							} else {
								PrefsStore.getInstance(this).setMigration201710(0);
							}
							if (userInfo.has("new201803")) {
								PrefsStore.getInstance(this).setMigration201803(userInfo.getInt("new201803"));
							} else {
								PrefsStore.getInstance(this).setMigration201803(0);
							}
							if (userInfo.has("key2018")) {
								PrefsStore.getInstance(this).setLicenseKey(userInfo.getString("key2018"));
							} else {
								PrefsStore.getInstance(this).setLicenseKey("");
							}
							if (userInfo.has("isPay")) {
								PrefsStore.getInstance(this).setPay(userInfo.getString("isPay").equals("1"));
							} else {
								PrefsStore.getInstance(this).setPay(false);
							}
							
							// Request code 1 routes the reply into the device-list branch of this
							// method. PageNo 1 with PageCount 999999 requests a single page of up
							// to that many entries.
							ServerRequest serverRequest = new ServerRequest(this, 1,
									(String) getResources().getText(R.string.loading), "GetDeviceList", true);
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("ID", PrefsStore.getInstance(this).getUserId());
							params.put("PageNo", 1);
							params.put("PageCount", 999999);
							params.put("TypeID", 0);
							params.put("IsAll", true);
							params.put("Language", Locale.getDefault().toString());
							serverRequest.setResponseListener(this);
							serverRequest.execute(params);
							
							// The server's warning message is shown as a toast as soon as the
							// device list request has been started, without waiting for its reply.
							if (userInfo.has("warnMsg")) {
								String errorMsg = userInfo.getString("warnMsg");
								if (errorMsg != null && errorMsg.length() > 0) {
									Toast.makeText(this, errorMsg, 3000).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							// Plate login: the reply describes one device, which becomes the
							// selected device, and the user fields are cleared to 0 or empty.
							JSONObject deviceInfo = new JSONObject(jsonObject.getString("deviceInfo"));
							String warnStr = deviceInfo.getString("warnStr");
							if (warnStr == null || warnStr.length() == 0) {
								warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
							}
							String[] warnValues = warnStr.split("-");
							PrefsStore.getInstance(this).setAlarmAlert(Integer.parseInt(warnValues[0]) == 1);
							PrefsStore.getInstance(this).setAlertSound(Integer.parseInt(warnValues[1]) == 1);
							PrefsStore.getInstance(this).setAlertVibration(Integer.parseInt(warnValues[2]) == 1);
							int deviceID = deviceInfo.getInt("deviceID");
							PrefsStore.getInstance(this).setSelectedDevice(deviceID);
							PrefsStore.getInstance(this).setSelectedDeviceName(deviceInfo.getString("deviceName"));
							// When the reply has no sn, the typed plate is stored as the device
							// serial.
							if (deviceInfo.has("sn")) {
								PrefsStore.getInstance(this).setDeviceSn(deviceInfo.getString("sn"));
							} else {
								PrefsStore.getInstance(this).setDeviceSn(accountInput.getText().toString());
							}
							PrefsStore.getInstance(this).setCommand(deviceInfo.getString("sendCommand"));
							PrefsStore.getInstance(this).setUserId(0);
							PrefsStore.getInstance(this).setUName("");
							PrefsStore.getInstance(this).setLoginName("");
							PrefsStore.getInstance(this).setTimeZone(deviceInfo.getString("timeZone"));
							if (deviceInfo.has("fkurl")) {
								PrefsStore.getInstance(this).setRiskUrl(deviceInfo.getString("fkurl"));
								PrefsStore.getInstance(this).setHasRisk(true);
							} else {
								PrefsStore.getInstance(this).setHasRisk(false);
							}
							if (deviceInfo.has("isXm")) {
								PrefsStore.getInstance(this).setXm(deviceInfo.getInt("isXm") == 1);
							}
							// A missing or non-integer model is stored as 0.
							try {
								PrefsStore.getInstance(this).setSelectedDeviceModel(deviceInfo.getInt("model"));
							} catch (Exception e) {
								PrefsStore.getInstance(this).setSelectedDeviceModel(0);
							}
							if (deviceInfo.has("new201710")) {
								PrefsStore.getInstance(this).setMigration201710(deviceInfo.getInt("new201710"));
							} else {
								PrefsStore.getInstance(this).setMigration201710(0);
							}
							if (deviceInfo.has("key2018")) {
								PrefsStore.getInstance(this).setLicenseKey(deviceInfo.getString("key2018"));
							} else {
								PrefsStore.getInstance(this).setLicenseKey("");
							}
							if (deviceInfo.has("new201803")) {
								PrefsStore.getInstance(this).setMigration201803(deviceInfo.getInt("new201803"));
							} else {
								PrefsStore.getInstance(this).setMigration201803(0);
							}
							if (deviceInfo.has("isPay")) {
								PrefsStore.getInstance(this).setPay(deviceInfo.getString("isPay").equals("1"));
							} else {
								PrefsStore.getInstance(this).setPay(false);
							}
							
							if (deviceInfo.has("warnMsg")) {
								String errorMsg = deviceInfo.getString("warnMsg");
								if (errorMsg != null && errorMsg.length() > 0) {
									Toast.makeText(this, errorMsg, 3000).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Home is opened after the try block, so it starts even when parsing
						// deviceInfo threw and only some of the values were saved.
						Intent i = new Intent();
						i.setClass(this, Home.class);
						this.startActivity(i);
						this.finish();
					}
				} else {
					// A non-zero login state gets an error message that matches the active tab.
					if (tabHost.getCurrentTab() == 0) {
						Toast.makeText(this, R.string.username_or_password_error, 3000).show();
					} else {
						Toast.makeText(this, R.string.plate_or_password_error, 3000).show();
					}
				}
			} else {
				// GetDeviceList reply: the array is handed to Application together with the raw
				// text, and the stored selection is then checked against it.
				if (ret == 0) {
					((Application) this.getApplication()).setDeviceArray(
							jsonObject.getJSONArray("arr"), responseText);
					
					// The selection is reset to 0 first and set again only if its id is found in
					// the new list, so a device that no longer exists is not kept.
					int selectedDeviceId = PrefsStore.getInstance(this).getSelectedDevice();
					PrefsStore.getInstance(this).setSelectedDevice(0);
					
					for (int i = 0; i < Application.getDeviceArray().length(); i++) {
						JSONObject deviceObject = Application.getDeviceArray().getJSONObject(i);
						if (selectedDeviceId == deviceObject.getInt("id")) {
							PrefsStore.getInstance(this).setSelectedDevice(deviceObject.getInt("id"));
							PrefsStore.getInstance(this).setSelectedDeviceName(deviceObject.getString("name"));
							PrefsStore.getInstance(this).setCommand(deviceObject.getString("sendCommand"));
							if (deviceObject.has("isXm")) {
								PrefsStore.getInstance(this).setXm(deviceObject.getInt("isXm") == 1);
							}
							break;
						}
					}
					
					// Fall back to the first device when the previous selection is gone
					if (PrefsStore.getInstance(this).getSelectedDevice() == 0 && Application.getDeviceArray().length() > 0) {
						JSONObject deviceObject = Application.getDeviceArray().getJSONObject(0);
						PrefsStore.getInstance(this).setSelectedDevice(deviceObject.getInt("id"));
						PrefsStore.getInstance(this).setSelectedDeviceName(deviceObject.getString("name"));
						PrefsStore.getInstance(this).setCommand(deviceObject.getString("sendCommand"));
						if (deviceObject.has("isXm")) {
							PrefsStore.getInstance(this).setXm(deviceObject.getInt("isXm") == 1);
						}
					}
					// Main opens whether or not a device was selected; with an empty array the
					// selection stays 0.
					Intent i = new Intent();
					i.setClass(this, Main.class);
					this.startActivity(i);
					this.finish();
				} else if (ret == 2002) {
					Toast.makeText(this, R.string.nodevice, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These handlers are created in field initializers while the activity is built on the main
	 * thread, so their messages run there. Each new dialog replaces the progressDialog reference
	 * that dismissProgressHandler later closes.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler networkErrorHandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Any status other than SUCCESS counts as unavailable.
	 */
	public boolean isGooglePlayServicesAvailable() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
}
