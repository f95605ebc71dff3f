/*
 * Renders a laid-out view into an ARGB_8888 bitmap of its current size and writes it as a PNG.
 * shootAndUpload also sends that same bitmap through UploadImage and returns the server's URL and
 * image size together with the local path. Each step fails softly: a null or zero-sized view, an
 * IO error or a failed upload gives false or null, and errors are logged.
 */
package com.zalnevan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalnevan.Common;
import com.zalnevan.network.UploadImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

// Screenshots of a view: as a PNG file, or uploaded to the share server for a public URL
public class ViewShoot {
	static final String TAG = "ViewShoot";
	private Context mContext;

	public ViewShoot(Context context) {
		mContext = context;
	}

	public boolean shoot(String pngPath, View view) {
		return save(draw(view), pngPath);
	}

	private boolean save(Bitmap bitmap, String pngPath) {
		// draw returns null for a null or unmeasured view, which ends here as false without
		// creating the file.
		if (bitmap == null) return false;
		try {
			FileOutputStream out = new FileOutputStream(pngPath);
			try {
				// PNG is lossless, so the quality value 100 is ignored, and compress's own success
				// flag becomes the result.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// The stream is closed even if compress throws, and a failure to close is caught
				// below as an IOException.
				out.close();
			}
		} catch (IOException e) {
			myLog.e(TAG, "shoot: " + e);
			return false;
		}
	}

	// {url: public URL of the upload, file: the local PNG, width, height: of the uploaded image}; null if it failed
	public HashMap<Object, String> shootAndUpload(String fileName, View view) {
		// The PNG goes under Common.getStoragePath as fileName plus .png, so a later shot with the
		// same name overwrites it.
		String png = new File(Common.getStoragePath(mContext), fileName + ".png").getAbsolutePath();
		Bitmap bitmap = draw(view);
		// The upload is attempted only after the local save succeeds.
		if (!save(bitmap, png)) return null;
		UploadImage upload = new UploadImage(mContext);
		try {
			// A null answer and an exception from sendPhoto both count as failure, so the map is
			// built only after a successful send.
			if (upload.sendPhoto(bitmap, fileName) == null) return null;
		} catch (Exception e) {
			myLog.e(TAG, "upload: " + e);
			return null;
		}
		HashMap<Object, String> result = new HashMap<Object, String>();
		result.put("url", upload.getImageUrl());
		result.put("file", png);
		// getSize is read after the send, with index 0 stored as the width and index 1 as the
		// height, each as a string.
		result.put("width", String.valueOf(upload.getSize()[0]));
		result.put("height", String.valueOf(upload.getSize()[1]));
		return result;
	}

	private Bitmap draw(View view) {
		// Width and height are the laid-out size, so a view that has not been measured yet reports
		// zero here.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
