/*
 * Verifies a driver's mobile number with an SMS code, then either approves a new account or saves
 * a changed profile. onCreate uses the launching intent's extras ("commingFrom",
 * "commingFromSplash") and stored preferences to pick which number to show. onClick, the resend
 * method, the profile update and onBackPressed read the same extras again to choose their path.
 * Each web call builds name/value pairs on a background thread, posts them, and hands the JSON
 * reply to the UI thread, which branches on its "code" string and closes the shared progress
 * dialog. Approval opens CompleteRegistrationActivity; a profile update stores the new number and
 * name, notifies a customer over PubNub when a ride is stored, and opens DriverMapActivity.
 */
package com.ixdatia.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;
import com.pubnub.api.Pubnub;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
	private TextView lblHeading = null;
	private EditText txtMobileNo = null;
	private EditText txtCode = null;
	private ImageButton btnVerify;
	private ImageButton btnResendCode;
	/**
	 * Each web method puts a new progress dialog here before starting its thread, and the reply
	 * handler on the UI thread dismisses or cancels whatever this field holds at that moment.
	 */
	ProgressDialog dialog_wait = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_screen);
		AutocabApplication.add(this);
		txtCode = (EditText) findViewById(R.id.verify_code);
		txtMobileNo = (EditText) findViewById(R.id.verify_mobile);
		lblHeading = (TextView) findViewById(R.id.verify_txt);
		btnVerify = (ImageButton) findViewById(R.id.verify_btn);
		btnResendCode = (ImageButton) findViewById(R.id.resend_btn);

		// The stored "cellNo" preference is the default number; the extras checked below may
		// replace it. The field stays disabled, so the user cannot edit the number that gets sent.
		String cellNumber = CommonUtility.getApplicationPreferences(
				VerifyActivity.this, "cellNo");
		txtMobileNo.setText(cellNumber);
		txtMobileNo.setEnabled(false);
		// Only commingFrom == 2 changes the shown number, to the "newCellNo" extra. A value of 3
		// only repeats the registration call, and any other value keeps the stored number.
		if (getIntent().hasExtra("commingFrom")) {
			int commingFrom = getIntent().getExtras().getInt("commingFrom");
			if (commingFrom == 2) {
				AutocabApplication.add(this);
				txtMobileNo.setText(getIntent().getExtras()
						.getString("newCellNo"));
			} else if (commingFrom == 3) {
				AutocabApplication.add(this);
			}
		} else if (getIntent().hasExtra("commingFromSplash")) {
			// A "fromRegister" value of "1" shows the registration number from tempCellNo; Back
			// then returns to SignUpActivity. Any other value shows tempnewCellNo, the same number
			// the profile update sends when started from the splash screen.
			if (CommonUtility.getApplicationPreferences(
					VerifyActivity.this, "fromRegister").equals("1")) {
				String tempCellNo = CommonUtility.getApplicationPreferences(
						VerifyActivity.this, "tempCellNo");
				txtMobileNo.setText(tempCellNo);
				txtMobileNo.setEnabled(false);
			}

			else {
				String tempCellNo = CommonUtility.getApplicationPreferences(
						VerifyActivity.this, "tempnewCellNo");
				txtMobileNo.setText(tempCellNo);
				txtMobileNo.setEnabled(false);
			}

		}
		btnVerify.setOnClickListener(this);
		btnResendCode.setOnClickListener(this);
		CommonUtility.setFont(lblHeading, this, "HelveticaNeue-Bold.ttf");
		CommonUtility.setFont(this, "HelveticaNeue-Roman.ttf", txtCode,
				txtMobileNo);
	}

	/**
	 * Returns false and shows one toast when the trimmed code is empty or shorter than four
	 * characters. For example, " 12 " trims to "12", which has length 2, so the result is false
	 * with the invalid-code toast. There is no upper length limit and no digit check. Every call
	 * that fails shows its own toast.
	 */
	public Boolean checkEditValue() {
		Boolean b = true;

		if (txtCode.getText().toString().trim().length() == 0) {
			b = false;
			CommonUtility.showToast(VerifyActivity.this,
					"Please enter  Code");
		} else if (txtCode.getText().toString().trim().length() < 4) {
			b = false;

			CommonUtility.showToast(VerifyActivity.this,
					"invalid varification code");

		}

		return b;

	}

	@Override
	public void onClick(View v) {
		// Routing after validation: a "commingFrom" extra sends only value 2 to the profile
		// update, and other values do nothing. A splash start goes to approval when "fromRegister"
		// is "1" and to the profile update otherwise. With neither extra, the code goes to
		// approval.
		if (v == btnVerify) {
			checkEditValue();
			if (checkEditValue()) {
				CommonUtility.keboardHideMethod(this, btnVerify);
				if (getIntent().hasExtra("commingFrom")) {
					int commingFrom = getIntent().getExtras().getInt(
							"commingFrom");
					if (commingFrom == 2) {
						callPersonInfoWebMethod();
					}

				}

				else if (getIntent().hasExtra("commingFromSplash")) {
					if (CommonUtility.getApplicationPreferences(
							VerifyActivity.this, "fromRegister").equals("1")) {
						callVerifyWebMethod();
					}

					else {
						callPersonInfoWebMethod();
					}

				}

				else {
					callVerifyWebMethod();
				}

			}

		} else if (v == btnResendCode) {
			// The connectivity check here shows a settings alert. callResendCodeWebMethod checks
			// again itself and shows the network_error string instead.
			if(CommonUtility.isConnectingToInternet(this)){
				callResendCodeWebMethod();
			}else{
				CommonUtility.showAlertDialog("Message", "Please check your internet settings.", this, false);
			}
		}

	}

	private void callVerifyWebMethod() {
		// The code is validated again here, so a short code shows a toast and no request is sent.
		if (checkEditValue()) {
			if (!CommonUtility.isConnectingToInternet(VerifyActivity.this)) {
				CommonUtility.ShowAlertWithMessage(VerifyActivity.this,
						"Alert",
						getResources().getString(R.string.network_error));
			} else {
				dialog_wait = CommonUtility
						.showProcess(VerifyActivity.this);
				new Thread(new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						final ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
						arrList.add(new BasicNameValuePair("cellNo",
								txtMobileNo.getText().toString()));
						arrList.add(new BasicNameValuePair("code",
								txtCode.getText().toString()));

						// The reply comes back as a JSONObject. A null reply is treated below as a
						// connectivity failure rather than a server error.
						final JSONObject response = JsonPostRequestServices
								.getDataWithURL(VerifyActivity.this,
										"ACB_approveUser", arrList);
						System.out.println("Response " + response);
						// Reply handling touches views, dialogs and activities, so it is posted to
						// the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									if (response != null) {
										String code = response
												.getString("code");
										if (code.equals("1"))
										{
											// "data" is parsed only on success; a failure's data may
											// be anything.
											JSONObject dataJson = new JSONObject(
													response.getString("data"));
											if (getIntent().hasExtra(
													"adminLogout")) {
											}

											// The channel names and userId are stored before the
											// progress dialog is dismissed. If any key is missing,
											// getString throws, and the catch below dismisses the
											// dialog and shows the exception text.
											CommonUtility.setApplicationPreferences(
													VerifyActivity.this,
													"driver_channel",
													dataJson.getString("channel_name"));
											CommonUtility.setApplicationPreferences(
													VerifyActivity.this,
													"server_channel",
													dataJson.getString("server_channel_name"));
											CommonUtility.setApplicationPreferences(
													VerifyActivity.this,
													"driverId",
													dataJson.getString("userId"));

											dataJson.getString("server_channel_name");

											CommonUtility.dismissProgress(dialog_wait);
											// The whole data object is kept as "driverInfo";
											// publishToCustomer later reads "driverImage" from
											// this preference.
											CommonUtility
													.setApplicationPreferences(
															VerifyActivity.this,
															"driverInfo",
															dataJson.toString());
											AutocabApplication
													.add(VerifyActivity.this);
											Intent verifyIntent = new Intent(
													VerifyActivity.this,
													CompleteRegistrationActivity.class);
											// This activity is not finished here, so it stays
											// beneath the next screen.
											startActivity(verifyIntent);

											CommonUtility.showToast(VerifyActivity.this,
													response.getString("message"));

										} else if (code.equals("0"))
										{
											CommonUtility.showToast(VerifyActivity.this,
													response.getString("message"));
											CommonUtility.dismissProgress(dialog_wait);
										} else if (code.equals("9999")) {
											// Codes "9999" and "999" show a modal alert instead of
											// a toast and cancel the dialog directly, then clear
											// the field.
											CommonUtility.ShowAlertWithMessage(
													VerifyActivity.this,
													"Alert",
													response.getString("message"));
											dialog_wait.cancel();
											dialog_wait = null;

										} else if (code.equals("999")) {
											CommonUtility.ShowAlertWithMessage(
													VerifyActivity.this,
													"Alert",
													response.getString("message"));
											dialog_wait.cancel();
											dialog_wait = null;

										}

									} else {
										CommonUtility.showAlertDialog(
												"Message",
												"Please check your internet settings.",
												VerifyActivity.this, false);
										CommonUtility.dismissProgress(dialog_wait);
									}

								} catch (Exception e) {
									e.printStackTrace();
									CommonUtility.dismissProgress(dialog_wait);
									// Concatenating the exception with "" shows its class name and
									// message as the alert text.
									CommonUtility.showAlertDialog("Message", ""
											+ e, VerifyActivity.this, false);
								}
							}
						});

					}
				}).start();
			}
		}
	}

	/**
	 * Asks the server to send a new code through ACB_generateCode. The cellNo/newCellNo pair and
	 * methodType come from the same extras that onCreate checks.
	 */
	private void callResendCodeWebMethod() {
		if (!CommonUtility.isConnectingToInternet(VerifyActivity.this)) {
			CommonUtility.ShowAlertWithMessage(VerifyActivity.this, "Alert",
					getResources().getString(R.string.network_error));
		} else {
			dialog_wait = CommonUtility.showProcess(VerifyActivity.this);
			new Thread(new Runnable() {
				public void run() {
					final ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
					// These fixed fields and the default methodType are sent on every resend,
					// whatever the path.
					arrList.add(new BasicNameValuePair("email",
							"contact@mail.example"));
					arrList.add(new BasicNameValuePair("userType", "0"));
					// Default method type; each branch below adds its own entry as well
					arrList.add(new BasicNameValuePair("methodType", "1"));

					// Any "commingFrom" value is treated as a number change with an empty old
					// number. A splash start sends the stored "cellNo" as the old number.
					// Otherwise the shown number is cellNo and the stored preference is newCellNo.
					if (getIntent().hasExtra("commingFrom")) {
						arrList.add(new BasicNameValuePair("methodType", "2"));
						arrList.add(new BasicNameValuePair("newCellNo",
								txtMobileNo.getText().toString().trim()));
						arrList.add(new BasicNameValuePair("cellNo", ""));

					} else if (getIntent().hasExtra("commingFromSplash")) {
						// For Changed Number
						arrList.add(new BasicNameValuePair("methodType", "2"));
						arrList.add(new BasicNameValuePair("newCellNo",
								txtMobileNo.getText().toString().trim()));
						arrList.add(new BasicNameValuePair("cellNo",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "cellNo")));

					} else {
						arrList.add(new BasicNameValuePair("methodType", "1"));
						arrList.add(new BasicNameValuePair("cellNo",
								txtMobileNo.getText().toString().trim()));
						arrList.add(new BasicNameValuePair("newCellNo",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "cellNo")));
					}

					final JSONObject response = JsonPostRequestServices
							.getDataWithURL(VerifyActivity.this,
									"ACB_generateCode", arrList);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (response != null) {

									// These values are discarded, but getString still throws when
									// a key is missing. A reply without "message" or "data"
									// therefore goes to the catch and shows "No Data Found From
									// Server.".
									response.getString("message");
									String code = response.getString("code");
									response.getString("data");
									if (code.equalsIgnoreCase("1")) {
										// On success the reply must also carry "smscode", or the
										// catch handles it as above.
										response.getString("smscode");
										CommonUtility.showToast(VerifyActivity.this,
												response.getString("message"));

									} else if (code.equalsIgnoreCase("0")) {
										CommonUtility.showToast(VerifyActivity.this,
												response.getString("message"));
									}

									else if (code.equals("999")) {
										CommonUtility.ShowAlertWithMessage(
												VerifyActivity.this,
												"Alert",
												response.getString("message"));
									}

									else if (code.equals("9999")) {
										CommonUtility.ShowAlertWithMessage(
												VerifyActivity.this,
												"Alert",
												response.getString("message"));
									}
									// Runs after every code branch, including codes not matched
									// above, so the dialog closes whenever the reply parses.
									CommonUtility.dismissProgress(dialog_wait);

								} else {
									CommonUtility.dismissProgress(dialog_wait);
									CommonUtility
											.showAlertDialog(
													"Message",
													"Please check your internet settings.",
													VerifyActivity.this, false);
								}

							} catch (Exception e) {
								e.printStackTrace();
								CommonUtility.showAlertDialog("Message",
										"No Data Found From Server.",
										VerifyActivity.this, false);
								CommonUtility.dismissProgress(dialog_wait);
							}
						}
					});

				}
			}).start();
		}
	}

	/**
	 * Sends the entered code as "smscode" with updatationType "2" and the profile fields to
	 * ACB_updateProfileDriver. On success it commits the new number locally.
	 */
	private void callPersonInfoWebMethod() {
		if (!CommonUtility.isConnectingToInternet(VerifyActivity.this)) {
			CommonUtility.ShowAlertWithMessage(VerifyActivity.this,
					"Alert",
					getResources().getString(R.string.network_error));
		} else {
			dialog_wait = CommonUtility
					.showProcess(VerifyActivity.this);
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					final ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
					arrList.add(new BasicNameValuePair("smscode", txtCode
							.getText().toString()));
					arrList.add(new BasicNameValuePair("updatationType", "2"));

					// A splash start has no intent data to rebuild the request from, so every
					// profile field comes from the temp* preferences. Otherwise the same fields
					// come from the launching intent's extras.
					if (getIntent().hasExtra("commingFromSplash")) {
						arrList.add(new BasicNameValuePair("name",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempName")));
						arrList.add(new BasicNameValuePair("cellNo",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempnewCellNo")));
						arrList.add(new BasicNameValuePair("userId",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempuserId")));
						arrList.add(new BasicNameValuePair("address",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempnewAddress")));
						arrList.add(new BasicNameValuePair("stateId",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempstateId")));
						arrList.add(new BasicNameValuePair("cityId",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempcityId")));
						arrList.add(new BasicNameValuePair("imageData",
								CommonUtility.getApplicationPreferences(
										VerifyActivity.this, "tempimageData")));

					}

					else {
						arrList.add(new BasicNameValuePair("name", getIntent()
								.getStringExtra("name")));
						arrList.add(new BasicNameValuePair("cellNo", getIntent()
								.getStringExtra("newCellNo")));
						arrList.add(new BasicNameValuePair("userId", getIntent()
								.getStringExtra("userId")));
						arrList.add(new BasicNameValuePair("address", getIntent()
								.getStringExtra("newAddress")));
						arrList.add(new BasicNameValuePair("stateId", getIntent()
								.getStringExtra("stateId")));
						arrList.add(new BasicNameValuePair("cityId", getIntent()
								.getStringExtra("cityId")));
						arrList.add(new BasicNameValuePair("imageData",
								getIntent().getStringExtra("imageData")));

					}

					// The profile may include image data, so this uses the output-stream post
					// helper instead of getDataWithURL. A null result is handled below like the
					// other calls.
					final JSONObject response = JsonPostRequestServices
							.postOutPutStreamWithURLAndGetString(
									VerifyActivity.this, "ACB_updateProfileDriver", arrList,
									1);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (response != null) {

									response.getString("message");
									String code = response.getString("code");
									// "data" is read before the code is checked, so a reply
									// without it goes to the catch even when the code is "0".
									String data = response.getString("data");
									if (code.equals("1")) {
										// The server's data string replaces "driverInfo" before
										// publishToCustomer reads "driverImage" from it.
										CommonUtility.setApplicationPreferences(
												VerifyActivity.this,
												"driverInfo", data);
										// The change is verified, so a restart no longer opens
										// the code screen.
										CommonUtility.setApplicationPreferences(
												VerifyActivity.this, "onVerify", "0");
										// "cellNo" and "userName" are copied from the same source
										// the request used, so the stored profile matches what the
										// server accepted. publishToCustomer then sends this new
										// "cellNo".
										if (getIntent().hasExtra(
												"commingFromSplash")) {
											CommonUtility
													.setApplicationPreferences(
															VerifyActivity.this,
															"cellNo",
															CommonUtility
																	.getApplicationPreferences(
																			VerifyActivity.this,
																			"tempnewCellNo"));

											CommonUtility
													.setApplicationPreferences(
															VerifyActivity.this,
															"userName",
															CommonUtility
																	.getApplicationPreferences(
																			VerifyActivity.this,
																			"tempName"));

										} else {
											CommonUtility.setApplicationPreferences(
													VerifyActivity.this,
													"cellNo", getIntent()
													.getStringExtra("newCellNo"));
											CommonUtility.setApplicationPreferences(
													VerifyActivity.this,
													"userName", getIntent()
													.getStringExtra("name"));

										}
										// The toast is shown before publishing, so the user sees
										// the server message even if publishing throws.
										CommonUtility.showToast(VerifyActivity.this,
												response.getString("message"));
										// If publishing throws, the catch below dismisses the
										// progress dialog and shows an alert. The saved profile
										// stays, but the map screen is not opened.
										publishToCustomer();

										// Opens the map screen and then calls finishAll on the
										// application class.
										Intent intent = new Intent(
												VerifyActivity.this,
												DriverMapActivity.class);
										startActivity(intent);
										AutocabApplication.finishAll();
									} else if (code.equalsIgnoreCase("0")) {
										CommonUtility.showToast(VerifyActivity.this,
												response.getString("message"));
									}

									else if (code.equals("9999")) {
										CommonUtility.ShowAlertWithMessage(
												VerifyActivity.this,
												"Alert",
												response.getString("message"));
									}

									else if (code.equals("999")) {
										CommonUtility.ShowAlertWithMessage(
												VerifyActivity.this,
												"Alert",
												response.getString("message"));
									}
									// Closes the dialog for every code that parsed, including
									// success. On success this runs after the map screen has been
									// started.
									CommonUtility.dismissProgress(dialog_wait);

								} else {
									CommonUtility.dismissProgress(dialog_wait);
									CommonUtility.showAlertDialog("Message",
											"Please check your internet settings.",
											VerifyActivity.this, false);
								}

							} catch (Exception e) {
								e.printStackTrace();
								CommonUtility.dismissProgress(dialog_wait);
								CommonUtility.showAlertDialog("Message",
										"No Data Found From Server.",
										VerifyActivity.this, false);
							}
						}
					});

				}
			}).start();
		}
	}

	/**
	 * Does nothing when the "rideInfo" preference is "0". Otherwise it adds the driver's current
	 * contact and image to the stored ride and publishes a "driverNumberChanged" message on the
	 * ride's customer_channel. Any JSON parse failure or missing key is thrown to the caller.
	 */
	public void publishToCustomer() throws Exception {
		Pubnub pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY",
				"YOUR_PUBNUB_SUBSCRIBE_KEY", true);
		String strRideInfo = CommonUtility.getApplicationPreferences(VerifyActivity.this, "rideInfo");
		if(!strRideInfo.equals("0")){
			JSONObject jsonRideInfo = new JSONObject(strRideInfo);
			String userData = CommonUtility.getApplicationPreferences(VerifyActivity.this, "driverInfo");
			JSONObject jsonUserInfo = new JSONObject(userData);
			
			// Reads "cellNo" after callPersonInfoWebMethod has stored the new number, so the
			// customer receives the updated contact.
			jsonRideInfo.put("driverContact", CommonUtility.getApplicationPreferences(VerifyActivity.this, "cellNo"));
	    	jsonRideInfo.put("driverImage", jsonUserInfo.getString("driverImage"));
	    	// The updated ride is saved before "customer_channel" is read and before publishing.
	    	// If either step throws, the stored ride still holds the new contact and image.
	    	CommonUtility.setApplicationPreferences(this, "rideInfo", jsonRideInfo.toString());
	        
	        String customer_channel = jsonRideInfo.getString("customer_channel");
	        JSONObject obj = new JSONObject();
	            obj.put("purpose", "driverNumberChanged");
	            obj.put("driverContact", CommonUtility.getApplicationPreferences(VerifyActivity.this, "cellNo"));
	            obj.put("driverImage", jsonUserInfo.getString("driverImage"));
	            CommonUtility.publish(customer_channel, obj, pubnub);
		}
	}

	@Override
	public void onBackPressed() {
		// A splash start has no earlier screen to return to, so Back opens a fresh screen and
		// calls finishAll. If "fromRegister" is "1", it resets "onVerify" to "0" and goes to
		// SignUpActivity with "fromVerify"; otherwise it opens the map. Any other start calls
		// finishOne on this activity instead.
		if (getIntent().hasExtra("commingFromSplash")) {
			if (CommonUtility.getApplicationPreferences(
					VerifyActivity.this, "fromRegister").equals("1")) {
				Intent intent = new Intent(VerifyActivity.this,
						SignUpActivity.class);
				CommonUtility.setApplicationPreferences(VerifyActivity.this,
						"onVerify", "0");
				intent.putExtra("fromVerify", "1");
				startActivity(intent);
			}

			else {
				Intent intent1 = new Intent(VerifyActivity.this,
						DriverMapActivity.class);
				startActivity(intent1);
			}
			AutocabApplication.finishAll();
		} else {
			AutocabApplication.finishOne(VerifyActivity.this);
		}

	}
}
