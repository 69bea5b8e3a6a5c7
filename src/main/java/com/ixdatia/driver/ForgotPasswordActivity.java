/*
 * Collects a mobile number, checks that it is filled in and that a network is up, then posts it to
 * the ride service's forgot-password method on a worker thread. The service's reply is shown in an
 * alert. A progress dialog covers the screen from the moment the request starts until the reply is
 * handled back on the main thread. Back always returns to the sign-in screen.
 */
package com.ixdatia.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks the ride service to text the driver a new password.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener
{
	private EditText txtCellNo;
	private TextView txtCountry;
	private Button btnSend;
	ProgressDialog dialog_wait = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_screen);
		txtCellNo = (EditText) findViewById(R.id.forgot_mobile);
		txtCountry = (TextView) findViewById(R.id.txtCountryCode);
		btnSend = (Button) findViewById(R.id.forgot_send_btn);
		// The code shown here is also the prefix sent with the number, so this field is part of
		// the request as well as the display.
		txtCountry.setText(CommonUtility.getCountryCode(this));
		btnSend.setOnClickListener(this);
		CommonUtility.setFont(this, "HelveticaNeue-Roman.ttf", txtCountry, txtCellNo, btnSend);
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden on every click, whichever branch follows.
		CommonUtility.keboardHideMethod(this, btnSend);
		if (txtCellNo.getText().toString().trim().length() == 0)
		{
			CommonUtility.showToast(this, "Please enter  mobile number");
		}
		else if (!CommonUtility.isConnectingToInternet(this))
		{
			CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
		}
		else
		{
			requestNewPassword();
		}
	}

	private void requestNewPassword()
	{
		dialog_wait = CommonUtility.showProcess(this);
		new Thread(new Runnable()
		{
			public void run()
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
				// Country code and trimmed number are joined with no separator: a code of "+1" and
				// "5552000007" become "+15552000007".
				arrList.add(new BasicNameValuePair("cellNo", txtCountry.getText() + txtCellNo.getText().toString().trim()));
				final JSONObject response = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(
						ForgotPasswordActivity.this, "ACB_forgotPassword", arrList, 0);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Dismissed before any alert, so the non-cancelable dialog comes down
						// whatever the outcome.
						CommonUtility.dismissProgress(dialog_wait);
						try
						{
							// A null response means the call itself failed, so it is reported as a
							// connection problem.
							if (response != null)
							{
								CommonUtility.ShowAlertWithMessage(ForgotPasswordActivity.this, "Message",
										response.getString("message"));
							}
							else
							{
								CommonUtility.showAlertDialog("Message", "Please check your internet settings.",
										ForgotPasswordActivity.this, false);
							}
						}
						catch (Exception e)
						{
							// A reply without a "message" string makes getString throw, which ends
							// here.
							CommonUtility.showAlertDialog("Message", "No Data Found From Server.",
									ForgotPasswordActivity.this, false);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed()
	{
		// The sign-in screen finishes itself when it opens this one, so back starts it again
		// instead of returning to an earlier entry.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
