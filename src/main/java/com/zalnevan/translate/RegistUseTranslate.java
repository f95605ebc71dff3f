/*
 * Reports a translation event to the server as a '#'-separated parameter string. The event is one
 * of three kinds: usage, a point purchase, or a failed order. One createParams overload must be
 * called before start(). Each overload replaces PARAMS and PATH, so the last call decides what is
 * sent. run() Base64-encodes PARAMS, turns it into a request URL through SecureNetworkUtil, and
 * starts the inner getResult task, which fetches the URL off the main thread. The response is
 * posted as a Message to a Handler bound to the main looper.
 */
package com.zalnevan.translate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**query 전송 담당 Thread
 *
 *	번역 사용시 번역 포인트 차감 결과를 담당하는 Thread
 *
 *
 */
public class RegistUseTranslate extends Thread {

	public static final int REGISTER_STARTUP_SUCCESS = 0;
	public static final int REGISTER_STARTUP_FAIL = 1;
	public static final int REGISTER_STARTUP_LEFTDAYS = 2;
	public static final int REGISTER_STARTUP_EXPIREDAY = 3;
	public static final int REGISTER_STARTUP_NOTCHECKED = 4;

	private final String TAG = "RegistUseTranslate";
	private Context mContext;
	/** 유저 ID */
	private String USERID;
    /**
     * Null until a createParams overload runs; while it is null or empty, run() shows the
     * "Parameter not found" toast and sends nothing.
     */
    private StringBuffer PARAMS;
    /**
     * Server script path appended to the url_domain string resource; each createParams overload
     * overwrites it.
     */
    private String PATH = "/registUseTranslate.php";

    /**
     * Encrypted point string read once from preferences at construction, under
     * UpdateTransPointTask.MY_TRANSLATE_POINT.
     */
    private String USERPOINT_ENC;

    Handler resultHandler = null;

    CustomToast toast;
    
	// Constructor
	public RegistUseTranslate( Context context ) {
		
		// Without an explicit ID, the user ID is the account email address that Common returns for
		// this context.
		init( context, Common.getAccountEmailAddress(context) );

	}
	
	// Constructor
	public RegistUseTranslate( Context context, Handler resultHandler ) {
		
		init( context, Common.getAccountEmailAddress(context) );

		this.resultHandler = resultHandler;
	}
	
	public RegistUseTranslate( Context context, String ID ) {
		
		init( context, ID );

	}


	/**
	 * Shared by all constructors; it fixes the context and user ID used by every later
	 * createParams and run() call.
	 */
	private void init( Context context, String ID ) {
		
		myLog.i(TAG, "RegistUseTranslate init....");
		
		mContext = context;
		USERID = ID;

		USERPOINT_ENC = Common.getSharedPreferencesString(UpdateTransPointTask.MY_TRANSLATE_POINT, mContext);

        toast = new CustomToast(mContext);
		
	}

	/**
	 * Builds the usage report as eight positional fields: user ID, engine passed in, stored engine
	 * preference, source language, target language, character count, speed and task type. Only the
	 * last field has no trailing '#'. For example, ID "u1", engine 1, preference 1, 120 chars,
	 * speed 350 and type 0 give "u1#1#1#src#tgt#120#350#0".
	 */
	public void createParams( int trans_type, int trans_engine, int trans_chars, long trans_speed ) {
		
		myLog.i(TAG, "RegistUseTranslate createParams....");

        PATH = "/registUseTranslate.php";

        PARAMS = new StringBuffer("");

		int trans_gnb;

		String language_from;
		String language_to;

		String translatePref = Translate.TranslateEngine;

		// Falls back to TRANSLATE_DEFAULT_ENGINE (1) when no engine preference is stored.
		trans_gnb = Common.getSharedPreferencesInt( translatePref , mContext, Translate.TRANSLATE_DEFAULT_ENGINE );

		// TRANSLATE_DETRANS reads the copy-translation language pair; every other type reads the
		// main source/target pair.
		if( trans_type == Translate.TRANSLATE_DETRANS ) {
			language_from = Common.getSharedPreferencesString( Translate.TranslateCopySource, mContext );
			language_to = Common.getSharedPreferencesString( Translate.TranslateCopyTarget, mContext );
		} else {
			language_from = Common.getSharedPreferencesString( Translate.TranslateSource, mContext );
			language_to = Common.getSharedPreferencesString( Translate.TranslateTarget, mContext );
		}
		
		// Values are joined as they are, with no escaping, so the fields are identified only by
		// their position between '#' separators.
		PARAMS.append( USERID + "#");
        PARAMS.append( trans_engine + "#");
        PARAMS.append( trans_gnb + "#");
        PARAMS.append( language_from + "#");
        PARAMS.append( language_to +"#");
        PARAMS.append( trans_chars + "#");
        PARAMS.append( trans_speed + "#"); //translate speed
        PARAMS.append( trans_type );

	}

	/**
	 * Builds a point-purchase record: user ID, the literal "add", price, characters bought, item,
	 * signature and order.
	 */
	public void createParams( String item, int price, int trans_chars, String order, String signature ) {

		myLog.i(TAG, "RegistUseTranslate createParams....");

        PATH = "/registTranslatePoint.php";

        PARAMS = new StringBuffer("");

		PARAMS.append( USERID + "#");
        PARAMS.append( "add#" );
        PARAMS.append( price + "#" );
        PARAMS.append( trans_chars +"#");
        PARAMS.append( item + "#" );
        PARAMS.append( signature + "#" );
        PARAMS.append( order );

		// Sets the point-update flag as soon as the parameters are built, before any request is
		// sent.
		Common.saveSharedPreferences(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, 1, mContext);

	}

	/**
	 * Builds a failed-order record: user ID, the literal "fail", error code, message and
	 * signature.
	 */
	public void createParams( int error, String msg, String signature ) {

		myLog.i(TAG, "RegistUseTranslate createParams....f");

        PATH = "/registFailOrderData.php";

        PARAMS = new StringBuffer("");

		PARAMS.append( USERID + "#");
        PARAMS.append( "fail#" );
        PARAMS.append( error + "#" );
        PARAMS.append( msg +"#");
        PARAMS.append( signature );
	}

	@Override
    public void run() {
	    myLog.d(TAG," #### RegistUseTranslate ");
	    
    	// All four conditions must hold; a missing context, empty parameters or an empty path end
    	// in the toast instead of a request.
    	if (mContext != null && PARAMS != null && PARAMS.length() != 0 && !TextUtils.isEmpty(PATH)) {
    		try {

				String target_query;
                target_query = PARAMS.toString();
				// The encoded string is passed to getURLwithParams with the numeric argument 9,
				// the same value Translate passes to the point encryption helpers.
				target_query = Common.getBase64encode(target_query);

                        String url = SecureNetworkUtil.getURLwithParams( mContext, mContext.getResources().getString(R.string.url_domain) + PATH, 9, target_query, "" );

                        // Built only for logging; a malformed URL throws here and the catch below
                        // prevents the fetch from starting.
                        URL queryURL = new URL(url);

                        myLog.d(TAG, "URL:" + queryURL);

                        // Binding the Handler to the main looper makes handleMessage run on the UI
                        // thread even though run() executes on this worker thread.
                        getResult task = new getResult(url, new Handler( mContext.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {

                                if (msg.what == 0) {
                                    String _getRespostData = (String) msg.obj;

                                    if (msg.what != 0) {

                                        alertMessage(_getRespostData);

                                    }
                                }
                            }
                        });

                        // run() returns right after starting the fetch and does not wait for the
                        // response.
                        task.execute();
	    		
    		} catch (Exception e) {
    			// Failures while building the URL are only printed; the caller receives nothing.
    			e.printStackTrace();
    		}
    	} else {
            toast.showToast(  "Parameter not found.!", Toast.LENGTH_SHORT);
    	}
    }
	
	/**
	 * Shows a non-cancelable dialog with a single OK button. Its width is 280dp converted to
	 * pixels, for example 560 px at density 2.0, and its height wraps the content.
	 */
	private void alertMessage(String msg) {

		AlertDialog.Builder alert = new AlertDialog.Builder( mContext );
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setNegativeButton(mContext.getResources().getString(R.string.btn_ok) ,
                new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						dialog.cancel();

					}
				});

		final AlertDialog alert2 = alert.create();
		Window window = alert2.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Copying the window's current attributes keeps every other setting, so only the width and
		// height change.
		params.copyFrom(lp);
		params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, mContext.getResources().getDisplayMetrics());
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		window.setAttributes(params);

		// An overlay window type lets the dialog appear from a non-Activity context:
		// TYPE_APPLICATION_OVERLAY on API 26 and later, TYPE_SYSTEM_ALERT before that. Both types
		// need the draw-over-other-apps permission.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		alert2.show();

	}
	
    /**
     * Performs a GET request with 3-second connect and read timeouts. The body is read line by
     * line in Common.ENCODING, with "\n" re-added after each line.
     */
    private class getResult extends AsyncTask<String, String, String> {

    	String strURL;
    	Handler handler;

    	public getResult( String url, Handler _handler) {
    		strURL = url;
    		handler = _handler;
    	}
    	
	    @Override
		protected String doInBackground(String... args) {
	    	StringBuffer result = new StringBuffer("");
	    	
	    	HttpURLConnection urlConn = null;
	        InputStreamReader sReader = null;
	        BufferedReader bReader = null;
	        
	        try {

	        	URL url = new URL( strURL );
	        	urlConn = (HttpURLConnection) url.openConnection();
	        	
	        	if (urlConn == null) {
	                return result.toString();
	            }
	        	
	    		urlConn.setConnectTimeout(3000);
	            urlConn.setReadTimeout(3000);
	            urlConn.setUseCaches(false );
	    		
	    		// Any status other than 200 yields an empty string, an exception yields null, and
	    		// success yields the body. The handler has to tell these apart by msg.obj.
	    		if( urlConn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
	    			return result.toString();
	            }
	    		
	    		sReader = new InputStreamReader(urlConn.getInputStream(), Common.ENCODING);
                bReader = new BufferedReader( sReader );
                
                String readStr = "";
                while( ( readStr = bReader.readLine()) != null ) {
                	
	    			result.append( readStr + "\n" );
                }

                
	        } catch( Exception e ) {
	            
	            e.printStackTrace();
	            return null;
	        } finally {
	        	
	        	// Each close has its own try, so a reader that was never created because of an
	        	// early return or exception cannot stop the later cleanup steps.
	        	try { bReader.close(); } catch( Throwable t) { /* ensure close object */}
	            try { sReader.close(); } catch( Throwable t ) { /* ensure close object */ }
	            try { urlConn.disconnect(); } catch( Throwable t ) { /* ensure disconnect connection */ }
	        }
	        return result.toString();
	    }
	    
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Every outcome is posted with what = 0, including empty and null results.
			if( handler != null ) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}


}
