package com.ixdatia.driver;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdatia.driver.setting.PersonInformationActivity;
import com.ixdatia.driver.setting.RemainingCreditsActivity;
import com.ixdatia.driver.setting.UpdateVehicleInformationActivity;

/**
 * Home screen after sign-in or registration. Its options menu opens the settings screens; no map
 * is drawn.
 */
public class DriverMapActivity extends BaseActivity
{
	/**
	 * How many times a sign-in request is retried when the connection fails.
	 */
	public static int attemps = 2;

	/**
	 * Indexed by menu item id, so this order must match the ids 0, 1 and 2 given in
	 * onCreateOptionsMenu.
	 */
	private static final Class<?>[] SETTINGS = { PersonInformationActivity.class,
			UpdateVehicleInformationActivity.class, RemainingCreditsActivity.class };

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 0, 0, "Personal Information");
		menu.add(Menu.NONE, 1, 1, "Vehicle Information");
		menu.add(Menu.NONE, 2, 2, "Remaining Credits");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// An item id outside 0 to 2 would throw ArrayIndexOutOfBoundsException.
		startActivity(new Intent(this, SETTINGS[item.getItemId()]));
		return true;
	}
}
