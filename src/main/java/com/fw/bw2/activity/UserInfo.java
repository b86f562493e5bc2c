/*
 * Loads the user's profile and lets it be edited in place. onCreate requests "GetUserInfo", and
 * the reply fills both the read-only labels and the matching edit fields. The save button toggles
 * between modes: the first press hides the labels and shows the edit fields, and the second press
 * sends the trimmed values with "UpdateUserInfo". The editing flag records which mode is shown and
 * decides what the button does. Only an update reply with state 2005 copies the edited values back
 * into the labels and returns to view mode.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 用户资料
public class UserInfo extends Activity implements OnClickListener,
		ResponseListener {

	/**
	 * Request codes passed to ServerRequest and compared in onResponse to tell the two replies
	 * apart.
	 */
	private final static int GETUSERINFO = 1;
	private final static int UPDATEUSERINFO = 2;

	/**
	 * Each label shares a screen slot with an edit field and only one of the pair is visible at a
	 * time; the login name has a label only, so it is neither editable nor sent on update.
	 */
	TextView labelCustomerName;
	TextView labelUserName;
	TextView labelContact;
	TextView labelContactPhone;
	TextView labelEmail;
	TextView labelAddress;
	EditText etCustomerName;
	EditText etContact;
	EditText etContactPhone;
	EditText etEmail;
	EditText etAddress;

	ImageButton saveButton;

	/**
	 * Becomes true on the first save press and false again only after a successful update reply.
	 */
	boolean editing = false; // 是否允许编辑状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(this);

		labelCustomerName = (TextView) findViewById(R.id.textView_customername);
		labelUserName = (TextView) findViewById(R.id.textView_username);
		labelContact = (TextView) findViewById(R.id.textView_contact);
		labelContactPhone = (TextView) findViewById(R.id.textView_contactphone);
		labelEmail = (TextView) findViewById(R.id.textView_email);
		labelAddress = (TextView) findViewById(R.id.textView_address);
		etCustomerName = (EditText) findViewById(R.id.et_customername);
		etContact = (EditText) findViewById(R.id.et_contact);
		etContactPhone = (EditText) findViewById(R.id.et_contactphone);
		etEmail = (EditText) findViewById(R.id.et_email);
		etAddress = (EditText) findViewById(R.id.et_address);

		saveButton = (ImageButton) findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);

		// 获取用户资料信息
		ServerRequest req = new ServerRequest(
				UserInfo.this,
				GETUSERINFO,
				(String) getResources().getText(R.string.loading),
				"GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// TimeZones goes only with the fetch, not with the update.
		params.put("UserID", PrefsStore.getInstance(UserInfo.this).getUserId());
		params.put("TimeZones", PrefsStore.getInstance(UserInfo.this).getTimeZone());
		req.setResponseListener(UserInfo.this);
		req.execute(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_save: {
			if (!editing) {
				// The button icon changes to save, so the next press sends the form.
				saveButton.setImageResource(R.drawable.save);
				labelCustomerName.setVisibility(View.INVISIBLE);
				labelContact.setVisibility(View.INVISIBLE);
				labelContactPhone.setVisibility(View.INVISIBLE);
				labelEmail.setVisibility(View.INVISIBLE);
				labelAddress.setVisibility(View.INVISIBLE);
				etCustomerName.setVisibility(View.VISIBLE);
				etContact.setVisibility(View.VISIBLE);
				etContactPhone.setVisibility(View.VISIBLE);
				etEmail.setVisibility(View.VISIBLE);
				etAddress.setVisibility(View.VISIBLE);
				editing = true;
			} else {
				// The views stay in edit mode until the reply decides whether to leave it.
				ServerRequest req = new ServerRequest(
						UserInfo.this,
						UPDATEUSERINFO,
						true,
						"UpdateUserInfo");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("UserID", PrefsStore.getInstance(UserInfo.this)
						.getUserId());
				// Values are trimmed here, and on success the same trimmed text is copied into the
				// labels.
				params.put("Name", etCustomerName.getText().toString().trim());
				params.put("Contact", etContact.getText().toString().trim());
				params.put("Phone", etContactPhone.getText().toString().trim());
				params.put("Email", etEmail.getText().toString().trim());
				params.put("Address", etAddress.getText().toString().trim());
				req.setResponseListener(UserInfo.this);
				req.execute(params);
			}
			break;
		}
		}
	}

	@Override
	public void onResponse(String url, int code, String response) {
		try {
			if (code == GETUSERINFO) { // 获取用户资料
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					labelCustomerName.setText(json.getString("name"));
					labelUserName.setText(json.getString("loginName"));
					labelContact.setText(json.getString("contact"));
					labelContactPhone.setText(json.getString("phone"));
					labelEmail.setText(json.getString("email"));
					labelAddress.setText(json.getString("address"));
					// The edit fields are also filled, so entering edit mode starts from the
					// server's current values.
					etCustomerName.setText(json.getString("name"));
					etContact.setText(json.getString("contact"));
					etContactPhone.setText(json.getString("phone"));
					etEmail.setText(json.getString("email"));
					etAddress.setText(json.getString("address"));
				} else {
					// On a failed fetch the labels keep their layout defaults.
					Toast.makeText(UserInfo.this, R.string.getdataerror, Toast.LENGTH_LONG)
							.show();
				}
			} else if (code == UPDATEUSERINFO) { // 修改资料
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				// Here only state 2005 counts as a saved update, unlike the fetch above, which
				// expects 0.
				if (state == 2005) {
					// The labels take their text from the edit fields, not from the reply, so they
					// show what was sent.
					labelCustomerName.setText(etCustomerName.getText()
							.toString().trim());
					labelContact.setText(etContact.getText().toString().trim());
					labelContactPhone.setText(etContactPhone.getText()
							.toString().trim());
					labelEmail.setText(etEmail.getText().toString().trim());
					labelAddress.setText(etAddress.getText().toString().trim());
					labelCustomerName.setVisibility(View.VISIBLE);
					labelContact.setVisibility(View.VISIBLE);
					labelContactPhone.setVisibility(View.VISIBLE);
					labelEmail.setVisibility(View.VISIBLE);
					labelAddress.setVisibility(View.VISIBLE);
					etCustomerName.setVisibility(View.INVISIBLE);
					etContact.setVisibility(View.INVISIBLE);
					etContactPhone.setVisibility(View.INVISIBLE);
					etEmail.setVisibility(View.INVISIBLE);
					etAddress.setVisibility(View.INVISIBLE);
					Toast.makeText(UserInfo.this, R.string.saveSucess, Toast.LENGTH_LONG)
							.show();
					saveButton.setImageResource(R.drawable.edit);
					editing = false;
				} else {
					// The mode is left unchanged, so editing stays true and the next press resends
					// the form.
					Toast.makeText(UserInfo.this, R.string.savefailed, Toast.LENGTH_LONG)
							.show();
				}
			}
		} catch (JSONException e) {
			// Any JSON error is only printed; the screen stays as it was.
			e.printStackTrace();
		}
	}

}
