/*
 * Lists the remote commands for the selected tracking device, builds an input dialog for each one,
 * sends the chosen command with its parameter to the server and polls for the device's reply.
 * onCreate finds the device model, fills commandItems with title and command pairs for that model,
 * and asks the server for the current settings. The settings reply is parsed in onResponse type 0
 * into fields that later pre-fill the dialogs. Tapping a row calls showCommandDialog, which
 * matches the row by its title, checks the input and calls sendCommand. A type 1 reply starts a 30
 * s timer and up to three GetResponse polls five seconds apart. resultHandler then ends the wait,
 * toasts the outcome and, on success, reloads the settings.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the ServerRequest listener for every request it makes, so all
 * server replies arrive in onResponse and are told apart there by the type number given to the
 * request.
 */
public class SettingBW extends Activity implements ServerRequest.ResponseListener {
	private ListView listView;
	private CommandAdapter adapter;
	/**
	 * Stays 0 when no device entry matches in onCreate. No model branch then adds commands, so the
	 * list holds only the two local entries and no settings request is made.
	 */
	private int deviceModel = 0;
	/**
	 * Row order in the list is the order of this list. The adapter and showCommandDialog both
	 * index it by the clicked position, so the two must not go out of step.
	 */
	private List<CommandItem> commandItems;
	/**
	 * bmdValue and the settings fields below are written only by the type 0 branch of onResponse.
	 * Each one keeps its earlier value when a reply lacks its key or carries it empty.
	 */
	private String bmdValue;
	private String urSetting, jtSetting, workModeCustom;
	/**
	 * Int settings stay 0 until a settings reply sets them. The level and language dialogs
	 * subtract 1 from them to get a spinner index.
	 */
	private int workMode, shockSetting, laSetting, mcSetting, shockAlarmLevel;
	/**
	 * The fence and sleep dialogs read a stored 0 as "disabled": they leave the check box clear
	 * and show no value. Any other number is shown in the edit box with the box checked.
	 */
	int shockLevel2, inGeofence, inGeofence2, outGeofence, outGeofence2, sleepInterval, sleepInterval2,
			movementAlarm, removeAlarm, senalmAlarm;
	/**
	 * The switch fields hold 0 or 1 and are used directly as the spinner index of a close/open
	 * list, where index 0 is close and index 1 is open.
	 */
	int languageSetting, smsAlarmSwitch, phoneAlarmSwitch, smsAlarmSwitch2, phoneAlarmSwitch2;
	/**
	 * Upload intervals are kept as the strings the server sent and are put straight into the edit
	 * boxes. They stay null until a reply carries them.
	 */
	String sportUploadInterval,sportUploadInterval2,staticUploadInterval,staticUploadInterval2;
	
	/**
	 * monitorCallNumber holds BWJTTH and monitorCallNumber2 holds BW2JTTH. The S80 and S80V3
	 * strings are comma lists of at least 14 fields, and S80V2 of at least 3.
	 */
	String clockBootSetting,resumeAlarmSetting,monitorCallNumber,monitorCallNumber2,adminNumber,adminNumber2,s80Setting;
	
	/**
	 * sosNumbers is a comma list that pre-fills the three family number boxes only when it holds
	 * at least three fields. centerNumber and voiceMonitorNumber are shown as sent.
	 */
	private String sosNumbers,centerNumber,voiceMonitorNumber;
	/**
	 * uploadInterval is in seconds and picks the matching work pattern radio button when it is 60,
	 * 600 or 3600. The three switches are close/open spinner indexes.
	 */
	private int sosSmsSwitch,lowBatterySmsSwitch,shockAlarmSwitch,uploadInterval;
	int shockAwakeSwitch;
	int languageSetting2;
	
	/**
	 * Shared by the time-picker listeners. Each button click replaces it, and the picker callback
	 * writes the chosen hour and minute back into it.
	 */
	private Calendar calendar;
	
	/**
	 * Filled from the YSJSLEEP and YSJPOWER keys when the settings reply has state 0.
	 */
	private int sleepPowerValue, powerSavingValue;
	
	/**
	 * A 24-hour "HH:mm" format, used to parse a clock button's text and to format the picked time
	 * back onto that button.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * Shows the waiting dialog. Going through a Handler made on the main thread keeps the dialog
	 * work on the UI thread.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// The timeout task reads progressDialog and treats non-null as "still waiting", so
				// this assignment marks the start of the wait.
				progressDialog = createProgressDialog(SettingBW.this, getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the waiting dialog and clears progressDialog. Clearing it is what tells the 30 s
	 * timeout task that the wait already ended.
	 */
	private Handler hideProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends a command wait. It is reached from the polling branch of onResponse and from the
	 * timeout task. A message with what 1 counts as success and any other value counts as failure.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// The hide is queued and runs after this message is handled, so the dialog closes
				// whichever branch is taken below.
				hideProgressHandler.sendEmptyMessage(0);
				// what 1 is a device reply. Anything else means the retry limit or the 30 s
				// timeout ran out.
				if (msg.what == 1) {
					Toast.makeText(SettingBW.this, R.string.commandsendsuccess, 3000).show();
					// Stops the pending 30 s task so that it cannot post a second, timeout result
					// after this success.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					
					// Reloads the device settings, so that a dialog opened next is pre-filled with
					// the values the device now reports.
					requestDeviceSettings();
					
				} else {
					Toast.makeText(SettingBW.this, R.string.commandsendtimeout, 3000).show();
					// On failure the timer is also stopped. This matters when the poll limit, not
					// the timer, ended the wait first.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Records the code of the last command handed to sendCommand.
	 */
	private String pendingCommandType;
	
	/**
	 * Set from the type 1 reply of SendCommandByAPP and sent as CommandID in every GetResponse
	 * poll for that command.
	 */
	private int commandId = 0;
	private Dialog progressDialog;
	/**
	 * Only one timer is kept. A new command cancels the old one before replacing it, and the task
	 * sets the field to null when it fires.
	 */
	Timer timeoutTimer;
	/**
	 * Counts GetResponse polls for the current command. It is set to 1 for the first poll and
	 * capped at 3 by the type 2 branch.
	 */
	private int queryCount;

	/**
	 * Polls GetResponse for commandId. The answer comes back through onResponse with type 2.
	 */
	private Handler queryResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// Type 2 routes the reply to the polling branch of onResponse, which either
				// schedules another poll or ends the wait.
				ServerRequest s = new ServerRequest(SettingBW.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				// The time zone stored in preferences is sent with each poll.
				params.put("TimeZones", PrefsStore.getInstance(SettingBW.this).getTimeZone());
				s.setResponseListener(SettingBW.this);
				s.execute(params);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	/**
	 * Maps a row title to its icon. The keys are the same localized strings used as CommandItem
	 * titles, so a row gets an icon only when its title matches a key exactly.
	 */
	private Map<String, Integer> iconMap;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		// Login type 0 has the full device array loaded, so the model is looked up by the selected
		// device id. Other login types read a model stored in preferences.
		if (PrefsStore.getInstance(this).getLoginType() == 0) {
			// Stops at the first entry whose id matches. An entry that fails to parse is printed
			// and skipped, and when nothing matches deviceModel keeps its 0.
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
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
		// The back button only closes this screen. An open command wait is not cancelled here.
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens the SettingRecord screen.
		findViewById(R.id.button_list).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SettingBW.this, SettingRecord.class);
				startActivity(intent);
			}
		});
		// Rows are added in display order. For the known model groups, the command code in each
		// pair is what sendCommand passes as CommandType.
		commandItems = new LinkedList<CommandItem>();
		// The first group covers models 89, 41, 43 and 62 and every model from 10 to 39 inclusive.
		// For example, 25 falls in this group, while 40 falls in none unless a later branch
		// matches.
		if (deviceModel == 89 || deviceModel == 41 || deviceModel == 43
				|| deviceModel == 62||(deviceModel>=10&&deviceModel<40)) {
			commandItems.add(new CommandItem(getString(R.string.oiloff), "DY"));
			commandItems.add(new CommandItem(getString(R.string.oilon), "HFY"));
			commandItems.add(new CommandItem(getString(R.string.setfence), "BWSF"));
			commandItems.add(new CommandItem(getString(R.string.removefence), "BWCF"));
			commandItems.add(new CommandItem(getString(R.string.close_shock_alarm), "BWGBZD"));
			commandItems.add(new CommandItem(getString(R.string.shock_alarm_level), "BWZDBJ"));
			commandItems.add(new CommandItem(getString(R.string.dormancy_interval), "BWSLEEP"));

			commandItems.add(new CommandItem(getString(R.string.SMS_alarm), "BWDXKG"));
			commandItems.add(new CommandItem(getString(R.string.phone_alarm), "BWDHKG"));
			commandItems.add(new CommandItem(getString(R.string.find_car), "BWFIND"));
			commandItems.add(new CommandItem(getString(R.string.state_query), "BWSTATUS"));
			commandItems.add(new CommandItem(getString(R.string.GPRS_command), "BWTOUCHUAN"));

		} else if (deviceModel == 162) {
			commandItems.add(new CommandItem(getString(R.string.close_shock_alarm), "BW2GBZDBJ"));
			commandItems.add(new CommandItem(getString(R.string.shock_alarm_level), "BW2ZDBJDJ"));

			commandItems.add(new CommandItem(getString(R.string.set_admin), "BW2GLYHM"));
			commandItems.add(new CommandItem(getString(R.string.del_admin), "BW2SCGLYHM"));
			commandItems.add(new CommandItem(getString(R.string.shock_awake), "BW2WAKE"));
			commandItems.add(new CommandItem(getString(R.string.common_dormancy), "BW2SLEEP"));
			commandItems.add(new CommandItem(getString(R.string.resume_by_alarm), "S80V2"));
			commandItems.add(new CommandItem(getString(R.string.clock_boot), "S80V3"));
			commandItems.add(new CommandItem(getString(R.string.GPRS_command), "S81"));

			commandItems.add(new CommandItem(getString(R.string.sport_upload_interval), "BW2YDSCJG"));
			commandItems.add(new CommandItem(getString(R.string.static_upload_interval), "BW2JZSCJG"));
			commandItems.add(new CommandItem(getString(R.string.SMS_alarm), "BW2DXBJKG"));
			commandItems.add(new CommandItem(getString(R.string.phone_alarm), "BW2DHBJKG"));
			commandItems.add(new CommandItem(getString(R.string.monitor_call), "BW2JTTH"));
			commandItems.add(new CommandItem(getString(R.string.state_query), "BW2STATUS"));
		}  else if (deviceModel == 183) {
			commandItems.add(new CommandItem(getString(R.string.work_pattern), "UPLOAD"));
			commandItems.add(new CommandItem(getString(R.string.center_number), "CENTER"));
			commandItems.add(new CommandItem(getString(R.string.family_number), "SOS"));
			commandItems.add(new CommandItem(getString(R.string.dial), "CALL"));
			commandItems.add(new CommandItem(getString(R.string.voice_monitoring), "MONITOR"));
			commandItems.add(new CommandItem(getString(R.string.sos_sms_alert_switch), "SOSSMS"));
			commandItems.add(new CommandItem(getString(R.string.low_power_sms_alert_switch), "LOWBAT"));
			commandItems.add(new CommandItem(getString(R.string.shock_alarm_switch), "SHAVE"));
			commandItems.add(new CommandItem(getString(R.string.devicerestart), "RESET"));
			commandItems.add(new CommandItem(getString(R.string.shutdown), "POWEROFF"));
			commandItems.add(new CommandItem(getString(R.string.long_audio), ""));
			commandItems.add(new CommandItem(getString(R.string.GPRS_command), "GPRSCMD"));
		}
		// These two rows are appended for every model and end the list. Their empty command is
		// never sent, because showCommandDialog opens a screen for each of them by title.
		commandItems.add(new CommandItem(getString(R.string.deviceinfo), ""));
		commandItems.add(new CommandItem(getString(R.string.change_password), ""));

		// The icon map must exist before the adapter is attached, since getView reads it as soon
		// as rows are drawn.
		initIconMap();
		listView = (ListView) findViewById(R.id.listView);
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);
		// A cache colour hint of 0 is transparent, which keeps the list background from being
		// painted over while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// The clicked position indexes commandItems directly, because the adapter draws exactly
		// that list in order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCommandDialog(position);
			}
		});

		// More than two rows means a model branch added device commands. With only the two local
		// rows, for example model 0, there is nothing to pre-fill and no request is made.
		if (commandItems.size() > 2) {
			requestDeviceSettings();
		}
	}
	/**
	 * Fills iconMap for every title this screen can show, whatever the model. Titles that no row
	 * uses are simply never looked up, and several titles share one drawable.
	 */
	private void initIconMap() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.center_number), R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number), R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.work_pattern), R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.shutdown), R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.deviceinfo), R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password), R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.whitelist), R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.removeAlert), R.drawable.removealert_icon);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string.voice_monitoring), R.drawable.monitor_number_icon); // 语音监听
		iconMap.put(getResources().getString(R.string.oiloff), R.drawable.oiloff_icon);
		iconMap.put(getResources().getString(R.string.oilon), R.drawable.oilon_icon);
		iconMap.put(getResources().getString(R.string.setfence), R.drawable.setfence_icon);
		iconMap.put(getResources().getString(R.string.removefence), R.drawable.removefence_icon);
		iconMap.put(getResources().getString(R.string.alarmVibration), R.drawable.alarmvibration_icon);
		iconMap.put(getResources().getString(R.string.alarmDisplacement), R.drawable.alarmdisplacement_icon);
		iconMap.put(getResources().getString(R.string.startup), R.drawable.startup);
		iconMap.put(getResources().getString(R.string.turnedoff), R.drawable.turnedoff);
		iconMap.put(getResources().getString(R.string.centernumber), R.drawable.centernumber_icon); // 中心号码
		iconMap.put(getResources().getString(R.string.devicerestart), R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.devicesleep), R.drawable.remote_dormancy_icon);
		iconMap.put(getResources().getString(R.string.sos_number), R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.query_set), R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.auto_answer_switch), R.drawable.removefence_icon);
		iconMap.put(getResources().getString(R.string.sos_sms_alert_switch), R.drawable.setfence_icon);
		iconMap.put(getResources().getString(R.string.low_power_sms_alert_switch),
				R.drawable.oiloff_icon);
		iconMap.put(getResources().getString(R.string.upload_interval), R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.return_to_wake_up), R.drawable.removefence_icon);
		iconMap.put(getResources().getString(R.string.work_model_custom),
				R.drawable.work_model_custom_icon);
		iconMap.put(getResources().getString(R.string.alarm_type), R.drawable.work_model_custom_icon);
		iconMap.put(getResources().getString(R.string.fall_off_alarm), R.drawable.fall_off_alarm_icon);
		iconMap.put(getResources().getString(R.string.device_reboot), R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.set_master_number), R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.long_audio), R.drawable.long_audio);
		iconMap.put(getResources().getString(R.string.offline_activation),
				R.drawable.offline_activation_icon);
		iconMap.put(getResources().getString(R.string.center_number2), R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.regular_boot_mode), R.drawable.shutdown_icon);

		iconMap.put(getResources().getString(R.string.monitor_on), R.drawable.startup);
		iconMap.put(getResources().getString(R.string.monitor_off), R.drawable.turnedoff);
		iconMap.put(getResources().getString(R.string.power_saving), R.drawable.power_saving_icon);
		iconMap.put(getResources().getString(R.string.remove_alarm), R.drawable.remove_alarm_icon);

		iconMap.put(getResources().getString(R.string.tracking_mode), R.drawable.tracking_model_icon);
		iconMap.put(getResources().getString(R.string.penetrate), R.drawable.ic_touchuan);
		iconMap.put(getResources().getString(R.string.GPRS_command), R.drawable.ic_touchuan);
		iconMap.put(getResources().getString(R.string.close_shock_alarm),
				R.drawable.close_shock_icon);
		iconMap.put(getResources().getString(R.string.shock_alarm_level),
				R.drawable.shock_level_icon);
		iconMap.put(getResources().getString(R.string.enter_fence_alarm),
				R.drawable.enter_fence_icon);
		iconMap.put(getResources().getString(R.string.leave_fence_alarm),
				R.drawable.leave_fence_icon);
		iconMap.put(getResources().getString(R.string.dormancy_interval),
				R.drawable.dormancy_interval_icon);
		iconMap.put(getResources().getString(R.string.set_admin), R.drawable.set_admin_icon);
		iconMap.put(getResources().getString(R.string.del_admin), R.drawable.del_admin_icon);

		iconMap.put(getResources().getString(R.string.sport_upload_interval), R.drawable.sport_upload_icon);
		iconMap.put(getResources().getString(R.string.static_upload_interval), R.drawable.static_upload_icon);
		iconMap.put(getResources().getString(R.string.SMS_alarm), R.drawable.sms_alarm_icon);
		iconMap.put(getResources().getString(R.string.phone_alarm), R.drawable.phone_alarm_icon);
		
		iconMap.put(getResources().getString(R.string.find_car), R.drawable.find_car_icon);
		iconMap.put(getResources().getString(R.string.monitor_call), R.drawable.monitor_call_icon);
		iconMap.put(getResources().getString(R.string.language), R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string.restart), R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.state_query), R.drawable.state_query_icon);
		iconMap.put(getResources().getString(R.string.shock_awake), R.drawable.shock_awake_icon);
		iconMap.put(getResources().getString(R.string.common_dormancy), R.drawable.common_dormancy_icon);
		iconMap.put(getResources().getString(R.string.deep_dormancy), R.drawable.deep_dormancy);
		
		iconMap.put(getResources().getString(R.string.resume_by_alarm), R.drawable.resume_alarm_icon);
		iconMap.put(getResources().getString(R.string.clock_boot), R.drawable.clock_boot_icon);

	}

	/**
	 * Asks for the stored settings of the selected device, showing the loading text while the
	 * request runs. Type 0 sends the reply to the settings parser in onResponse.
	 */
	private void requestDeviceSettings() {
		ServerRequest s = new ServerRequest(SettingBW.this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
		s.setResponseListener(SettingBW.this);
		s.execute(params);
	}

	/**
	 * Opens the editor for the clicked row by comparing its title with localized strings, so the
	 * order of the else-if chain decides which branch a title reaches. Titles shared between
	 * models use the row's command code to choose the stored value that pre-fills the dialog. Any
	 * title with no branch falls through to sendCommandConfirm with an empty parameter.
	 */
	private void showCommandDialog(final int position) {
		// The device info, change password and long audio rows open other screens and send
		// nothing.
		if (commandItems.get(position).title.equals(getString(R.string.deviceinfo))) {
			Intent intent = new Intent();
			intent.setClass(SettingBW.this, DeviceInfo.class);
			startActivity(intent);
		}
		else if (commandItems.get(position).title.equals(getString(R.string.change_password))) {
			Intent intent = new Intent();
			intent.setClass(SettingBW.this, Password.class);
			startActivity(intent);
		}
		
		else if (commandItems.get(position).title.equals(getString(R.string.long_audio))) {
			Intent intent = new Intent();
			intent.setClass(SettingBW.this, Audio.class);
			startActivity(intent);
		}else if (commandItems.get(position).title.equals(getString(R.string.shock_alarm_level))) {
			// Shock alarm level editor. It offers six levels and sends the spinner index plus one,
			// so choosing the fifth entry (index 4) sends "5".
			final LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] array = new String[]{getString(R.string.level)+"1",
					getString(R.string.level)+"2",
					getString(R.string.level)+"3",
					getString(R.string.level)+"4",
					getString(R.string.level)+"5",
					getString(R.string.level)+"6",
					};
			ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
			final Spinner spinner = new Spinner(SettingBW.this);
			spinner.setAdapter(adapter);
			// A stored level n pre-selects index n-1, so a stored 3 shows the third entry.
			if(commandItems.get(position).command.equals("BWZDBJ")){
				spinner.setSelection(shockAlarmLevel - 1);	
			}else if(commandItems.get(position).command.equals("BW2ZDBJDJ")){
				spinner.setSelection(shockLevel2 - 1);
			}
			
			layout.addView(spinner);
			Builder builder = new Builder(SettingBW.this);
			builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					String command = commandItems.get(position).command;
					// The parameter is the 1-based level as text, matching how stored levels are
					// read back.
					String param = String.valueOf(spinner.getSelectedItemPosition() + 1);
					sendCommand(command, param, 1);
					
				}
			});
			builder.create();
			builder.show();
		}else if (commandItems.get(position).title.equals(getString(R.string.enter_fence_alarm))) {
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(SettingBW.this);
			label.setText(R.string.enable);
			final CheckBox checkBox = new CheckBox(this);
			label
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout1.addView(label);
			
			layout1.addView(checkBox);
			layout.addView(layout1);
			
			TextView textView = new TextView(this);
			textView.setText(R.string.PS_radius);
			layout.addView(textView);

			final EditText edit = new EditText(SettingBW.this);
			edit.setHint("1-99999");
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(edit);
			// The listener is attached before the stored value sets the check box, so a non-zero
			// stored value both checks the box and enables the edit box.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						edit.setEnabled(true);
					} else {
						edit.setEnabled(false);
					}
				}
			});
			// A stored value of 0 leaves the box clear. Otherwise the box is checked and the
			// stored radius is shown.
			if(commandItems.get(position).command.equals("BWINGEOFENCE")){
				if (inGeofence == 0) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
					edit.setText(String.valueOf(inGeofence));
				}
			}else if(commandItems.get(position).command.equals("BW2INGEOFENCE")){
				if (inGeofence2 == 0) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
					edit.setText(String.valueOf(inGeofence2));
				}
			}

			Builder builder = new Builder(SettingBW.this);
			builder.setTitle(commandItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								// The value is re-read and checked only when the box is checked.
								// For example, "0" or an empty box shows the error toast and
								// leaves the dialog's result unsent, while "500" is sent as "500".
								public void onClick(DialogInterface dialog, int which) {
									String value = edit.getText().toString().trim();
									String param=value;
									if (checkBox.isChecked()) {
										 value = edit.getText().toString().trim();
										if (TextUtils.isEmpty(value)) {
											Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
											return;
										} else {
											if (Integer.valueOf(value) > 99999
													|| Integer.valueOf(value) < 1) {
												Toast.makeText(
														SettingBW.this,
														R.string.enter_correct,
														Toast.LENGTH_SHORT).show();
												return;
											}
										}
										
										param = value;
									} else {
										// "0" is sent for an unchecked box, the same value the
										// pre-fill reads as disabled.
										param = "0";
									}
								
									String command = commandItems.get(position).command;
									sendCommand(command, param, 1);
								}
							});
			builder.create();
			builder.show();
		} else if (commandItems.get(position).title
				.equals(getString(R.string.leave_fence_alarm))) {
			// Leave-fence editor. It works the same way as the enter-fence one but reads
			// outGeofence or outGeofence2.
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(SettingBW.this);
			label.setText(R.string.enable);
			final CheckBox checkBox = new CheckBox(this);
			label
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout1.addView(label);

			layout1.addView(checkBox);
			layout.addView(layout1);

			TextView textView = new TextView(this);
			textView.setText(R.string.PS_radius);
			layout.addView(textView);

			final EditText edit = new EditText(SettingBW.this);
			edit.setHint("1-99999");
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(edit);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						edit.setEnabled(true);
					} else {
						edit.setEnabled(false);
					}

				}
			});

			// BWOUTGEOFENCE pre-fills from outGeofence and BW2OUTGEOFENCE from outGeofence2. Any
			// other code leaves the dialog blank.
			if(commandItems.get(position).command.equals("BWOUTGEOFENCE")){
			if (outGeofence == 0) {
				checkBox.setChecked(false);

			} else {
				checkBox.setChecked(true);
				edit.setText(String.valueOf(outGeofence));

			}
			}else if(commandItems.get(position).command.equals("BW2OUTGEOFENCE")){
				if (outGeofence2 == 0) {
					checkBox.setChecked(false);

				} else {
					checkBox.setChecked(true);
					edit.setText(String.valueOf(outGeofence2));

				}
			}

			Builder builder = new Builder(SettingBW.this);
			builder.setTitle(commandItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String value = edit.getText().toString()
											.trim();
									String param=value;
									if (checkBox.isChecked()) {
										value = edit.getText().toString().trim();
										if (TextUtils.isEmpty(value)) {
											Toast.makeText(SettingBW.this,
													R.string.enter_correct, Toast.LENGTH_SHORT)
													.show();
											return;
										} else {
											// Same 1 to 99999 range as the enter-fence check. A
											// value outside it shows a toast and sends nothing.
											if (Integer.valueOf(value) > 99999
													|| Integer.valueOf(value) < 1) {
												Toast.makeText(
														SettingBW.this,
														R.string.enter_correct,
														Toast.LENGTH_SHORT).show();
												return;
											}
										}
										param = value;
									} else {
										param = "0";
									}

									String command = commandItems.get(position).command;
									sendCommand(command, param, 1);
								}
							});
			builder.create();
			builder.show();
		} else if (commandItems.get(position).title.equals(getString(R.string.dormancy_interval))
				||commandItems.get(position).title.equals(getString(R.string.common_dormancy))) {
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(SettingBW.this);
			label.setText(R.string.enable);
			label
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			final CheckBox checkBox = new CheckBox(this);
			layout1.addView(label);

			layout1.addView(checkBox);
			layout.addView(layout1);

			TextView textView = new TextView(this);
			textView.setText(R.string.PS_dormancy);
			layout.addView(textView);

			final EditText edit = new EditText(SettingBW.this);
			edit.setHint("1-99999");
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(edit);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						edit.setEnabled(true);
					} else {
						edit.setEnabled(false);
					}

				}
			});
			if(commandItems.get(position).command.equals("BWSLEEP")){
			if (sleepInterval == 0) {
				checkBox.setChecked(false);

			} else {
				checkBox.setChecked(true);
				edit.setText(String.valueOf(sleepInterval));
			}
			}else if(commandItems.get(position).command.equals("BW2SLEEP")){
				if (sleepInterval2 == 0) {
					checkBox.setChecked(false);

				} else {
					checkBox.setChecked(true);
					edit.setText(String.valueOf(sleepInterval2));
				}
			}
			
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String value = edit.getText().toString()
											.trim();
								String param=value;
								// A checked box needs 1 to 99999, for example "30" is sent as
								// "30". An unchecked box sends "0".
								if (checkBox.isChecked()) {
									 value = edit.getText().toString().trim();
									if (TextUtils.isEmpty(value)) {
										Toast.makeText(SettingBW.this,
												R.string.enter_correct, Toast.LENGTH_SHORT)
												.show();
										return;
									} else {
										if (Integer.valueOf(value) > 99999
												|| Integer.valueOf(value) < 1) {
											Toast.makeText(SettingBW.this,
													R.string.enter_correct, Toast.LENGTH_SHORT)
													.show();
											return;
										}
									}
									param = value;
								} else {
									param ="0";
								}
								
								String command = commandItems.get(position).command;
								sendCommand(command, param, 1);
							}
					});
			builder.create();
			builder.show();
	} else if (commandItems.get(position).title.equals(getString(R.string.set_admin))) {
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(SettingBW.this);
			label.setText(R.string.range);
			layout1.addView(label);
		
			String[] array = new String[]{"1", "2", "3", "4", "5"};
		
			ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
			final Spinner spinner = new Spinner(SettingBW.this);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			spinner.setAdapter(adapter);
		
			layout1.addView(spinner);
		
			layout.addView(layout1);
			
		
			final EditText edit = new EditText(SettingBW.this);
			edit.setHint(R.string.phoneNumber);
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
			layout.addView(edit);
			
			// The stored value must have the form "slot-number". Splitting with limit -1 keeps an
			// empty number after the dash. A slot outside 1 to 5 leaves the spinner on its first
			// entry, but the number is still shown.
			if(commandItems.get(position).command.equals("BWGLYHM")){
				if(!TextUtils.isEmpty(adminNumber)){
					if (adminNumber.contains("-")) {
						String[] values = adminNumber.split("-", -1);
						int slot = Integer.valueOf(values[0]);
						if (slot >= 1 && slot <= 5) {
							spinner.setSelection(slot - 1);
						}

						edit.setText(values[1]);
					}	
				}
			}else if(commandItems.get(position).command.equals("BW2GLYHM")){
				if(!TextUtils.isEmpty(adminNumber2)){
					if (adminNumber2.contains("-")) {
						String[] values = adminNumber2.split("-", -1);
						int slot = Integer.valueOf(values[0]);
						if (slot >= 1 && slot <= 5) {
							spinner.setSelection(slot - 1);
						}

						edit.setText(values[1]);
					}	
				}
			}
		
		
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String value = edit.getText().toString().trim();
									
									// Slot index plus one, a dash, then the number. For example,
									// the second slot with an empty box sends "2-", because the
									// number is not checked.
									String param = String.valueOf(spinner.getSelectedItemPosition() + 1) + "-" + value;
									String command = commandItems.get(position).command;
									sendCommand(command, param, 1);
								}
						});
			builder.create();
			builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.del_admin))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

	
		TextView label = new TextView(SettingBW.this);
		label.setText(R.string.range);
		layout.addView(label);
	
		String[] array = new String[]{"1", "2", "3", "4", "5"};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() + 1);
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
}else if (commandItems.get(position).title.equals(getString(R.string.sport_upload_interval))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(SettingBW.this);
		edit.setHint("5-99999" +getString(R.string.second));
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(edit);
		if(commandItems.get(position).command.equals("BWYDSCJG")){
			edit.setText(sportUploadInterval);
		}else if(commandItems.get(position).command.equals("BW2YDSCJG")){
			edit.setText(sportUploadInterval2);
		}
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							 String value  = edit.getText().toString().trim();
							if(TextUtils.isEmpty(value)){
								Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
								return;
							}else{
								// The accepted range is 5 to 99999. For example, "3" shows the
								// error toast and "60" is sent as typed.
								if(Integer.valueOf( value) >99999 || Integer.valueOf( value)<5 ){
									Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							
							String command = commandItems.get(position).command;
							sendCommand(command, value, 1);
						}
					});
		builder.create();
		builder.show();
		
	}else if (commandItems.get(position).title.equals(getString(R.string.static_upload_interval))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(SettingBW.this);
		edit.setHint("1-99999" +getString(R.string.minute));
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(edit);
		if(commandItems.get(position).command.equals("BWJZSCJG")){
			edit.setText(staticUploadInterval);
		}else if(commandItems.get(position).command.equals("BW2JZSCJG")){
			edit.setText(staticUploadInterval2);
		}
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String value  = edit.getText().toString().trim();
							if(TextUtils.isEmpty(value)){
								Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
								return;
							}else{
								if(Integer.valueOf( value) >99999 || Integer.valueOf( value)<1 ){
									Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							
							String command = commandItems.get(position).command;
							sendCommand(command, value, 1);
						}
					});
		builder.create();
		builder.show();
		
	}else if (commandItems.get(position).title.equals(getString(R.string.SMS_alarm))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("BWDXKG")){
			spinner.setSelection(smsAlarmSwitch);
		}else if(commandItems.get(position).command.equals("BW2DXBJKG")){
			spinner.setSelection(smsAlarmSwitch2);
		}
		
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() );
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.phone_alarm))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("BWDHKG")){
			spinner.setSelection(phoneAlarmSwitch);
		}else if(commandItems.get(position).command.equals("BW2DHBJKG")){
			spinner.setSelection(phoneAlarmSwitch2);
		}
		
		
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() );
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.monitor_call))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(SettingBW.this);
		edit.setHint(R.string.phoneNumber);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit);
		// BWJTTH pre-fills from monitorCallNumber and BW2JTTH from monitorCallNumber2. An empty
		// number is sent unchanged.
		if(commandItems.get(position).command.equals("BWJTTH")){
			edit.setText(monitorCallNumber);
		}else if(commandItems.get(position).command.equals("BW2JTTH")){
			edit.setText(monitorCallNumber2);
		}
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String value = edit.getText().toString().trim();
							String command = commandItems.get(position).command;
							sendCommand(command, value, 1);
						}
					});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.language))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.language_cn), getString(R.string.language_en),getString(R.string.other)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("BWLANGUAGE")){
			spinner.setSelection(languageSetting  - 1);
		}else if(commandItems.get(position).command.equals("BW2LANGUAGE")){
			spinner.setSelection(languageSetting2  - 1);
		}
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() +1);
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
		}else if (commandItems.get(position).title.equals(getString(R.string.penetrate))
				||commandItems.get(position).title.equals(getString(R.string.GPRS_command))) {
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText edit = new EditText(SettingBW.this);
			layout.addView(edit);
			Builder builder = new Builder(SettingBW.this);
			builder.setTitle(commandItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String value  = edit.getText().toString().trim();
									if(TextUtils.isEmpty(value)){
										Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
										return;
									}
									
									String command = commandItems.get(position).command;
									sendCommand(command, value, 1);
								}
							});
			builder.create();
			builder.show();
			
	}else if (commandItems.get(position).title.equals(getString(R.string.shock_awake))) {
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(30, 0, 30, 0);
			layout.setOrientation(LinearLayout.HORIZONTAL);

			String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
		
			ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
			final Spinner spinner = new Spinner(SettingBW.this);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			spinner.setAdapter(adapter);
		
			layout.addView(spinner);
			if(commandItems.get(position).command.equals("BW2WAKE")){
				spinner.setSelection(shockAwakeSwitch);
			}
			
		
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String command = commandItems.get(position).command;
								String param = String.valueOf(spinner.getSelectedItemPosition() );
								sendCommand(command, param, 1);
							}
						});
			builder.create();
			builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.deep_dormancy))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(SettingBW.this);
		label.setText(getString(R.string.work_pattern)+ ":");
	
		layout1.addView(label);
		
	
		final EditText edit = new EditText(SettingBW.this);
		edit.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		edit.setHint("0-30");
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout1.addView(edit);
		layout.addView(layout1);
		
		
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		TextView label2 = new TextView(SettingBW.this);
		label2.setText(getString(R.string.turn_on_GPS_time) +":");
		
		layout2.addView(label2);
		layout.addView(layout2);
		final EditText edit2 = new EditText(SettingBW.this);
		edit2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		edit2.setHint("1-5"+getString(R.string.minute));
		edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout2.addView(edit2);
		
		// One listener serves all five clock buttons. It parses the clicked button's text as a
		// start time, opens a 24-hour picker, and writes the picked time back onto that same
		// button.
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shared format and calendar are replaced on each click. The picker callback
				// reads these fields when it runs, not values captured at click time.
				timeFormat = new SimpleDateFormat("HH:mm");
				calendar = Calendar.getInstance();
				
				final Button button = (Button) v;
				try {
					calendar.setTime(timeFormat.parse(button.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
				}
				
				TimePickerDialog picker = new TimePickerDialog(SettingBW.this,
						new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								button.setText(timeFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), true);
				picker.show();
			}
		};
		
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setOrientation(LinearLayout.HORIZONTAL);
		TextView label3 = new TextView(SettingBW.this);
		label3.setText(getString(R.string.clock) +"1:");
		layout3.addView(label3);
		final Button button1 = new Button(SettingBW.this);
		// Each clock starts at "00:00", so every button always holds a parsable time in this
		// dialog.
		button1.setText("00:00");
		button1.setOnClickListener(listener);
		layout3.addView(button1);
		
		TextView label4 = new TextView(SettingBW.this);
		label4.setPadding(30, 0, 0, 0);
		label4.setText(getString(R.string.clock) +"2:");
		layout3.addView(label4);
		final Button button2 = new Button(SettingBW.this);
		button2.setText("00:00");
		button2.setOnClickListener(listener);
		layout3.addView(button2);
	
		layout.addView(layout3);
		
		
		LinearLayout layout4 = new LinearLayout(this);
		layout4.setOrientation(LinearLayout.HORIZONTAL);
		TextView label5 = new TextView(SettingBW.this);
		label5.setText(getString(R.string.clock) +"3:");
		layout4.addView(label5);
		final Button button3 = new Button(SettingBW.this);
		button3.setText("00:00");
		button3.setOnClickListener(listener);
		layout4.addView(button3);
		
		TextView label6 = new TextView(SettingBW.this);
		label6.setPadding(30, 0, 0, 0);
		label6.setText(getString(R.string.clock) +"4:");
		layout4.addView(label6);
		final Button button4 = new Button(SettingBW.this);
		button4.setText("00:00");
		button4.setOnClickListener(listener);
		layout4.addView(button4);
	
		layout.addView(layout4);
		
		LinearLayout layout5 = new LinearLayout(this);
		layout5.setOrientation(LinearLayout.HORIZONTAL);
		TextView label7 = new TextView(SettingBW.this);
		label7.setText(getString(R.string.clock) +"5:");
		layout5.addView(label7);
		final Button button5 = new Button(SettingBW.this);
		button5.setText("00:00");
		button5.setOnClickListener(listener);
		layout5.addView(button5);
	
		layout.addView(layout5);
		
		LinearLayout layout6 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		TextView label8 = new TextView(SettingBW.this);
		label8.setText(getString(R.string.percent_voltage) +":");
		layout6.addView(label8);
		
		String[] array = new String[]{getString(R.string.percent_voltage_item_1),getString(R.string.percent_voltage_item_2)};
		
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setAdapter(adapter);
		
		layout6.addView(spinner);
		layout.addView(layout6);
		
		LinearLayout layout7 = new LinearLayout(this);
		layout7.setOrientation(LinearLayout.HORIZONTAL);
		TextView label9 = new TextView(SettingBW.this);
		label9.setText(getString(R.string.reserve) +":");
		layout7.addView(label9);
		final EditText edit7 = new EditText(SettingBW.this);
		edit7.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout7.addView(edit7);
		layout.addView(layout7);
		
		
		// Pre-fills from s80Setting when it has at least 14 comma fields. Field 0 is the mode,
		// fields 1 to 10 are the hour and minute pairs, 11 is the GPS time, 12 is the voltage
		// index and 13 is the reserve text.
		if(commandItems.get(position).command.equals("S80")){
			if(!TextUtils.isEmpty(s80Setting)&&s80Setting.contains(",")){
				String[] values = s80Setting.split(",",-1);
				if(values.length>=14){
					edit.setText(values[0]);
					button1.setText(values[1]+ ":" + values[2]);
					button2.setText(values[3]+ ":" + values[4]);
					button3.setText(values[5]+ ":" + values[6]);
					button4.setText(values[7]+ ":" + values[8]);
					button5.setText(values[9]+ ":" + values[10]);
					edit2.setText(values[11]);
					spinner.setSelection(Integer.valueOf(values[12]));
					edit7.setText(values[13]);
				}
			}
		}
		
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
		.setView(layout)
		.setNegativeButton(getString(R.string.cancel), null)
		.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = edit.getText().toString().trim();
				String value2=edit2.getText().toString().trim();
				// Splitting "HH:mm" on ":" gives an hour and a minute. The buttons here have no
				// clear option, so both parts are present.
				String[] temp1 = button1.getText().toString().trim().split(":");
				String hour1 = temp1[0];
				String minute1 = temp1[1];
				
				String[] temp2 = button2.getText().toString().trim().split(":");
				String hour2 = temp2[0];
				String minute2 = temp2[1];
				
				String[] temp3 = button3.getText().toString().trim().split(":");
				String hour3 = temp3[0];
				String minute3 = temp3[1];
				
				String[] temp4 = button4.getText().toString().trim().split(":");
				String hour4 = temp4[0];
				String minute4 = temp4[1];
				
				String[] temp5 = button5.getText().toString().trim().split(":");
				String hour5 = temp5[0];
				String minute5 = temp5[1];
				
				int voltageIndex=spinner.getSelectedItemPosition();	
				String value7=edit7.getText().toString().trim();	
				// Only the mode and the GPS time are checked: both are required, the mode must be
				// 0 to 30 and the GPS time 1 to 5. Clock times and the reserve text are sent as
				// they are.
				if(TextUtils.isEmpty(value) || TextUtils.isEmpty(value2)){
					Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
					return;
				}else{
					if(Integer.valueOf(value)  <0 || Integer.valueOf(value) > 30 ){
						Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
						return;
					}
					if(Integer.valueOf(value2)  <1 || Integer.valueOf(value2) > 5 ){
						Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				
				// For example, mode 3, clocks 08:00 and 12:30 with the rest at 00:00, GPS 2,
				// voltage index 0 and an empty reserve give
				// "3,08,00,12,30,00,00,00,00,00,00,2,0,". Splitting that with limit -1 yields the
				// 14 fields the pre-fill expects.
				String param = value + "," + hour1+","+minute1+"," + hour2+","+minute2+","+hour3+","+minute3
							+","+hour4+","+minute4+","+hour5+","+minute5+","+value2+","+String.valueOf(voltageIndex)+","+value7;
				String command = commandItems.get(position).command;
				sendCommand(command, param, 1);
				
			}
		});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.resume_by_alarm))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(SettingBW.this);
		label.setText(getString(R.string.unit) +":");
		layout1.addView(label);
		
		String[] array = new String[]{getString(R.string.minute),getString(R.string.hour)};
		
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
		
		layout1.addView(spinner);
		layout.addView(layout1);
		
	
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		TextView label2 = new TextView(SettingBW.this);
		label2.setText(getString(R.string.timing_interval) +":");
		
		layout2.addView(label2);
		
		
		final EditText edit2 = new EditText(SettingBW.this);
		edit2.setHint("5-60"+getString(R.string.minute));
		edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout2.addView(edit2);
		layout.addView(layout2);
		
		// Changes the interval hint to match the chosen unit: 5 to 60 for minutes, 1 to 24 for
		// hours.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					edit2.setHint("5-60"+getString(R.string.minute));
					break;
				case 1:
					edit2.setHint("1-24"+getString(R.string.hour));
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setOrientation(LinearLayout.HORIZONTAL);
		TextView label3 = new TextView(SettingBW.this);

		label3.setText(getString(R.string.turn_on_GPS_time) +":");
		layout3.addView(label3);
		layout.addView(layout3);
		
		final EditText edit3 = new EditText(SettingBW.this);
		edit3.setHint("0-5"+getString(R.string.minute));
		edit3.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout3.addView(edit3);
		
		// Pre-fills from resumeAlarmSetting when it has at least three comma fields. Field 0 is
		// the unit index, field 1 the interval and field 2 the GPS time. An empty unit leaves
		// minutes selected.
		if(commandItems.get(position).command.equals("S80V2")){
			if(!TextUtils.isEmpty(resumeAlarmSetting)&&resumeAlarmSetting.contains(",")){
				String[] values = resumeAlarmSetting.split(",",-1);
				if(values.length>=3){
					if(!TextUtils.isEmpty(values[0])){
						spinner.setSelection(Integer.valueOf(values[0]));
					}
					edit2.setText(values[1]);
					edit3.setText(values[2]);
				}
			}
		}
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								// The values are captured as finals so that the nested confirm
								// dialogs can still build the parameter after this dialog closes.
								final int unit = spinner.getSelectedItemPosition();
								final String value = edit2.getText().toString().trim();
								final String value2 = edit3.getText().toString().trim();
								
								// With both boxes empty, the notice is shown and its confirm sends
								// ",,", leaving every field blank.
								if(TextUtils.isEmpty(value) && TextUtils.isEmpty(value2)){
									Builder builder = new Builder(SettingBW.this);
									builder.setTitle(R.string.notice)
											.setMessage(R.string.PS_resume_by_alarm)
											.setNegativeButton(getString(R.string.cancel), null)
											.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													String param =",,";
													String command = commandItems.get(position).command;
													sendCommand(command, param, 1);	
												}
											});
											builder.create();
											builder.show();
									
									return;
								}else{
									
									// A non-empty interval is checked against the range for the
									// chosen unit, 5 to 60 minutes or 1 to 24 hours. For example,
									// 30 with the hour unit is refused.
									if(!TextUtils.isEmpty(value)){
										int p1=Integer.valueOf(value);
										if(unit==0){
											if(p1<5 || p1>60){
												Builder builder = new Builder(SettingBW.this);
												builder.setTitle(commandItems.get(position).title)
														.setMessage(R.string.enter_correct)
														.setNegativeButton(getString(R.string.cancel), null)
														.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialog, int which) {
																// Confirming the error reopens a fresh editor
																// through showCommandDialog. That editor is
																// pre-filled from the stored settings, not from what
																// was just typed.
																showCommandDialog(position);
															}
														});
												builder.create();
												builder.show();
												return;
											}
										}else{
											if(p1<1 || p1>24){
												Builder builder = new Builder(SettingBW.this);
												builder.setTitle(commandItems.get(position).title)
														.setMessage(R.string.enter_correct)
														.setNegativeButton(getString(R.string.cancel), null)
														.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialog, int which) {
																showCommandDialog(position);
															}
														});
												builder.create();
												builder.show();
												return;
											}
										} 	
									}
									
									// A non-empty GPS time must be 1 to 5. An empty one is allowed
									// and is sent as an empty field.
									if(!TextUtils.isEmpty(value2)){
									int p=Integer.valueOf(value2);
									if(p<1 || p>5){
										Builder builder = new Builder(SettingBW.this);
										builder.setTitle(commandItems.get(position).title)
												.setMessage(R.string.enter_correct)
												.setNegativeButton(getString(R.string.cancel), null)
												.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														showCommandDialog(position);
													}
												});
												builder.create();
												builder.show();
												return;
									}
									}
									
								}
								
								Builder builder = new Builder(SettingBW.this);
								builder.setTitle(R.string.notice)
										.setMessage(R.string.PS_resume_by_alarm)
										.setNegativeButton(getString(R.string.cancel), null)
										.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The unit index, interval and GPS time are joined
												// by commas. For example, hours (1), an interval of
												// 12 and an empty GPS time give "1,12,".
												String param = String.valueOf(unit) + "," + value + "," + value2;
												String command = commandItems.get(position).command;
												sendCommand(command, param, 1);
											}
										});
								builder.create();
								builder.show();
								
							}
						});
			builder.create();
			builder.show();

			
	}else if (commandItems.get(position).title.equals(getString(R.string.clock_boot))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(SettingBW.this);
		label.setText(getString(R.string.interval) + ":");
	
		layout1.addView(label);
		
	
		final EditText edit = new EditText(SettingBW.this);
		edit.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		edit.setHint("0-10"+getString(R.string.day));
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout1.addView(edit);
		layout.addView(layout1);
		
		
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		TextView label2 = new TextView(SettingBW.this);
		label2.setText(getString(R.string.turn_on_GPS_time) +":");
		
		layout2.addView(label2);
		layout.addView(layout2);
		final EditText edit2 = new EditText(SettingBW.this);
		edit2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		edit2.setHint("1-5"+getString(R.string.minute));
		edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout2.addView(edit2);
		
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timeFormat = new SimpleDateFormat("HH:mm");
				calendar = Calendar.getInstance();
				
				final Button button = (Button) v;
				try {
					calendar.setTime(timeFormat.parse(button.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
				}
				
				TimePickerDialog picker = new TimePickerDialog(SettingBW.this,
						new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								button.setText(timeFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), true);
				// The extra neutral picker button blanks the clock button. A blank clock is later
				// sent as an empty hour and an empty minute.
				picker.setButton3(getString(R.string.clean), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							button.setText("");
						}
					});
				// The clock buttons here start with no text, so the first click on each one parses
				// nothing and opens the picker at 00:00.
				picker.show();
			}
		};
		
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setOrientation(LinearLayout.HORIZONTAL);
		TextView label3 = new TextView(SettingBW.this);
		label3.setText(getString(R.string.clock) +"1:");
		layout3.addView(label3);
		final Button button1 = new Button(SettingBW.this);
		button1.setOnClickListener(listener);
		layout3.addView(button1);
		
		TextView label4 = new TextView(SettingBW.this);
		label4.setPadding(30, 0, 0, 0);
		label4.setText(getString(R.string.clock) +"2:");
		layout3.addView(label4);
		final Button button2 = new Button(SettingBW.this);
		button2.setOnClickListener(listener);
		layout3.addView(button2);
	
		layout.addView(layout3);
		
		
		LinearLayout layout4 = new LinearLayout(this);
		layout4.setOrientation(LinearLayout.HORIZONTAL);
		TextView label5 = new TextView(SettingBW.this);
		label5.setText(getString(R.string.clock) +"3:");
		layout4.addView(label5);
		final Button button3 = new Button(SettingBW.this);
		button3.setOnClickListener(listener);
		layout4.addView(button3);
		
		TextView label6 = new TextView(SettingBW.this);
		label6.setPadding(30, 0, 0, 0);
		label6.setText(getString(R.string.clock) +"4:");
		layout4.addView(label6);
		final Button button4 = new Button(SettingBW.this);
		button4.setOnClickListener(listener);
		layout4.addView(button4);
	
		layout.addView(layout4);
		
		LinearLayout layout5 = new LinearLayout(this);
		layout5.setOrientation(LinearLayout.HORIZONTAL);
		TextView label7 = new TextView(SettingBW.this);
		label7.setText(getString(R.string.clock) +"5:");
		layout5.addView(label7);
		final Button button5 = new Button(SettingBW.this);
		button5.setOnClickListener(listener);
		layout5.addView(button5);
	
		layout.addView(layout5);
		
		// Reads only the first 12 of at least 14 clockBootSetting fields, using the same layout as
		// the S80 fields. The clock buttons show "hour:minute" even when both parts are empty.
		if(commandItems.get(position).command.equals("S80V3")){
			if(!TextUtils.isEmpty(clockBootSetting)&&clockBootSetting.contains(",")){
				String[] values = clockBootSetting.split(",",-1);
				if(values.length>=14){
					edit.setText(values[0]);
					button1.setText(values[1]+ ":" + values[2]);
					button2.setText(values[3]+ ":" + values[4]);
					button3.setText(values[5]+ ":" + values[6]);
					button4.setText(values[7]+ ":" + values[8]);
					button5.setText(values[9]+ ":" + values[10]);
					edit2.setText(values[11]);
				}
			}
		}
		
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = edit.getText().toString().trim();
						String value2=edit2.getText().toString().trim();
						String[] temp1 = button1.getText().toString().trim().split(":");
						// Hour and minute default to empty strings. A blank button splits into a
						// single empty part, so it adds two empty fields instead of failing on a
						// missing index.
						String hour1 = "";
						String minute1 = "";
						if (temp1.length == 2) {
							hour1 = temp1[0];
							minute1 = temp1[1];
						}
						
						String[] temp2 = button2.getText().toString().trim().split(":");
						String hour2 = "";
						String minute2 = "";
						if (temp2.length==2) {
							hour2 = temp2[0];
							minute2 = temp2[1];
						}
						String[] temp3 = button3.getText().toString().trim().split(":");
						String hour3 = "";
						String minute3 = "";
						if (temp3.length==2) {
							hour3 = temp3[0];
							minute3 = temp3[1];
						}
						
						String[] temp4 = button4.getText().toString().trim().split(":");
						String hour4 = "";
						String minute4 = "";
						if (temp4.length==2) {
							hour4 = temp4[0];
							minute4 = temp4[1];
						}
						String[] temp5 = button5.getText().toString().trim().split(":");
						String hour5 = "";
						String minute5 = "";
						if (temp5.length==2) {
							hour5 = temp5[0];
							minute5 = temp5[1];
						}
						// Only non-empty values are range-checked: the interval must be 0 to 10
						// and the GPS time 1 to 5. An error dialog's confirm reopens a freshly
						// pre-filled editor.
						if(!TextUtils.isEmpty(value)){
							if(Integer.valueOf(value)  <0 || Integer.valueOf (value) > 10 ){
								Builder builder = new Builder(SettingBW.this);
								builder.setTitle(commandItems.get(position).title)
										.setMessage(R.string.enter_correct)
										.setNegativeButton(getString(R.string.cancel), null)
										.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												showCommandDialog(position);
											}
										});
								builder.create();
								builder.show();
								return;
							}
						}
						
						if(!TextUtils.isEmpty(value2)){
							int p = Integer.valueOf(value2);
							if(p<1 || p>5){
								Builder builder = new Builder(SettingBW.this);
								builder.setTitle(commandItems.get(position).title)
										.setMessage(R.string.enter_correct)
										.setNegativeButton(getString(R.string.cancel), null)
										.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												showCommandDialog(position);
											}
										});
										builder.create();
										builder.show();
										return;
							}
						}
						// Twelve fields plus two empty trailing ones, fourteen in all. For
						// example, interval 1, only clock 1 set to 07:30 and GPS 3 give
						// "1,07,30,,,,,,,,,3,,".
						final String param = value + "," + hour1+","+minute1+"," + hour2+","+minute2+","+hour3+","+minute3
								+","+hour4+","+minute4+","+hour5+","+minute5+","+value2+","+",";
						
						
						// Confirmation step. The already-built parameter is sent only if the
						// notice is confirmed.
						Builder builder = new Builder(SettingBW.this);
						builder.setTitle(R.string.notice)
								.setMessage(R.string.PS_resume_by_alarm)
								.setNegativeButton(getString(R.string.cancel), null)
								.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										String command = commandItems.get(position).command;
										sendCommand(command, param, 1);
									}
								});
						builder.create();
						builder.show();
					}
				});
		builder.create();
		builder.show();
}else if (commandItems.get(position).title.equals(getString(R.string.work_pattern))) {
	LinearLayout layout = new LinearLayout(this);
	layout.setPadding(30, 0, 30, 0);
	layout.setOrientation(LinearLayout.VERTICAL);

	RadioGroup radioGroup = new RadioGroup(this);
	
	RadioButton button1 = new RadioButton(this);
	// The preset ids 60, 600 and 3600 are read back as intervals in the checked-change listener.
	button1.setId(60);

	button1.setText(R.string.gps_location_60);
	
	RadioButton button2 = new RadioButton(this);
	button2.setId(600);

	button2.setText(R.string.gps_location_600);
	
    RadioButton button3 = new RadioButton(this);
	button3.setId(3600);

	button3.setText(R.string.gps_location_3600);
	
	radioGroup.addView(button1);
	radioGroup.addView(button2);
	radioGroup.addView(button3);
	
	layout.addView(radioGroup);
	
	final EditText edit = new EditText(SettingBW.this);
	edit.setHint("10-3600"+getString(R.string.second));
	edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	// The stored interval is shown first, so a value with no matching preset, or an unset 0, still
	// appears in the box.
	edit.setText(String.valueOf(uploadInterval));
	layout.addView(edit);
	
	// the radio button ids are the interval values in seconds
	radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			edit.setText(String.valueOf(checkedId));
		}
	});
	// A stored 60, 600 or 3600 checks its preset. Checking it fires the listener, which writes the
	// same number again, and any other value leaves no preset checked.
	switch(uploadInterval){
	case 60:
		button1.setChecked(true);
		break;
	case 600:
		button2.setChecked(true);
		break;
	case 3600:
		button3.setChecked(true);
		break;
	}
	
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String value = edit.getText().toString().trim();
							if(TextUtils.isEmpty(value)){
								Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
								return;
							}else{
								// The range check applies to the text in the box, whether it was
								// typed or set by a preset. For example, 5 is refused and 600 is
								// sent.
								if(Integer.valueOf(value) >3600 || Integer.valueOf(value)<10 ){
									Toast.makeText(SettingBW.this, R.string.enter_correct, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							String command = commandItems.get(position).command;
							sendCommand(command, value, 1);
						}
					});
	builder.create();
	builder.show();
}else if (commandItems.get(position).title.equals(getString(R.string.center_number))) {
	LinearLayout layout = new LinearLayout(this);
	layout.setPadding(30, 0, 30, 0);
	layout.setOrientation(LinearLayout.VERTICAL);
	final EditText edit = new EditText(SettingBW.this);
	edit.setHint(R.string.phoneNumber);
	edit.setInputType(InputType.TYPE_CLASS_PHONE);
	edit.setText(centerNumber);
	layout.addView(edit);
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String value = edit.getText().toString().trim();
							String command = commandItems.get(position).command;
							sendCommand(command, value, 1);
						}
					});
	builder.create();
		builder.show();
	} else if (commandItems.get(position).title.equals(getString(R.string.family_number))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit1 = new EditText(SettingBW.this);
		edit1.setHint(getString(R.string.PhoneNumber)+"1");
		edit1.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit1);
		
		final EditText edit2 = new EditText(SettingBW.this);
		edit2.setHint(getString(R.string.PhoneNumber)+"2");
		edit2.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit2);
		
		final EditText edit3 = new EditText(SettingBW.this);
		edit3.setHint(getString(R.string.PhoneNumber)+"3");
		edit3.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit3);
		
		
		// Pre-fills only from an SOS value that contains a comma and splits into at least three
		// fields. Any fields after the third are ignored.
		if(commandItems.get(position).command.equals("SOS")){
			if(!TextUtils.isEmpty(sosNumbers)&&sosNumbers.contains(",")){
				String[] values = sosNumbers.split(",",-1);
				if(values.length>=3){
					edit1.setText(values[0]);
					edit2.setText(values[1]);
					edit3.setText(values[2]);
				}
			}
		}
		
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value1 = edit1.getText().toString().trim();
								String value2 = edit2.getText().toString().trim();
								String value3 = edit3.getText().toString().trim();
								String total = value1 +","+value2+","+value3;
								String command = commandItems.get(position).command;
								sendCommand(command, total, 1);
							}
						});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.dial))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(SettingBW.this);
		edit.setHint(R.string.phoneNumber);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit);
		edit.setText(PrefsStore.getInstance(this).getMonitorPhone());
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value = edit.getText().toString().trim();
								String command = commandItems.get(position).command;
								sendCommand(command, value, 1);
							}
						});
		builder.create();
		builder.show();
	} else if (commandItems.get(position).title.equals(getString(R.string.voice_monitoring))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(SettingBW.this);
		edit.setHint(R.string.phoneNumber);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(edit);
		if(commandItems.get(position).command.equals("MONITOR")){
			edit.setText(voiceMonitorNumber);
		}
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setView(layout)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value = edit.getText().toString().trim();
								String command = commandItems.get(position).command;
								sendCommand(command, value, 1);
							}
						});
		builder.create();
		builder.show();
	} else if (commandItems.get(position).title.equals(getString(R.string.sos_sms_alert_switch))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("SOSSMS")){
			spinner.setSelection(sosSmsSwitch);
		}
		
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() );
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.low_power_sms_alert_switch))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("LOWBAT")){
			spinner.setSelection(lowBatterySmsSwitch);
		}
		
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() );
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
	}else if (commandItems.get(position).title.equals(getString(R.string.shock_alarm_switch))) {
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(30, 0, 30, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String[] array = new String[]{getString(R.string.close), getString(R.string.open)};
	
		ArrayAdapter adapter = new ArrayAdapter(SettingBW.this, android.R.layout.simple_spinner_item, array);
		final Spinner spinner = new Spinner(SettingBW.this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		spinner.setAdapter(adapter);
	
		layout.addView(spinner);
		if(commandItems.get(position).command.equals("SHAVE")){
			spinner.setSelection(shockAlarmSwitch);
		}
		
	
	Builder builder = new Builder(SettingBW.this);
	builder.setTitle(commandItems.get(position).title)
			.setView(layout)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							String command = commandItems.get(position).command;
							String param = String.valueOf(spinner.getSelectedItemPosition() );
							sendCommand(command, param, 1);
						}
					});
		builder.create();
		builder.show();
	} else {
			sendCommandConfirm(position);
		}
	}

	/**
	 * A yes/no prompt. Confirming sends the row's command with an empty parameter, and cancelling
	 * just closes the prompt.
	 */
	void sendCommandConfirm(final int position) {
		Builder builder = new Builder(SettingBW.this);
		builder.setTitle(commandItems.get(position).title)
				.setMessage(R.string.sure_send_command)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String command = commandItems.get(position).command;
								sendCommand(command, "", 1);
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * type 1 routes the reply to the polling path in onResponse; every call site here passes
	 * 1.
	 */
	private void sendCommand(String commandType, String param, int type) {
		// Builds the SendCommandByAPP request for the selected device. SN is empty, Model is 0,
		// and the parameter goes under the key "Paramter" spelled as written here.
		pendingCommandType = commandType;
		ServerRequest s = new ServerRequest(SettingBW.this, type, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", PrefsStore.getInstance(SettingBW.this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", param);
		s.setResponseListener(SettingBW.this);
		s.execute(params);
	}

	@Override
	public void onResponse(String action, int type, String result) {
		// 0: device settings, 1: command sent, 10: command queued, 2: command response query
		if (type == 0) {
			// A reply that is not valid JSON is printed and leaves all settings as they were.
			try {
				JSONObject json = new JSONObject(result);
				// These keys are read only when state is 0. Each small try block lets a missing or
				// bad key be skipped without stopping the rest of this group.
				if (json.getInt("state") == 0) {
					try {
						// getString throws for a missing key, which the empty catch swallows. An
						// empty value keeps the previous bmdValue.
						if (json.getString("bmd").length() > 0) {
							bmdValue = json.getString("bmd");
						}
					} catch (JSONException e) {
					}
					try {
						if (json.getString("movealm").length() > 0) {
							movementAlarm = Integer.parseInt(json.getString("movealm"));
						}
					} catch (JSONException e) {
					}
					try {
						if (json.getString("remove").length() > 0) {
							removeAlarm = Integer.parseInt(json.getString("remove"));
						}
					} catch (JSONException e) {
					}
					try {
						if (json.getString("senalm").length() > 0) {
							senalmAlarm = Integer.parseInt(json.getString("senalm"));
						}
					} catch (JSONException e) {
					}
					try {
						if (json.has("WKMD")) {
							workMode = json.getInt("WKMD");
						}
					} catch (JSONException e) {
					}
					if (json.has("WKMD1")) {
						workModeCustom = json.getString("WKMD1");
					}

					if (json.has("UR")) {
						urSetting = json.getString("UR");
					}

					if (json.has("JT")) {
						jtSetting = json.getString("JT");
					}
					// ZD, LA and MC are not wrapped in their own try. A value that getInt cannot
					// read as a number throws to the outer catch and skips every key after it.
					if (json.has("ZD")) {
						if (!TextUtils.isEmpty(json.getString("ZD")))
							shockSetting = json.getInt("ZD");
					}

					if (json.has("LA")) {
						if (!TextUtils.isEmpty(json.getString("LA")))
							laSetting = json.getInt("LA");
					}
					if (json.has("MC")) {
						if (!TextUtils.isEmpty(json.getString("MC")))
							mcSetting = json.getInt("MC");
					}
					try {
						if (json.has("YSJSLEEP"))
							sleepPowerValue = json.getInt("YSJSLEEP");
					} catch (JSONException e) {
					}
					try {
						if (json.has("YSJPOWER"))
							powerSavingValue = json.getInt("YSJPOWER");
					} catch (JSONException e) {
					}
				}
				// The remaining keys are read whatever the state is. Each field changes only when
				// its key is present and non-empty, otherwise the value from an earlier reply
				// stays.
				if (json.has("BWZDBJ")) {
					if (!TextUtils.isEmpty(json.getString("BWZDBJ")))
						shockAlarmLevel = json.getInt("BWZDBJ");
				}

				if (json.has("BWINGEOFENCE")) {
					if (!TextUtils.isEmpty(json.getString("BWINGEOFENCE")))
						inGeofence = json.getInt("BWINGEOFENCE");
				}
				if (json.has("BWOUTGEOFENCE")) {
					if (!TextUtils.isEmpty(json.getString("BWOUTGEOFENCE")))
						outGeofence = json.getInt("BWOUTGEOFENCE");
				}
				if (json.has("BWSLEEP")) {
					if (!TextUtils.isEmpty(json.getString("BWSLEEP")))
						sleepInterval = json.getInt("BWSLEEP");
				}

				// The admin, upload interval and monitor call values are kept as strings. The
				// dialogs split or show them as they are.
				if (json.has("BWGLYHM")) {
					if (!TextUtils.isEmpty(json.getString("BWGLYHM")))
						adminNumber = json.getString("BWGLYHM");
				}
				if (json.has("BWYDSCJG")) {
					if (!TextUtils.isEmpty(json.getString("BWYDSCJG")))
						sportUploadInterval = json.getString("BWYDSCJG");
				}
				if (json.has("BWJZSCJG")) {
					if (!TextUtils.isEmpty(json.getString("BWJZSCJG")))
						staticUploadInterval = json.getString("BWJZSCJG");
				}
				if (json.has("BWDXKG")) {
					if (!TextUtils.isEmpty(json.getString("BWDXKG")))
						smsAlarmSwitch = json.getInt("BWDXKG");
				}
				if (json.has("BWDHKG")) {
					if (!TextUtils.isEmpty(json.getString("BWDHKG")))
						phoneAlarmSwitch = json.getInt("BWDHKG");
				}

				if (json.has("BWJTTH")) {
					if (!TextUtils.isEmpty(json.getString("BWJTTH")))
						monitorCallNumber = json.getString("BWJTTH");
				}

				if (json.has("BWLANGUAGE")) {
					if (!TextUtils.isEmpty(json.getString("BWLANGUAGE")))
						languageSetting = json.getInt("BWLANGUAGE");
				}
				if (json.has("BW2ZDBJDJ")) {
					if (!TextUtils.isEmpty(json.getString("BW2ZDBJDJ")))
						shockLevel2 = json.getInt("BW2ZDBJDJ");
				}

				if (json.has("BW2INGEOFENCE")) {
					if (!TextUtils.isEmpty(json.getString("BW2INGEOFENCE")))
						inGeofence2 = json.getInt("BW2INGEOFENCE");
				}
				if (json.has("BW2OUTGEOFENCE")) {
					if (!TextUtils.isEmpty(json.getString("BW2OUTGEOFENCE")))
						outGeofence2 = json.getInt("BW2OUTGEOFENCE");
				}
				if (json.has("BW2GLYHM")) {
					if (!TextUtils.isEmpty(json.getString("BW2GLYHM")))
						adminNumber2 = json.getString("BW2GLYHM");
				}

				if (json.has("BW2WAKE")) {
					if (!TextUtils.isEmpty(json.getString("BW2WAKE")))
						shockAwakeSwitch = json.getInt("BW2WAKE");
				}
				if (json.has("BW2SLEEP")) {
					if (!TextUtils.isEmpty(json.getString("BW2SLEEP")))
						sleepInterval2 = json.getInt("BW2SLEEP");
				}

				// The three S80 strings keep their comma lists whole. The dialogs split them and
				// check the field count before using them.
				if (json.has("S80")) {
					if (!TextUtils.isEmpty(json.getString("S80")))
						s80Setting = json.getString("S80");
				}
				if (json.has("S80V2")) {
					if (!TextUtils.isEmpty(json.getString("S80V2")))
						resumeAlarmSetting = json.getString("S80V2");
				}
				if (json.has("S80V3")) {
					if (!TextUtils.isEmpty(json.getString("S80V3")))
						clockBootSetting = json.getString("S80V3");
				}

				if (json.has("BW2YDSCJG")) {
					if (!TextUtils.isEmpty(json.getString("BW2YDSCJG")))
						sportUploadInterval2 = json.getString("BW2YDSCJG");
				}

				if (json.has("BW2JZSCJG")) {
					if (!TextUtils.isEmpty(json.getString("BW2JZSCJG")))
						staticUploadInterval2 = json.getString("BW2JZSCJG");
				}
				if (json.has("BW2DXBJKG")) {
					if (!TextUtils.isEmpty(json.getString("BW2DXBJKG")))
						smsAlarmSwitch2 = json.getInt("BW2DXBJKG");
				}
				if (json.has("BW2DHBJKG")) {
					if (!TextUtils.isEmpty(json.getString("BW2DHBJKG")))
						phoneAlarmSwitch2 = json.getInt("BW2DHBJKG");
				}

				if (json.has("BW2JTTH")) {
					if (!TextUtils.isEmpty(json.getString("BW2JTTH")))
						monitorCallNumber2 = json.getString("BW2JTTH");
				}
				if (json.has("BW2LANGUAGE")) {
					if (!TextUtils.isEmpty(json.getString("BW2LANGUAGE")))
						languageSetting2 = json.getInt("BW2LANGUAGE");
				}
				// The model 183 keys follow. A non-numeric UPLOAD or switch value again ends
				// parsing at the outer catch.
				if (json.has("UPLOAD")) {
					if (!TextUtils.isEmpty(json.getString("UPLOAD")))
						uploadInterval = json.getInt("UPLOAD");
				}
				if (json.has("CENTER")) {
					if (!TextUtils.isEmpty(json.getString("CENTER")))
						centerNumber = json.getString("CENTER");
				}
				if (json.has("SOS")) {
					if (!TextUtils.isEmpty(json.getString("SOS")))
						sosNumbers = json.getString("SOS");
				}
				if (json.has("MONITOR")) {
					if (!TextUtils.isEmpty(json.getString("MONITOR")))
						voiceMonitorNumber = json.getString("MONITOR");
				}
				if (json.has("SOSSMS")) {
					if (!TextUtils.isEmpty(json.getString("SOSSMS")))
						sosSmsSwitch = json.getInt("SOSSMS");
				}
				if (json.has("LOWBAT")) {
					if (!TextUtils.isEmpty(json.getString("LOWBAT")))
						lowBatterySmsSwitch = json.getInt("LOWBAT");
				}
				if (json.has("SHAVE")) {
					if (!TextUtils.isEmpty(json.getString("SHAVE")))
						shockAlarmSwitch = json.getInt("SHAVE");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}  else if (type == 1) {
			// Results "-1" to "-5" are failure or status codes and only show a toast. Any other
			// result is taken as the new command id.
			if (result.equals("-1")) {
				Toast.makeText(SettingBW.this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(SettingBW.this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(SettingBW.this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(SettingBW.this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(SettingBW.this, R.string.commandsave, 3000).show();
			} else {
				// Starts the wait: the progress dialog, a fresh 30 s timeout replacing any older
				// timer, and an immediate first poll.
				showProgressHandler.sendEmptyMessage(0);
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// hideProgressHandler nulls progressDialog. A non-null value here
						// therefore means no result arrived within 30 s. This runs on the Timer's
						// own thread, so the timeout toast and the hiding are left to
						// resultHandler on the main thread and the task returns.
						if (progressDialog != null) {
							resultHandler.sendEmptyMessage(0);
						}
						// Clears the field so that a later type 1 reply does not cancel a timer
						// that has already run.
						timeoutTimer = null;
					}
				}, 30000);
				// The poll sent right away counts as the first of at most three.
				queryCount = 1;
				// The result text becomes the id sent with each GetResponse poll.
				commandId = Integer.parseInt(result);
				queryResponseHandler.sendEmptyMessage(0);
			}
		} else if (type == 10) {
			if (result.equals("-1")) {
				Toast.makeText(SettingBW.this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(SettingBW.this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(SettingBW.this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(SettingBW.this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(SettingBW.this, R.string.commandsave, 3000).show();
			} else {
				Toast.makeText(SettingBW.this, R.string.commandsending, 3000).show();
			}
		} else if (type == 2) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						// Polls are repeated five seconds apart until three are done. For example,
						// polls at about 0, 5 and 10 s with no answer end in the timeout toast
						// well before the 30 s timer.
						if (queryCount < 3) {
							queryCount++;
							queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						// A device answer ends the wait as a success, which also reloads the
						// settings.
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(SettingBW.this, R.string.no_result, 3000).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(SettingBW.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the spinning progress dialog from the progressdialog layout, starts the loading
	 * animation on its image, and sets the tip text.
	 */
	public static Dialog createProgressDialog(Context context, String content) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.progressdialog, null);
		LinearLayout dialogView = (LinearLayout) layout.findViewById(R.id.dialog_view);
		ImageView loadingImage = (ImageView) layout.findViewById(R.id.img);
		TextView tipTextView = (TextView) layout.findViewById(R.id.tipTextView);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				R.anim.progressdialog);
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(content);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// A non-cancelable dialog cannot be closed with the back key. Only hideProgressHandler
		// closes it once a result or the timeout arrives.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(dialogView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}


	/**
	 * One list row: the title is both shown and matched by showCommandDialog, and the command is
	 * the code sent to the server. It is empty for rows that open screens.
	 */
	class CommandItem {
		public String title;
		public String command;

		public CommandItem(String title, String command) {
			this.title = title;
			this.command = command;
		}
	}

	/**
	 * Draws commandItems in order. Each row shows its title and, when iconMap has that title, its
	 * icon.
	 */
	private class CommandAdapter extends BaseAdapter {
		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return commandItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the CommandItem. Callers here index commandItems
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(
					R.layout.setting_item, parent, false);
			
			ImageView iconView = (ImageView) layout.findViewById(R.id.iv1);
			// Rows whose title has no icon entry keep whatever image the setting_item layout
			// defines.
			if (iconMap.containsKey(commandItems.get(position).title)) {
				iconView.setImageResource(iconMap.get(commandItems.get(position).title));
			}		
			
			TextView textView = (TextView) layout.findViewById(R.id.textView_name);
			textView.setText(commandItems.get(position).title);
			return layout;
		}
	}

}
