/*
 * Loads the driver's profile and vehicle type and shows them for editing. onCreate binds the views
 * and starts PersonalInfoTask, whose result is cached in preferences and supplies stateId and
 * cityId. setInitialInfo then reads the cached driverInfo back to fill the vehicle number and the
 * wanted vehicleType. getVehicles fetches the vehicle list for that city and state on a worker
 * thread, fills the spinner and selects the matching entry. The three steps must run in this
 * order, since each reads what the previous one stored. dialog_wait is shared, and the task
 * dismisses its dialog before getVehicles replaces it.
 */
package com.ixdatia.driver.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.ixdatia.driver.AutocabApplication;
import com.ixdatia.driver.BaseActivity;
import com.ixdatia.driver.R;
import com.ixdatia.driver.models.CommonRegisteration;
import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVehicleInformationActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private ImageButton btnBack;
	private static String TAG = "ANC_UpdateVehicleInformationActivity";
	private EditText vehicleInfoEdit;
	private ImageButton saveButton;

	/**
	 * Both stay 0 until a successful personal-info response sets them, and getVehicles then sends
	 * 0 for each.
	 */
	private int stateId = 0;
	private int cityId = 0;

	private String _vehicleNumber;
	private JSONObject jsonDriverInfo = null;
	private String _userId;
	ProgressDialog dialog_wait = null;
	/**
	 * This is the backing list of arrayAdapterVehicle. getVehicles changes it in place and then
	 * notifies the adapter, so it must not be reassigned.
	 */
	private ArrayList<CommonRegisteration> jsonVehicles = new ArrayList<CommonRegisteration>();
	ArrayAdapter<CommonRegisteration> arrayAdapterVehicle = null;
	private Spinner vehicleSpinner = null;
	/**
	 * Vehicle id read from the cached driverInfo. getVehicles compares each vehicleId against it
	 * to choose the spinner selection.
	 */
	private int vehicleType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_vehicle);
		AutocabApplication.add(this);
		mapUI();
		CommonUtility.setFont(this, "HelveticaNeue.ttf", vehicleInfoEdit,
				findViewById(R.id.txtview_appcopyright_footer));
		setListener();
		// getPersonalInfo replaces this value with the driverId preference straight away.
		_userId = CommonUtility.getApplicationPreferences(this, "USER_ID");
		getPersonalInfo();
	}

	public void mapUI() {
		vehicleInfoEdit = (EditText) findViewById(R.id.vehicle_edit);
		saveButton = (ImageButton) findViewById(R.id.btnSave);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		vehicleSpinner = (Spinner) findViewById(R.id.vehicleType_spinner);
		// The adapter holds jsonVehicles, which is empty at this point, so the spinner has no
		// entries until getVehicles fills the list.
		arrayAdapterVehicle = new ArrayAdapter<CommonRegisteration>(this,
				R.layout.spinner_text_row, jsonVehicles);
		arrayAdapterVehicle
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vehicleSpinner.setAdapter(arrayAdapterVehicle);
	}

	public void setListener() {
		btnBack.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The back button closes the screen the same way onBackPressed does.
		if (view != saveButton && view == btnBack) {
			AutocabApplication.finishOne(this);
			AutocabApplication.removeAll();
		}
	}

	@Override
	public void onBackPressed() {
		AutocabApplication.finishOne(this);
		AutocabApplication.removeAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Sends the stored driverId with userType "0" to ACB_getPersonalInfo. The task's result leads
	 * into setInitialInfo, so this call starts the whole load chain.
	 */
	public void getPersonalInfo() {
		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
		_userId = CommonUtility.getApplicationPreferences(this, "driverId");
		arrayList.add(new BasicNameValuePair("userId", _userId));
		arrayList.add(new BasicNameValuePair("userType", "0"));
		PersonalInfoTask personalInfoTask = new PersonalInfoTask("ACB_getPersonalInfo", arrayList);
		personalInfoTask.execute();
	}

	public void setInitialInfo() {
		// The VEHICLE_NO preference is shown first, so the field has a value even when driverInfo
		// is missing or fails to parse and the catch skips the rest.
		_vehicleNumber = CommonUtility.getApplicationPreferences(this, "VEHICLE_NO");
		vehicleInfoEdit.setText(_vehicleNumber);
		try {
			String driverData = CommonUtility.getApplicationPreferences(this, "driverInfo");
			jsonDriverInfo = new JSONObject(driverData);
			_userId = CommonUtility.getApplicationPreferences(this, "driverId");
			_vehicleNumber =jsonDriverInfo.getString("vehicleNo");
			vehicleInfoEdit.setText(_vehicleNumber);
			vehicleType = jsonDriverInfo.getInt("vehicleType");
			// The listener and the vehicle fetch sit inside the try. A driverInfo without
			// vehicleNo or vehicleType therefore leaves the spinner empty and only logs the error.
			vehicleSpinner.setOnItemSelectedListener(this);
			getVehicles(cityId, stateId);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public void getVehicles(final int cityId, final int stateId) {
		// When offline, an alert is shown and neither the dialog nor the thread is started.
		if (CommonUtility.isConnectingToInternet(this) == false) {

			CommonUtility.ShowAlertWithMessage(this, "Alert",getResources().getString(R.string.network_error));

			return;
		}
		dialog_wait = CommonUtility.showProcess(this);
		final Thread t = new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				final ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
				arrList.add(new BasicNameValuePair("cityId", cityId + ""));
				arrList.add(new BasicNameValuePair("stateId", stateId + ""));

				final JSONObject response = JsonPostRequestServices
						.getDataWithURL(UpdateVehicleInformationActivity.this, "ACB_getVehicleList",
								arrList);
				UpdateVehicleInformationActivity.this.runOnUiThread(new Runnable() {
					public void run() {

						try {

							// The dialog is dismissed before any parsing, so it closes even if the
							// response lacks "code". The catches dismiss it again for the same
							// reason.
							CommonUtility.dismissProgress(dialog_wait);
							String code = response.getString("code");
							int position = 0;
							// Any code other than "1" leaves the previous list and selection
							// unchanged.
							if (code.equals("1")) {
								jsonVehicles.clear();
								// The placeholder is added only when data is non-empty, so an
								// empty data array leaves the spinner with no entries at all.
								if (response.getJSONArray("data").length() != 0) {
									CommonRegisteration object = new CommonRegisteration(
											-1, "Select Vehicle/Service");
									jsonVehicles.add(object);
								}
								// With data [{vehicleId 3}, {vehicleId 7}] and vehicleType 7, the
								// list becomes [placeholder, 3, 7] and position is 2. With no
								// match, position stays 0, which is the placeholder.
								for (int i = 0; i < response
										.getJSONArray("data").length(); i++) {
									CommonRegisteration objectVehicle = new CommonRegisteration(
											response.getJSONArray("data")
													.getJSONObject(i).getInt(
															"vehicleId"),
											response.getJSONArray("data")
													.getJSONObject(i).getString(
															"vehicleName"));
									jsonVehicles.add(objectVehicle);

									// Offset by one for the placeholder entry at index 0
									if (response
											.getJSONArray("data")
											.getJSONObject(i)
											.getInt("vehicleId") == vehicleType) {
										position = i + 1;
									}

								}

								arrayAdapterVehicle.notifyDataSetChanged();
								vehicleSpinner.setSelection(position);

							}

						} catch (JSONException e) {
							e.printStackTrace();
							CommonUtility.dismissProgress(dialog_wait);
						} catch (Exception e) {
							e.printStackTrace();
							CommonUtility.dismissProgress(dialog_wait);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Fetches the personal-info record off the UI thread using the pairs it was built with, and
	 * shows dialog_wait while it waits. On return it caches the record and continues into
	 * setInitialInfo.
	 */
	class PersonalInfoTask extends AsyncTask<String, Void, JSONObject> {

		private ArrayList<NameValuePair> nameValuePairs;

		public PersonalInfoTask(String method, ArrayList<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog_wait = CommonUtility.showProcess(UpdateVehicleInformationActivity.this);
		}


		@Override
		protected JSONObject doInBackground(String... url) {
			return JsonPostRequestServices.getDataWithURL(UpdateVehicleInformationActivity.this,"ACB_getPersonalInfo", nameValuePairs);
		}


		/**
		 * Runs on the UI thread. A code "0" response shows the server's message but still falls
		 * through to setInitialInfo. That method then works from whatever driverInfo was cached
		 * earlier, with stateId and cityId still 0.
		 */
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				String code = jsonObject.getString("code");

				if (code.equals("0")) {
					CommonUtility.ShowAlertWithMessage(UpdateVehicleInformationActivity.this, "Alert",jsonObject.getString("message"));

				}
				if (code.equals("1")) {

					JSONObject objData = new JSONObject(jsonObject.getString("data"));

					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"driverId", objData.getString("userId"));
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"userName", objData.getString("name"));
					// The whole record is cached as driverInfo because setInitialInfo parses it
					// back from preferences, not from this object.
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"driverInfo", objData.toString());
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"driver_channel",objData.getString("channel_name"));
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"server_channel",objData.getString("server_channel_name"));
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"cellNo", objData.getString("cellNo"));
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"loginStatus", "1");
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"pulse", objData.getString("onlineStatus"));
					CommonUtility.setApplicationPreferences(UpdateVehicleInformationActivity.this,"vehicleType", objData.getString("vehicleType"));
					// These ids become the stateId and cityId filter that getVehicles sends.
					stateId = objData.getInt("stateId");
					cityId = objData.getInt("cityId");
				}
				CommonUtility.dismissProgress(dialog_wait);
				setInitialInfo();

			} catch (Exception e) {
				// A missing key or a null response ends here, before setInitialInfo, so the
				// vehicle field and spinner are not filled by this pass.
				Log.e("Exception", e.toString());
				CommonUtility.dismissProgress(dialog_wait);
			}
		}
	}
}
