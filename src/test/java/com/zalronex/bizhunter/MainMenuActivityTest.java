/*
 * Asks the package manager which activity handles the launcher intent, instead of naming the
 * class, so the test also checks the manifest. It then clicks the three menu buttons in turn and
 * checks which screen each one starts. The button and screen arrays pair by index.
 */
package com.zalronex.bizhunter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Test
	public void launcherOpensTheThreeScreens() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity menu = Robolectric.buildActivity(start).setup().get();

		int[] buttons = { R.id.select_chance_button, R.id.select_exist_button, R.id.select_chance_list_button };
		Class<?>[] screens = { PhotoSelectActivity.class, ToConfirmPhotosActivity.class, TotalChanceActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked
			// against its own start.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
