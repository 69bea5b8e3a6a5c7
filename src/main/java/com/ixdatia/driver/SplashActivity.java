package com.ixdatia.driver;

import android.content.Intent;
import android.os.Bundle;

import com.ixdatia.driver.utility.CommonUtility;

/**
 * Launcher. An unverified sign-up or number change goes back to the code screen, a signed-in
 * driver to the home screen, anyone else to sign in.
 */
public class SplashActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent;
		// Unset keys read as "0", so a first launch falls through to sign-in. A pending code check
		// wins over a stored sign-in.
		if (CommonUtility.getApplicationPreferences(this, "onVerify").equals("1"))
		{
			intent = new Intent(this, VerifyActivity.class);
			intent.putExtra("commingFromSplash", "1");
		}
		else if (CommonUtility.getApplicationPreferences(this, "loginStatus").equals("1"))
		{
			intent = new Intent(this, DriverMapActivity.class);
		}
		else
		{
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finished so that back from the next screen does not return here.
		finish();
	}
}
