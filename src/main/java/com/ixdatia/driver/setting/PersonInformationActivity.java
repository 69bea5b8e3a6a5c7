/*
 * Lets a driver view and edit their name, mobile number, address and profile photo. On creation
 * the views are bound, then getPersonalInfo fetches the driver's record on a worker thread, saves
 * its fields to application preferences and calls setInitialInfo, which fills the form from those
 * preferences and loads the photo and market name. Saving runs fetchValue first; an unchanged
 * number is posted straight to the profile update, and a changed one triggers generateCode, which
 * hands the pending values to VerifyActivity. Each network call runs on its own thread and returns
 * to the UI thread through runOnUiThread or View.post, sharing the progress dialog held in
 * dialog_wait.
 */
package com.ixdatia.driver.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdatia.driver.AutocabApplication;
import com.ixdatia.driver.BaseActivity;
import com.ixdatia.driver.R;
import com.ixdatia.driver.VerifyActivity;
import com.ixdatia.driver.imgloader.ImageLoader;
import com.ixdatia.driver.models.CommonRegisteration;
import com.ixdatia.driver.utility.APIUtility;
import com.ixdatia.driver.utility.Base64Coder;
import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;
import com.pubnub.api.Pubnub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInformationActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener{

	private EditText _addressEdit,_contactNumberEdit;
	/**
	 * Prefill values read in setInitialInfo; the contact value has the country code removed so it
	 * matches what the user types.
	 */
	private String _addressPref,_contactPref;
	/**
	 * Trimmed copies of the edit fields written by fetchValue; callPersonInfoWebMethod and
	 * generateCode read them, so fetchValue must run before either is called.
	 */
	private String _addressValueStr,_contactValueStr;

	/**
	 * City id parsed from the stored driverInfo; setInitialInfo passes it to getMarket as the
	 * market id, and callCityWebMethod uses it to find the initial city position.
	 */
	private int _cityPref;
	private Spinner _citySpinner,_stateSpinner;
	private EditText txtName = null;
	private TextView txtCountry;
	private TextView txtMarket = null;

	/**
	 * One progress dialog reference reused by every request; each UI callback dismisses whatever
	 * it currently points to.
	 */
	ProgressDialog dialog_wait = null;
	private ImageView imgProfile = null;

	/**
	 * Base64 text of the chosen photo; it stays empty until a photo is picked, so a save without a
	 * new photo sends an empty imageData.
	 */
	private String strImgData = "";
	/**
	 * Filled from the "driverId" preference, first on the getPersonalInfo worker thread and again
	 * in setInitialInfo.
	 */
	private String _userId;
	private ImageButton btnSave, btnBack;
	/**
	 * State and city ids from the stored driverInfo; they remain 0 if that record is missing or
	 * fails to parse.
	 */
	private int _cityIdValue = 0, _stateIdValue = 0;
	private String driverName = null;

	/**
	 * _stateflage makes only the first city load select the stored city; _isValid holds the
	 * outcome of the latest fetchValue.
	 */
	private boolean _stateflage = false, _isValid = false;

	/**
	 * Latest scaled photo; changeImage sets it to null when the picked file can't be decoded.
	 */
	private Bitmap bitmapTemp = null;
	private JSONObject jsonPersonalInfo = null;

	/**
	 * Backs the state spinner by position; onItemSelected reads an id from the entry at the
	 * selected position.
	 */
	private ArrayList<CommonRegisteration> jsonStates = new ArrayList<CommonRegisteration>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_info_screen_new);

		// Registers the activity with the application so finishOne and removeAll can close it on
		// back.
		AutocabApplication.add(this);

		// Views are bound first because setListener and setFont use them, and getPersonalInfo
		// comes last since its callback writes into these views.
		setUpUI();
		setListener();
		setFont();
		getPersonalInfo();
	}

	public void setUpUI(){

		_contactNumberEdit = (EditText) findViewById(R.id.mobile_no_edit);
		_addressEdit = (EditText) findViewById(R.id.address_edit);
		txtName = (EditText) findViewById(R.id.username_edit);
		txtCountry = (TextView) findViewById(R.id.txtCountryCode);

		imgProfile = (ImageView) findViewById(R.id.imgProfile);

		_citySpinner = (Spinner) findViewById(R.id.city_spinner);
		_stateSpinner = (Spinner) findViewById(R.id.state_spinner);

		btnSave = (ImageButton) findViewById(R.id.btnSave);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		
		txtMarket = (TextView) findViewById(R.id.txtMarket);
	}

	public void setListener(){
		btnSave.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		// The shown country code is prepended when the number is sent and stripped when the stored
		// number is compared.
		txtCountry.setText(CommonUtility.getCountryCode(this));
	}

	public void setFont(){
		CommonUtility.setFont(this, "HelveticaNeue.ttf", txtCountry, _contactNumberEdit,_addressEdit,txtName,findViewById(R.id.txtview_appcopyright_footer));
	}

	/**
	 * Posts the edited profile to ACB_updateProfileDriver on a worker thread, then handles the
	 * reply on the UI thread. Code "1" saves the returned data as driverInfo together with the new
	 * number and name, then notifies the customer. Codes "0", "999" and "9999" only show the
	 * server message; any other code shows nothing.
	 */
	private void callPersonInfoWebMethod()
	{
		if (!CommonUtility.isConnectingToInternet(this))
		{
			CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
		}
		else
		{
			dialog_wait = CommonUtility.showProcess(this);
			new Thread(new Runnable() {
				@Override
				public void run() 
				{
					ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
					arrList.add(new BasicNameValuePair("userId",_userId));
					arrList.add(new BasicNameValuePair("name",txtName.getText().toString().trim()));
					arrList.add(new BasicNameValuePair("updatationType","2"));
					// The country code and the typed digits are concatenated, e.g. prefix "+1" and
					// "5551234" give "+15551234".
					arrList.add(new BasicNameValuePair("cellNo",txtCountry.getText()+_contactValueStr));
					arrList.add(new BasicNameValuePair("address",_addressValueStr));
					// The state id is the driver's, from the stored driver info.
					arrList.add(new BasicNameValuePair("stateId",_stateIdValue+""));
					arrList.add(new BasicNameValuePair("imageData",strImgData));
					arrList.add(new BasicNameValuePair("smscode", ""));

					// A null result is treated below as a connectivity failure.
					JSONObject response = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(PersonInformationActivity.this,"ACB_updateProfileDriver",arrList,0);

					runOnUiThread(new Runnable() {

						public void run() {

							try
							{
								if(response!=null)

								{
									String code = response.getString("code");
									String data = response.getString("data");
									if(code.equals("1"))
									{
										CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "driverInfo", data);
										
										// The number is stored with the country code in front,
										// matching the form that onClick strips off again.
										CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "cellNo", txtCountry.getText()+_contactNumberEdit.getText().toString().trim());
										CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "userName", txtName.getText().toString().trim());
										CommonUtility.showToast(PersonInformationActivity.this, response.getString("message"));
										// publishToCustomer can throw; the catch then dismisses
										// the dialog in place of the call below it.
										publishToCustomer();
									}
									else if (code.equals("0")) 
									{
										CommonUtility.showToast(PersonInformationActivity.this, response.getString("message"));
									}
									else if(code.equals("999")){
										CommonUtility.ShowAlertWithMessage(PersonInformationActivity.this, "Alert",response.getString("message"));
									}
									else if(code.equals("9999")){
										CommonUtility.ShowAlertWithMessage(PersonInformationActivity.this, "Alert",response.getString("message"));
									}

									// Runs for every code, so the dialog closes whether or not the
									// update succeeded.
									CommonUtility.dismissProgress(dialog_wait);
								}
								else
								{
									CommonUtility.dismissProgress(dialog_wait);
									CommonUtility.showAlertDialog("Message", "Please check your internet settings.", PersonInformationActivity.this, false);
								}
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								CommonUtility.dismissProgress(dialog_wait);
							}

						}
					});
				}
			}
					).start();
		}
	}

	/**
	 * Loads the cities of one state on a worker thread from ACB_getCities and sets the city
	 * spinner position. On code "1" it scans the list for the stored city id. Spinner position 0
	 * holds the placeholder, so a match at array index i selects position i+1. For example, a
	 * match at index 2 selects position 3, and no match leaves position 0.
	 */
	@Deprecated
	private void callCityWebMethod(final String stateIDStr)
	{
		if (CommonUtility.isConnectingToInternet(this))
		{
			dialog_wait = CommonUtility.showProcess(this);

			new Thread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// Background priority keeps this request from competing with the UI thread.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

					ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();

					arrList.add(new BasicNameValuePair("stateId",stateIDStr));
					final JSONObject response = JsonPostRequestServices.getDataWithURL(PersonInformationActivity.this,"ACB_getCities",arrList);

					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								if(response!=null)
								{
									String message = response.getString("message");

									String code = response.getString("code");

									if(response.equals("") && response==null)
									{
										if (message.equalsIgnoreCase("failure")) 
										{
											CommonUtility.showToast(PersonInformationActivity.this, "Failure");
										}
									}

									else
									{
										// This throws JSONException if the reply has no "data"
										// array, and the catch then dismisses the dialog.
										response.getJSONArray("data");
										CommonUtility.dismissProgress(dialog_wait);
										int index = 0;
										if(code.equals("1")){
											if(response.getJSONArray("data").length()!=0)
											{
												addDefault("Select City", 2);
											}
											for(int i=0;i<response.getJSONArray("data").length();i++)
											{
												CommonRegisteration jsonState = new CommonRegisteration(
														response.getJSONArray("data")
														.getJSONObject(i)
														.getInt("cityId"),
														response.getJSONArray("data")
														.getJSONObject(i)
														.getString("cityName")
														);
												
												if(_cityPref==response.getJSONArray("data")
														.getJSONObject(i)
														.getInt("cityId"))
												{
													index=i+1;
												}
											}
										}
										
										// Only the first load restores the stored city; later
										// loads follow a state change, so the city is reset to the
										// placeholder.
										if (!_stateflage)
										{
											_stateflage= true;
											_citySpinner.setSelection(index);
										}
										else
										{
											_citySpinner.setSelection(0);
										}
									}
									CommonUtility.dismissProgress(dialog_wait);
								} 
								else 
								{
									// The progress dialog is not dismissed on this branch.
									CommonUtility.showAlertDialog("Message", "Please check your internet settings.", PersonInformationActivity.this, false);
								}
							} catch (Exception e) {
								e.printStackTrace();
								CommonUtility.dismissProgress(dialog_wait);
							}
						}

					});
				}
			}).start();	
		}
		else 
		{
			CommonUtility.showAlertDialog("Message", "Please check your internet settings.", this, false);
		}
	}

	/**
	 * Position 0 is the placeholder in both spinners. A real state choice looks up its id in
	 * jsonStates at the same position and requests that state's cities. If that lookup fails,
	 * stateId stays 0 and "0" is sent. Choosing the state placeholder resets the city spinner.
	 * City choices do nothing here.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{		
		if(position!=0)
		{
			if (parent==_stateSpinner) 
			{
				int stateId = 0;
				try
				{
					stateId = jsonStates.get(position).getId();
				}
				catch (Exception e)
				{
					
				}
				callCityWebMethod(stateId+"");
			}
			else if(parent==_citySpinner)
			{
				
			}
		}
		else
		{
			if (parent==_stateSpinner) 
			{
				Log.e("position _stateSpinner", position+"");
				addDefault("Select City", 2);
				_citySpinner.setSelection(0);
			}
			else if(parent==_citySpinner)
			{
				
			}
		}
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure. That failure shows a toast
	 * and leaves _isValid false.
	 */
	public void fetchValue()
	{
		_contactValueStr = _contactNumberEdit.getText().toString().trim();
		_addressValueStr = _addressEdit.getText().toString().trim();
		
		_isValid = false;

		if(txtName.getText().toString().trim().length()==0)
		{
			CommonUtility.showToast(this, "Name Can't be empty.");
		}
		else if(_contactValueStr==null || _contactValueStr.equalsIgnoreCase(""))
		{
			CommonUtility.showToast(this, "Please enter mobile number");
		}
		else if ((_contactValueStr.length() < 7) || (_contactValueStr.length() > 12)) 
		{
			CommonUtility.showToast(this, "Mobile number must be 7 to 12 digits long");
		}
		else if(_addressValueStr==null || _addressValueStr.equalsIgnoreCase(""))
		{
			CommonUtility.showToast(this, "Please enter address");
		}

		else if(_stateSpinner.getSelectedItemPosition()==0)
		{
			CommonUtility.showToast(this, "Please enter  State");
		}

		else if(_citySpinner.getSelectedItemPosition()==0)
		{
			CommonUtility.showToast(this, "Please enter  City");
		}
		
		else
		{
			_isValid = true;
		}

	}

	@Override
	public void onClick(View v) 
	{
		// Save validates, checks connectivity, and then compares the stored number, with its
		// country code removed, against the typed number. For example, stored "+15551234" with
		// code "+1" becomes "5551234". If the user typed the same number, the update is posted
		// directly. Any other number goes through code verification first.
		if(v == btnSave)
		{
			fetchValue();
			if(_isValid)
			{
				if (!CommonUtility.isConnectingToInternet(this))
				{
					CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
				}
				else
				{
					String cellNo = CommonUtility.getApplicationPreferences(this, "cellNo").replace(CommonUtility.getCountryCode(this), "");
					if (cellNo.equals(_contactNumberEdit.getText().toString().trim())) {
						callPersonInfoWebMethod();
					}else{
						generateCode();
					}
					
				}
			}
		}
		else if (btnBack == v)
		{
			// Back closes the activity through the application registry, the same way
			// onBackPressed does.
			AutocabApplication.finishOne(this);
			AutocabApplication.removeAll();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}


	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed is not called, so closing depends entirely on AutocabApplication.
		AutocabApplication.finishOne(this);
		AutocabApplication.removeAll();
	}

	/**
	 * Offers camera or gallery. The chosen index doubles as the request code, 0 for camera and 1
	 * for gallery, and onActivityResult matches on it.
	 */
	public void takeSnap()
	{
		final CharSequence optionsTemp[]  = new CharSequence[]{"Take From Camera","Choose From Gallery"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Photo");
		builder.setItems(optionsTemp, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case 0:
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					// onActivityResult reads the camera result from the returned "data" extra, not
					// from a file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
					PersonInformationActivity.this.startActivityForResult(intent, 0);  

					break;
				}

				case 1:
				{
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					PersonInformationActivity.this.startActivityForResult(Intent.createChooser(intent, "Complete action using"), 1);

					break;
				}
				default:
					break;
				}

			}
		});

		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancel, fall through without changing the photo.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK)
		{

			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			// The new image is scaled to the bounds of the drawable currently in imgProfile, so it
			// keeps the size of the placeholder or previous photo.
			int width = imgProfile.getDrawable().getBounds().width();
			int height = imgProfile.getDrawable().getBounds().height();

			bitmapTemp = Bitmap.createScaledBitmap(bitmap, width, height, false);
			imgProfile.setImageBitmap(bitmapTemp);

			// The encoded photo is kept until the next save or verification sends it.
			strImgData = Base64Coder.encodeLines(Base64Coder.getBitMapToBytesArray(bitmapTemp));

		}
		else if(requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			Uri selectedImageUri = data.getData();

			// A content Uri is resolved to a file path because changeImage needs a path to read
			// EXIF data and decode the file.
			String pathTemp = getPath(selectedImageUri);

			int width = imgProfile.getDrawable().getBounds().width();
			int height = imgProfile.getDrawable().getBounds().height();

			changeImage( pathTemp,width, height);

			// A null bitmap means decoding failed; returning here keeps the old image and the old
			// strImgData.
			if (bitmapTemp == null)
			{
				CommonUtility.showToast(this, "This picture can't be read");
				return;
			}
			imgProfile.setImageBitmap(bitmapTemp);

			strImgData = Base64Coder.encodeLines(Base64Coder.getBitMapToBytesArray(bitmapTemp));
		}
	}

	/**
	 * Queries the MediaStore DATA column for the Uri and returns the first row's value.
	 * managedQuery ties the cursor to the activity's lifecycle.
	 */
	public String getPath(Uri uri) 
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Writes the bytes to a file in the "imagesforwebview" folder on external storage. Any
	 * failure, such as a missing folder, is caught and ignored, and the method returns normally
	 * either way.
	 */
	public void storeDataToExternalStorage(String fileName,byte[] data)
	{
		try
		{
			File f = new File(Environment.getExternalStorageDirectory()+File.separator+
					"imagesforwebview"+ File.separator + fileName);
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(data);
			fo.close();
		}
		catch (Exception e) 
		{
		}

		runOnUiThread(new Runnable() 
		{		
			@Override
			public void run()
			{

			}
		});
	}

	public void deleteDataIfExist(String filePath)
	{
		File f = new File(Environment.getExternalStorageDirectory()+File.separator+
				"imagesforwebview"+ File.separator+filePath);
		// The boolean result of delete is ignored, so an absent file is not an error.
		f.delete();
	}

	/**
	 * Sends the driver's new contact to the customer of the current ride. It does this only when
	 * the stored rideInfo is anything other than "0". It must run after the cellNo and driverInfo
	 * preferences are updated, which callPersonInfoWebMethod does just before calling it. JSON
	 * parsing errors are thrown to the caller.
	 */
	@SuppressWarnings("deprecation")
	public void publishToCustomer() throws Exception{
		Pubnub pubnub = new Pubnub(
				"YOUR_PUBNUB_PUBLISH_KEY",      // Publish Key
				"YOUR_PUBNUB_SUBSCRIBE_KEY",    // Subscribe Key  
				true                            // SSL
				);
		
		String strRideInfo = CommonUtility.getApplicationPreferences(this, "rideInfo");
		if (!strRideInfo.equals("0")) {
			JSONObject jsonRideInfo = new JSONObject(strRideInfo);
			// The stored ride record is updated as well, so later reads of rideInfo carry the new
			// contact.
			jsonRideInfo.put("driverContact", CommonUtility.getApplicationPreferences(this, "cellNo"));
			String userData = CommonUtility.getApplicationPreferences(this, "driverInfo");
			JSONObject jsonUserInfo = new JSONObject(userData);

			CommonUtility.setApplicationPreferences(this, "rideInfo", jsonRideInfo.toString());
			String customer_channel = jsonRideInfo.getString("customer_channel");

			JSONObject obj = new JSONObject();
			// The message names its purpose and carries the new number and the image URL from the
			// stored driverInfo.
			obj.put("purpose", "driverNumberChanged");
			obj.put("driverContact", CommonUtility.getApplicationPreferences(this, "cellNo"));
			obj.put("driverImage", jsonUserInfo.getString("driverImage"));

			CommonUtility.publish(customer_channel, obj, pubnub);
		}
		
	}

	/**
	 * Rotates bm by the EXIF orientation of imgFile and returns the rotated copy. If reading the
	 * file or creating the bitmap fails, bm is returned unchanged.
	 */
	public  static Bitmap getResizedBitmapImage(Bitmap bm, int newHeight, int newWidth , String imgFile) {
		Bitmap myBitmap = bm;
		try {
			ExifInterface ei;

			ei = new ExifInterface(imgFile);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);



			Log.d("EXIF", "Exif: " + orientation);
			Matrix matrix = new Matrix();
			// Any other orientation leaves the matrix at identity.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			// Filtering is on, so rotated pixels are smoothed.
			myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true); // rotating bitmap
		}
		catch (Exception e) {

		}
		return myBitmap;
	}

	/**
	 * Decodes the full file, scales it to width by height, and then rotates it by its EXIF
	 * orientation into bitmapTemp. Each intermediate bitmap is recycled once it has been copied,
	 * to release its memory early.
	 */
	public void changeImage(String pathOfImg,int width,int height)
	{
		ExifInterface ei;
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try 
		{
			ei = new ExifInterface(pathOfImg);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// decodeFile returns null for an unreadable file; the getWidth call below then throws
			// and lands in the catch.
			Bitmap b = BitmapFactory.decodeFile(pathOfImg);


			if (b.getWidth()>b.getHeight()) 
			{

			}




			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 
			{
				Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
				b.recycle();
				b=null;
				Matrix mat = new Matrix();
				mat.postRotate(180);


				// A 180-degree turn keeps the dimensions, so the result is width by height.
				bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
				scaledBmp.recycle();
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ) 
			{


				Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
				b.recycle();
				b=null;
				Matrix mat = new Matrix();
				mat.postRotate(90);

				// A 90-degree rotation swaps the dimensions, so the result is height wide and width
				// tall.
				bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
				scaledBmp.recycle();
			}

			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 ) 
			{
				Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
				b.recycle();
				Matrix mat = new Matrix();

				// On a fresh identity matrix, preRotate and postRotate give the same result.
				mat.preRotate(270);

				bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
				scaledBmp.recycle();
			}else
			{
				// Normal or unknown orientation is only scaled.
				bitmapTemp = Bitmap.createScaledBitmap(b, width, height, true);
				b.recycle();
			}
		} 
		catch (Exception e) 
		{
			// A picture that can't be read leaves no bitmap, so the caller keeps the old one.
			Log.e("changeImage", e.toString());
			bitmapTemp = null;
		}
	}

	/**
	 * Asks ACB_generateCode for a verification code for the new number, sending the stored number
	 * as cellNo. On code "1" it starts VerifyActivity with every pending profile value. The same
	 * values are mirrored into "temp" preferences, so the pending update is still available if
	 * VerifyActivity needs it again.
	 */
	void generateCode()
	{
		dialog_wait = CommonUtility.showProcess(PersonInformationActivity.this);

		Thread generateCodeThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();

				String cellNo = CommonUtility.getApplicationPreferences(PersonInformationActivity.this, "cellNo");
				arrList.add(new BasicNameValuePair("cellNo",cellNo));
				arrList.add(new BasicNameValuePair("userType","0"));
				arrList.add(new BasicNameValuePair("email","app@mail.example"));
				arrList.add(new BasicNameValuePair("methodType","2"));
				// The request sends the typed digits without the country code, while the extra and
				// preference below prepend it.
				arrList.add(new BasicNameValuePair("newCellNo",_contactValueStr));

				final JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(PersonInformationActivity.this,"ACB_generateCode",arrList);
				System.out.println("Response String "+jsonObject);

				PersonInformationActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(jsonObject!=null)
						{
							try 
							{
								String code = jsonObject.getString("code");

								if (code.equals("0")) 
								{
									CommonUtility.ShowAlertWithMessage(PersonInformationActivity.this,"Alert",jsonObject.getString("message"));
								}
								if (code.equals("1")) 
								{
									CommonUtility.showToast(PersonInformationActivity.this, jsonObject.getString("message"));
									Intent intent = new Intent(PersonInformationActivity.this,VerifyActivity.class);
									String cellNo = CommonUtility.getApplicationPreferences(PersonInformationActivity.this, "cellNo");
									intent.putExtra("newCellNo",txtCountry.getText()+_contactValueStr);
									intent.putExtra("newAddress",_addressValueStr);
									intent.putExtra("cellNo",cellNo);
									intent.putExtra("name",txtName.getText().toString());
									intent.putExtra("cityId",_cityIdValue+"");
									intent.putExtra("stateId",_stateIdValue+"");
									intent.putExtra("imageData",strImgData);
									intent.putExtra("userId",_userId);
									intent.putExtra("updatationType","2");
									intent.putExtra("commingFrom",2);
									
									// These flags are written before VerifyActivity starts, so
									// they are already stored when it reads them.
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "onVerify", "1");
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "fromRegister", "2");
									
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempName", txtName.getText().toString());
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempnewCellNo", txtCountry.getText()+_contactValueStr);
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempnewAddress", _addressValueStr);
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempcellNo", cellNo);
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempstateId", _stateIdValue+"");
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempcityId", _cityIdValue+"");
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempimageData", strImgData);
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempuserId", _userId);
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "tempupdatationType", "2");
									startActivity(intent);
								}
								// Codes other than "0" and "1" close the dialog without any
								// message.
								CommonUtility.dismissProgress(dialog_wait);
							} 
							catch (Exception e) 
							{
								CommonUtility.dismissProgress(dialog_wait);
							}
						}
						else
						{
							CommonUtility.dismissProgress(dialog_wait);
						}
					}
				});
			}
		});
		generateCodeThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Fetches the driver's record from ACB_getPersonalInfo using the stored driverId. On code "1"
	 * it overwrites the identity, channel, number, status and vehicle preferences with the
	 * returned values. setInitialInfo then fills the form from preferences. It runs for any reply
	 * that parses, including code "0". A null reply or a missing key skips it, which leaves the
	 * form empty.
	 */
	public void getPersonalInfo()
	{
		Thread personalInfoThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				_userId = CommonUtility.getApplicationPreferences(PersonInformationActivity.this, "driverId");
				ArrayList<NameValuePair> arrList = new ArrayList<NameValuePair>();
				arrList.add(new BasicNameValuePair("userId",_userId));
				arrList.add(new BasicNameValuePair("userType","0"));

				final JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(PersonInformationActivity.this,"ACB_getPersonalInfo",arrList);

				PersonInformationActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						if(jsonObject!=null)
						{
							try {
								String code = jsonObject.getString("code");

								if (code.equals("0")) 
								{
									CommonUtility.ShowAlertWithMessage(PersonInformationActivity.this,"Alert",jsonObject.getString("message"));
								}

								if (code.equals("1")) 
								{
									JSONObject objData = new JSONObject(jsonObject.getString("data"));
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "driverId", objData.getString("userId"));
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "userName", objData.getString("name"));
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "driverInfo", objData.toString());
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "driver_channel", objData.getString("channel_name"));
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "server_channel", objData.getString("server_channel_name"));
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "cellNo", objData.getString("cellNo"));
									// Marks the driver as logged in locally whenever the record
									// loads.
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "loginStatus", "1");
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "pulse", objData.getString("onlineStatus"));
									
									CommonUtility.setApplicationPreferences(PersonInformationActivity.this, "vehicleType", objData.getString("vehicleType"));
								}
								
								CommonUtility.dismissProgress(dialog_wait);
								setInitialInfo();
								
							} 
							catch (Exception e)
							{
								Log.e("Exception",e.toString());
								CommonUtility.dismissProgress(dialog_wait);
							}
						}
						else
						{
							CommonUtility.dismissProgress(dialog_wait);
						}
					}
				});
			}
		});
		personalInfoThread.start();


	}

	/**
	 * Fills the form from stored preferences and, when online, loads the photo and the market
	 * name. driverInfo is parsed twice: first for the image URL, then for ids and address. A
	 * missing key stops the second parse at that field, so later fields keep their previous
	 * values. For example, a missing "address" leaves _addressPref null and the address field
	 * empty.
	 */
	public void setInitialInfo()
	{
		String strPersonalInfo = CommonUtility.getApplicationPreferences(this, "driverInfo");
		String image_url = null;

		try {
			jsonPersonalInfo = new JSONObject(strPersonalInfo);
			image_url = jsonPersonalInfo.getString("driverImage");
			Log.e("image Url", image_url);
		} catch (Exception e) {
		}

		ImageLoader imgLoader = new ImageLoader(getApplicationContext());

		try 
		{
			strPersonalInfo = CommonUtility.getApplicationPreferences(this, "driverInfo");
			jsonPersonalInfo = new JSONObject(strPersonalInfo);
			_cityPref =jsonPersonalInfo.getInt("cityId");
			_cityIdValue = _cityPref;
			_stateIdValue = jsonPersonalInfo.getInt("stateId");
			_userId = CommonUtility.getApplicationPreferences(this, "driverId");
			// The country code is stripped so the field shows only the local digits that onClick
			// compares against.
			_contactPref=CommonUtility.getApplicationPreferences(this, "cellNo").replace(CommonUtility.getCountryCode(this),"");

			driverName = CommonUtility.getApplicationPreferences(this, "userName");
			_addressPref=jsonPersonalInfo.getString("address");
		}
		catch (Exception e)
		{

		}

		_contactNumberEdit.setText(_contactPref);
		_addressEdit.setText(_addressPref);
		txtName.setText(driverName);

		// Offline, the text fields are still filled, but the photo and market name are not loaded.
		if (!CommonUtility.isConnectingToInternet(this)) 
		{
			CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
		}else
		{
			// Clearing the cache makes the loader fetch the current photo rather than an older
			// copy for the same URL.
			imgLoader.clearCache();

			imgLoader.DisplayImage(image_url, R.drawable.default_img, imgProfile);

			String authusername = CommonUtility.getApplicationPreferences(
					getApplicationContext(), "authusername");
			String authpassword = CommonUtility.getApplicationPreferences(
					getApplicationContext(), "authpassword");
			
			Log.e("userName", authusername);
			// The stored city id is used as the market id in the platform request.
			getMarket(_cityPref,authusername,authpassword);

		}



		// The photo becomes tappable only once this method has run, after the personal info loads.
		imgProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takeSnap();
			}
		});
	}

	/**
	 * For spinnerType 1, appends a placeholder with id -1 to jsonStates; other values add nothing
	 * to that list.
	 */
	@Deprecated
	public void addDefault(String defaultText,int spinnerType)
	{
		try
		{
			if(spinnerType==1)
			{
				CommonRegisteration obj=new CommonRegisteration(-1, "Select State");
				jsonStates.add(obj);
			}
			if(spinnerType==2)
			{
				new CommonRegisteration(-1, "Select City");
			}
		}
		catch (Exception e)
		{

		}
	}
	/**
	 * Fetches the market record with a GET request on a worker thread and shows its "name" in
	 * txtMarket. The URL is the platform_api string plus "markets/" and the id; for example, id 12
	 * gives ".../markets/12". The outer catch only covers starting the thread. Parse errors inside
	 * it are logged and leave the text unchanged.
	 */
	public void getMarket(final int marketId , final String username , final String password){
		try {

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String urlString = getResources().getString(R.string.platform_api) + "markets/" + marketId;
					
					String response = APIUtility.getDataByGetMethod(urlString, "GET",username , password).toString();
					
					try {
						JSONObject data = new JSONObject(response);
						final String cityName= data.getString("name");
						// post runs the update on the UI thread, because views must not be changed
						// from the worker.
						txtMarket.post(new Runnable() {
							
							@Override
							public void run() {
								txtMarket.setText(cityName);
							}
						});
						
					} catch (JSONException e) {
						Log.e("JSONException ", e.toString());
						e.printStackTrace();
					}
				}
			}).start();

		} catch (Exception e1) {
			Log.e("Exception getMarket",e1.toString());
		}

	}
	
	
	/**
	 * Clears arrListCity and then copies the array's objects into it in order. If reading an
	 * element fails, the list keeps only the entries before that index.
	 */
	public void convertJsonArrayToArrayList(JSONArray jsonArray,ArrayList<JSONObject> arrListCity)
	{
		arrListCity.clear();
		try
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				arrListCity.add(jsonArray.getJSONObject(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
