/*
 * Fetches JSON from a URL while a non-cancelable progress dialog is shown, then flattens it into a
 * Bundle for a Handler. The constructor fixes the field names to extract. doInBackground reads the
 * whole response as UTF-8 text. onPostExecute dismisses the dialog and decodes each row into a
 * string array in jsonName order. It sends what 0 with the rows, or what 1 when nothing was read.
 */
package com.zalnevan.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnevan.R;
import com.zalnevan.network.HttpRequestor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJSONValueFromServer extends AsyncTask<String, String, String>
{
	final String TAG = GetJSONValueFromServer.class.getSimpleName();

	double newVersion = 0d;
	Context mContext = null;
	Activity act = null;
	Handler mHandler = null;

	boolean bUpdateState = false;
	String[] jsonName = null;

	private ProgressDialog mProgressDialog = null;

	CustomToast toast	= null;

	public GetJSONValueFromServer(Activity _act, String[] _jsonName, Handler _handler)
	{
		super();
		act = _act;
		mContext = _act;
		jsonName = _jsonName;
		mHandler = _handler;
		
		toast = new CustomToast(mContext);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();	        	

		// The dialog is built through runOnUiThread and any failure is only logged, so
		// mProgressDialog may stay null; onPostExecute checks for that.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setMessage(mContext.getResources().getString(R.string.server_loading_message));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		myLog.d(TAG, "GetJSONValueFromServer!");
	}

	@Override
	protected String doInBackground(String... param) 
	{
		InputStream is = null;
		HttpRequestor urltask = null;

		StringBuffer buf = new StringBuffer("");
		int str;
		String strJson = "";

			try 
			{
				URL url;

				// absolute URLs are used as is, anything else is relative to the server domain
				if(!TextUtils.isEmpty(param[0]) && param[0].startsWith("http"))
				{
					url = new URL(param[0]);
				}
				else
				{
					url = new URL(mContext.getResources().getString(R.string.url_domain) + param[0]);
				}

				// The 30 is passed to HttpRequestor unchanged; the request asks for
				// application/json.
				urltask = new HttpRequestor(url, 30);
				is = urltask.sendGet("application/json");
				myLog.d(TAG, "*** GetJSONValueFromServer url:"+url.toString() );

				InputStreamReader bis = new InputStreamReader(new BufferedInputStream(is), "UTF-8");

				// Reads one decoded character at a time until the end of the stream.
				while((str=bis.read()) != -1)
				{
					buf.append( String.valueOf((char) str));
				}

				// strJson is set only after the full read, so an exception earlier leaves it ""
				// and the handler gets what 1.
				strJson = new String(buf);
				
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (TimeoutException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
		        myLog.e(TAG, "*** Exception: " + e.getLocalizedMessage());
			}
			finally
			{
				try
				{
					// Closing and disconnecting run whether or not the read succeeded.
					if (is != null)
						is.close();
				}
				catch (Throwable ignore)
				{
					// do nothing
				}
				if (urltask != null)
					urltask.disconnectHttpURLConnections();

			}	// end try

		return strJson;
	}

	@Override
	protected void onPostExecute(String decodeResult)
	{	        		
		super.onPostExecute(decodeResult);
		
		if(mProgressDialog!=null) mProgressDialog.dismiss();	        	

		if(!TextUtils.isEmpty(decodeResult))
		{
			Bundle bundle = new Bundle();

			ArrayList<String[]> arrList = decodeJSONData(decodeResult);

			// Rows are stored under the keys "0", "1", … with their count under "size". Valid JSON
			// with no rows still yields what 0 and size 0.
			bundle.putInt("size", arrList.size());

			for(int i=0; i< arrList.size(); i++)
				bundle.putStringArray(String.format("%d", i), arrList.get(i));

			Message resmsg = new Message();

			resmsg.what = 0;
			resmsg.setData(bundle);
			mHandler.sendMessage(resmsg);
		}
		else
			mHandler.sendEmptyMessage(1);
	}

	//{"List" : [{"adult":"Adult", "site_name":"Example Site"}, {"adult":"Adult" ...}]}
	//{"Result" : {"ret":"1", "mesg":"My standard message"}}
	private ArrayList<String[]> decodeJSONData(String decodeData)
	{
		// Tries the List format first: one array per element, values in jsonName order, and "" for
		// absent keys. If that throws JSONException, it retries the same text as the Result
		// format. Rows added before a failure stay in the list; if both formats fail, the list is
		// empty.
		ArrayList<String[]> arrayList = new ArrayList<String[]>();

		try 
		{
			JSONObject objRecords = new JSONObject(decodeData);

			JSONArray jsArray = objRecords.getJSONArray("List");

			for(int i=0; i<jsArray.length(); i++)
			{

				JSONObject INTERVAL = jsArray.getJSONObject(i);

				String[] list = new String[jsonName.length];

				int j=0;
				for(String strName : jsonName)
				{
					list[j] = INTERVAL.optString(strName);
					j++;
				}

				arrayList.add(list);
			}

		}
		catch (JSONException e)
		{
			myLog.d(TAG, "JSON data structure is Result!");
			
			try
			{
				JSONObject objRetRecords = new JSONObject(decodeData);

				JSONObject INTERVAL = objRetRecords.getJSONObject("Result");

				// ret and mesg fill the first two slots; any further slots stay null.
				String[] list = new String[jsonName.length];
				list[0] = INTERVAL.getString("ret");
				list[1] = INTERVAL.getString("mesg");
				
				arrayList.add(list);
			}
			catch (JSONException e2)
			{
				e2.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return arrayList;
	}	
}
