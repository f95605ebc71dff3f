/*
 * Runs the launcher activity CKMain in Robolectric at a 360x640dp screen size and reports what it
 * shows. Before the activity is built, it starts VendorServer and TranslateServer, saves the
 * install-guide preference, and registers the app's SoftKeyboard as both enabled and the default
 * input method. Doing this first means the state is already in place when the activity starts. It
 * then walks the decor view to print each visible, non-empty text and draws the same view into a
 * bitmap, which it writes as a PNG.
 */
package com.zalnevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import stubs.server.TranslateServer;
import stubs.server.VendorServer;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stand-in servers, launches the launcher activity CKMain as after the install guide
 * (guide done, keyboard enabled and default), prints the texts on its screen and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		VendorServer.start();
		TranslateServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Common.saveSharedPreferences("InstallGuide", true, "1", app);
		// The package and class name here match the component id "com.zalnevan/.SoftKeyboard"
		// written to DEFAULT_INPUT_METHOD below, where ".SoftKeyboard" is short for a class inside
		// that package.
		InputMethodInfo ime = new InputMethodInfo("com.zalnevan", "com.zalnevan.SoftKeyboard", "keyboard", null);
		shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(ime));
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.zalnevan/.SoftKeyboard");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CKMain.class);
		Activity main = Robolectric.buildActivity(CKMain.class, launcher).setup().visible().get();
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window; idling the main looper then runs any work posted during startup before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		System.out.println("=== " + main.getClass().getName() + " screen texts ===");
		print(screen);

		// The bitmap takes the decor view's laid-out size, so it needs the layout done by
		// setup().visible(); NATIVE graphics mode is what makes draw() produce real pixels here.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The -Dstart.picture property overrides the output path; mkdirs creates target/ or any
		// other parent directory when it is missing.
		File file = new File(System.getProperty("start.picture", "target/ckmain.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot " + screen.getWidth() + "x" + screen.getHeight() + ": " + file + " ===");
	}

	/**
	 * Visits views depth-first in child order; a view that is not VISIBLE is skipped together with
	 * its whole subtree, so texts inside hidden or gone containers are never printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
