/*
 * Runs SplashScreen to its end and reads which screen it started. On a fresh install that is
 * Setup. Once the stored account has been rewritten with filled-in fields, it is the home screen.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.items.AccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private String launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash finishes itself once it has started the next screen.
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensSetupAndAnAgreedAccountOpensHome() {
		assertEquals(Setup.class.getName(), launch());

		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		AccountItem main = adb.getAccount();
		// Rewrites the stored account under its own ID; after this the same launch leads home.
		adb.updateAccount(new AccountItem(main.getID(), "Ann", "ann@x.test", "555", "demo", true, true, 1, 0, "Ann", "Lee", "", 0, 1, 1));
		adb.close();

		assertEquals(MobileDentist.class.getName(), launch());
	}
}
