// Stand-in for the Flurry analytics SDK (not served with these members): it only logs the
// session's start and end.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent
{
	/**
	 * Only logs and ignores apiKey, unlike Flurry, which opens a session.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.i("FlurryAgent", "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		Log.i("FlurryAgent", "session ended: " + context.getClass().getSimpleName());
	}
}
