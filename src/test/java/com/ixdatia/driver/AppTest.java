package com.ixdatia.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixdatia.driver.utility.CommonUtility;

import java.util.concurrent.Callable;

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
 * its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static StandInServer server;

	@Before
	public void startServer() throws Exception
	{
		if (server == null)
		{
			server = StandInServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + type.getSimpleName() + ", got " + intent,
				intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return open(type, intent);
	}

	/** Waits (up to 15 s) for the worker threads and the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 750 && !condition.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in time", condition.call());
	}

	protected static void waitForStart(final Activity from) throws Exception
	{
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
		assertTrue(view.performClick());
	}

	protected static String pref(String key)
	{
		return CommonUtility.getApplicationPreferences(RuntimeEnvironment.getApplication(), key);
	}

	protected static void setPref(String key, String value)
	{
		CommonUtility.setApplicationPreferences(RuntimeEnvironment.getApplication(), key, value);
	}
}
