/*
 * Shows SoftKeyboard on a text field the way the framework would and reports the result. The
 * keyboard-type and skin settings are written through Settings from the keyboard.sw and
 * keyboard.skin system properties before the service is created. The service's input view is
 * placed under an EditText in a plain activity, and input is started for that field so the
 * keyboard can choose a layout. The test then prints the layout's keys row by row and saves a PNG
 * of the input view.
 */
package com.zalnevan;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnevan.setting.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's keyboard start command (not a test: run only when named, -Dtest=StartKeyboard).
 * Starts SoftKeyboard as the system does on a text field (create, onCreateInputView, onStartInputView),
 * prints the keys of the layout shown and saves its picture. -Dkeyboard.sw=0..5 and -Dkeyboard.skin=0..13
 * are saved first as CKMain saves them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKeyboard {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings settings = new Settings(app);
		// Integer.getInteger returns the default 0 when the property is missing or is not a valid
		// integer.
		settings.setConfigureData(app.getString(R.string.key_sw_keyboard), Integer.getInteger("keyboard.sw", 0));
		settings.setConfigureData(app.getString(R.string.key_keyskin), Integer.getInteger("keyboard.skin", 0));

		Activity a = Robolectric.setupActivity(Activity.class);
		EditText edit = new EditText(a);
		SoftKeyboard kb = Robolectric.buildService(SoftKeyboard.class).create().get();
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(edit);
		// Putting the input view into the activity's content gives it a layout, so its width and
		// height are nonzero when the bitmap is made below.
		root.addView(kb.onCreateInputView());
		a.setContentView(root);
		// infoOf fills an EditorInfo from the field the same way the framework does; false marks a
		// fresh start of input rather than a restart.
		kb.onStartInputView(infoOf(edit), false);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("=== keyboard layout " + CatchKeyType.genKeyTypes(kb.mInputView.getKeyboard()) + " (CatchKeyType.KEYVIEW_*) ===");
		StringBuilder row = new StringBuilder();
		int y = -1;
		// Keys arrive in layout order, and a change in k.y starts a new printed line. For example,
		// keys at y = 0, 0, 0, 54 print as one row of three and a row of one. A row is flushed
		// only if it is non-empty, the last row is printed after the loop, and keys with no label
		// show their first code instead.
		for (Keyboard.Key k : kb.mInputView.getKeyboard().getKeys()) {
			if (k.y != y && row.length() > 0) {
				System.out.println(row);
				row.setLength(0);
			}
			y = k.y;
			row.append('[').append(k.label != null ? k.label : String.valueOf(k.codes[0])).append(']');
		}
		System.out.println(row);

		Bitmap picture = Bitmap.createBitmap(kb.mInputView.getWidth(), kb.mInputView.getHeight(), Bitmap.Config.ARGB_8888);
		kb.mInputView.draw(new Canvas(picture));
		File file = new File(System.getProperty("keyboard.picture", "target/keyboard.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== keyboard picture " + picture.getWidth() + "x" + picture.getHeight() + ": " + file + " ===");
	}

	private static android.view.inputmethod.EditorInfo infoOf(EditText edit) {
		android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
		edit.onCreateInputConnection(info);
		return info;
	}
}
