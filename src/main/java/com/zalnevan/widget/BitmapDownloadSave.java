package com.zalnevan.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalnevan.Utils.Common;

import java.io.File;
import java.io.FileOutputStream;

/** Downloads an image of the server and keeps it in the app's storage. */
public class BitmapDownloadSave {
	private static final String TAG = "BitmapDownloadSave";

	Context mContext;

	public BitmapDownloadSave(Context ctx) {
		mContext = ctx;
	}

	/** The image at url, at most width pixels high (null when it cannot be fetched). */
	public Bitmap getHttpImage(String url, int width) {
		// width is divided by the display density before it is passed on: 300 at density 2.0
		// becomes 150, and the cast drops any fraction.
		float density = mContext.getResources().getDisplayMetrics().density;
		return Common.getHttpImage(mContext, url, (int) (width / density));
	}

	/** Saves the bitmap as PNG under the storage path; its full path, or "" when nothing was saved. */
	public String SaveToFile(Bitmap bitmap, String name) {
		if (bitmap == null)
			return "";
		File dir = com.zalnevan.Common.getStoragePath(mContext);
		// If the directory cannot be made, the FileOutputStream below throws and "" is returned.
		dir.mkdirs();
		File f = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(f);
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			if (!saved)
				return "";
		} catch (Exception e) {
			myLog.e(TAG, "SaveToFile: " + e);
			return "";
		}
		return f.getAbsolutePath();
	}
}
