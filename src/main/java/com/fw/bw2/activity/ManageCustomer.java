/*
 * Shows one customer's account details and lets the user edit and save them. onCreate binds the
 * views, fills the time-zone spinner from displayTimeZones and sends a GetUserInfo request with
 * code 1. onResponse then fills both the read-only labels and the edit fields from that reply. The
 * first tap on the save button only swaps the labels for editors; the second tap sends UpdateUser
 * with code 2, and a reply of "0" copies the edited values into the labels, stores the chosen time
 * zone in PrefsStore, returns the UserID as the result and closes the screen. The editing flag
 * carries the state between these taps, and the two time-zone arrays must stay index-aligned.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back and save buttons and as the response listener of every
 * ServerRequest it creates, so each server reply arrives in onResponse and is told apart only by
 * its request code.
 */
public class ManageCustomer extends Activity implements OnClickListener,ResponseListener {
	TextView customerNameView;
	TextView userNameView;
	TextView contactView;
	TextView contactPhoneView;
	TextView emailView;
	TextView addressView;
	TextView typeView;
	TextView timeZoneView;
	EditText editCustomerName;
	EditText editContact;
	EditText editContactPhone;
	EditText editEmail;
	EditText editAddress;
	RadioGroup typeGroup;
	Spinner timeZoneSpinner;
	List<String> displayTimeZoneList;
	List<String> timeZoneIdList;
	ImageButton saveButton;
	/**
	 * Customer whose details are shown. It is read from the UserID intent extra, is -1 when that
	 * extra is absent, and is sent unchanged with both requests and in the result Intent.
	 */
	int userId;

	/**
	 * False while labels are shown and true while editors are shown. onClick uses it to decide
	 * whether the save button opens editing or submits, and only a successful save sets it back to
	 * false.
	 */
	boolean editing = false;

	// Display names, index-aligned with timeZoneIds
	String displayTimeZones[] = {
			"(UTC-12:00) International Date Line West",
			"(UTC-11:00) Coordinated Universal Time-11",
			"(UTC-10:00) Hawaii",
			"(UTC-09:00) Alaska",
			"(UTC-08:00) Baja California",
			"(UTC-08:00) Pacific Time (US & Canada)",
			"(UTC-07:00) Arizona",
			"(UTC-07:00) Chihuahua, La Paz, Mazatlan",
			"(UTC-07:00) Mountain Time (US & Canada)",
			"(UTC-06:00) Central America",
			"(UTC-06:00) Central Time (US & Canada)",
			"(UTC-06:00) Guadalajara, Mexico City, Monterrey",
			"(UTC-06:00) Saskatchewan",
			"(UTC-05:00) Bogota, Lima, Quito",
			"(UTC-05:00) Eastern Time (US & Canada)",
			"(UTC-05:00) Indiana (East)",
			"(UTC-04:30) Caracas",
			"(UTC-04:00) Asuncion",
			"(UTC-04:00) Atlantic Time (Canada)",
			"(UTC-04:00) Cuiaba",
			"(UTC-04:00) Georgetown, La Paz, Manaus, San Juan",
			"(UTC-04:00) Santiago",
			"(UTC-03:30) Newfoundland",
			"(UTC-03:00) Brasilia",
			"(UTC-03:00) Buenos Aires",
			"(UTC-03:00) Cayenne, Fortaleza",
			"(UTC-03:00) Greenland",
			"(UTC-03:00) Montevideo",
			"(UTC-03:00) Salvador",
			"(UTC-02:00) Coordinated Universal Time-02",
			"(UTC-02:00) Mid-Atlantic",
			"(UTC-01:00) Azores",
			"(UTC-01:00) Cape Verde Is.",
			"(UTC) Casablanca",
			"(UTC) Coordinated Universal Time",
			"(UTC) Dublin, Edinburgh, Lisbon, London",
			"(UTC) Monrovia, Reykjavik",
			"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
			"(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague",
			"(UTC+01:00) Brussels, Copenhagen, Madrid, Paris",
			"(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
			"(UTC+01:00) West Central Africa",
			"(UTC+01:00) Windhoek",
			"(UTC+02:00) Amman",
			"(UTC+02:00) Athens, Bucharest",
			"(UTC+02:00) Beirut",
			"(UTC+02:00) Cairo",
			"(UTC+02:00) Damascus",
			"(UTC+02:00) Harare, Pretoria",
			"(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius",
			"(UTC+02:00) Istanbul",
			"(UTC+02:00) Jerusalem",
			"(UTC+02:00) Nicosia",
			"(UTC+03:00) Baghdad",
			"(UTC+03:00) Kaliningrad, Minsk",
			"(UTC+03:00) Kuwait, Riyadh",
			"(UTC+03:00) Nairobi",
			"(UTC+03:30) Tehran",
			"(UTC+04:00) Abu Dhabi, Muscat",
			"(UTC+04:00) Baku",
			"(UTC+04:00) Moscow, St. Petersburg, Volgograd",
			"(UTC+04:00) Port Louis",
			"(UTC+04:00) Tbilisi",
			"(UTC+04:00) Yerevan",
			"(UTC+04:30) Kabul",
			"(UTC+05:00) Islamabad, Karachi",
			"(UTC+05:00) Tashkent",
			"(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
			"(UTC+05:30) Sri Jayawardenepura",
			"(UTC+05:45) Kathmandu",
			"(UTC+06:00) Astana",
			"(UTC+06:00) Dhaka",
			"(UTC+06:00) Ekaterinburg",
			"(UTC+06:30) Yangon (Rangoon)",
			"(UTC+07:00) Bangkok, Hanoi, Jakarta",
			"(UTC+07:00) Novosibirsk",
			"(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
			"(UTC+08:00) Krasnoyarsk",
			"(UTC+08:00) Kuala Lumpur, Singapore",
			"(UTC+08:00) Perth",
			"(UTC+08:00) Taipei",
			"(UTC+08:00) Ulaanbaatar",
			"(UTC+09:00) Irkutsk",
			"(UTC+09:00) Osaka, Sapporo, Tokyo",
			"(UTC+09:00) Seoul",
			"(UTC+09:30) Adelaide",
			"(UTC+09:30) Darwin",
			"(UTC+10:00) Brisbane",
			"(UTC+10:00) Canberra, Melbourne, Sydney",
			"(UTC+10:00) Guam, Port Moresby",
			"(UTC+10:00) Hobart",
			"(UTC+10:00) Yakutsk",
			"(UTC+11:00) Solomon Is., New Caledonia",
			"(UTC+11:00) Vladivostok",
			"(UTC+12:00) Auckland, Wellington",
			"(UTC+12:00) Coordinated Universal Time+12",
			"(UTC+12:00) Fiji",
			"(UTC+12:00) Magadan",
			"(UTC+12:00) Petropavlovsk-Kamchatsky - Old",
			"(UTC+13:00) Nuku'alofa",
			"(UTC+13:00) Samoa",
	};

	/**
	 * Identifiers sent to and received from the server, one for each entry of displayTimeZones at
	 * the same index. Both arrays must keep the same length and order, because a spinner position
	 * indexes this array and a server identifier's index picks a display name. For example, index
	 * 14 pairs "Eastern Standard Time" with "(UTC-05:00) Eastern Time (US & Canada)".
	 */
	String timeZoneIds[] = {
			"Dateline Standard Time",
			"UTC-11",
			"Hawaiian Standard Time",
			"Alaskan Standard Time",
			"Pacific Standard Time (Mexico)",
			"Pacific Standard Time",
			"US Mountain Standard Time",
			"Mountain Standard Time (Mexico)",
			"Mountain Standard Time",
			"Central America Standard Time",
			"Central Standard Time",
			"Central Standard Time (Mexico)",
			"Canada Central Standard Time",
			"SA Pacific Standard Time",
			"Eastern Standard Time",
			"US Eastern Standard Time",
			"Venezuela Standard Time",
			"Paraguay Standard Time",
			"Atlantic Standard Time",
			"Central Brazilian Standard Time",
			"SA Western Standard Time",
			"Pacific SA Standard Time",
			"Newfoundland Standard Time",
			"E. South America Standard Time",
			"Argentina Standard Time",
			"SA Eastern Standard Time",
			"Greenland Standard Time",
			"Montevideo Standard Time",
			"Bahia Standard Time",
			"UTC-02",
			"Mid-Atlantic Standard Time",
			"Azores Standard Time",
			"Cape Verde Standard Time",
			"Morocco Standard Time",
			"UTC",
			"GMT Standard Time",
			"Greenwich Standard Time",
			"W. Europe Standard Time",
			"Central Europe Standard Time",
			"Romance Standard Time",
			"Central European Standard Time",
			"W. Central Africa Standard Time",
			"Namibia Standard Time",
			"Jordan Standard Time",
			"GTB Standard Time",
			"Middle East Standard Time",
			"Egypt Standard Time",
			"Syria Standard Time",
			"South Africa Standard Time",
			"FLE Standard Time",
			"Turkey Standard Time",
			"Israel Standard Time",
			"E. Europe Standard Time",
			"Arabic Standard Time",
			"Kaliningrad Standard Time",
			"Arab Standard Time",
			"E. Africa Standard Time",
			"Iran Standard Time",
			"Arabian Standard Time",
			"Azerbaijan Standard Time",
			"Russian Standard Time",
			"Mauritius Standard Time",
			"Georgian Standard Time",
			"Caucasus Standard Time",
			"Afghanistan Standard Time",
			"Pakistan Standard Time",
			"West Asia Standard Time",
			"India Standard Time",
			"Sri Lanka Standard Time",
			"Nepal Standard Time",
			"Central Asia Standard Time",
			"Bangladesh Standard Time",
			"Ekaterinburg Standard Time",
			"Myanmar Standard Time",
			"SE Asia Standard Time",
			"N. Central Asia Standard Time",
			"China Standard Time",
			"North Asia Standard Time",
			"Singapore Standard Time",
			"W. Australia Standard Time",
			"Taipei Standard Time",
			"Ulaanbaatar Standard Time",
			"North Asia East Standard Time",
			"Tokyo Standard Time",
			"Korea Standard Time",
			"Cen. Australia Standard Time",
			"AUS Central Standard Time",
			"E. Australia Standard Time",
			"AUS Eastern Standard Time",
			"West Pacific Standard Time",
			"Tasmania Standard Time",
			"Yakutsk Standard Time",
			"Central Pacific Standard Time",
			"Vladivostok Standard Time",
			"New Zealand Standard Time",
			"UTC+12",
			"Fiji Standard Time",
			"Magadan Standard Time",
			"Kamchatka Standard Time",
			"Tonga Standard Time",
			"Samoa Standard Time",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView adds the content, so it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_customer);

		findViewById(R.id.button_back).setOnClickListener(this);
		userId = getIntent().getIntExtra("UserID", -1);
		customerNameView = (TextView) findViewById(R.id.textView_customername);
		userNameView = (TextView) findViewById(R.id.textView_username);
		contactView = (TextView) findViewById(R.id.textView_contact);
		contactPhoneView = (TextView) findViewById(R.id.textView_contactphone);
		emailView = (TextView) findViewById(R.id.textView_email);
		addressView = (TextView) findViewById(R.id.textView_address);
		typeView = (TextView) findViewById(R.id.textView_type);
		timeZoneView = (TextView) findViewById(R.id.textView_time_zone);
		editCustomerName = (EditText) findViewById(R.id.et_customername);
		editContact = (EditText) findViewById(R.id.et_contact);
		editContactPhone = (EditText) findViewById(R.id.et_contactphone);
		editEmail = (EditText) findViewById(R.id.et_email);
		editAddress = (EditText) findViewById(R.id.et_address);
		typeGroup = (RadioGroup) findViewById(R.id.rg_type);
		timeZoneSpinner = (Spinner) findViewById(R.id.sp_time_zone);
		// The spinner lists the display names, so its selected position is also a valid index into
		// timeZoneIds.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, displayTimeZones);
		timeZoneSpinner.setAdapter(spinnerAdapter);
		saveButton = (ImageButton) findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);
		// List views over the two arrays, used for contains and indexOf when a reply is loaded and
		// for get by spinner position when saving.
		displayTimeZoneList = Arrays.asList(displayTimeZones);
		timeZoneIdList = Arrays.asList(timeZoneIds);

		// Request code 1 marks this as the GetUserInfo call, and onResponse handles case 1 as its
		// reply. The loading string is passed to the request along with it.
		ServerRequest getUserInfoRequest = new ServerRequest(this, 1,
				(String) getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", userId);
		// Sends the time zone currently held in PrefsStore, the same store that a successful save
		// on this screen writes to.
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		getUserInfoRequest.setResponseListener(this);
		getUserInfoRequest.execute(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_save:
			// First tap: hide each label and show its editor in its place. The editors were
			// already filled from the GetUserInfo reply, so they start with the current values.
			// Nothing is sent on this tap, and userNameView stays visible because the login name
			// has no editor.
			if (!editing) {
				// The button now shows the save image, because the next tap on it submits.
				saveButton.setImageResource(R.drawable.save);
				customerNameView.setVisibility(View.INVISIBLE);
				contactView.setVisibility(View.INVISIBLE);
				contactPhoneView.setVisibility(View.INVISIBLE);
				emailView.setVisibility(View.INVISIBLE);
				addressView.setVisibility(View.INVISIBLE);
				typeView.setVisibility(View.INVISIBLE);
				timeZoneView.setVisibility(View.INVISIBLE);
				
				editCustomerName.setVisibility(View.VISIBLE);
				editContact.setVisibility(View.VISIBLE);
				editContactPhone.setVisibility(View.VISIBLE);
				editEmail.setVisibility(View.VISIBLE);
				editAddress.setVisibility(View.VISIBLE);
				typeGroup.setVisibility(View.VISIBLE);
				timeZoneSpinner.setVisibility(View.VISIBLE);
				editing = true;
			} else {
				// Second tap: request code 2 marks this as UpdateUser, which onResponse handles in
				// case 2. Text fields are trimmed, so " Bob " is sent as "Bob".
				ServerRequest updateUserRequest = new ServerRequest(this, 2, true, "UpdateUser");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("UserID", userId);
				// The customer name editor goes under the UserName key and the contact editor
				// under FirstName, which differ from the name and contact keys read in the reply.
				params.put("UserName", editCustomerName.getText().toString().trim());
				params.put("FirstName", editContact.getText().toString().trim());
				params.put("CellPhone", editContactPhone.getText().toString().trim());
				params.put("Email", editEmail.getText().toString().trim());
				params.put("Address", editAddress.getText().toString().trim());
				// 1 = user, 2 = dealer
				params.put("UserType", typeGroup.getCheckedRadioButtonId() == R.id.rbtn_user ? 1 : 2);
				// The spinner position picks the identifier at the same index, so row 0 sends
				// "Dateline Standard Time".
				params.put("TimeZone", timeZoneIdList.get(timeZoneSpinner.getSelectedItemPosition()));
				updateUserRequest.setResponseListener(this);
				updateUserRequest.execute(params);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(String url, int requestCd, String response) {
		JSONObject json;
		// A missing key or a reply that is not JSON throws JSONException. That ends handling at
		// that point, keeps any views already set, and only prints the stack trace.
		try {
			switch (requestCd) {
			case 1:
				json = new JSONObject(response);
				// A state of 0 means the data is present. Any other value only shows the
				// getdataerror toast and leaves the views untouched.
				int state = json.getInt("state");
				if (state == 0) {
					// Each value is written to both the label and its editor, so editing starts
					// from the loaded data.
					customerNameView.setText(json.getString("name"));
					userNameView.setText(json.getString("loginName"));
					contactView.setText(json.getString("contact"));
					contactPhoneView.setText(json.getString("phone"));
					emailView.setText(json.getString("email"));
					addressView.setText(json.getString("address"));
					
					editCustomerName.setText(json.getString("name"));
					editContact.setText(json.getString("contact"));
					editContactPhone.setText(json.getString("phone"));
					editEmail.setText(json.getString("email"));
					editAddress.setText(json.getString("address"));
					int userType = json.getInt("userType");
					// A userType of 2 selects dealer. Every other value, including unknown ones,
					// falls back to user.
					if (userType == 2) {
						typeGroup.check(R.id.rbtn_dealer);
						typeView.setText(getString(R.string.dealer));
					} else {
						typeGroup.check(R.id.rbtn_user);
						typeView.setText(getString(R.string.user));
					}

					String customerTimeZone = json.getString("timeZone");
					// With an empty or unknown time zone, the label is left as it was and the
					// spinner stays on its first row.
					if (timeZoneIdList.contains(customerTimeZone)) {
						// indexOf gives the matching index in both lists. For example, "Tokyo
						// Standard Time" is at 83, which shows "(UTC+09:00) Osaka, Sapporo, Tokyo"
						// and selects spinner row 83.
						int position = timeZoneIdList.indexOf(customerTimeZone);
						timeZoneView.setText(displayTimeZoneList.get(position));
						timeZoneSpinner.setSelection(position);
					}
				} else {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				// The update reply is compared as the plain text "0" and not parsed as JSON. Any
				// other text shows savefailed and leaves the editors open with editing still true,
				// so the next tap on save submits again.
				if (response.equals("0")) {
					// The labels are refreshed from the trimmed editor text before switching back,
					// so they match exactly what was sent.
					customerNameView.setText(editCustomerName.getText().toString().trim());
					contactView.setText(editContact.getText().toString().trim());
					contactPhoneView.setText(editContactPhone.getText().toString().trim());
					emailView.setText(editEmail.getText().toString().trim());
					addressView.setText(editAddress.getText().toString().trim());
					typeView.setText(typeGroup.getCheckedRadioButtonId() == R.id.rbtn_user ? R.string.user : R.string.dealer);
					timeZoneView.setText(displayTimeZoneList.get(timeZoneSpinner.getSelectedItemPosition()));
					customerNameView.setVisibility(View.VISIBLE);
					contactView.setVisibility(View.VISIBLE);
					contactPhoneView.setVisibility(View.VISIBLE);
					emailView.setVisibility(View.VISIBLE);
					addressView.setVisibility(View.VISIBLE);
					typeView.setVisibility(View.VISIBLE);
					timeZoneView.setVisibility(View.VISIBLE);

					editCustomerName.setVisibility(View.INVISIBLE);
					editContact.setVisibility(View.INVISIBLE);
					editContactPhone.setVisibility(View.INVISIBLE);
					editEmail.setVisibility(View.INVISIBLE);
					editAddress.setVisibility(View.INVISIBLE);
					typeGroup.setVisibility(View.INVISIBLE);
					timeZoneSpinner.setVisibility(View.INVISIBLE);
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();
					saveButton.setImageResource(R.drawable.edit);
					editing = false;
					
					// save time zone
					PrefsStore.getInstance(this).setTimeZone(timeZoneIdList.get(timeZoneSpinner.getSelectedItemPosition()));
					
					// The result hands back the same UserID with RESULT_OK. setResult is called
					// before finish so the result is delivered when the screen closes.
					Intent data = new Intent();
					data.putExtra("UserID", userId);
					setResult(RESULT_OK, data);
					
					finish();
				} else {
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
