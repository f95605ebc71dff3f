/*
 * Scales a bitmap so that neither side exceeds 700 pixels, then uploads it as a PNG in a multipart
 * POST to the share server on an AsyncTask. sendPhoto stores the user id, a timestamp file name
 * and the resulting public image URL in fields that UploadTask reads. getImageUrl and getSize
 * therefore reflect the most recent sendPhoto call.
 */
package com.zalnevan.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadImage {

	static final String TAG = "UploadImage";
	String userid;
	String imageUrl;
	String imageName;
	Context mContext;
	/**
	 * Width and height of the last uploaded bitmap after scaling; both are zero before any upload.
	 */
	int[] size = {0, 0};
	CustomToast toast; 

	InputStream inputStream;
	
	public UploadImage(Context _ctx) {
		mContext = _ctx;
        
        toast = new CustomToast(mContext);
    }
	
	public String sendPhoto(Bitmap _bitmap, String _userid) throws Exception {
		userid = _userid;

		imageName = System.currentTimeMillis() + ".png";
		imageUrl = mContext.getResources().getString(R.string.shareImage_url) + "/" + userid + "/" + imageName;

		float width  = _bitmap.getWidth(); 
		float height = _bitmap.getHeight(); 
		// 높이(또는 너비)가 max를 넘으면 max에 맞추어 축소한다
		int max = 700;
		float resizeScale = 1f;
		if (height > max && height >= width) {
			// Equivalent to max / height: a 1000x1400 image gives 700/14/100 = 0.5 and is sent as
			// 500x700. Images within 700 on both sides keep scale 1.
			resizeScale = max / (height / 100f) / 100f;
		} else if (width > max) {
			resizeScale = max / (width / 100f) / 100f;
		}
		width = width * resizeScale; 
		height = height * resizeScale; 

		Bitmap resized = Bitmap.createScaledBitmap(_bitmap, (int)width, (int)height, true);
		size[0] = resized.getWidth();
		size[1] = resized.getHeight();

		toast.showToast("Making image", Toast.LENGTH_SHORT);
		
		// get() waits for doInBackground, so this returns "OK" on success and null on failure.
		return new UploadTask().execute(resized).get();
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public int[] getSize() {
		return size;
	}
	
	public class UploadTask extends AsyncTask<Bitmap, String, String>{
		String shareServer = mContext.getResources().getString(R.string.share_url) + "/"
		+ mContext.getResources().getString(R.string.image_uploader);

		@Override
		protected String doInBackground(Bitmap... params) {
			if(params[0] == null) return null;

			String data = null;
			Bitmap mBitmap = params[0];
			HttpClient mClient = new DefaultHttpClient();
			HttpPost mPost = null;

			ByteArrayOutputStream baos = null;
			InputStream is = null;
			
			try {
				mPost = new HttpPost(shareServer);
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect.
				mBitmap.compress(CompressFormat.PNG, 100, baos);
				is = new ByteArrayInputStream(baos.toByteArray());

				MultipartEntity me = new MultipartEntity();
				me.addPart("userid", userid);
				me.addPart("fname", imageName, is);

				mPost.setEntity(me);
				ResponseHandler<String> mResponseHandler = new BasicResponseHandler();
				
				myLog.i(TAG, "request "+mPost.getRequestLine());

				try {
					// BasicResponseHandler throws for status codes of 300 and above, so data
					// becomes "OK" only for a successful response; the body is only logged.
					String response = mClient.execute(mPost, mResponseHandler);
					data = "OK";
					myLog.i(TAG,"data: " + response);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// is and baos may still be null if an earlier step threw, so each close catches
				// everything.
				try{is.close();}catch (Throwable th){};
				try{baos.close();}catch (Throwable th){};
				mClient.getConnectionManager().shutdown();
			}
			return data;
		}

		/**
		 * 중간에 호출하고자 할 때 사용.
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * do in background가 수행 된 후 처리
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// result is null on any failure, including a null bitmap.
			toast.showToast(result != null ? "Image upload for sharing is successful" : "Image upload for sharing failed", Toast.LENGTH_SHORT);
			
		}
	}
}
