/*
 * Shows the selected device's name. On a pay tap it charges that device's id through BillingClient
 * and writes whether the payment was made into the result label. The label uses the boolean that
 * pay returns, so it changes as soon as the call returns.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.fw.billing.BillingClient;
import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;

/**
 * Recharge for the selected device. The payment goes through BillingClient and the screen says
 * whether it was made.
 */
public class Pay extends Activity implements OnClickListener {

	private TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_pay).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_device_name)).setText(
				getResources().getString(R.string.device) + ": "
						+ PrefsStore.getInstance(this).getSelectedDeviceName());
		// The result label keeps whatever text the layout gives it until the first pay tap.
		resultView = (TextView) findViewById(R.id.textView_pay_result);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_pay:
			// A new BillingClient is created for each tap. A return of true shows the made
			// message; false shows the not-made one.
			boolean paid = new BillingClient().pay(PrefsStore.getInstance(this).getSelectedDevice());
			resultView.setText(paid ? R.string.pay_made : R.string.pay_not_made);
			break;
		}
	}
}
