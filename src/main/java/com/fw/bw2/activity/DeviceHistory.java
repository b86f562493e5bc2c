/*
 * Lets the user pick a time range for the selected device and requests its history from the
 * server. The today and yesterday radios fill startDate and endDate with fixed ranges. The custom
 * radio enables four read-only fields whose date and time pickers edit startCalendar and
 * endCalendar, and each edit rebuilds the matching Date. The query button refuses a start after
 * the end and otherwise sends GetDevicesHistory. onResponse shows a toast when no devices come
 * back; otherwise it stores the raw reply in PrefsStore.sharedText and opens DeviceHistoryViewG
 * when map type is 1, or DeviceHistoryView otherwise.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistory extends Activity implements View.OnClickListener,
		ServerRequest.ResponseListener {

	private Button historyButton;

	private EditText startDateEdit;
	private EditText endDateEdit;
	private EditText startTimeEdit;
	private EditText endTimeEdit;

	private RadioButton todayRadio;
	private RadioButton yesterdayRadio;
	private RadioButton customRadio;

	/**
	 * The range sent to the server. The calendars below hold the same instants, so pickers open on
	 * the current values and each edit keeps the fields it does not touch.
	 */
	private Date startDate;
	private Date endDate;
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * dateTimeFormat formats the request times. The other two formats only fill the fields, so
	 * seconds are never shown.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicehistory);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});

		todayRadio = (RadioButton) findViewById(R.id.radioButton_today);
		yesterdayRadio = (RadioButton) findViewById(R.id.radioButton_yesterday);
		customRadio = (RadioButton) findViewById(R.id.radioButton_customer);

		todayRadio.setOnClickListener(this);
		yesterdayRadio.setOnClickListener(this);
		customRadio.setOnClickListener(this);

		historyButton = (Button) findViewById(R.id.mychildhistory_button);
		historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Equal start and end pass; only a start strictly after the end gets the warning.
				// Both dates are already set by the onClick(todayRadio) call at the end of
				// onCreate.
				if (startDate.after(endDate)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DeviceHistory.this)
							.setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});

					AlertDialog dialog = builder.create();
					dialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					// onResponse does not check this request code; it treats every reply as a
					// history reply.
					ServerRequest request = new ServerRequest(
							DeviceHistory.this, 0, true, "GetDevicesHistory",
							true);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", PrefsStore.getInstance(
							DeviceHistory.this).getSelectedDevice());
					params.put("StartTime", dateTimeFormat.format(startDate));
					params.put("EndTime", dateTimeFormat.format(endDate));
					params.put("TimeZones", PrefsStore.getInstance(
							DeviceHistory.this).getTimeZone());
					params.put("ShowLBS", 1);
					// Map type 1 is sent as "Google" and any other value as "Baidu"; onResponse
					// picks the view with the same test.
					params.put("MapType", PrefsStore.getInstance(
							DeviceHistory.this).getMapType() == 1 ? "Google"
							: "Baidu");
					params.put("SelectCount", 10000);
					request.setResponseListener(DeviceHistory.this);
					request.execute(params);
				}
			}
		});

		startDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		startTimeEdit = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		endDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		endTimeEdit = (EditText) findViewById(R.id.mychildhistory_editText_endtime);

		// The fields are not focusable, so a tap reaches the click listener and opens a picker
		// instead of the keyboard. Their text changes only through the pickers and the radios.
		startDateEdit.setCursorVisible(false);
		startDateEdit.setFocusable(false);
		startDateEdit.setFocusableInTouchMode(false);

		startTimeEdit.setCursorVisible(false);
		startTimeEdit.setFocusable(false);
		startTimeEdit.setFocusableInTouchMode(false);

		endDateEdit.setCursorVisible(false);
		endDateEdit.setFocusable(false);
		endDateEdit.setFocusableInTouchMode(false);

		endTimeEdit.setCursorVisible(false);
		endTimeEdit.setFocusable(false);
		endTimeEdit.setFocusableInTouchMode(false);

		startDateEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens on the date held in startCalendar.
				new DatePickerDialog(DeviceHistory.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// MONTH is zero-based like monthOfYear. Setting only the date keeps the
								// time of day already held by the calendar.
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, monthOfYear);
								startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								startDate = startCalendar.getTime();
								startDateEdit.setText(dateFormat
										.format(startDate));
							}
						},
						startCalendar.get(Calendar.YEAR),
						startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		startTimeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TimePickerDialog(DeviceHistory.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// The date part and the seconds are kept.
								startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								startCalendar.set(Calendar.MINUTE, minute);
								startDate = startCalendar.getTime();
								startTimeEdit.setText(timeFormat
										.format(startDate));
							}
						},
						startCalendar.get(Calendar.HOUR_OF_DAY),
						startCalendar.get(Calendar.MINUTE),
						true).show();
			}
		});
		endDateEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(DeviceHistory.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
								// Mirrors the start date picker on endCalendar; the end time of
								// day is kept.
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
								endDate = endCalendar.getTime();
								endDateEdit.setText(dateFormat.format(endDate));
							}
						},
						endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		endTimeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,int hourOfDay, int minute) {
								// Seconds are left as they were, so an end time picked after the
								// today preset still ends in :59.
								endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								endCalendar.set(Calendar.MINUTE, minute);
								endDate = endCalendar.getTime();
								endTimeEdit.setText(timeFormat.format(endDate));
							}
						},
						endCalendar.get(Calendar.HOUR_OF_DAY),
						endCalendar.get(Calendar.MINUTE), true).show();
			}
		});
		// Applies the today preset so both dates exist before any click. It must come after the
		// findViewById calls because onClick writes to the fields.
		onClick(todayRadio);
	}

	/**
	 * Treats the three radios as one group by checking one and clearing the others. The presets
	 * disable the fields, which blocks their pickers, and custom enables them.
	 */
	public void onClick(View view) {
		if (view == todayRadio) {
			todayRadio.setChecked(true);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(false);

			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);

			// Today runs from 00:00:00 to the current minute, with the seconds forced to 59. At
			// 14:32:10 the range is 00:00:00 to 14:32:59.
			startDate = new Date();
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);

			endDate = new Date();
			endDate.setSeconds(59);

			startDateEdit.setText(dateFormat.format(startDate));
			startTimeEdit.setText(timeFormat.format(startDate));
			endDateEdit.setText(dateFormat.format(endDate));
			endTimeEdit.setText(timeFormat.format(endDate));

			// Keeps the calendars in step so the pickers start from these values.
			startCalendar.setTime(startDate);
			endCalendar.setTime(endDate);
		} else if (view == yesterdayRadio) {
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(true);
			customRadio.setChecked(false);

			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);

			// Builds today 00:00:00 and 23:59:59, then steps both back one day. add rolls
			// over month and year, e.g. Mar 1 becomes the last day of February.
			startDate = new Date();
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);

			endDate = new Date();
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);

			startCalendar.setTime(startDate);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.setTime(endDate);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);

			startDate = startCalendar.getTime();
			endDate = endCalendar.getTime();
			startDateEdit.setText(dateFormat.format(startDate));
			startTimeEdit.setText(timeFormat.format(startDate));
			endDateEdit.setText(dateFormat.format(endDate));
			endTimeEdit.setText(timeFormat.format(endDate));
		} else if (view == customRadio) {
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(true);

			startDateEdit.setEnabled(true);
			startTimeEdit.setEnabled(true);
			endDateEdit.setEnabled(true);
			endTimeEdit.setEnabled(true);
		}
	}

	@Override
	public void onResponse(String url, int requestCode, String response) {
		try {
			JSONObject jobj;
			jobj = new JSONObject(response);
			// A nonzero state leaves count at 0, so it gets the same no-result toast as an empty
			// list.
			int ret = jobj.getInt("state");
			int count = 0;
			if (ret == 0) {
				JSONArray jarrHis = jobj.getJSONArray("devices");
				count = jarrHis.length();
			}
			if (count == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Intent intent = new Intent();
				if(PrefsStore
						.getInstance(this).getMapType()==1){
					intent.setClass(this, DeviceHistoryViewG.class);
				}else{
					intent.setClass(this, DeviceHistoryView.class);
				}
				PrefsStore.getInstance(this);
				// The raw reply goes into the static PrefsStore.sharedText, not the Intent, and is
				// set before startActivity.
				PrefsStore.sharedText = response;
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
