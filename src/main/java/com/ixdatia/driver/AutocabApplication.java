package com.ixdatia.driver;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * The application. Keeps the activities that registered themselves, so that a finished flow can
 * close them all at once.
 */
public class AutocabApplication extends Application
{
	/**
	 * Static, so the list outlives any one activity and holds each one until it is removed or
	 * cleared.
	 */
	private static final ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Adding the same activity twice keeps one entry, so finishAll finishes it once.
	 */
	public static void add(Activity activity)
	{
		if (!activities.contains(activity))
		{
			activities.add(activity);
		}
	}

	/**
	 * Finishes one activity and stops tracking it.
	 */
	public static void finishOne(Activity activity)
	{
		activities.remove(activity);
		activity.finish();
	}

	/**
	 * Stops tracking every activity without finishing any.
	 */
	public static void removeAll()
	{
		activities.clear();
	}

	/**
	 * Finishes every tracked activity.
	 */
	public static void finishAll()
	{
		for (Activity activity : activities)
		{
			activity.finish();
		}
		// Cleared after the loop, not inside it, because removing during the for-each would throw
		// ConcurrentModificationException.
		activities.clear();
	}
}
