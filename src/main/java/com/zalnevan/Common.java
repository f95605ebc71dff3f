/*
 * Static helpers and shared state for the app and its keyboard. It offers typed access to the
 * default preferences, package and signature info, and a device id that comes from telephony or
 * from a UUID kept in a private file. It also has storage, display, image, cookie and input-method
 * checks. It holds the keyboard's per-skin colour, font and icon tables, search engine URL pairs,
 * and the function-row icon list. Its static flags and counters are set by one component and read
 * by another, and last only as long as the process.
 */
package com.zalnevan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.notification.MyNotificationManager;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Common {

	// ---- shared helpers ----
	private static final String TAG = "Common";
	public static final String ENCODING = "UTF-8";
	public static boolean isSharedUrl = false;
	/**
	 * These flags and the popup counter go back to their initial values whenever the process
	 * restarts.
	 */
	private static boolean requreRestart = false;
	private static boolean updateFunction = false;
	private static boolean runningADVIEW = false;
	private static int popupViewCount = 0;

	/**
	 * Every preference helper here uses the app's default preference file, so all keys share one
	 * namespace.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads through getAll(), so a value stored under any type comes back as text (an int 5 gives
	 * "5"); a missing key gives "" rather than null.
	 */
	public static String getSharedPreferencesString(String key, Context context) {
		Object value = getPrefs(context).getAll().get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Accepts either an int or a numeric string: "42" gives 42, while "4.2", a long or a missing
	 * key gives def. A numeric string beyond int range makes parseInt throw NumberFormatException.
	 */
	public static int getSharedPreferencesInt(String key, Context context, int def) {
		Object value = getPrefs(context).getAll().get(key);
		if (value instanceof Integer) return (Integer) value;
		if (value instanceof String && isNumeric((String) value)) return Integer.parseInt((String) value);
		return def;
	}

	/**
	 * Only a stored Boolean counts; a string "true" or a missing key reads as false.
	 */
	public static boolean getSharedPreferencesBoolean(String key, Context context) {
		Object value = getPrefs(context).getAll().get(key);
		return value instanceof Boolean ? (Boolean) value : false;
	}

	// value null: stores the flag itself under key; otherwise the string value
	public static void saveSharedPreferences(String key, boolean flag, String value, Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		if (value == null) editor.putBoolean(key, flag);
		else editor.putString(key, value);
		// commit() writes synchronously, so the value is saved before the call returns.
		editor.commit();
	}

	public static void saveSharedPreferences(String key, int value, Context context) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void removeSharedPreferences(String key, Context context) {
		getPrefs(context).edit().remove(key).commit();
	}

	/**
	 * Example: 10 dp at density 2.0 gives 20.0 px; the result is not rounded.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int colorResId) {
		return context.getResources().getColor(colorResId);
	}

	@SuppressWarnings("deprecation")
	public static String getLanguageCode(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Looks up this app's own package; on NameNotFoundException it logs and returns null, which
	 * the callers turn into "" or null.
	 */
	private static PackageInfo getPackageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			myLog.e(TAG, "getPackageInfo: " + e.getMessage());
			return null;
		}
	}

	public static String getVersionInfo(Context context) {
		PackageInfo info = getPackageInfo(context, 0);
		return info == null ? "" : info.versionName;
	}

	/**
	 * versionCode as text, e.g. "27"; "" when the lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context, 0);
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	/**
	 * Hashes only the first signing certificate with the given digest (e.g. "SHA-256") and returns
	 * it as Base64 without line breaks. A missing signature or an unknown algorithm gives null.
	 */
	public static String getKeyHash(Context context, String algorithm) {
		PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
		if (info == null || info.signatures == null || info.signatures.length == 0) return null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(info.signatures[0].toByteArray());
			String hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			myLog.d(TAG, "getKeyHash " + algorithm + ": " + hash);
			return hash;
		} catch (Exception e) {
			myLog.e(TAG, "getKeyHash: " + e.getMessage());
			return null;
		}
	}

	// the device UUID kept in the file Constant.DEVICE_ID_UUID_FILENAME; def is stored when none is kept yet
	public static String getDefaultUUID(Context context, String def) {
		File file = new File(context.getFilesDir(), Constant.DEVICE_ID_UUID_FILENAME);
		// An empty first line or a read error falls through, so def is stored and returned.
		if (file.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String uuid = reader.readLine();
				reader.close();
				if (!TextUtils.isEmpty(uuid)) return uuid.trim();
			} catch (IOException e) {
				myLog.e(TAG, "getDefaultUUID: " + e.getMessage());
			}
		}
		// def is written only when no usable UUID was read, so the first caller's def becomes the
		// stored id for all later calls.
		setNewDefaultUUID(context, def);
		return def;
	}

	public static void setNewDefaultUUID(Context context, String uuid) {
		// An empty or null uuid writes nothing and leaves any existing file as it is.
		if (TextUtils.isEmpty(uuid)) return;
		try {
			// FileOutputStream truncates the file, so the previous UUID is replaced; no newline is
			// written, which readLine in getDefaultUUID accepts.
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), Constant.DEVICE_ID_UUID_FILENAME));
			out.write(uuid.getBytes(ENCODING));
			out.close();
		} catch (IOException e) {
			myLog.e(TAG, "setNewDefaultUUID: " + e.getMessage());
		}
	}

	// the telephony device id when readable, else the device UUID
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		// getDeviceId can throw SecurityException without phone permission; it is logged and the
		// UUID fallback is used.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) id = tm.getDeviceId();
		} catch (Exception e) {
			myLog.d(TAG, "getIMEI: " + e.getMessage());
		}
		// The random UUID is only a candidate: getDefaultUUID returns the stored one when present,
		// so the id stays stable across calls.
		return TextUtils.isEmpty(id) ? getDefaultUUID(context, UUID.randomUUID().toString()) : id;
	}

	// query part naming this device for the vendor server: enc=<encrypted id>&no=0
	public static String getEncIMEI(Context context) {
		try {
			// The 0 given to getEncString is the same no value sent in the query. Any exception
			// gives null, so callers must handle a null query part.
			return "enc=" + SecureNetworkUtil.getEncString(0, getIMEI(context)) + "&no=0";
		} catch (Exception e) {
			myLog.e(TAG, "getEncIMEI: " + e.getMessage());
			return null;
		}
	}

	public static String getDevice(Context context) {
		return getIMEI(context);
	}

	// the first account's name (Google first), else the device id
	public static String getAccountEmailAddress(Context context) {
		// Any exception from the account lookup is logged and treated like having no accounts, so
		// the result falls back to the device id.
		try {
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length == 0) accounts = am.getAccounts();
			if (accounts.length > 0) return accounts[0].name;
		} catch (Exception e) {
			myLog.d(TAG, "getAccountEmailAddress: " + e.getMessage());
		}
		return getIMEI(context);
	}

	/**
	 * UTF-8 bytes as Base64 without line breaks, e.g. "ab" gives "YWI=".
	 */
	public static String getBase64encode(String src) {
		try {
			return Base64.encodeToString(src.getBytes(ENCODING), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static File getStoragePath(Context context) {
		// Prefers app-specific external storage and falls back to internal files when
		// getExternalFilesDir returns null.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) dir = context.getFilesDir();
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	// a sub directory of the storage path; sub may be a URL, so it is reduced to a file name
	public static File getStoragePath(Context context, String sub) {
		if (TextUtils.isEmpty(sub)) return getStoragePath(context);
		return new File(getStoragePath(context), sub.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	public static String getStoragePathString(Context context) {
		return getStoragePath(context).getAbsolutePath();
	}

	// {short side, long side} of the screen, as in portrait; real = including system bars
	public static int[] getDisplaySize(Context context, boolean real) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRealMetrics includes the system bars. Sorting the two sides gives the same result in
		// both orientations: 1080x1920 and 1920x1080 both give {1080, 1920}.
		if (real) display.getRealMetrics(dm);
		else display.getMetrics(dm);
		return new int[] { Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels) };
	}

	public static int[] getUrlImageSize(Context context, Uri uri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes bounds only, so no pixel memory is used. An IOException is only logged, and the
		// returned sizes then hold no valid size.
		opts.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			myLog.e(TAG, "getUrlImageSize: " + e.getMessage());
		}
		return new int[] { opts.outWidth, opts.outHeight };
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100; the PNG format ignores the quality value.
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	public static Bitmap byteArrayToBitmap(byte[] data) {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String getMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		// The extension is lowercased, so "PHOTO.JPG" maps like "photo.jpg"; a url without an
		// extension gives null.
		return TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
	}

	public static String getCookieData(Context context, String name) {
		String cookies = CookieManager.getInstance().getCookie(context.getString(R.string.url_domain));
		if (cookies == null) return null;
		for (String cookie : cookies.split(";")) {
			// Splitting at the first "=" keeps values that contain "=": "t=a=b" gives "a=b" for
			// name "t". Names match case-sensitively.
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(name)) return pair[1];
		}
		return null;
	}

	public static String getDate(long millis) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe; the
		// time is shown in the device's default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	public static int getUniqueID() {
		// Comes from the same counter View uses, so the id never clashes with resource ids
		// generated at build time.
		return View.generateViewId();
	}

	public static boolean isNumeric(String str) {
		// An optional leading minus, then digits only: "-12" passes, while "+12", "1.5" and "" do
		// not; a passing string may still overflow int.
		return !TextUtils.isEmpty(str) && str.matches("-?\\d+");
	}

	public static String stripNonDigits(String str) {
		return str == null ? "" : str.replaceAll("\\D", "");
	}

	// letters only, e.g. a data key "action1" -> "action"
	public static String getOnlyStrings(String str) {
		return str == null ? "" : str.replaceAll("[^A-Za-z]", "");
	}

	// the values of the keys params, in that order, joined by "|"
	public static String getEncryptStringFromLinkParams(HashMap<String, String> list, String[] params) {
		// Example: list {a:"1", c:"3"} with params {"a","b","c"} gives "1||3"; a missing key still
		// keeps its place.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) sb.append("|");
			String value = list.get(params[i]);
			sb.append(value == null ? "" : value);
		}
		return sb.toString();
	}

	/**
	 * This app's own input method service, compared against the enabled and the selected input
	 * methods.
	 */
	private static final ComponentName IME = new ComponentName("com.zalnevan", "com.zalnevan.SoftKeyboard");

	// this app's keyboard is enabled in the system settings
	public static boolean isUsingCustomInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
			if (IME.equals(info.getComponent())) return true;
		}
		return false;
	}

	// this app's keyboard is the selected one
	public static boolean isDefaultInputMethod(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// The setting holds a flattened "package/class" name; a malformed value unflattens to
		// null, which equals() treats as no match.
		return id != null && IME.equals(ComponentName.unflattenFromString(id));
	}

	// true while one of this app's processes is in the foreground
	public static boolean isRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null) return false;
		for (ActivityManager.RunningAppProcessInfo proc : procs) {
			// The prefix match also counts this app's extra processes such as "package:remote". A
			// null process list is treated as not running.
			if (proc.processName.startsWith(context.getPackageName())
					&& proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
		}
		return false;
	}

	// the top activity of this app's task, or null
	@SuppressWarnings({"deprecation", "rawtypes"})
	public static Class getForegroundActivityClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Since API 21 getRunningTasks returns only the caller's own tasks; the package check
		// below enforces the same rule on any version.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return null;
		ComponentName top = tasks.get(0).topActivity;
		if (!top.getPackageName().equals(context.getPackageName())) return null;
		try {
			// A class name that cannot be loaded gives null, just as when no task is found.
			return Class.forName(top.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static void setRequreRestart(boolean flag) {
		requreRestart = flag;
	}

	public static boolean isRequreRestart() {
		return requreRestart;
	}

	public static void setUpdateFunction(boolean flag) {
		updateFunction = flag;
	}

	public static boolean isUpdateFunction() {
		return updateFunction;
	}

	public static void setRunningADVIEW(boolean flag) {
		runningADVIEW = flag;
	}

	/**
	 * Counts popups shown in this process only; it is not saved.
	 */
	public static void incPopupViewCount() {
		popupViewCount++;
	}

	public static int getPopupViewCount() {
		return popupViewCount;
	}

	// ---- keyboard tables ----
	// per skin (CKMain offers 0-13): [0] icon-key background, [1] keyboard background, [2] label, [11] popup hint (others: label)
	public static final int[][] KeyButtonSkinBG = {
		skin(R.color.kbd_key0, R.color.kbd_bg0, R.color.kbd_label0, R.color.kbd_hint0),
		skin(R.color.kbd_key1, R.color.kbd_bg1, R.color.kbd_label1, R.color.kbd_hint1),
		skin(R.color.kbd_key2, R.color.kbd_bg2, R.color.kbd_label2, R.color.kbd_hint2),
		skin(R.color.kbd_key3, R.color.kbd_bg3, R.color.kbd_label3, R.color.kbd_hint3),
		skin(R.color.kbd_key4, R.color.kbd_bg4, R.color.kbd_label4, R.color.kbd_hint4),
		skin(R.color.kbd_key5, R.color.kbd_bg5, R.color.kbd_label5, R.color.kbd_hint5),
		skin(R.color.kbd_key6, R.color.kbd_bg6, R.color.kbd_label6, R.color.kbd_hint6),
		skin(R.color.kbd_key7, R.color.kbd_bg7, R.color.kbd_label7, R.color.kbd_hint7),
		skin(R.color.kbd_key8, R.color.kbd_bg8, R.color.kbd_label8, R.color.kbd_hint8),
		skin(R.color.kbd_key9, R.color.kbd_bg9, R.color.kbd_label9, R.color.kbd_hint9),
		skin(R.color.kbd_key10, R.color.kbd_bg10, R.color.kbd_label10, R.color.kbd_hint10),
		skin(R.color.kbd_key11, R.color.kbd_bg11, R.color.kbd_label11, R.color.kbd_hint11),
		skin(R.color.kbd_key12, R.color.kbd_bg12, R.color.kbd_label12, R.color.kbd_hint12),
		skin(R.color.kbd_key13, R.color.kbd_bg13, R.color.kbd_label13, R.color.kbd_hint13),
	};

	/**
	 * Builds one skin's 12-slot colour row: all slots start as the label colour, then slots 0, 1
	 * and 11 are overwritten, so skin(k, b, l, h) gives {k, b, l×9, h}.
	 */
	private static int[] skin(int key, int bg, int label, int hint) {
		int[] s = new int[12];
		Arrays.fill(s, label);
		s[0] = key;
		s[1] = bg;
		s[11] = hint;
		return s;
	}

	// per skin, in dp: label size (portrait, landscape), popup hint size, translate-key text size, hint y offset
	public static float[] bfontsize_port = { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 };
	public static float[] bfontsize_land = { 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 };
	/**
	 * This refers to the portrait array itself, not a copy. Reassigning it to bfontsize_land
	 * switches every reader, and a write through it changes the portrait array.
	 */
	public static float[] bfontsize = bfontsize_port;
	public static float[] sfontsize = { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 };
	public static float[] tfontsize = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
	public static float[] specYpadding = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// per skin, where the popup hint is drawn: 0 bottom centre, 1 top left, 2 top right
	public static int[] specposition = { 0, 2, 2, 0, 2, 2, 0, 2, 2, 1, 0, 2, 0, 2 };

	// keys drawn as icons: the search engines of SearchKEYTEXT (icon of the -999 key), delete, shift, enter
	public static int[] SearchIconsCode = { -991, -992, -993, -994, -995, Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_SHIFT, 10 };
	/**
	 * Parallel to SearchIconsCode: the code at index i uses the drawable at index i, so both
	 * arrays must keep the same length and order.
	 */
	public static int[] SearchIconsDrawable = { R.drawable.kbd_ic_search, R.drawable.kbd_ic_search, R.drawable.kbd_ic_search,
		R.drawable.kbd_ic_search, R.drawable.kbd_ic_search, R.drawable.kbd_ic_delete, R.drawable.kbd_ic_shift, R.drawable.kbd_ic_enter };
	/**
	 * Same length as SearchIconsCode by construction; every entry starts at 0.
	 */
	public static int[] SearchIconsDrawableBG = new int[SearchIconsCode.length];	// 0: the skin's key colour behind the icon
	// icon height / key height; [0] also the search key's, [17] the function row's
	public static float[] SearchIconsRatio = { 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.5f, 0.5f, 0.5f,
		0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.6f };

	// the character of the add-button slot (-998) for the setting key_addbutton 1, 2 (0: no add button)
	public static final int[] ADDBUTTON = { ',', ',', '?' };

	/**
	 * One entry per skin, each the same drawable, so a skin index that is valid for
	 * KeyButtonSkinBG is valid here too.
	 */
	public static int[] SMILE_LONG_KEY_ICON_RESID = perSkin(R.drawable.kbd_more_smile);
	public static int[] KEYCHANGE_LONG_KEY_ICON_RESID = perSkin(R.drawable.kbd_more_keychange);
	public static int[] SPEC_LONG_KEY_ICON_RESID = perSkin(R.drawable.kbd_more_spec);

	/**
	 * Reads KeyButtonSkinBG.length. Static fields initialise in text order, so that table must
	 * stay declared above these arrays, or it would still be null here.
	 */
	private static int[] perSkin(int res) {
		int[] a = new int[KeyButtonSkinBG.length];
		Arrays.fill(a, res);
		return a;
	}

	// extra height of the cheonjiin layouts (by key size) and of the number pad
	public static int[] CHEONJIIN_HEIGHT = { 0, 0, 0, 0 };
	public static int NUMBER_ADDHEIGHT = 0;

	/**
	 * The skin chosen in settings, which isChangeSkin compares with the skin the keyboard shows.
	 */
	private static int skinNum = 0;
	private static boolean updateSearchIcon = false;
	private static boolean previewFlag = false;
	private static boolean resetKeyPosition = false;

	public static void setSkinNum(int num) {
		skinNum = num;
	}

	// true when the skin chosen (CKMain) differs from the one the keyboard shows
	public static boolean isChangeSkin(int shown) {
		return skinNum != shown;
	}

	public static void setSearchIcon(boolean flag) {
		updateSearchIcon = flag;
	}

	public static boolean isUpdateSearchIcon() {
		return updateSearchIcon;
	}

	public static void setPreviewFlag(boolean flag) {
		previewFlag = flag;
	}

	public static boolean getPreviewFlag() {
		return previewFlag;
	}

	public static void setResetKeyPosition(boolean flag) {
		resetKeyPosition = flag;
	}

	// the space key shows the language of the letter layout, nothing on the symbol and number pages
	public static void getKeyboarSkinPreset(Context context, Keyboard.Key space, int skin, int swKeyboard,
			boolean isSpecial, boolean isShift, boolean isNumber) {
		// A null key is ignored. The label depends only on the page and the layout type: QWERTY is
		// checked before Russian, and any other layout is labelled Korean.
		if (space == null) return;
		if (isSpecial || isNumber) space.label = null;
		else if (CatchKeyType.getIsQWERTY()) space.label = "English";
		else if (CatchKeyType.getIsRUSSIAN()) space.label = "Русский";
		else space.label = "한국어";
	}

	// ---- network and crypt ----
	// seed suffix of the vendor server's cipher (SecureNetworkUtil): key = (no + MYCRYPT_IV(cryptIvs)).substring(0, 16)
	public static final int[] cryptIvs = { 122, 97, 108, 110, 101, 118, 97, 110, 67, 75, 99, 114, 121, 112, 116, 73, 86 };

	/**
	 * Turns each int into the char with that value and joins them in order; the cast keeps only
	 * the low 16 bits.
	 */
	public static String MYCRYPT_IV(int[] ivs) {
		StringBuilder sb = new StringBuilder();
		for (int c : ivs)
			sb.append((char) c);
		return sb.toString();
	}

	// ---- share and browser ----
	// preference key of the keyboard search key's engine: "-991".."-995" (InstallGuide sets it by language)
	public static final String SearchKEYTEXT = "search_key_text";
	// {engine key, search URL the query is appended to, ...}
	public static final String[] SearchURLS = {
		"-991", "https://www.google.com/search?q=",
		"-992", "https://search.naver.com/search.naver?query=",
		"-993", "https://search.daum.net/search?q=",
		"-994", "https://www.baidu.com/s?wd=",
		"-995", "https://search.yahoo.co.jp/search?p=",
	};
	// the same engines' home pages, for an empty query
	public static final String[] SearchURLS_blank = {
		"-991", "https://www.google.com/",
		"-992", "https://www.naver.com/",
		"-993", "https://www.daum.net/",
		"-994", "https://www.baidu.com/",
		"-995", "https://www.yahoo.co.jp/",
	};

	// ---- notifications ----
	public static final int NOTIFICATION_ID = 0;

	public static void showNotification(Context context, int id, String title, String body, Intent intent) {
		// The channel is set up on every call before sending, so callers need no separate setup
		// step.
		MyNotificationManager.createChannel(context);
		MyNotificationManager.sendNotification(context, id,
				MyNotificationManager.Channel.NOTICE, title, body, intent);
	}

	// ---- function row apps ----
	public static final String FunctionIdx = "function_";
	/**
	 * Replaced as a whole by getFunctionIcons with nine icons for slots 901 to 909, in order; it
	 * is empty until that method has run.
	 */
	public static ArrayList<Drawable> FunctionIcon = new ArrayList<Drawable>();

	// icons of the slots FunctionIdx+"901".."909": the saved icon, else the app's icon, else the empty-slot placeholder
	// (a clear one on the translate keys 902 and 904, which show their language labels)
	public static void getFunctionIcons(Context context) {
		// Fills a new list and swaps it in at the end, so readers never see a half-filled list.
		ArrayList<Drawable> icons = new ArrayList<Drawable>();
		for (int i = 1; i < 10; i++) {
			// Example: i = 3 gives "function_903", so the keys read are "function_903_icon" and
			// "function_903_pkgname".
			String idx = FunctionIdx + (900 + i);
			Drawable icon = null;
			String saved = getSharedPreferencesString(idx + "_icon", context);
			if (!TextUtils.isEmpty(saved)) {
				// Malformed Base64 makes decode throw IllegalArgumentException. Bytes that are no
				// image give a null bitmap and fall through to the package icon.
				byte[] b = Base64.decode(saved, Base64.NO_WRAP);
				Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
				if (bm != null) icon = new BitmapDrawable(context.getResources(), bm);
			}
			String pkg = getSharedPreferencesString(idx + "_pkgname", context);
			if (icon == null && !TextUtils.isEmpty(pkg)) {
				try {
					// An app uninstalled after its slot was saved is logged and falls through to
					// the placeholder.
					icon = context.getPackageManager().getApplicationIcon(pkg);
				} catch (PackageManager.NameNotFoundException e) {
					myLog.d("Common", "getFunctionIcons: " + pkg + " not installed");
				}
			}
			// i 2 and 4 are slots 902 and 904.
			if (icon == null && (i == 2 || i == 4)) icon = new ColorDrawable(Color.TRANSPARENT);
			// With a null theme, getDrawable uses the default styling of the resources.
			if (icon == null) icon = context.getResources().getDrawable(R.drawable.function_empty, null);
			icons.add(icon);
		}
		FunctionIcon = icons;
	}
}
