package com.ixdatia.driver.utility;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls to the platform API, which takes basic auth.
 */
public class APIUtility
{
	/**
	 * Returns the body of the reply, or an empty string when the call fails.
	 */
	public static String getDataByGetMethod(String url, String method, String userName, String password)
	{
		StringBuilder body = new StringBuilder();
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// NO_WRAP keeps the encoded credentials on one line. A line break inside a header
			// value would break the request.
			String credentials = Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", "Basic " + credentials);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) != -1;)
			{
				body.append(new String(buffer, 0, len, "UTF-8"));
			}
			in.close();
		}
		catch (Exception e)
		{
			// The error is only logged, so callers get an empty or partly read body.
			Log.e("APIUtility", url + " " + e);
		}
		return body.toString();
	}
}
