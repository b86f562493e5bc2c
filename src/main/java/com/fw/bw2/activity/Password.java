/*
 * Changes the account password after local checks. The button handler rejects empty fields, an old
 * password that differs from the one stored in PrefsStore, and a mismatched confirmation, each
 * with its own toast. It then remembers the new password and posts ChangePassword. onResponse
 * stores that password and closes the screen only when the server replies "0".
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.HashMap;

// 修改密码: changes the password of the account that logged in.
public class Password extends Activity implements ResponseListener {

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	/**
	 * The password sent with the pending request, stored once the server accepts it.
	 */
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		oldPasswordEdit = (EditText) findViewById(R.id.editText_old_password);
		newPasswordEdit = (EditText) findViewById(R.id.editText_new_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.editText_confirm_password);

		findViewById(R.id.button_change_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldPasswordEdit.getText().toString();
				String password = newPasswordEdit.getText().toString();
				String confirm = confirmPasswordEdit.getText().toString();
				// The checks run in this order and the first failure stops the request. For
				// example, an empty confirmation is reported before the old password is checked.
				if (oldPassword.length() == 0 || password.length() == 0) {
					Toast.makeText(Password.this, R.string.password_cannot_be_null, 3000).show();
					return;
				}
				if (confirm.length() == 0) {
					Toast.makeText(Password.this, R.string.confirm_pwd_ID_no_null, 3000).show();
					return;
				}
				// The old password is compared with the stored login password locally, so a wrong
				// one never reaches the server.
				if (!oldPassword.equals(PrefsStore.getInstance(Password.this).getUserPass())) {
					Toast.makeText(Password.this, R.string.old_password_error, 3000).show();
					return;
				}
				if (!password.equals(confirm)) {
					Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
					return;
				}
				// Kept in the field because onResponse receives only the reply text. Tapping again
				// before a reply overwrites it with the newer value.
				newPassword = password;
				ServerRequest req = new ServerRequest(Password.this, 0, true, "ChangePassword");
				HashMap<String, Object> params = new HashMap<String, Object>();
				int loginType = PrefsStore.getInstance(Password.this).getLoginType();
				// TypeID carries the login type so that ID can be read as either a user id or a
				// device id.
				params.put("TypeID", loginType);
				// The account that logged in: the login user (not one switched to in the user list)
				// for a user login, the device for a plate login.
				if (loginType == 0) {
					params.put("ID", PrefsStore.getInstance(Password.this).getOriginalUserId());
				} else {
					params.put("ID", PrefsStore.getInstance(Password.this).getSelectedDevice());
				}
				params.put("OldPass", oldPassword);
				params.put("NewPass", password);
				req.setResponseListener(Password.this);
				req.execute(params);
			}
		});
	}

	@Override
	public void onResponse(String url, int code, String response) {
		if (response.equals("0")) {
			// Updating the stored password keeps the local old-password check above in step with
			// the server.
			PrefsStore.getInstance(this).setUserPass(newPassword);
			Toast.makeText(this, R.string.password_changed, 3000).show();
			finish();
		} else {
			// Any reply other than "0" leaves the stored password unchanged and the screen open.
			Toast.makeText(this, R.string.password_change_failed, 3000).show();
		}
	}
}
