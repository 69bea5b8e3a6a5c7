/*
 * Login screen for the driver app. On creation it resets the stored login flag, wires views and
 * listeners, and starts a background fetch of partner records, saving the name, key and id of the
 * one whose apiKey equals the password string resource. Sign-in validates the form, then a worker
 * thread posts the country code plus number, password and device id to a login service and hands
 * the JSON reply to the UI thread. A reply code of 1 stores driver details in preferences, sets
 * loginStatus to "1" and opens the map screen; codes 0, 999 and 9999 show the reply's message
 * instead.
 */
package com.ixdatia.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdatia.driver.utility.APIUtility;
import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is Login Screen <br/>
 * <br/>
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private EditText txtCellNo, txtPassword;
	private Button btnSignIn, btnForgotPassword, btnTermsAndConditions;
	private ImageButton btnSignUp;
	private TextView lblHeading, txtCountry;
	/**
	 * Created when a login request starts; the reply handler cancels it and sets it back to null
	 * once it has handled the reply.
	 */
	ProgressDialog dialog_wait = null;
	private CheckBox checkBoxTermsAndCondition;
	/**
	 * Filled by getPartners on its worker thread from the matching partner record and also saved
	 * to preferences.
	 */
	String authusername, authpassword;
	/**
	 * Stays 0 until a partner record matches; assigned on the getPartners worker thread.
	 */
	int partner_id = 0;

	/**
	 * Sets up the screen and starts loading the partner details
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		// Marks the driver logged out each time this screen is created; only a successful login
		// reply sets it back to "1".
		CommonUtility.setApplicationPreferences(LoginActivity.this, "loginStatus", "0");
		// Must run before setListener and setFont, since both use the view fields assigned here.
		setControls();
		setListener();
		setFont();
		String username = getResources().getString(R.string.username);
		String password = getResources().getString(R.string.password);
		// Starts a thread and returns at once, so partner data is not yet stored when onCreate
		// finishes.
		getPartners(username, password);
	}

	/**
	 * Cast the XML object into JAVA UI object
	 */
	public void setControls()
	{
		txtCellNo = (EditText) findViewById(R.id.mobile_edittxt);
		txtPassword = (EditText) findViewById(R.id.password_edittxt);
		btnSignIn = (Button) findViewById(R.id.signin_btn);
		btnForgotPassword = (Button) findViewById(R.id.passwordforgot_btn);
		btnSignUp = (ImageButton) findViewById(R.id.signup_btn);
		btnTermsAndConditions = (Button) findViewById(R.id.button_termsand_condition);
		lblHeading = (TextView) findViewById(R.id.login_txt);
		checkBoxTermsAndCondition = (CheckBox) findViewById(R.id.checkBoxAgreement);
		txtCountry = (TextView) findViewById(R.id.txtCountryCode);
		txtCountry.setText(CommonUtility.getCountryCode(LoginActivity.this));
	}

	/**
	 * Set Listener method
	 */
	public void setListener()
	{

		btnSignIn.setOnClickListener(this);
		btnForgotPassword.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);
		btnTermsAndConditions.setOnClickListener(this);
	}

	/**
	 * Set Font method
	 */
	public void setFont()
	{
		CommonUtility.setFont(this, "HelveticaNeue-Bold.ttf", lblHeading);
		CommonUtility.setFont(this, "HelveticaNeue-Roman.ttf", txtCountry, txtCellNo, txtPassword, btnForgotPassword,
				btnSignIn, btnSignUp);
	}

	/**
	 * Checks the mobile number, the password and the agreement check box before login
	 */
	public Boolean checkEditValue()
	{
		Boolean flag = true;
		// Checks run in order and stop at the first failure, so one toast shows at most. Example:
		// a trimmed number "12345" passes the empty check but fails the length check (5 < 7); the
		// country code is not counted.
		if (txtCellNo.getText().toString().trim().length() == 0)
		{
			CommonUtility.showToast(LoginActivity.this, "Please enter  mobile number");
			flag = false;
		}
		else if (txtCellNo.getText().toString().trim().length() < 7 || txtCellNo.getText().toString().trim().length() > 12)
		{
			CommonUtility.showToast(LoginActivity.this, "Mobile number must be 7 to 12 digits long");
			flag = false;
		}
		else if (txtPassword.getText().toString().trim().length() == 0)
		{
			CommonUtility.showToast(LoginActivity.this, "Please enter  password");
			flag = false;
		}
		else if (!checkBoxTermsAndCondition.isChecked())
		{
			CommonUtility.showToast(LoginActivity.this, getResources().getString(R.string.agreement_error));
			flag = false;
		}
		return flag;

	}

	
	/**
	 * Switch case to perform click operation For Button
	 */
	@Override
	public void onClick(View v)
	{
		CommonUtility.disableDoubleClick(v, 500);
		Intent i;
		switch (v.getId())
		{
			case R.id.button_termsand_condition:
				CommonUtility.showTermsAndCondition(LoginActivity.this);
				break;
			case R.id.signin_btn:
				CommonUtility.keboardHideMethod(LoginActivity.this, btnSignIn);
				if (checkEditValue())
				{
					requestForLogin();
				}
				break;

			case R.id.passwordforgot_btn:
				// Fields are cleared and this screen finished before the forgot-password screen
				// starts with FLAG_ACTIVITY_CLEAR_TOP.
				txtCellNo.setText("");
				txtPassword.setText("");
				finish();
				Intent passwordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				passwordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(passwordIntent);
				break;

			case R.id.signup_btn:
				txtCellNo.setText("");
				txtPassword.setText("");
				i = new Intent(LoginActivity.this, SignUpActivity.class);
				startActivity(i);
				finish();
				// Custom transition is applied after startActivity and finish, so it animates the
				// switch to sign-up.
				overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
				break;

			default:
				break;
		}
	}

	/**
	 * Sends the mobile number, password and device id to the login service
	 */
	private void requestForLogin()
	{

		// Without connectivity only an alert shows; no progress dialog or thread is created.
		if (!CommonUtility.isConnectingToInternet(LoginActivity.this))
		{
			CommonUtility.ShowAlertWithMessage(LoginActivity.this, "Alert",
					getResources().getString(R.string.network_error));
		}
		else
		{
			dialog_wait = CommonUtility.showProcess(LoginActivity.this);
			Thread loginThread = new Thread()
			{
				public void run()
				{
					// The network call below blocks this worker thread, not the UI thread, so it
					// runs at background priority.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					final JSONObject response;
					ArrayList<NameValuePair> paramsvalue = new ArrayList<NameValuePair>();

					// The country code text and trimmed number are joined with no separator; the
					// same joined value is saved as cellNo on success.
					paramsvalue.add(new BasicNameValuePair("cellNo", txtCountry.getText()
							+ txtCellNo.getText().toString().trim()));
					paramsvalue.add(new BasicNameValuePair("password", txtPassword.getText().toString().trim()));
					paramsvalue.add(new BasicNameValuePair("deviceId", CommonUtility
							.getDeviceId(LoginActivity.this)));
					response = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(LoginActivity.this,
							"ACB_loginUser", paramsvalue, DriverMapActivity.attemps);
					// Reply handling is posted to the UI thread because it touches views, dialogs
					// and starts activities.
					final Runnable runnable = new Runnable()
					{
						public void run()
						{
							try
							{
								if (response != null)
								{
									// Codes 999 and 9999 are handled identically with an alert,
									// while 0 shows a toast with the message.
									int code = response.getInt("code");
									if (code == 1)
									{

										// The data field is read as a string and parsed again; any
										// missing key below throws and lands in the catch block.
										JSONObject objData = new JSONObject(response.getString("data"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "driverId",
												objData.getString("userId"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "userName",
												objData.getString("name"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "driverInfo",
												objData.toString());
										CommonUtility.setApplicationPreferences(LoginActivity.this, "driver_channel",
												objData.getString("channel_name"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "server_channel",
												objData.getString("server_channel_name"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "cellNo",
												txtCountry.getText() + txtCellNo.getText().toString().trim());
										CommonUtility.setApplicationPreferences(LoginActivity.this, "pulse",
												objData.getString("onlineStatus"));
										CommonUtility.setApplicationPreferences(LoginActivity.this, "vehicleType",objData.getString("vehicleType"));
										// Set after every driver field is stored, so a missing key
										// earlier leaves loginStatus at "0".
										CommonUtility.setApplicationPreferences(LoginActivity.this, "loginStatus", "1");
										

                                        Intent intent = new Intent(LoginActivity.this, DriverMapActivity.class);
										startActivity(intent);
										dialog_wait.cancel();
										dialog_wait = null;
										// Finishing removes the login screen, so going back from
										// the map screen does not return here.
										finish();

									}
									else if (code == 0)
									{
										CommonUtility.showToast(LoginActivity.this, response.getString("message"));
										dialog_wait.cancel();
										dialog_wait = null;

									}
									else if (code == 999)
									{
										CommonUtility.ShowAlertWithMessage(LoginActivity.this, "Alert",
												response.getString("message"));
										dialog_wait.cancel();
										dialog_wait = null;

									}
									else if (code == 9999)
									{
										CommonUtility.ShowAlertWithMessage(LoginActivity.this, "Alert",
												response.getString("message"));
										dialog_wait.cancel();
										dialog_wait = null;
									}

								}
								else
								{
									// A null response is reported to the user as a connectivity
									// problem.
									CommonUtility.showAlertDialog("Message", "Please check your internet settings.",
											LoginActivity.this, false);
									dialog_wait.cancel();
									dialog_wait = null;
								}

							}
							catch (Exception e)
							{
								e.printStackTrace();
								// Any exception, including a missing JSON key or non-numeric code,
								// cancels the dialog and shows the error text.
								dialog_wait.cancel();
								dialog_wait = null;
								CommonUtility.showAlertDialog("Message",
										"No Data Found From Server." + e.toString(), LoginActivity.this, false);

							}
						}
					};
					runOnUiThread(runnable);
				}
			};
			loginThread.start();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Get partners details method
	 * @param username,password
	 */
	public void getPartners(final String username, final String password)
	{
		try
		{
			Thread getPartners = new Thread()
			{
				public void run()
				{
					// The partners endpoint is the platform_api resource with "partners" appended.
					String getURL = getResources().getString(R.string.platform_api) + "partners";
					Log.e("URL ", getURL);
					// Called with the username and password resources passed in from onCreate.
					String response = APIUtility.getDataByGetMethod(getURL, "GET", username, password).toString();
					try
					{
						JSONArray jsonArray = new JSONArray(response);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							// Every entry whose apiKey matches overwrites the stored values, so
							// with duplicates the last match wins; with no match nothing is
							// stored.
							if (jsonArray.getJSONObject(i).getString("apiKey")
									.equals(getResources().getString(R.string.password)))
							{
								authpassword = jsonArray.getJSONObject(i).getString("apiKey");
								authusername = jsonArray.getJSONObject(i).getString("name");
								CommonUtility.setApplicationPreferences(getApplicationContext(), "authpassword",
										authpassword);
								CommonUtility.setApplicationPreferences(getApplicationContext(), "authusername",
										authusername);
								partner_id = jsonArray.getJSONObject(i).getInt("id");
								CommonUtility.setApplicationPreferences(getApplicationContext(), "partner_id",
										"" + partner_id);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Log.e("getPartners", e.toString());
					}
				}
			};
			getPartners.start();
		}
		catch (Exception e)
		{
			// Only catches failures while creating or starting the thread; JSON errors inside run
			// are handled there.
			Log.e("Exception getPartners", e.toString());
		}

	}

}
