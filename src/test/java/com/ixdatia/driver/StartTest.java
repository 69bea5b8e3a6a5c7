/*
 * Checks which screen a launch opens from stored preferences: sign-in with none, home when
 * loginStatus is "1", and the code screen (marked as coming from the splash) when onVerify is also
 * "1".
 */
package com.ixdatia.driver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest
{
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
