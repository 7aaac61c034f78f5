/*
 * Finds the package's launcher activity through the package manager instead of naming it, and
 * walks it through Robolectric's lifecycle. After create alone it checks the logo fade set up
 * there; after start, resume and visible it expects the splash to have started ActivitySkuGoogle
 * and to be finishing. It then builds ActivitySkuGoogle from that same intent and checks its
 * options menu.
 */
package com.evtetec.wheremymickey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupMenu;

import com.evtetec.Mickey_Google.ActivitySkuGoogle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a launcher would: the splash fades in its logo, then opens ActivitySkuGoogle. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherSplashOpensSkuScreenWithItsMenu() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.evtetec.wheremymickey");
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// Exactly one activity may answer the launcher intent; its class is then loaded by name.
		assertEquals(1, launchers.size());
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
				.asSubclass(Activity.class);

		ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher).create();
		// Read right after create, so the 3500 ms AlphaAnimation must already be set on the view
		// by onCreate.
		Animation fade = splash.get().findViewById(R.id.cn_load_img).getAnimation();
		assertTrue(fade instanceof AlphaAnimation);
		assertEquals(3500, fade.getDuration());

		splash.start().resume().visible();
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ActivitySkuGoogle.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		ActivitySkuGoogle sku = Robolectric.buildActivity(ActivitySkuGoogle.class, next).setup().get();
		// The PopupMenu only supplies an empty Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(sku, sku.getWindow().getDecorView()).getMenu();
		assertTrue(sku.onCreateOptionsMenu(menu));
		assertEquals(sku.getString(R.string.action_settings),
				menu.findItem(R.id.action_settings).getTitle().toString());
	}
}
