/*
 * Tests the driver app's settings screens (personal information, vehicle information and remaining
 * credits) and the number-change and sign-up verification flows under Robolectric. Each test signs
 * in or registers a driver, drives the activities through the shared helpers, and checks the
 * server's stored driver, its recorded requests and publishes, and the app's preferences.
 * openSetting reaches a screen through the home screen's options menu. personalInfo and
 * changeNumber build on it to stop at the personal-information form or at the code screen. The
 * Gallery provider and pickFromGallery feed the photo picker a real file through a content URI.
 */
package com.ixdatia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixdatia.driver.setting.PersonInformationActivity;
import com.ixdatia.driver.setting.RemainingCreditsActivity;
import com.ixdatia.driver.setting.UpdateVehicleInformationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest
{
	/** Opens a settings screen from the home screen's options menu. */
	private static <T extends Activity> T openSetting(DriverMapActivity home, int item, Class<T> type)
	{
		// The menu item is picked by position. The tests use 0 for personal information, 1 for
		// vehicle information and 2 for remaining credits.
		Menu menu = shadowOf(home).getOptionsMenu();
		// performIdentifierAction returns false when no handler takes the item, so a menu whose
		// order has changed fails here rather than at follow.
		assertTrue(menu.performIdentifierAction(menu.getItem(item).getItemId(), 0));
		return follow(home, type);
	}

	private static PersonInformationActivity personalInfo(String number, String password) throws Exception
	{
		PersonInformationActivity info = openSetting(signIn(number, password), 0, PersonInformationActivity.class);
		// The form is filled after the driver's information arrives. Waiting until the market
		// field has text keeps later reads from seeing an empty form.
		waitFor(() -> text(info, R.id.txtMarket).length() > 0);
		return info;
	}

	/** Leaves a number change at its code screen. */
	private static VerifyActivity changeNumber(String number, String newNumber, String newName) throws Exception
	{
		// The password is built as "pw-" plus the number. This matches what the calling tests pass
		// to registeredDriver, for example "pw-5553000002" for 5553000002.
		PersonInformationActivity info = personalInfo(number, "pw-" + number);
		type(info, R.id.username_edit, newName);
		type(info, R.id.mobile_no_edit, newNumber);
		click(info, R.id.btnSave);
		// The code screen is started only after the save's request returns, so the test waits for
		// a started activity before follow looks for it.
		waitForStart(info);
		return follow(info, VerifyActivity.class);
	}

	@Test
	public void personalInformationShowsTheDriver() throws Exception
	{
		PersonInformationActivity info = personalInfo("5550001111", "secret1");
		assertEquals("Northside", text(info, R.id.txtMarket));
		assertEquals("Dana Reyes", text(info, R.id.username_edit));
		assertEquals("5550001111", text(info, R.id.mobile_no_edit));
		assertEquals("4 Elm Street", text(info, R.id.address_edit));
		// Back must finish the screen rather than leave it open over the home screen.
		info.onBackPressed();
		assertTrue(info.isFinishing());
	}

	@Test
	public void savingTheSameNumberUpdatesNameAndPhoto() throws Exception
	{
		// The driver is registered with the country code (+1) but signs in without it. The server
		// matches numbers by their trailing digits, so both name the same driver.
		registeredDriver("+15553000001", "pw-5553000001");
		PersonInformationActivity info = personalInfo("5553000001", "pw-5553000001");
		click(info, R.id.imgProfile);
		// Item 0 of the photo dialog takes a picture with the camera. pickFromGallery uses item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(info).getNextStartedActivity();
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The camera answers with the bitmap in the "data" extra, as a capture without an output
		// file does. The test returns a solid blue 8×8 image.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		type(info, R.id.username_edit, "Sam Lee-Park");
		click(info, R.id.btnSave);
		waitForToast("Your profile is updated");
		JSONObject driver = server.driver("5553000001");
		assertEquals("Sam Lee-Park", driver.getString("name"));
		assertEquals("Sam Lee-Park", pref("userName"));
		// The profile update carries the driver's state even when only the name and photo change,
		// so the stored stateId is still "2".
		assertEquals("2", driver.getString("stateId"));
		assertNotNull(server.file(driver.getString("driverImage")));
		// The driverInfo preference must hold the same image URL that the server stored, or later
		// screens would show the old photo.
		assertEquals(driver.getString("driverImage"), new JSONObject(pref("driverInfo")).getString("driverImage"));

		// A freshly opened screen has to fetch the image by its URL. A blue first pixel proves
		// that the uploaded photo, not the placeholder, is shown.
		ImageView shown = (ImageView) open(PersonInformationActivity.class, null).findViewById(R.id.imgProfile);
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);
	}

	/** The device's gallery: answers MediaStore's DATA column with the file named by the URI's path. */
	public static class Gallery extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			// Every URI is reported as PNG, including the JPEG used in the orientation test.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Only queries are needed. Insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Picks the file in the device's gallery, as the user does after tapping the photo. */
	private static void pickFromGallery(PersonInformationActivity info, String path)
	{
		// Item 1 of the photo dialog opens the gallery chooser. The result is then handed back as
		// if the user had picked a picture.
		click(info, R.id.imgProfile);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(info).getNextStartedActivity();
		// The authority "gallery" must match the one the provider is created with. Because a file
		// path starts with "/", the string joins into a well-formed URI.
		shadowOf(info).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery" + path)));
	}

	@Test
	public void savingAPictureFromTheGalleryMakesItTheDriversImage() throws Exception
	{
		registeredDriver("+15553000007", "pw-5553000007");
		PersonInformationActivity info = personalInfo("5553000007", "pw-5553000007");
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		File file = new File(info.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the uploaded bytes decode back to exactly Color.GREEN.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The provider must be registered before the pick, or the screen's query for the URI finds
		// no provider.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		pickFromGallery(info, file.getPath());

		click(info, R.id.btnSave);
		waitForToast("Your profile is updated");
		byte[] image = server.file(server.driver("5553000007").getString("driverImage"));
		assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(0, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPicturesAreTurnedUprightAndUnreadableOnesAreRefused() throws Exception
	{
		PersonInformationActivity info = personalInfo("5550001111", "secret1");
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		// An empty path names no file. The screen must refuse it with a toast instead of showing a
		// picture.
		pickFromGallery(info, "");
		assertEquals("This picture can't be read", ShadowToast.getTextOfLatestToast());

		// Left half red, right half blue, stored turned a quarter: EXIF says to rotate it 270 degrees.
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int x = 20; x < 40; x++)
		{
			for (int y = 0; y < 40; y++)
			{
				picture.setPixel(x, y, Color.BLUE);
			}
		}
		File file = new File(info.getCacheDir(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();
		pickFromGallery(info, file.getPath());
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.imgProfile)).getDrawable()).getBitmap();
		// After turning the image 270 degrees clockwise, the right (blue) half is on top and the
		// left (red) half at the bottom. The samples are taken at mid-width, two pixels in from
		// each edge.
		int top = shown.getPixel(shown.getWidth() / 2, 2), bottom = shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 3);
		// JPEG blurs colours, so the checks use ranges (above 200, below 60) rather than exact
		// values.
		assertTrue("top is blue", Color.blue(top) > 200 && Color.red(top) < 60);
		assertTrue("bottom is red", Color.red(bottom) > 200 && Color.blue(bottom) < 60);
	}

	@Test
	public void savingChecksTheForm() throws Exception
	{
		PersonInformationActivity info = personalInfo("5550001111", "secret1");
		// "555000" has six digits, one short of the 7-digit minimum. The toast appears without
		// waiting, so the check runs before any request.
		type(info, R.id.mobile_no_edit, "555000");
		click(info, R.id.btnSave);
		assertEquals("Mobile number must be 7 to 12 digits long", ShadowToast.getTextOfLatestToast());
		type(info, R.id.mobile_no_edit, "5550001111");
		type(info, R.id.address_edit, " ");
		click(info, R.id.btnSave);
		assertEquals("Please enter address", ShadowToast.getTextOfLatestToast());
		// The address is still blank here. Getting the name message therefore shows that the name
		// is checked before the address.
		type(info, R.id.username_edit, "");
		click(info, R.id.btnSave);
		assertEquals("Name Can't be empty.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changedNumberIsVerifiedStoredAndSentToTheRidesCustomer() throws Exception
	{
		registeredDriver("+15553000002", "pw-5553000002");
		// A ride in progress with a customer channel makes the app tell that customer the new
		// number once it is verified (checked below).
		setPref("rideInfo", "{\"customer_channel\":\"customer_5553000002\"}");
		VerifyActivity verify = changeNumber("5553000002", "5553000003", "Sam Lee");
		// commingFrom 2 marks the number-change route. onVerify "1" is stored so that a restart
		// returns to the code screen.
		assertEquals(2, verify.getIntent().getIntExtra("commingFrom", 0));
		assertEquals("1", pref("onVerify"));

		// StandInServer.sendCode makes four-digit codes from 1000 to 9999, so "0000" never
		// matches.
		enterCode(verify, "0000");
		waitForToast("Invalid verification code");
		// A refused code leaves both the stored number and the server's driver unchanged.
		assertEquals("+15553000002", pref("cellNo"));
		assertNull(server.driver("5553000003"));

		enterCode(verify, server.sms("5553000003"));
		waitForStart(verify);
		follow(verify, DriverMapActivity.class);
		assertEquals("+15553000003", pref("cellNo"));
		assertEquals("0", pref("onVerify"));
		// The confirming update sends the driver's state and city along with the new number.
		JSONObject sent = server.lastRequest("ACB_updateProfileDriver");
		assertEquals("2", sent.getString("stateId"));
		assertEquals("12", sent.getString("cityId"));
		// The publish can happen after the home screen opens, so the test waits for it.
		waitFor(() -> server.published().size() > 0);
		List<JSONObject> published = server.published();
		JSONObject message = published.get(published.size() - 1);
		assertEquals("customer_5553000002", message.getString("channel"));
		assertEquals("driverNumberChanged", message.getJSONObject("message").getString("purpose"));
		assertEquals("+15553000003", message.getJSONObject("message").getString("driverContact"));
	}

	@Test
	public void unverifiedNumberChangeResumesAfterRestart() throws Exception
	{
		registeredDriver("+15553000004", "pw-5553000004");
		// The app is left at the code screen. launch() then starts it again, as after a restart.
		changeNumber("5553000004", "5553000005", "Sam Lee-Wong");
		VerifyActivity verify = follow(launch(), VerifyActivity.class);
		assertEquals("+15553000005", text(verify, R.id.verify_mobile));
		enterCode(verify, server.sms("5553000005"));
		waitForStart(verify);
		follow(verify, DriverMapActivity.class);
		JSONObject driver = server.driver("5553000005");
		assertEquals("Sam Lee-Wong", driver.getString("name"));
		assertEquals("2", driver.getString("stateId"));
		assertEquals("12", driver.getString("cityId"));
		assertEquals("Sam Lee-Wong", pref("userName"));
		// Once the number is verified, a further launch goes straight home, which shows the
		// pending code screen is no longer reopened.
		follow(launch(), DriverMapActivity.class);
	}

	@Test
	public void unverifiedSignUpResumesAfterRestartAndBackReopensTheForm() throws Exception
	{
		signUp("5553000006");
		VerifyActivity verify = follow(launch(), VerifyActivity.class);
		assertEquals("+15553000006", text(verify, R.id.verify_mobile));
		// Back from an unverified sign-up reopens the filled form and clears onVerify.
		verify.onBackPressed();
		SignUpActivity form = follow(verify, SignUpActivity.class);
		assertEquals("+15553000006", text(form, R.id.regs_mobile));
		assertEquals("0", pref("onVerify"));

		// onVerify is set again by hand so that the next launch resumes at the code screen.
		setPref("onVerify", "1");
		verify = follow(launch(), VerifyActivity.class);
		enterCode(verify, server.sms("5553000006"));
		waitForStart(verify);
		// A verified sign-up continues to registration rather than the home screen.
		follow(verify, CompleteRegistrationActivity.class);
	}

	@Test
	public void vehicleInformationSelectsTheDriversVehicle() throws Exception
	{
		UpdateVehicleInformationActivity vehicle = openSetting(signIn("5550001111", "secret1"), 1,
				UpdateVehicleInformationActivity.class);
		Spinner types = (Spinner) vehicle.findViewById(R.id.vehicleType_spinner);
		// The list is filled after the server answers. Three entries show it has loaded, and only
		// then is the selection meaningful.
		waitFor(() -> types.getCount() == 3);
		assertEquals("NS-4521", text(vehicle, R.id.vehicle_edit));
		assertEquals("Minivan", types.getSelectedItem().toString());
	}

	@Test
	public void remainingCreditsFollowTheLabel() throws Exception
	{
		RemainingCreditsActivity credits = openSetting(signIn("5550001111", "secret1"), 2,
				RemainingCreditsActivity.class);
		// Credits are shown with two decimals, here 45.50.
		waitFor(() -> text(credits, R.id.textView_credits).equals("Remaining credits: 45.50"));
		click(credits, R.id.btnBack);
		assertTrue(credits.isFinishing());
	}
}
