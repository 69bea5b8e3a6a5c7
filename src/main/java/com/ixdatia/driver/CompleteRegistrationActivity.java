/*
 * Collects a driver's name, address, city, vehicle type, vehicle and licence numbers and a profile
 * photo, then submits them to finish registration. On setup a chain of background lookups runs:
 * getPartners matches the configured key to set the partner id and credentials, getService takes
 * the first service's id and its markets for the city spinner, and choosing a city loads vehicles
 * for that market. The photo comes from the camera (request 0) or the gallery (request 1) and goes
 * to a crop activity (request 2); the cropped bitmap is shown and written over one shared image
 * file. On finish, the valid form is posted after that file is uploaded, and success stores
 * session preferences, opens the map screen and closes every tracked activity. Worker threads
 * change the spinner lists only through runOnUiThread, but they set the ids and credentials fields
 * directly.
 */
package com.ixdatia.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdatia.driver.utility.APIUtility;
import com.ixdatia.driver.utility.Base64Coder;
import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the finish button and as the item listener for the city
 * spinner; SetupUI registers only the city spinner, so the vehicle branches in onItemSelected do
 * nothing for now.
 */
public class CompleteRegistrationActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner _citySpinner,_vehicleSpinner;
    private ImageButton _finishButton = null;
    private TextView lblHeading = null;
    private EditText _regsNameEditText, _regsAddresseEditText, _regsVehicleNoEditText, _regsLincesNoEditText;
    private ImageView imgProfile = null;
    private Bitmap bitmapTemp = null;
    private ProgressDialog dialog_wait = null;
    /**
     * Filesystem path of a gallery pick, filled by getPath; the upload sends photoFile, not this
     * path.
     */
    public String imagePath = null;
    private String _userIdPref = null;
    /**
     * The shared profile image file from createImageFile. The camera writes into it, writeToDir
     * overwrites it with the cropped bitmap, and postImageToAWS uploads it. It stays null until
     * the camera or gallery is chosen.
     */
    File photoFile = null;

    CustomAdapter adapterMarkets = null;
    CustomAdapter adapterVehicles = null;
    /**
     * Backing lists for the two spinners. Once filled, index 0 holds a placeholder with id -1, so
     * a spinner position is also the list index.
     */
    private ArrayList<JSONObject> jsonCities = new ArrayList<>();
    private ArrayList<JSONObject> jsonVehicles = new ArrayList<>();
    /**
     * Set on a worker thread by getService; stays 0 until that call parses a service.
     */
    int service_id;
    /**
     * Set by getPartners when a partner's apiKey matches; null until then, and getVehicle sends
     * them as they are at call time.
     */
    String authusername, authpassword;
    int partner_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets AutocabApplication.finishAll close this screen after success and
        // finishOne close it on back.
        AutocabApplication.add(this);
        setContentView(R.layout.complete_registeration_screen);
        SetupUI();
        setFont();
    }

    public void SetupUI() {
        lblHeading = (TextView) findViewById(R.id.cmplt_regs_header);
        _regsNameEditText = (EditText) findViewById(R.id.cmplt_regs_name);
        _regsAddresseEditText = (EditText) findViewById(R.id.cmplt_regs_address);
        _regsVehicleNoEditText = (EditText) findViewById(R.id.cmplt_regs_vehicle);
        _regsLincesNoEditText = (EditText) findViewById(R.id.cmplt_regs_license);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        _citySpinner = (Spinner) findViewById(R.id.cities);
        _vehicleSpinner = (Spinner) findViewById(R.id.vehicle_type);
        _citySpinner.setOnItemSelectedListener(this);

        // Driver id saved by an earlier step; it is sent as userId and also forms the uploaded
        // image name.
        _userIdPref = CommonUtility.getApplicationPreferences(CompleteRegistrationActivity.this, "driverId");
        // CustomAdapter ignores the layout and text view ids passed here; its getView inflates
        // spinner_text_row on its own.
        adapterMarkets = new CustomAdapter(CompleteRegistrationActivity.this, R.layout.spinner_text_row, R.id.spinnertxt, jsonCities);
        adapterVehicles = new CustomAdapter(CompleteRegistrationActivity.this, R.layout.spinner_text_row, R.id.spinnertxt, jsonVehicles);

        _citySpinner.setAdapter(adapterMarkets);
        _vehicleSpinner.setAdapter(adapterVehicles);
        String userName, password;
        userName = "api_user";
        password = "YOUR_API_PASSWORD";
        // Starts the partners, then services, then markets chain that fills the city spinner; the
        // vehicle list stays empty until a city is chosen.
        getPartners(userName, password);
        _finishButton = (ImageButton) findViewById(R.id.finish_btn);
        _finishButton.setOnClickListener(this);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeSnap();
            }
        });
    }


    public void setFont() {
        CommonUtility.setFont(CompleteRegistrationActivity.this, "HelveticaNeue-Bold.ttf", lblHeading);
        CommonUtility.setFont(CompleteRegistrationActivity.this, "HelveticaNeue-Roman.ttf", _citySpinner,_vehicleSpinner, _regsNameEditText, _regsAddresseEditText, _regsVehicleNoEditText, _regsLincesNoEditText);
    }

    /**
     * Fields are checked in form order, and a toast reports only the first missing one. A spinner
     * counts as missing while position 0, the placeholder, is selected.
     */
    private Boolean checkEditValue() {
        Boolean Check;
        if (_regsNameEditText.getText().toString().trim().length() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  Name");
            Check = false;
        } else if (_regsAddresseEditText.getText().toString().trim().length() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  Address");
            Check = false;
        } else if (_citySpinner.getSelectedItemPosition() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  City");
            Check = false;
        }else if (_vehicleSpinner.getSelectedItemPosition() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  Vehicle Type");
            Check = false;
        } else if (_regsVehicleNoEditText.getText().toString().trim().length() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  Vehicle No.");
            Check = false;
        } else if (_regsLincesNoEditText.getText().toString().trim().length() == 0) {
            CommonUtility.showToast(CompleteRegistrationActivity.this, "Please enter  Linces No.");
            Check = false;
        } else {
            Check = true;
        }
        return Check;
    }

    /**
     * Shows a progress dialog, then on a worker thread uploads the photo and posts the form. The
     * UI thread handles the reply and dismisses the dialog on each path.
     */
    private void completeRegisterWebMethod() {

        dialog_wait = CommonUtility.showProcess(CompleteRegistrationActivity.this);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // The upload blocks before the request is built, so profilePicPath carries the
                    // returned URL, or the default URL if the upload throws.
                    String imageUrl = postImageToAWS();
                    final ArrayList<NameValuePair> arrList = new ArrayList<>();
                    // If anything here throws, for example a city entry without an "id", the pairs
                    // added so far are still posted and the rest are left out.
                    try {
                        arrList.add(new BasicNameValuePair("userId", _userIdPref));
                        arrList.add(new BasicNameValuePair("name", _regsNameEditText.getText().toString().trim()));
                        arrList.add(new BasicNameValuePair("address", _regsAddresseEditText.getText().toString().trim()));
                        // stateId is always sent as "2"; the form has no state field.
                        arrList.add(new BasicNameValuePair("stateId", "2"));
                        arrList.add(new BasicNameValuePair("profilePicPath", imageUrl));
                        // Spinner position indexes the list directly because the placeholder at
                        // index 0 matches the adapter row 0.
                        arrList.add(new BasicNameValuePair("cityId", jsonCities.get(_citySpinner.getSelectedItemPosition()).getString("id") + ""));
                        // Partner and service come from integer resources, not from the partner_id
                        // and service_id fields fetched at runtime.
                        arrList.add(new BasicNameValuePair("partner", getResources().getInteger(R.integer.partner_id) + ""));
                        arrList.add(new BasicNameValuePair("service", getResources().getInteger(R.integer.service_id) + ""));
                        arrList.add(new BasicNameValuePair("vehicleNo", _regsVehicleNoEditText.getText().toString().trim()));
                        arrList.add(new BasicNameValuePair("licenceNo", _regsLincesNoEditText.getText().toString().trim()));
                        arrList.add(new BasicNameValuePair("vehicleType", jsonVehicles.get(_vehicleSpinner.getSelectedItemPosition()).getString("id") + ""));
                        arrList.add(new BasicNameValuePair("updatationType", "1"));
                        arrList.add(new BasicNameValuePair("smscode", ""));
                        arrList.add(new BasicNameValuePair("imageData", ""));
                    } catch (Exception e) {

                    }
                    // A null response is treated below as a network error.
                    final JSONObject response = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(CompleteRegistrationActivity.this, "ACB_updateProfileDriver_v3", arrList, 1);
                    CompleteRegistrationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Dismissing first makes sure the dialog closes even when the code
                                // matches none of the branches below.
                                CommonUtility.dismissProgress(dialog_wait);
                                if (response != null) {
                                    String code = response.getString("code");
                                    // "data" is parsed before the code is checked. If a failure
                                    // reply carries data that is not JSON, the catch below shows
                                    // the exception text instead of the message.
                                    JSONObject dataJson = new JSONObject(response.getString("data"));
                                    // "1" means success; "0" shows the message as a toast, while
                                    // "999" and "9999" show it in an alert; any other code only
                                    // closes the dialog.
                                    if (code.equals("1")) {
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "userName", dataJson.getString("name"));
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "driverId", dataJson.getString("userId"));
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "driver_channel", dataJson.getString("channel_name"));
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "server_channel", dataJson.getString("server_channel_name"));
                                        // The whole data object is also stored as JSON text under
                                        // driverInfo, next to the single fields taken from it.
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "driverInfo", dataJson.toString());
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "loginStatus", "1");
                                        Intent mapIntent = new Intent(CompleteRegistrationActivity.this, DriverMapActivity.class);
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "onVerify", "0");
                                        CommonUtility.setApplicationPreferences(CompleteRegistrationActivity.this, "fromRegister", "0");
                                        startActivity(mapIntent);
                                        // finishAll closes every registered activity, so back from
                                        // the map screen does not return to registration.
                                        AutocabApplication.finishAll();
                                        finish();
                                    } else if (code.equals("0")) {
                                        CommonUtility.showToast(CompleteRegistrationActivity.this, response.getString("message"));
                                        CommonUtility.dismissProgress(dialog_wait);
                                    } else if (code.equals("999")) {
                                        CommonUtility.ShowAlertWithMessage(CompleteRegistrationActivity.this, "Alert", response.getString("message"));
                                        CommonUtility.dismissProgress(dialog_wait);
                                    } else if (code.equals("9999")) {
                                        CommonUtility.ShowAlertWithMessage(CompleteRegistrationActivity.this, "Alert", response.getString("message"));
                                        CommonUtility.dismissProgress(dialog_wait);
                                    }
                                } else {
                                    CommonUtility.dismissProgress(dialog_wait);
                                    CommonUtility.ShowAlertWithMessage(CompleteRegistrationActivity.this, "Alert", getResources().getString(R.string.network_error));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                CommonUtility.ShowAlertWithMessage(CompleteRegistrationActivity.this, "Alert", "" + e);
                                CommonUtility.dismissProgress(dialog_wait);
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // This only catches a failure to create or start the thread; errors inside run are
            // handled there.
            CommonUtility.ShowAlertWithMessage(CompleteRegistrationActivity.this, "Alert", "" + e);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the finish button is wired to this listener.
        if (v == _finishButton) {
            if (checkEditValue()) {
                CommonUtility.keboardHideMethod(CompleteRegistrationActivity.this, _finishButton);
                // Connectivity is checked before any upload starts; when offline, a dialog is
                // shown and nothing is sent.
                if (CommonUtility.isConnectingToInternet(CompleteRegistrationActivity.this)) {
                    completeRegisterWebMethod();
                } else {
                    CommonUtility.showAlertDialog("Message", "Please check your internet settings.", CompleteRegistrationActivity.this, false);
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Example: picking the city at position 2 first resets the vehicle list to only its
        // placeholder and selects it. The block below then requests vehicles for
        // jsonCities.get(2)'s id, and getVehicle refills the list when the reply arrives.
        if(position!=0){
            jsonVehicles.clear();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",-1);
                jsonObject.put("name","Select Vehicle");
                jsonVehicles.add(jsonObject);
                adapterVehicles.notifyDataSetChanged();
                // Resetting to 0 keeps a vehicle from the previous city from staying selected.
                _vehicleSpinner.setSelection(0);
            }catch(Exception e){

            }
        }
        else if (parent == _citySpinner) {
            int marketId = 0;
            try {
                // marketId stays 0 if the lookup throws, for example while the city list is still
                // empty.
                marketId = jsonCities.get(_citySpinner.getSelectedItemPosition()).getInt("id");
            } catch (Exception e) {
                Log.e("Exception parent==_citySpinner", e.toString());
            }
            // Uses partner_id, service_id and the credentials as they are now; before getPartners
            // and getService finish they are 0 or null.
            getVehicle(partner_id, service_id, marketId, authusername, authpassword);
        } else if (parent == _vehicleSpinner) {

        }
        if (parent == _citySpinner) {
            int marketId = 0;
            try {
                marketId = jsonCities.get(_citySpinner.getSelectedItemPosition()).getInt("id");
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            getVehicle(partner_id, service_id, marketId, authusername, authpassword);
        } else if (parent == _vehicleSpinner) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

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
     * The item order here must match the switch in CustomDialogInterfaceListener: index 0 opens
     * the camera and index 1 opens the gallery. The dialog can be cancelled without choosing.
     */
    public void takeSnap() {
        final CharSequence[] items = {"Take From Camera", "Choose From Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Photo");
        builder.setItems(items, new CustomDialogInterfaceListener(this));
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * The stored activity is kept, but the calls go to the outer activity's openCamera and
     * openGallery.
     */
    private class CustomDialogInterfaceListener implements DialogInterface.OnClickListener {
        Activity activity;

        public CustomDialogInterfaceListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openCamera();
                    break;
                case 1:
                    openGallery();
                    break;
            }
        }
    }

    /**
     * Request codes: 0 is the camera, which wrote into photoFile; 1 is the gallery, which returns
     * a content Uri; 2 is the crop, which returns a bitmap in the "data" extra because return-data
     * was set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            // photoFile was set by openCamera before the camera was started, so this crops the
            // file the camera just wrote.
            cropImage(Uri.fromFile(photoFile));
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri url = data.getData();
            // The content Uri is resolved to a filesystem path before cropping; the crop itself
            // gets the original Uri.
            imagePath = getPath(url);
            cropImage(url);
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // The preview is scaled to the current drawable's bounds, so the view keeps the
            // placeholder size: with a 120x120 placeholder, a 300x300 crop is shown at 120x120.
            int width = imgProfile.getDrawable().getBounds().width();
            int height = imgProfile.getDrawable().getBounds().height();
            bitmapTemp = Bitmap.createScaledBitmap(bitmap, width, height, false);
            imgProfile.setImageBitmap(bitmapTemp);
            // The unscaled crop overwrites the shared file, so postImageToAWS later uploads the
            // cropped image and not the camera or gallery original.
            writeToDir(bitmap);
        }
    }


    /**
     * Reads the DATA column of the first row for the Uri. managedQuery ties the cursor to this
     * activity's lifecycle, so it is not closed here.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; closing is left to AutocabApplication.finishOne.
        AutocabApplication.finishOne(CompleteRegistrationActivity.this);
    }

    /**
     * Builds its own non-cancellable dialog into dialog_wait; completeRegisterWebMethod uses
     * CommonUtility.showProcess instead.
     */
    public void showProcess() {
        dialog_wait = new ProgressDialog(CompleteRegistrationActivity.this);
        dialog_wait.setMessage("Please wait...");
        dialog_wait.setCancelable(false);
        dialog_wait.show();
    }


    /**
     * The picture is scaled to width x height before any rotation, so the rotated result uses
     * those scaled dimensions. The orientation is read from EXIF, and ORIENTATION_NORMAL is assumed
     * when the tag is absent.
     */
    public void changeImage(String pathOfImg, int width, int height) {

        try {
            // Because the matrix rotates the whole bitmap, a quarter turn swaps the output size:
            // with width 400 and height 300, ROTATE_90 yields a 300x400 bitmapTemp.
            int orientation = (new ExifInterface(pathOfImg)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            CommonUtility.showToast(CompleteRegistrationActivity.this, "orientation" + orientation);
            // The full-size file is decoded before scaling; each branch recycles it once the
            // scaled copy exists.
            Bitmap b = BitmapFactory.decodeFile(pathOfImg);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
                b.recycle();
                b = null;
                Matrix mat = new Matrix();
                mat.postRotate(180);
                bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
                scaledBmp.recycle();
            }

            else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
                b.recycle();
                b = null;
                Matrix mat = new Matrix();
                mat.postRotate(90);
                bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
                scaledBmp.recycle();
            }


            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Bitmap scaledBmp = Bitmap.createScaledBitmap(b, width, height, true);
                b.recycle();
                Matrix mat = new Matrix();
                mat.preRotate(270);
                bitmapTemp = Bitmap.createBitmap(scaledBmp, 0, 0, width, height, mat, true);
                scaledBmp.recycle();
            } else {
                bitmapTemp = Bitmap.createScaledBitmap(b, width, height, true);
                b.recycle();
            }

        } catch (Exception e) {
            Log.e("changeImage", e.toString());
            // Any failure, such as an unreadable file, leaves bitmapTemp null instead of a partly
            // built image.
            bitmapTemp = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each visible period opens one analytics session, and onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Walks all external images sorted by date_added ascending and overwrites imagePath at each
     * row, so it ends with the most recently added image. If there are no rows, imagePath is left
     * unchanged.
     */
    public void getPath() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.Media.DATE_ADDED, null, "date_added ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                imagePath = uri.toString();
            } while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * Uploads photoFile to the bucket named in resources under a name built from the driver id. If
     * that throws, it returns a fixed default picture URL, so the form always carries a picture
     * path.
     */
    public String postImageToAWS() {
        String imgUrl = "";
        try {
            imgUrl = CommonUtility.uploadData(getResources().getString(R.string.bucket_name), "profile_" + _userIdPref + ".png", photoFile);
        } catch (Exception e) {
            Log.e("AWS image Storage Exception", e.toString());
            imgUrl = "https://s3-us-west-2.amazonaws.com/ixdatia/drivers/photos/default_img.png";
        }
        return imgUrl;
    }

    /**
     * Makes sure the shared file exists, but the crop result comes back as bitmap data under
     * request 2 and is written to the file in onActivityResult.
     */
    public void cropImage(Uri path) {
        try {
            createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // indicate image type and Uri
        cropIntent.setDataAndType(path, "image/*");
        // set crop properties here
        cropIntent.putExtra("crop", "true");

        // retrieve data on return
        cropIntent.putExtra("return-data", true);
        // start the activity - we handle returning in onActivityResult
        startActivityForResult(cropIntent, 2);
    }

    /**
     * The file name is fixed, so every call returns the same file. A camera shot, a gallery pick
     * and a crop result all overwrite the same file. It goes in the public Pictures directory,
     * created when missing, and otherwise in the system root directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "DRIVERPROFILE_IMAGE.jpg";
        // mkdirs runs before the exists check, so the root directory is used only if the Pictures
        // directory still cannot be created.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists() ? (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)) : (Environment.getRootDirectory());
        File image = new File(storageDir + File.separator + imageFileName);
        // An existing file is reused as is; its old content stays until the next write overwrites
        // it.
        if (!image.exists()) {
            image.createNewFile();
        }
        return image;
    }

    /**
     * Resets photoFile first, so if the file cannot be created it stays null and no picker is
     * started.
     */
    public void openGallery() {
        photoFile = null;
        try {

            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Error occurred while creating the File
        }
        if (photoFile != null) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.putExtra("return-data", true);
            // The picker's result is handled by request code 1 from the returned Uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 1);
        }

    }

    /**
     * The camera writes its picture into photoFile through EXTRA_OUTPUT; request code 0 then crops
     * that same file.
     */
    public void openCamera() {
        photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        if (photoFile != null) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Writes the bytes from Base64Coder.getBitMapToBytesArray to the shared file; errors are only
     * logged.
     */
    public void writeToDir(Bitmap bitmap) {
        try {
            File f = createImageFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(Base64Coder.getBitMapToBytesArray(bitmap));
            fo.close();
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

    /**
     * Fills jsonCities from the partner's markets, adding the "Select Market" placeholder, and
     * updates the city spinner on the UI thread.
     */
    public void getMarket(final int serviceId, final int partnerId, final String userName, final String password) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = getResources().getString(R.string.platform_api);
                    url = url + "markets/partner/" + partnerId;
                    final String serverresponse = APIUtility.getDataByGetMethod(url, "GET", userName, password).toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                convertJsonArrayToArrayList(new JSONArray(serverresponse), jsonCities, "Select Market");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            adapterMarkets.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            Log.e("Exception getMarket", e.toString());
        }
    }

    /**
     * Runs the GET on a worker thread. jsonVehicles is replaced and the adapter notified on the UI
     * thread, where the spinner reads the list.
     */
    public void getVehicle(final int partnerId, final int serviceId, final int marketId, final String userName, final String password) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = getResources().getString(R.string.platform_api);
                    // The URL order is partner, market, service, unlike the parameter order:
                    // partnerId 3, serviceId 5 and marketId 7 give
                    // "vehicles/partner/3/market/7/service/5".
                    url = url + "vehicles/partner/" + partnerId + "/market/" + marketId + "/service/" + serviceId;
                    final String serverresponse = APIUtility.getDataByGetMethod(url, "GET", userName, password).toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If the reply is not a JSON array, the list is left as it was,
                                // and the adapter is still notified.
                                convertJsonArrayToArrayList(new JSONArray(serverresponse), jsonVehicles, "Select Vehicle");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("JSONException ", e.toString());
                            }
                            adapterVehicles.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            Log.e("Exception getVehicle", e.toString());
        }
    }

    /**
     * Only the first service in the reply is used; its id sets service_id and its nested markets
     * fill the city list. An empty array throws in getJSONObject(0), which is caught, so the
     * cities stay empty.
     */
    public void getService(final int partnerId, final String userName, final String password) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = getResources().getString(R.string.platform_api);
                    JSONArray jsonArray;
                    url = url + "services/partner/" + partnerId;
                    String serverresponse = APIUtility.getDataByGetMethod(url, "GET", userName, password).toString();
                    try {
                        jsonArray = new JSONArray(serverresponse);
                        JSONObject service = jsonArray.getJSONObject(0);
                        service_id = service.getInt("id");
                        final JSONArray markets = service.getJSONArray("markets");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                convertJsonArrayToArrayList(markets, jsonCities, "Select Market");
                                adapterMarkets.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }).start();
        } catch (Exception e) {
            Log.e("Exception getService", e.toString());
        }
    }

    /**
     * Compares each partner's apiKey with the password string resource. A match sets the
     * credentials and partner id and saves them to preferences; with several matches the last one
     * wins.
     */
    public void getPartners(final String userName, final String password) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = getResources().getString(R.string.platform_api);
                    JSONArray jsonArray;
                    url = url + "partners";
                    String serverresponse = APIUtility.getDataByGetMethod(url, "GET", userName, password).toString();
                    try {
                        jsonArray = new JSONArray(serverresponse);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getString("apiKey").equals(getResources().getString(R.string.password))) {
                                authpassword = jsonArray.getJSONObject(i).getString("apiKey");
                                authusername = jsonArray.getJSONObject(i).getString("name");
                                CommonUtility.setApplicationPreferences(getApplicationContext(), "authpassword", authpassword);
                                CommonUtility.setApplicationPreferences(getApplicationContext(), "authusername", authusername);
                                partner_id = jsonArray.getJSONObject(i).getInt("id");
                                CommonUtility.setApplicationPreferences(getApplicationContext(), "partner_id", partner_id + "");
                            }
                        }
                        // getService is started even when no partner matched, in which case
                        // partner_id is 0 and the credentials are null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getService(partner_id, authusername, authpassword);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("JSONException getPartners", e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("Exception getPartners", e.toString());
        }
    }

    /**
     * Clears the list and adds the placeholder only when the array has entries, so an empty reply
     * leaves an empty spinner. Example: two markets give three entries, and positions 1 and 2 map
     * to them. A failure partway through leaves the entries added so far.
     */
    public void convertJsonArrayToArrayList(final JSONArray jsonArray, ArrayList<JSONObject> jsonList, String defaultString) {
        jsonList.clear();
        try {
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", defaultString);
                jsonObject.put("id", -1);
                jsonList.add(jsonObject);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonList.add(jsonArray.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a reference to the list passed in, so changes to jsonCities or jsonVehicles followed
     * by notifyDataSetChanged appear in the spinner.
     */
    class CustomAdapter extends BaseAdapter {
        Context context;
        ArrayList<JSONObject> arrayList = null;

        public CustomAdapter(Context context,
                             int resource,
                             int textViewResourceId,
                             ArrayList<JSONObject> objects) {
            this.context = context;
            this.arrayList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for every call without reusing convertView.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = null;
            try {
                rowView = inflater.inflate(R.layout.spinner_text_row, parent, false);
                TextView label = (TextView) rowView.findViewById(R.id.spinnertxt);
                // Shows "name", or "display_name" when there is no name; if an item has neither,
                // the exception is swallowed and the row keeps its layout text.
                label.setText(getItem(position).has("name") ? getItem(position).getString("name") : getItem(position).getString("display_name"));
            } catch (Exception e) {

            }
            return rowView;
        }

        @Override
        public JSONObject getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the code uses the selected position, not the id, to find
            // entries.
            return 0;
        }
    }
}
