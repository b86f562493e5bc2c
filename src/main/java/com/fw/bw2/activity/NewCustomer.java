/*
 * A form screen that creates a user account under a parent account whose ID and name arrive in the
 * starting Intent. Pressing confirm runs submit, which checks the fields in order and stops at the
 * first failure; only when every check passes does it send a "SaveUsers" request. The reply comes
 * back through onResponse, which either closes the screen with RESULT_OK or shows why the save did
 * not happen. The parent ID read in onCreate is both sent with the request and returned in the
 * result Intent.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;

/**
 *添加用户
 */

public class NewCustomer extends Activity implements OnClickListener,ServerRequest.ResponseListener {
	/**
	 * Read from the "ParentID" extra in onCreate; it is -1 when the extra is absent, and that
	 * value is sent to the server unchanged.
	 */
	int parentId;
	TextView superiorUserView;
	private final int requestCode = 0;
	EditText nameInput;
	EditText loginIdInput;
	EditText passwordInput;
	EditText confirmPasswordInput;
	RadioGroup userTypeGroup;
	RadioButton  userRadio;
	RadioButton  dealerRadio;

	EditText contactInput;

	EditText contactPhoneInput;

	EditText addressInput;

	String parentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_customer);
		findViewById(R.id.btn_left).setOnClickListener(NewCustomer.this);
		findViewById(R.id.btn_confirm).setOnClickListener(NewCustomer.this);
		parentId = getIntent().getIntExtra("ParentID", -1);
		// Shown as-is in the superior-user label; it is only displayed and is never sent with the
		// request.
		parentName=getIntent().getStringExtra("ParentName");
		superiorUserView = (TextView) findViewById(R.id.tv_superior_user);
		nameInput = (EditText) findViewById(R.id.et_name);
		loginIdInput = (EditText) findViewById(R.id.et_login_ID);
		passwordInput = (EditText) findViewById(R.id.et_password);
		confirmPasswordInput = (EditText) findViewById(R.id.et_confirm_pwd);
		contactInput = (EditText) findViewById(R.id.et_contact);
		contactPhoneInput = (EditText) findViewById(R.id.et_contactphone);
		addressInput = (EditText) findViewById(R.id.et_address);
		userTypeGroup= (RadioGroup)findViewById(R.id.rg);
		userRadio=(RadioButton)findViewById(R.id.rbtn_user);
		dealerRadio=(RadioButton)findViewById(R.id.rbtn_dealer);
		superiorUserView.setText(parentName);

	}
	@Override
	public void onClick(View view) {
		// The back button finishes without calling setResult, so the caller gets the default
		// cancelled result.
		switch (view.getId()) {
			case R.id.btn_confirm:
				submit();
				break;
			case R.id.btn_left:
				finish();
				break;
			default:
				break;
		}
	}
	private void submit() {
		String name=nameInput.getText().toString().trim();
		String loginId=loginIdInput.getText().toString().trim();
		String password=passwordInput.getText().toString().trim();
		String confirmPassword=confirmPasswordInput.getText().toString().trim();
		// getCheckedRadioButtonId returns -1 when nothing is checked, so userType stays 1 in that
		// case and only an explicitly checked dealer button gives 2.
		int checkId=userTypeGroup.getCheckedRadioButtonId();
		int userType=1;
		if (checkId==R.id.rbtn_dealer){
			userType=2;
		}
		String contactInputStr=contactInput.getText().toString().trim();
		String contactPhoneNumber=contactPhoneInput.getText().toString().trim();
		String address=addressInput.getText().toString().trim();
		// Each value was trimmed above, so a name of only spaces counts as empty. Contact, phone
		// and address have no check and may be sent as empty strings.
		if (TextUtils.isEmpty(name)){
			Toast.makeText(NewCustomer.this,R.string.name_no_null,Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(loginId)){
			Toast.makeText(NewCustomer.this,R.string.login_ID_no_null,Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(password)){
			Toast.makeText(NewCustomer.this,R.string.pwd_no_null,Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(confirmPassword)){
			Toast.makeText(NewCustomer.this,R.string.confirm_pwd_ID_no_null,Toast.LENGTH_SHORT).show();
			return;
		}
		// Both values are compared after trimming, so "abc " and "abc" match, and the trimmed
		// password is the one sent.
		if (!password.equals(confirmPassword)){
			Toast.makeText(NewCustomer.this,R.string.confirm_password_error,Toast.LENGTH_SHORT).show();
			return;
		}
		// Uses requestCode so onResponse can tell this reply from other requests.
		ServerRequest request=new ServerRequest(this,requestCode, true,"SaveUsers");
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("ParentID",parentId);
		map.put("UserName",name);
		map.put("LoginName",loginId);
		map.put("Pass",password);
		map.put("UserType",userType);
		map.put("FirstName",contactInputStr);
		map.put("CellPhone",contactPhoneNumber);
		map.put("Address",address);
		// The listener is set before execute so that the reply reaches onResponse.
		request.setResponseListener(this);
		request.execute(map);
	}
	@Override
	public void onResponse(String methodName, int requestID, String res) {
		if(requestID==requestCode){
			// Reply "0" means the user was created and "1" means the login ID is already taken.
			// Any other text is shown as a generic save failure, and the form stays open so it can
			// be edited and sent again.
			if(res.equals("0")){
				Toast.makeText(NewCustomer.this,R.string.create_suc,Toast.LENGTH_SHORT).show();
				// The result Intent tells the caller which parent the new user was added under.
				Intent mIntent = new Intent();
				mIntent.putExtra("ParentID", parentId);
				// 设置结果，并进行传送
				this.setResult(Activity.RESULT_OK, mIntent);
				finish();
			}else if(res.equals("1")){
				Toast.makeText(NewCustomer.this,R.string.login_ID_exists,Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(NewCustomer.this,R.string.savefailed,Toast.LENGTH_SHORT).show();
			}
		}
	}
}
