/*
 * Tests the screens that bind installed apps to numbered function slots, saved in shared
 * preferences under Common.FunctionIdx plus 901 to 909. Each test installs launcher apps into
 * Robolectric's package manager, opens AllAppsActivity or GetManyActivity, and waits until the
 * list has an adapter. It then clicks rows or buttons and reads back the saved slot keys and the
 * icons that Common.getFunctionIcons loads. An empty slot should give a placeholder, which these
 * tests detect as any drawable that is not a BitmapDrawable; an app installed here always has an
 * 8x8 bitmap icon.
 */
package com.zalnevan.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import com.zalnevan.Common;
import com.zalnevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Registers a package whose activity pkg.Main has a MAIN/LAUNCHER filter, so it appears in
	 * launcher queries. The package also gets a bitmap icon, so its icon is never taken for a
	 * placeholder.
	 */
	private void install(String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.name = pkg + ".App";
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, f);
		shadowOf(ctx.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	// the list is filled by an AsyncTask: run the main looper until it is there
	private static ListView waitForList(ListActivity a) throws InterruptedException {
		// Stops after at most 200 rounds of 20 ms, about 4 seconds, and returns the list view
		// whether or not an adapter has been set by then.
		for (int i = 0; i < 200 && a.getListAdapter() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a.getListView();
	}

	private static int position(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// List items are either AppData or ApplicationInfo, and the label is read from
			// whichever type is present; the method returns -1 when no item has that label.
			String name = o instanceof AppData ? ((AppData) o).getAppName() : String.valueOf(((ApplicationInfo) o).nonLocalizedLabel);
			if (label.equals(name)) return i;
		}
		return -1;
	}

	private static boolean placeholder(Drawable d) {
		return !(d instanceof BitmapDrawable);
	}

	@Test
	public void allAppsSavesTheSlotAndDeleteClearsIt() throws Exception {
		install("com.example.maps", "Maps");
		install("com.example.mail", "Mail");
		// Slot 903 is the third slot, so the title should end in "(F3)" and its icon sits at index
		// 2 of FunctionIcon, counting 901 as index 0.
		String key = Common.FunctionIdx + "903";
		Intent intent = new Intent(ctx, AllAppsActivity.class).putExtra("key", key);

		ActivityController<AllAppsActivity> c = Robolectric.buildActivity(AllAppsActivity.class, intent).setup();
		ListView list = waitForList(c.get());
		assertTrue(((TextView) c.get().findViewById(R.id.applist_title)).getText().toString().endsWith("(F3)"));
		int maps = position(list, "Maps");
		assertTrue(maps >= 0 && position(list, "Mail") >= 0);
		shadowOf(list).performItemClick(maps);

		assertEquals("com.example.maps", Common.getSharedPreferencesString(key + "_pkgname", ctx));
		assertTrue(c.get().isFinishing());
		// getFunctionIcons reloads the FunctionIcon list: index 2, for slot 903, now holds the
		// Maps bitmap, while index 0, for slot 901, was never saved and stays a placeholder.
		Common.getFunctionIcons(ctx);
		assertFalse(placeholder(Common.FunctionIcon.get(2)));
		assertTrue(placeholder(Common.FunctionIcon.get(0)));

		// A fresh activity is opened for the same slot; its delete button sets the package name to
		// an empty string, which turns that icon back into a placeholder.
		c = Robolectric.buildActivity(AllAppsActivity.class, intent).setup();
		c.get().findViewById(R.id.applist_deletebtn).performClick();
		assertEquals("", Common.getSharedPreferencesString(key + "_pkgname", ctx));
		Common.getFunctionIcons(ctx);
		assertTrue(placeholder(Common.FunctionIcon.get(2)));
	}

	@Test
	public void getManyFillsOnlyTheFreeSlotsWithRunningApps() throws Exception {
		// One running service is added per installed app, with activeSince values 100, 101 and
		// 102.
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		String[][] apps = { { "com.example.music", "Music" }, { "com.example.chat", "Chat" }, { "com.example.game", "Game" } };
		for (int i = 0; i < apps.length; i++) {
			install(apps[i][0], apps[i][1]);
			ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
			s.service = new ComponentName(apps[i][0], apps[i][0] + ".Svc");
			s.activeSince = 100 + i;
			services.add(s);
		}
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
		// Slots 901 to 907 each get both the plain key and the _pkgname key, so they count as used
		// and only 908 and 909 are free.
		for (int i = 1; i <= 7; i++) { // two slots (908, 909) stay free
			Common.saveSharedPreferences(Common.FunctionIdx + (900 + i), true, "com.example.used" + i, ctx);
			Common.saveSharedPreferences(Common.FunctionIdx + (900 + i) + "_pkgname", true, "com.example.used" + i, ctx);
		}

		ActivityController<GetManyActivity> c = Robolectric.buildActivity(GetManyActivity.class).setup();
		ListView list = waitForList(c.get());
		GetManyAdapter adapter = (GetManyAdapter) list.getAdapter();
		// All three running apps are listed, but only the first two are pre-checked, matching the
		// two free slots. Clicking the third would go past that maximum, so it stays unchecked and
		// a getmany_max_exceded toast is shown with the value 2.
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getCheckedConfrim(0) && adapter.getCheckedConfrim(1));
		assertFalse(adapter.getCheckedConfrim(2));

		shadowOf(list).performItemClick(2); // a third choice is refused
		assertFalse(adapter.getCheckedConfrim(2));
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.getmany_max_exceded, 2)));

		// Saving fills the free slots in list order, Music into 908 and Chat into 909, and leaves
		// the used slot 901 unchanged.
		c.get().findViewById(R.id.applist_cancelbtn).performClick(); // relabelled "save"
		assertEquals("com.example.music", Common.getSharedPreferencesString(Common.FunctionIdx + "908_pkgname", ctx));
		assertEquals("com.example.chat", Common.getSharedPreferencesString(Common.FunctionIdx + "909_pkgname", ctx));
		assertEquals("com.example.used1", Common.getSharedPreferencesString(Common.FunctionIdx + "901", ctx));
		Common.getFunctionIcons(ctx); // no saved icon: the app's own icon
		// Index 7 is slot 908, counting from 901 as index 0.
		assertFalse(placeholder(Common.FunctionIcon.get(7)));
	}

	@Test
	public void allAppsSavesTheLabelAndAnAdaptiveIcon() throws Exception {
		install("com.example.notes", "Notes");
		Drawable layer = new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
		// This replaces the bitmap icon set by install with an AdaptiveIconDrawable, so the check
		// on index 0 below passes only if the icon stored for the slot is a bitmap.
		shadowOf(ctx.getPackageManager()).setApplicationIcon("com.example.notes", new AdaptiveIconDrawable(layer, layer));
		String key = Common.FunctionIdx + "901";
		ActivityController<AllAppsActivity> c = Robolectric.buildActivity(AllAppsActivity.class, new Intent(ctx, AllAppsActivity.class).putExtra("key", key)).setup();
		ListView list = waitForList(c.get());
		shadowOf(list).performItemClick(position(list, "Notes"));
		assertEquals("Notes", Common.getSharedPreferencesString(key + "_name", ctx));
		assertEquals("com.example.notes", Common.getSharedPreferencesString(key + "_pkgname", ctx));
		Common.getFunctionIcons(ctx); // the saved icon
		assertFalse(placeholder(Common.FunctionIcon.get(0)));
	}

	@Test
	public void runningAppsMatchTheWholePackageName() {
		// "com.example.note" is a prefix of "com.example.notepad", and only notepad's service is
		// running; exactly one result means the service is matched on the whole package name, not
		// on a prefix.
		install("com.example.note", "Note");
		install("com.example.notepad", "Notepad");
		ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
		s.service = new ComponentName("com.example.notepad", "com.example.notepad.Svc");
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(s));
		List<AppData> running = new GetManyRunningApps(ctx).getAllApps();
		assertEquals(1, running.size());
		assertEquals("com.example.notepad", running.get(0).getAppPackageName());
	}
}
