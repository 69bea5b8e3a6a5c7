package com.ixdatia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest
{
	private SplashActivity launch()
	{
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixdatia.driver");
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = open(SplashActivity.class, launcher);
		assertTrue(splash.isFinishing());
		return splash;
	}

	@Test
	public void newInstallOpensSignIn()
	{
		follow(launch(), LoginActivity.class);
	}

	@Test
	public void signedInDriverOpensHomeScreen()
	{
		setPref("loginStatus", "1");
		follow(launch(), DriverMapActivity.class);
	}

	@Test
	public void unverifiedCodeOpensCodeScreenBeforeHome()
	{
		setPref("loginStatus", "1");
		setPref("onVerify", "1");
		VerifyActivity verify = follow(launch(), VerifyActivity.class);
		assertTrue(verify.getIntent().hasExtra("commingFromSplash"));
	}
}
