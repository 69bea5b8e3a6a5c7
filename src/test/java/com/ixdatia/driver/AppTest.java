/*
 * Base for the app tests. Before each test it makes sure a StandInServer runs and points the JVM's
 * HTTPS proxy and trust store at it, so the app's real clients reach it unchanged. Helpers open
 * activities under Robolectric, follow the intents they start, drive views, read stored
 * preferences, and poll until worker threads and main-looper tasks have produced a result. The
 * flow helpers chain these steps: signUp leads to the code screen, signIn to the home screen, and
 * registeredDriver goes straight through the app's client to leave a completed driver.
 */
package com.ixdatia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs the app's screens under Robolectric against the stand-in server, which the app reaches as
 * its HTTPS proxy (no HTTP proxy is set, so no call goes out in cleartext).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static StandInServer server;

	@Before
	public void startServer() throws Exception
	{
		// The field is static, so one server serves every test in a sandbox, and only the first
		// test starts it.
		if (server == null)
		{
			server = StandInServer.start(0);
		}
		// Each Robolectric sandbox (one per graphics mode) has its own server.
		System.setProperty("https.proxyHost", "127.0.0.1");
		// Set before every test, not only at start, so each test uses the port and trust store of
		// the current server.
		System.setProperty("https.proxyPort", String.valueOf(server.tlsPort()));
		System.setProperty("javax.net.ssl.trustStore", StandInServer.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
	}

	/** Starts the manifest's launcher intent, as Android does. */
	protected static SplashActivity launch()
	{
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixdatia.driver");
		// Fails if the manifest's launcher is not the splash screen.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = open(SplashActivity.class, launcher);
		// The splash screen routes onward and finishes in onCreate, so it is already finishing
		// here.
		assertTrue(splash.isFinishing());
		return splash;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// setup drives the activity through create, start and resume, so its views and listeners
		// exist on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type)
	{
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + type.getSimpleName() + ", got " + intent,
				intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return open(type, intent);
	}

	/** Waits (up to 15 s) for the worker threads and the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// 750 rounds of 20 ms give the 15 s limit; idling the main looper each round runs whatever
		// worker threads posted with runOnUiThread.
		for (int i = 0; i < 750 && !condition.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a timeout fails with a clear message.
		assertTrue("condition not met in time", condition.call());
	}

	protected static void waitForStart(final Activity from) throws Exception
	{
		// peek leaves the intent queued, so follow can still take it afterwards.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
	}

	protected static void waitForToast(final String text) throws Exception
	{
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void waitForAlert(final String message) throws Exception
	{
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
		});
	}

	protected static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		// performClick returns false when no click listener is set, so a button that was never
		// wired fails here.
		assertTrue(view.performClick());
	}

	protected static String pref(String key)
	{
		// Reads the same preference file the screens write, so tests see exactly what was stored.
		return CommonUtility.getApplicationPreferences(RuntimeEnvironment.getApplication(), key);
	}

	protected static void setPref(String key, String value)
	{
		CommonUtility.setApplicationPreferences(RuntimeEnvironment.getApplication(), key, value);
	}

	/** Signs in through LoginActivity (after its partner look-up) and opens the home screen. */
	protected static DriverMapActivity signIn(String number, String password) throws Exception
	{
		LoginActivity login = open(LoginActivity.class, null);
		// The partner look-up started by LoginActivity must finish first; partner_id reads "1"
		// once it has been stored.
		waitFor(() -> pref("partner_id").equals("1"));
		type(login, R.id.mobile_edittxt, number);
		type(login, R.id.password_edittxt, password);
		((CheckBox) login.findViewById(R.id.checkBoxAgreement)).setChecked(true);
		click(login, R.id.signin_btn);
		// Sign-in runs on a worker thread, so the test waits until the next screen has been
		// started.
		waitForStart(login);
		return follow(login, DriverMapActivity.class);
	}

	/** A ride service call through the app's own client. */
	protected static JSONObject call(String method, String... pairs)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments come in name-value order: call("m", "a", "1", "b", "2") sends a=1 and b=2, and
		// an odd count throws at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2)
		{
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return JsonPostRequestServices.postOutPutStreamWithURLAndGetString(RuntimeEnvironment.getApplication(),
				method, params, 0);
	}

	/** Registers, verifies and completes a driver at the ride service; returns its id. */
	protected static String registeredDriver(String cellNo, String password) throws Exception
	{
		// The new driver's id comes from the reply's data object; the SMS code recorded by the
		// server then approves the number before the profile is filled in.
		String userId = call("ACB_registerDriver", "cellNo", cellNo, "password", password).getJSONObject("data")
				.getString("userId");
		call("ACB_approveUser", "cellNo", cellNo, "code", server.sms(cellNo));
		call("ACB_updateProfileDriver_v3", "userId", userId, "name", "Sam Lee", "address", "9 Oak Road", "stateId", "2",
				"cityId", "12", "vehicleType", "103", "vehicleNo", "SS-1", "licenceNo", "L-1", "profilePicPath", "");
		return userId;
	}

	protected static SignUpActivity filledSignUp(String number, String confirmNumber, String password)
	{
		SignUpActivity signUp = open(SignUpActivity.class, null);
		type(signUp, R.id.regs_mobile, number);
		type(signUp, R.id.regs_cnfm_mobile, confirmNumber);
		type(signUp, R.id.regs_password, password);
		// Both password fields get the same value; tests that need a mismatch overwrite the
		// confirmation afterwards.
		type(signUp, R.id.regs_cnfm_password, password);
		((CheckBox) signUp.findViewById(R.id.checkBoxAgreement)).setChecked(true);
		return signUp;
	}

	/** Signs the number up through SignUpActivity and opens the code screen it leads to. */
	protected static VerifyActivity signUp(String number) throws Exception
	{
		SignUpActivity signUp = filledSignUp(number, number, "pass1234");
		click(signUp, R.id.register_btn);
		waitForStart(signUp);
		return follow(signUp, VerifyActivity.class);
	}

	protected static void enterCode(VerifyActivity verify, String code)
	{
		type(verify, R.id.verify_code, code);
		click(verify, R.id.verify_btn);
	}
}
