/*
 * End-to-end tests of sign-in, sign-up, code verification, profile completion and password
 * recovery. Each drives the real screens against the server from AppTest and checks the toasts,
 * alerts, started screens, stored preferences and the records the server keeps. Form checks are
 * asserted right after the click because they run before any request, while request results are
 * awaited with the waitFor helpers. Each sign-up uses its own number so it creates a fresh driver
 * on the shared server, while "5550001111" with "secret1" is an account the server already
 * accepts.
 */
package com.ixdatia.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ixdatia.driver.utility.Base64Coder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest
{
	/**
	 * Opens a fresh sign-in screen each time, so several filled forms in one test share no state;
	 * the agreement box is set either way so the terms check can be tested on its own.
	 */
	private static LoginActivity filledLogin(String number, String password, boolean agreed)
	{
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.mobile_edittxt, number);
		type(login, R.id.password_edittxt, password);
		((CheckBox) login.findViewById(R.id.checkBoxAgreement)).setChecked(agreed);
		return login;
	}

	@Test
	public void termsButtonShowsTheTerms()
	{
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.button_termsand_condition);
		// The alert's body must be the terms string resource, shown without any request.
		assertEquals(login.getString(R.string.terms_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signInStoresTheDriverAndOpensHome() throws Exception
	{
		signIn("5550001111", "secret1");
		// The number is stored with the country code in front, here "+1" before "5550001111".
		assertEquals("1", pref("driverId"));
		assertEquals("1", pref("loginStatus"));
		assertEquals("+15550001111", pref("cellNo"));
	}

	@Test
	public void signInRejectsWrongPasswordAndIncompleteForm() throws Exception
	{
		LoginActivity login = filledLogin("5550001111", "wrong", true);
		click(login, R.id.signin_btn);
		// The server rejects the password; the message arrives asynchronously and the screen must
		// stay open.
		waitForToast("Invalid mobile number or password");
		assertFalse(login.isFinishing());

		// Each missing field, or an unticked agreement, is caught on the device in the order
		// number, password, agreement, with a toast right after the click.
		click(filledLogin("", "secret1", true), R.id.signin_btn);
		assertEquals("Please enter  mobile number", ShadowToast.getTextOfLatestToast());
		click(filledLogin("5550001111", "", true), R.id.signin_btn);
		assertEquals("Please enter  password", ShadowToast.getTextOfLatestToast());
		click(filledLogin("5550001111", "secret1", false), R.id.signin_btn);
		assertEquals(login.getString(R.string.agreement_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInAnsweredWithAnErrorIsNotSentAgain() throws Exception
	{
		int before = server.calls("ACB_loginUser");
		// Retries are for failed connections, so a call that the server answered with an error
		// must be counted exactly once: before + 1.
		server.failNext("ACB_loginUser");
		LoginActivity login = filledLogin("5550001111", "secret1", true);
		click(login, R.id.signin_btn);
		waitForAlert(login.getString(R.string.clientprotocal_exception));
		assertEquals(before + 1, server.calls("ACB_loginUser"));
	}

	@Test
	public void withoutConnectionSignInShowsTheNetworkAlertOnce() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app's connectivity check fails before any request is made.
		shadowOf(manager).setActiveNetworkInfo(null);
		LoginActivity login = filledLogin("5550001111", "secret1", true);
		// Clearing the record of shown dialogs lets the next assert count only what this click
		// opened: exactly one alert, and no progress dialog.
		ShadowDialog.reset();
		click(login, R.id.signin_btn);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(login.getString(R.string.network_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Never stored, so the default "0" shows that sign-in did not happen.
		assertEquals("0", pref("loginStatus"));
	}

	@Test
	public void partnerLookUpStoresThePartnerOfTheAppsKey() throws Exception
	{
		open(LoginActivity.class, null);
		// Opening the sign-in screen alone starts the partner look-up, which also stores the user
		// name and password for the platform API.
		waitFor(() -> pref("partner_id").equals("1"));
		assertEquals("citycabs", pref("authusername"));
		assertEquals("YOUR_API_PASSWORD", pref("authpassword"));
	}

	@Test
	public void signUpStoresThePendingDriverAndOpensTheCodeScreen() throws Exception
	{
		signUp("5552000001");
		// The server's record gives the id the app should have stored; onVerify "1" is what sends
		// the next launch back to the code screen.
		JSONObject driver = server.driver("+15552000001");
		assertEquals(driver.getString("userId"), pref("driverId"));
		assertEquals("1", pref("onVerify"));
		assertEquals("1", pref("fromRegister"));
		assertEquals("+15552000001", pref("tempCellNo"));
	}

	@Test
	public void signUpChecksTheFormAndSendsRegisteredNumbersToSignIn() throws Exception
	{
		// Checked in order: the two numbers differ, a five-digit number falls outside 7 to 12
		// digits, and the passwords differ once the confirmation field is overwritten.
		click(filledSignUp("5552000002", "5552000003", "pass1234"), R.id.register_btn);
		assertEquals("mobile numbers do not match", ShadowToast.getTextOfLatestToast());
		click(filledSignUp("55520", "55520", "pass1234"), R.id.register_btn);
		assertEquals("Mobile number must be 7 to 12 digits long", ShadowToast.getTextOfLatestToast());
		SignUpActivity signUp = filledSignUp("5552000002", "5552000002", "pass1234");
		type(signUp, R.id.regs_cnfm_password, "pass12345");
		click(signUp, R.id.register_btn);
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

		// A number already on file is sent to the sign-in screen, which shows the reason as a
		// toast.
		SignUpActivity registered = filledSignUp("5550001111", "5550001111", "pass1234");
		click(registered, R.id.register_btn);
		waitForStart(registered);
		follow(registered, LoginActivity.class);
		assertEquals("Mobile number already registered.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightCodeOpensCompleteRegistrationAndWrongCodeShowsMessage() throws Exception
	{
		VerifyActivity verify = signUp("5552000004");
		assertEquals("+15552000004", text(verify, R.id.verify_mobile));
		// Empty and two-digit codes are refused on the device. "0000" reaches the server, which
		// refuses it and leaves the driver unapproved.
		enterCode(verify, "");
		assertEquals("Please enter  Code", ShadowToast.getTextOfLatestToast());
		enterCode(verify, "12");
		assertEquals("invalid varification code", ShadowToast.getTextOfLatestToast());
		enterCode(verify, "0000");
		waitForToast("Invalid verification code");
		assertTrue(server.driver("+15552000004").optString("approved").isEmpty());

		// server.sms gives the code last texted to the number, so this is the right one.
		enterCode(verify, server.sms("5552000004"));
		waitForStart(verify);
		follow(verify, CompleteRegistrationActivity.class);
		// On approval the app stores the driver's channel name, built from the stored id.
		assertEquals("driver_" + pref("driverId"), pref("driver_channel"));
	}

	@Test
	public void resentCodeReplacesTheOldOne() throws Exception
	{
		VerifyActivity verify = signUp("5552000005");
		// Only the code from the resend is accepted; the first code is refused once the resend has
		// happened.
		String oldCode = server.sms("5552000005");
		click(verify, R.id.resend_btn);
		waitForToast("A new verification code has been sent to +15552000005");
		String newCode = server.sms("5552000005");
		enterCode(verify, oldCode);
		waitForToast("Invalid verification code");
		enterCode(verify, newCode);
		waitForStart(verify);
		follow(verify, CompleteRegistrationActivity.class);
	}

	@Test
	public void completeRegistrationLoadsListsUploadsThePhotoAndOpensHome() throws Exception
	{
		VerifyActivity verify = signUp("5552000006");
		enterCode(verify, server.sms("5552000006"));
		waitForStart(verify);
		CompleteRegistrationActivity form = follow(verify, CompleteRegistrationActivity.class);
		Spinner markets = (Spinner) form.findViewById(R.id.cities);
		Spinner vehicles = (Spinner) form.findViewById(R.id.vehicle_type);
		// The market list loads from the server, and position 2 of its 3 entries is picked.
		waitFor(() -> markets.getCount() == 3);
		markets.setSelection(2);
		// Picking a market resets the vehicle list; main-looper tasks run one at a time until the
		// list holds one entry.
		for (int i = 0; i < 100 && vehicles.getAdapter().getCount() != 1; i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The main looper does not run during this pause, so a worker thread that filled the list
		// directly would leave a count other than 1.
		Thread.sleep(1000);
		assertEquals("the list changes on the UI thread only", 1, vehicles.getAdapter().getCount());
		waitFor(() -> vehicles.getCount() == 2);
		vehicles.setSelection(1);

		click(form, R.id.finish_btn);
		// With no name, the form stops on the device before any upload.
		assertEquals("Please enter  Name", ShadowToast.getTextOfLatestToast());

		// The camera path needs the public pictures directory to exist.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		click(form, R.id.imgProfile);
		// Item 0 of the source chooser is the camera; its result leads to a crop request, whose
		// "data" extra carries the 8x8 red bitmap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		type(form, R.id.cmplt_regs_name, "Alex Kim");
		type(form, R.id.cmplt_regs_address, "12 Pine Lane");
		type(form, R.id.cmplt_regs_vehicle, "SS-2231");
		type(form, R.id.cmplt_regs_license, "L-5521");
		click(form, R.id.finish_btn);
		waitForStart(form);
		follow(form, DriverMapActivity.class);

		assertEquals("1", pref("loginStatus"));
		assertEquals("Alex Kim", pref("userName"));
		JSONObject driver = server.driver("5552000006");
		// The ids of the chosen market and vehicle type reach the server along with the other
		// fields.
		assertEquals("12", driver.getString("cityId"));
		assertEquals("103", driver.getString("vehicleType"));
		String image = driver.getString("driverImage");
		// The picture is stored under the key profile_<userId>.png, and the server holds exactly
		// the PNG bytes of the cropped bitmap.
		assertEquals("https://s3-us-west-2.amazonaws.com/ixdatia/profile_" + driver.get("userId") + ".png", image);
		assertArrayEquals(Base64Coder.getBitMapToBytesArray(photo), server.file(image));
	}

	@Test
	public void forgottenPasswordIsReplacedByOneThatSignsIn() throws Exception
	{
		// A completed driver exists, with a password that is about to be replaced.
		registeredDriver("+15552000007", "old-pass");
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.passwordforgot_btn);
		// Opening recovery finishes the sign-in screen, which is why back must start it anew.
		assertTrue(login.isFinishing());
		ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
		click(forgot, R.id.forgot_send_btn);
		assertEquals("Please enter  mobile number", ShadowToast.getTextOfLatestToast());
		type(forgot, R.id.forgot_mobile, "5552000007");
		click(forgot, R.id.forgot_send_btn);
		waitForAlert("A new password has been sent to your mobile number");

		// The new password is read from the text the server sent; signing in with it shows the
		// password was replaced.
		signIn("5552000007", server.sms("5552000007"));
		forgot.onBackPressed();
		follow(forgot, LoginActivity.class);
	}
}
