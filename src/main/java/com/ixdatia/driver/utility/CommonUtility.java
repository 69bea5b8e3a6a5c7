/*
 * Static helpers with no state of their own. Stored values live as strings in one private
 * preferences file, and dialogs and toasts are built on the caller's context. uploadData blocks on
 * an HTTP PUT, so it belongs on a worker thread.
 */
package com.ixdatia.driver.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdatia.driver.R;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helpers shared by the screens: stored preferences, messages, fonts, network state, PubNub and
 * file upload.
 */
public class CommonUtility
{
	private static final String PREFERENCES = "driver_preferences";

	public static void setApplicationPreferences(Context context, String key, String value)
	{
		// commit writes synchronously, so a value set just before starting another screen can
		// already be read there.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * A key that was never stored reads as "0".
	 */
	public static String getApplicationPreferences(Context context, String key)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// SplashActivity compares these values to "1", so a key that was never set routes the user
		// as neither signed in nor awaiting verification.
		return preferences.getString(key, "0");
	}

	public static String getCountryCode(Context context)
	{
		return context.getResources().getString(R.string.country_code);
	}

	/**
	 * Sets the font from assets on every TextView among the views; other views are left as they
	 * are.
	 */
	public static void setFont(Context context, String fontName, View... views)
	{
		// The typeface is loaded once per call and shared by every view passed.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
		for (View view : views)
		{
			if (view instanceof TextView)
			{
				((TextView) view).setTypeface(typeface);
			}
		}
	}

	public static void setFont(TextView textView, Context context, String fontName)
	{
		// Same as the varargs form with a single view, only with the arguments in another order.
		setFont(context, fontName, textView);
	}

	public static void showToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void ShowAlertWithMessage(Context context, String title, String message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static void showAlertDialog(String title, String message, Context context, Boolean status)
	{
		// Shows the same single-button dialog as ShowAlertWithMessage.
		ShowAlertWithMessage(context, title, message);
	}

	public static ProgressDialog showProcess(Context context)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Please wait...");
		// Not cancelable, so back does not close it; each caller must pass it to dismissProgress
		// when its work ends.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void dismissProgress(ProgressDialog dialog)
	{
		// Does nothing for null or for a dialog already closed, so it can be called on every
		// outcome.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public static boolean isConnectingToInternet(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network, which counts as offline; the
		// sign-in test sets it to null to reach the network alert.
		return info != null && info.isConnected();
	}

	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void showTermsAndCondition(Context context)
	{
		ShowAlertWithMessage(context, context.getString(R.string.terms_title), context.getString(R.string.terms_text));
	}

	/**
	 * Disables the view for the given milliseconds.
	 */
	public static void disableDoubleClick(final View view, long millis)
	{
		view.setEnabled(false);
		// postDelayed runs on the view's own thread, so the view is enabled again after millis;
		// 1000, for example, ignores taps for one second.
		view.postDelayed(new Runnable()
		{
			public void run()
			{
				view.setEnabled(true);
			}
		}, millis);
	}

	public static void keboardHideMethod(Activity activity, View view)
	{
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void publish(String channel, JSONObject message, Pubnub pubnub)
	{
		// Both callbacks only log, so the caller learns nothing of success or failure.
		pubnub.publish(channel, message, new Callback()
		{
			@Override
			public void successCallback(String channel, Object response)
			{
				Log.i("PubNub", channel + " " + response);
			}

			@Override
			public void errorCallback(String channel, com.pubnub.api.PubnubError error)
			{
				Log.e("PubNub", channel + " " + error);
			}
		});
	}

	/**
	 * Puts the file into the bucket under the key and returns its URL. Call it off the main thread.
	 */
	public static String uploadData(String bucket, String key, File file) throws Exception
	{
		// The URL is a fixed storage host followed by bucket and key, and the same string is
		// returned, so the stored link matches where the bytes went.
		String url = "https://s3-us-west-2.amazonaws.com/" + bucket + "/" + key;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("PUT");
		connection.setRequestProperty("Content-Type", "image/png");
		// The file is copied in 8 KB chunks straight into the request body.
		InputStream in = new FileInputStream(file);
		OutputStream out = connection.getOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
		// Integer division keeps the status class: 200 or 204 give 2 and pass, while 403 gives 4
		// and throws. Asking for the code after the body is closed waits for the reply.
		if (connection.getResponseCode() / 100 != 2)
		{
			throw new Exception("Upload failed: " + connection.getResponseCode());
		}
		return url;
	}
}
