/*
 * Collects a driver's mobile number and password, checks them on the device, then posts a
 * registration request on a background thread and routes the user according to the server's reply.
 * setUpUI binds the views and, when the activity is started with a "fromVerify" extra, refills the
 * fields from the tempCellNo and tempPassword preferences. Those preferences are saved after a
 * successful registration. onClick runs checkEditField before requestForRegisteration. That method
 * builds the request off the UI thread and parses the response back on the UI thread. On success
 * it stores cellNo, driverId and flags, then opens VerifyActivity. Some failure codes send the
 * user to LoginActivity.
 */
package com.ixdatia.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {
	private EditText txtMobileNumber, txtConfMobileNo, txtPassword, txtConfPassword;
	private TextView lblHeader = null, txtCountry, txtCountry1;
	/**
	 * Created in requestForRegisteration and closed in the UI-thread response handler, either
	 * through dismissProgress or, for codes 9999 and 999, through cancel followed by resetting to
	 * null.
	 */
	private ProgressDialog dialog_wait = null;
	private ImageButton _registerButton;
	private Button btnTermsAndConditions;
	private CheckBox checkBoxTermsAndCondition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_screen);
		AutocabApplication.add(this);
		// setUpUI must run before setFonts and setListener, because both read the view fields it
		// assigns.
		setUpUI();
		setFonts();
		setListener();

	}

	public void setUpUI() {
		txtMobileNumber = (EditText) findViewById(R.id.regs_mobile);
		txtConfMobileNo = (EditText) findViewById(R.id.regs_cnfm_mobile);
		txtPassword = (EditText) findViewById(R.id.regs_password);
		txtConfPassword = (EditText) findViewById(R.id.regs_cnfm_password);
		lblHeader = (TextView) findViewById(R.id.regs_header);
		txtCountry = (TextView) findViewById(R.id.txtCountryCode);
		txtCountry1 = (TextView) findViewById(R.id.txtCountryCode1);

		btnTermsAndConditions = (Button) findViewById(R.id.button_termsand_condition);
		checkBoxTermsAndCondition = (CheckBox) findViewById(R.id.checkBoxAgreement);
		_registerButton = (ImageButton) findViewById(R.id.register_btn);

		txtCountry.setText(CommonUtility.getCountryCode(this));
		txtCountry1.setText(CommonUtility.getCountryCode(this));
		// Restores the values saved under tempCellNo and tempPassword when a successful
		// registration went on to VerifyActivity.
		if (getIntent().hasExtra("fromVerify")) {
			txtMobileNumber.setText(CommonUtility.getApplicationPreferences(this, "tempCellNo"));
			txtConfMobileNo.setText(CommonUtility.getApplicationPreferences(this, "tempCellNo"));
			txtPassword.setText(CommonUtility.getApplicationPreferences(this, "tempPassword"));
			txtConfPassword.setText(CommonUtility.getApplicationPreferences(this, "tempPassword"));
		}
	}

	public void setListener() {
		_registerButton.setOnClickListener(this);
		btnTermsAndConditions.setOnClickListener(this);
	}

	public void setFonts() {
		CommonUtility.setFont(this, "HelveticaNeue-Bold.ttf", lblHeader);

		CommonUtility.setFont(this, "HelveticaNeue-Bold.ttf", txtCountry, txtCountry1, txtMobileNumber,
				txtConfMobileNo, txtPassword, txtConfPassword);
	}

	/**
	 * Checks run in a fixed order, and only the first failing check shows a toast. The method
	 * returns true only when every check passes. For example, "12345" trims to 5 characters, which
	 * is outside 7 to 12, so it fails. The range counts characters, not just digits. The mobile
	 * numbers are compared ignoring case, while the passwords must match exactly.
	 */
	public boolean checkEditField() {
		boolean valid = false;

		// The empty case is tested before the length range, so blank input gets its own message
		// rather than the range message.
		if (txtMobileNumber.getText().toString().trim().length() == 0) {
			CommonUtility.showToast(this, "Please enter mobile number");
		}

		else if (txtMobileNumber.getText().toString().trim().length() >= 7
				&& txtMobileNumber.getText().toString().trim().length() <= 12) {

			if (txtConfMobileNo.getText().toString().trim().length() == 0) {
				CommonUtility.showToast(this, "Please enter confirm mobile number");
			} else if (!txtConfMobileNo.getText().toString().trim()
					.equalsIgnoreCase(txtMobileNumber.getText().toString().trim())) {
				CommonUtility.showToast(this, "mobile numbers do not match");
			} else if (txtPassword.getText().toString().trim().length() == 0) {
				CommonUtility.showToast(this, "Please enter password");
			} else if (txtConfPassword.getText().toString().trim().length() == 0) {
				CommonUtility.showToast(this, "Please enter confirm password");
			} else if (!txtPassword.getText().toString().trim()
					.equals(txtConfPassword.getText().toString().trim())) {
				CommonUtility.showToast(this, "Passwords do not match");
			} else if (!checkBoxTermsAndCondition.isChecked()) {
				CommonUtility.showToast(this, getResources().getString(R.string.agreement_error));

			} else
				valid = true;
		} else {
			CommonUtility.showToast(this, "Mobile number must be 7 to 12 digits long");
		}

		return valid;
	}

	private void requestForRegisteration() {

		// Connectivity is checked again here even though onClick has already checked it, so this
		// method also guards itself when called alone.
		if (!CommonUtility.isConnectingToInternet(this))
			CommonUtility.ShowAlertWithMessage(this, "Alert",
					getResources().getString(R.string.network_error));
		else {
			dialog_wait = CommonUtility.showProcess(this);
			// The network call runs on a separate thread so the UI thread is not blocked. Every
			// view or dialog change is posted back through runOnUiThread.
			final Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
					// The phone number sent is the country-code text joined directly to the
					// trimmed number. For example, "91" and "9876543" become "919876543". The same
					// joined value is stored later as cellNo and tempCellNo.
					arrList.add(new BasicNameValuePair("cellNo",
							txtCountry.getText() + txtMobileNumber.getText().toString().trim()));
					arrList.add(new BasicNameValuePair("password", txtPassword.getText().toString().trim()));
					arrList.add(new BasicNameValuePair("email", "registration@mail.example"));
					arrList.add(new BasicNameValuePair("deviceId", CommonUtility.getDeviceId(SignUpActivity.this)));
					// A null result is handled below as a connectivity problem.
					final JSONObject response = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(
							SignUpActivity.this, "ACB_registerDriver", arrList, 0);

					SignUpActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {

								if (response != null) {

									// All four keys are read before the code is tested. If any key
									// is missing, getString throws JSONException, and the catch
									// block then only dismisses the progress dialog.
									String message = response.getString("message");
									String responseString = response.getString("data");
									String errorcode = response.getString("errorcode");
									String code = response.getString("code");
									if (code.equals("1")) {

										// On success, the "data" field is itself a JSON string and
										// has to be parsed again to get userId.
										JSONObject responseObject = new JSONObject(responseString);
										String driverId = responseObject.getString("userId");
										CommonUtility.showToast(SignUpActivity.this, response.getString("message"));
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "cellNo",
												txtCountry.getText() + txtMobileNumber.getText().toString().trim());
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "driverId",
												driverId);
										// The onVerify and fromRegister flags are stored as "1"
										// before VerifyActivity starts.
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "onVerify", "1");
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "fromRegister",
												"1");
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "tempCellNo",
												txtCountry.getText() + txtMobileNumber.getText().toString().trim());
										CommonUtility.setApplicationPreferences(SignUpActivity.this, "tempPassword",
												txtPassword.getText().toString().trim());
										CommonUtility.dismissProgress(dialog_wait);
										Intent intent = new Intent(SignUpActivity.this, VerifyActivity.class);
										AutocabApplication.add(SignUpActivity.this);
										startActivity(intent);
									} else if (code.equals("0")) {
										// errorcode "12" leaves the user on this screen with the
										// server message. Codes "1" and "13" open LoginActivity
										// and finish this activity. Any other errorcode only shows
										// the message.
										if (errorcode.equals("12")) {
											CommonUtility.showToast(SignUpActivity.this, message);
											CommonUtility.dismissProgress(dialog_wait);
										} else if (errorcode.equals("1")) {
											CommonUtility.dismissProgress(dialog_wait);
											CommonUtility.showToast(SignUpActivity.this,
													"Mobile number already registered.");
											Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
											startActivity(intent);
											finish();
										} else if (errorcode.equals("13")) {
											CommonUtility.dismissProgress(dialog_wait);
											CommonUtility.showToast(SignUpActivity.this, message);
											Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
											startActivity(intent);
											finish();
										} else {
											CommonUtility.dismissProgress(dialog_wait);
											CommonUtility.showToast(SignUpActivity.this, message);
										}
									} else if (code.equals("9999")) {

										// Codes 9999 and 999 are handled the same way: an alert
										// shows the server message and the dialog is cancelled
										// directly.
										CommonUtility.ShowAlertWithMessage(SignUpActivity.this,
												"Alert", response.getString("message"));
										dialog_wait.cancel();
										dialog_wait = null;

									} else if (code.equals("999")) {
										CommonUtility.ShowAlertWithMessage(SignUpActivity.this,
												"Alert", response.getString("message"));
										dialog_wait.cancel();
										dialog_wait = null;
									}
								} else {
									CommonUtility.dismissProgress(dialog_wait);
									CommonUtility.showAlertDialog("Message",
											"Please check your internet settings.", SignUpActivity.this, false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								CommonUtility.dismissProgress(dialog_wait);
							}
						}
					});
				}
			});
			thread.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:

			// Validation comes first, so no request is sent while any field rule fails.
			if (checkEditField()) {
				if (CommonUtility.isConnectingToInternet(this))
					requestForRegisteration();
				else
					CommonUtility.showAlertDialog("Message", "Please check your internet settings.", this, false);
			}

			break;
		case R.id.button_termsand_condition:
			// The terms button only displays the terms. Agreeing still depends on the checkbox
			// that checkEditField tests.
			CommonUtility.showTermsAndCondition(this);
			break;
		default:
			break;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back always opens LoginActivity explicitly rather than returning to whichever screen
		// came before, and then hands this activity to AutocabApplication.finishOne.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		AutocabApplication.finishOne(this);
	}
}
