/*
 * Downloads an image in the background at a given width and can save it to a file. When an
 * ImageView was given, the result goes straight into it. Otherwise a Handler receives the
 * JPEG-compressed bytes with the saved path (what 0), or a failure message (what 1).
 */
package com.zalnevan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalnevan.Common;

public class GetImageFromServer extends AsyncTask<String, String, Bitmap>
{
	static final String TAG = GetImageFromServer.class.getSimpleName();

	ImageView view = null;
	Handler handler = null;
	String url;
	String fileName;
	BitmapDownloadSave bitmapDownloadSave;

	Context mContext = null;

	public GetImageFromServer(Context _ctx, String _url, String _fileName, ImageView _view)
	{
		mContext = _ctx;
		url = _url;
		fileName = _fileName;
		view = _view;
	}

	public GetImageFromServer(Context _ctx, String _url, String _fileName, Handler _handle)
	{
		mContext = _ctx;
		url = _url;
		fileName = _fileName;
		handler = _handle;
	}

	@Override
	protected void onPreExecute()
	{
		// Created here on the UI thread before doInBackground runs, which relies on it.
		bitmapDownloadSave = new BitmapDownloadSave(mContext);
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(String... params) 
	{
		// Defaults to the first entry of Common.getDisplaySize; a numeric first parameter such as
		// "480" replaces it.
		int width		= Common.getDisplaySize(mContext, true)[0];

		if(params.length> 0 && Common.isNumeric(params[0]) )
		{
			width = Integer.parseInt(params[0]);
		}

		return bitmapDownloadSave.getHttpImage(url, width);
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{

		// Saves before delivery; with no file name the path stays "".
		String fullPath = TextUtils.isEmpty(fileName) ? "" : bitmapDownloadSave.SaveToFile(result, fileName);

		if(view != null)
		{
			// Set even when the download failed, so a null result clears the view.
			view.setImageBitmap(result);
		}
		else
		{
			if(result != null)
			{
				if(handler !=null)
				{
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", Common.bitmapToByteArray(result, Bitmap.CompressFormat.JPEG));
					bundle.putString("fullpath", fullPath);

					Message resMsg = new Message();
					resMsg.what = 0;
					resMsg.setData(bundle);
					handler.sendMessage(resMsg);
				}
			}
			else
			{
				if(handler !=null)
				{
					Message resMsg = new Message();
					resMsg.what = 1;
					handler.sendMessage(resMsg);
				}
			}
		}

		super.onPostExecute(result);
	}
}
