/*
 * Shows a search-result or content page in an HTML5WebView, with back, forward, reload, reopen,
 * share and close buttons. onCreate sets up the shared static state: context, activity, handler
 * and user id. Each onResume that does not follow an orientation change runs setStartUp, which
 * builds the URL from the intent extras and the saved search-engine key, loads it with no-cache
 * headers and swaps in the web view layout, and then hooks up the buttons. The static download
 * task and the error dialog read the static mWebView, activity, mContext and pDialog, so they
 * depend on an instance having already gone through onCreate and setStartUp. A finished download
 * is offered through a send chooser.
 */
package com.zalnevan.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.zalnevan.App;
import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.ShareDialog;
import com.zalnevan.widget.myLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADView extends Activity implements OnClickListener{
	static final String TAG = "ADView";
	/**
	 * Taken from the "messenger" intent extra in onCreate and only stored here.
	 */
	Messenger messenger;
	CustomToast toast;
	
	static Context mContext;
	static Handler handler;
	private String strURL, strPARAM;
	static HTML5WebView mWebView;
	/**
	 * Stack of extra web views layered inside mWebView; the back key removes the most recently
	 * added one before it steps back through history.
	 */
	static ArrayList<WebView> WebViewArr = new ArrayList<WebView>();
	/**
	 * Set when onKeyDown sees KEYCODE_HOME; onPause then clears it and finishes the activity.
	 */
	private static boolean homeKeyFlag = false;
	/**
	 * Set by handler message 2 and combined with canGoBack to decide whether the back button is
	 * visible.
	 */
	static boolean mIsLoadFinish = false;
	static boolean isContentSite = false;
	/**
	 * Set true by onConfigurationChanged so that the next onResume skips setStartUp and keeps the
	 * current page; onCreate and onResume put it back to false.
	 */
	static boolean isOrientation = false;
	/**
	 * Reset to true by every setStartUp and switched off when the intent carries a positive KID.
	 */
	public static boolean isShowBanner = true;	
	private static ProgressDialog pDialog;
	public static final String KEY_REQUESTED_URL = "requested_url";
	/**
	 * Message codes for handler; onConfigurationChanged sends IS_SETTITLE_ENABLE, while the
	 * handler built in onCreate acts only on what == 2.
	 */
	public static final int IS_SETTITLE_ENABLE = 0;
	public static final int IS_SETTITLE_DISABLE = 1;
	public static final int IS_SETICON = 2;
	public static final String CALLBACK_URL = "success";
	public static final String MISSION_SHARE_URL = "mission_url";
	
	static String username;
	/**
	 * Preference key holding the last query that setStartUp loaded, so resuming with the same
	 * query keeps the current page instead of reloading.
	 */
	public static String SAVE_QUERY = "adview_query";
	static String SrcURL;

	/**
	 * The order matters: index 0 must stay the back button, because enableControllerButton toggles
	 * m_nImageBtn[0].
	 */
	private int[] nBtnID = {R.id.ad_result_back,
			R.id.ad_result_forward,
			R.id.ad_result_reload,
			R.id.ad_result_reopen,
			R.id.ad_result_share,
			R.id.ad_result_finish,
	};
	/**
	 * Filled by btnListener at the same indexes as nBtnID.
	 */
	private ImageButton [] m_nImageBtn = new ImageButton[nBtnID.length];
	static Activity activity;
	static int CID;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.adview_layout);
        mContext = this.getApplicationContext();
        toast = new CustomToast(mContext);
        isOrientation = false;
        activity =ADView.this;
        
        // The stored query is cleared on creation, so the first setStartUp of a new instance loads
        // even when the query matches the previous one.
        Common.removeSharedPreferences(SAVE_QUERY, this);
		if(getIntent() != null)
			 messenger = getIntent().getParcelableExtra("messenger");
            
        myLog.d(TAG, "onCreate!");
 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

        // The user id comes from cookie "u" and falls back to the device IMEI when that cookie is
        // empty.
        username = Common.getCookieData(this, "u");		//use OverYou ID
		if(TextUtils.isEmpty(username)) {
	  		username = Common.getIMEI(this);			//use IMEI ID
		}
        // Only what == 2 is handled; the web view receives this handler in setStartUp and uses it
        // to report a finished load.
        handler = new Handler()
		{
			public void handleMessage(android.os.Message msg) 
			{
				if(msg.what == 2){
					mIsLoadFinish = true;
					enableControllerButton();
				}
			}
		};
		
	}	
	/**
	 * Works out strURL and strPARAM, loads strURL+strPARAM into a new web view and makes its
	 * layout the content view; onResume calls it with null.
	 */
	private void setStartUp(Bundle savedInstanceState){
		String searchKey = Common.getSharedPreferencesString(Common.SearchKEYTEXT, mContext);
		ADView.SrcURL = mContext.getString(R.string.image_url);
		String oldQuery = Common.getSharedPreferencesString(SAVE_QUERY, mContext);
		setShowBanner(true);
		if(getIntent() != null)
		{
			strURL = getResources().getString(R.string.searchURL);
			strPARAM = getIntent().getExtras().getString("QUERY");
			long kid = getIntent().getExtras().getLong("KID");
			CID = getIntent().getExtras().getInt("CID");

			myLog.d(TAG, "strURL=" + strURL);
			myLog.d(TAG, "strPARAM=" + strPARAM);
			myLog.d(TAG, "KID=" + kid);
			// Same query as last time: it returns before any new web view is made, so the page
			// already shown stays. For example, a saved "abc" with a QUERY extra of "abc" returns
			// here.
			if(!TextUtils.isEmpty(oldQuery) && oldQuery.equals(strPARAM)){
				myLog.d(TAG, "*** oldQuery: " + oldQuery + " strPARAM: " + strPARAM);
				return;
			} else {
				Common.saveSharedPreferences(SAVE_QUERY, true, strPARAM, mContext);
			}
	
			// A positive KID is used as a notification id to cancel, and the banner is hidden.
			if(kid > 0) {
				setShowBanner(false);
				try{
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel((int) kid);
				} catch(Exception e) {
					e.printStackTrace();
				};
			}

			// Plain queries and empty queries go to a search engine. The tables are flat key/URL
			// pairs at even/odd indexes. With {"a","urlA","b","urlB"} and key "b", the match is at
			// i=2, so strURL becomes urlB. If no key matches, strURL stays the searchURL resource.
			if(TextUtils.isEmpty(strPARAM) || !(strPARAM.trim().startsWith("http://") || strPARAM.trim().startsWith("https://"))){
				String[] SearchURLS;
				if(!TextUtils.isEmpty(strPARAM))
					 SearchURLS = Common.SearchURLS;
				else SearchURLS = Common.SearchURLS_blank;
				for(int i=0; i<SearchURLS.length;i+=2) {
					if(SearchURLS[i].equals(searchKey)){
						strURL = (i < SearchURLS.length) ? SearchURLS[i+1] : SearchURLS[1];
						break;
					}
				}
			}
			else {	//http://, https:// start query - show web content site
				// A full URL is loaded as it is; strPARAM is emptied because the load always
				// appends it to strURL.
				strURL = strPARAM;
				strPARAM = "";
				isContentSite = true;	//view only
			}
		}
		else {
			myLog.w(TAG, "getIntent() is null");
			// Without an intent the default search URL is used with an empty query.
			strURL = mContext.getString(R.string.searchURL)+"/search?q=";
			strPARAM = "";
		}

		mWebView = new HTML5WebView(this, handler);
		myLog.i(TAG, "Start WEB Browser!");
		myLog.d(TAG, "URL == " + strURL + strPARAM);
		
		// The mission share URL is stored only for URLs containing the rpad domain followed by
		// "/", so any earlier value is cleared first.
		Common.removeSharedPreferences(MISSION_SHARE_URL, mContext);
		// With saved state, the history is restored and only an rpad-domain URL is reloaded.
		// Otherwise any non-empty URL is loaded, and both paths send the no-cache headers.
		if(savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
			if(!TextUtils.isEmpty(strURL) && strURL.contains(getResources().getString(R.string.rpad_httpdomain)+"/")) {
				Map<String,String> headers = new HashMap<String,String>(2);
				headers.put("Pragma", "no-cache");		//no cache
				headers.put("Cache-Control", "no-cache");		//no cache
				Common.saveSharedPreferences(MISSION_SHARE_URL, true, strURL, mContext);	//샤어
				
				mWebView.loadUrl(strURL+strPARAM, headers);	//rpad_httpdomain 도메인을 불렀을때만 header붙임.
			}
		}
		else if(!TextUtils.isEmpty(strURL)){
			Map<String,String> headers = new HashMap<String,String>(2);
			headers.put("Pragma", "no-cache");		//no cache
			headers.put("Cache-Control", "no-cache");		//no cache
			
			if(strURL.contains(getResources().getString(R.string.rpad_httpdomain)+"/")) {
				Common.saveSharedPreferences(MISSION_SHARE_URL, true, strURL, mContext);	//샤어
			}
			mWebView.loadUrl(strURL+strPARAM, headers);
		}
		
		// This replaces the layout, and btnListener, called after setStartUp in onResume, looks
		// the buttons up in this new layout.
		setContentView(mWebView.getLayout());
	}
	 @Override
	 protected void onUserLeaveHint() {
		 super.onUserLeaveHint();
		 if(homeKeyFlag){
			myLog.i(TAG, "HomeKey pressed!");
		 }
	 }

	 static DownLoadFileTask DFT;
	 /**
	  * Cancels any running task and builds the progress dialog on the static activity before
	  * execute, because onPreExecute shows pDialog. The four arguments are read by position in
	  * doInBackground: url, file name, MIME type, title.
	  */
	 public static void myDownloadFromUrl(String url, String fileName, String mimeType, String mesgTitle) {
		 if (DFT != null) {
		      DFT.cancel(true);
		 }
		 DFT = new DownLoadFileTask();
		 pDialog = new ProgressDialog(activity);
		 pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 pDialog.setTitle(mesgTitle);
		 DFT.execute(url, fileName, mimeType, mesgTitle);	//fileName=real filename without path
	 }

	 /**
	  * Offers the file through an ACTION_SEND chooser; FLAG_ACTIVITY_NEW_TASK is needed because it
	  * starts from the application context rather than an activity.
	  */
	 static void openDownloadedFile(String filePath, String mimeType) {
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		myLog.d(TAG, "file="+filePath);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		mContext.startActivity(Intent.createChooser(intent, "Select").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	 }

	 private void openBrowser(String url){
		 Intent i = new Intent(Intent.ACTION_VIEW);
		 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 i.setData(Uri.parse(url));
		 startActivity(i);
	 }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.ad_result_back:
			if(mWebView != null) {
				mWebView.goBack();
				// Back visibility is recomputed after each navigation that can change canGoBack.
				enableControllerButton();
			}
			break;
		case R.id.ad_result_finish:
			Common.removeSharedPreferences(SAVE_QUERY, mContext);
			finish();
			break;
		case R.id.ad_result_forward:
			if(mWebView != null) {
				mWebView.goForward();
			}
			break;
		case R.id.ad_result_reload:
			if(mWebView != null) {
				mWebView.loadUrl(mWebView.getUrl());
				enableControllerButton();
			}
			break;
		// Hands the current URL to an external viewer, marks Common.isSharedUrl and closes this
		// screen.
		case R.id.ad_result_reopen:
			if(mWebView != null) {
				openBrowser(mWebView.getUrl());
			}
			Common.isSharedUrl = true;
			finish();
			break;
		case R.id.ad_result_share:
			//StrictMode 설정
			StrictMode.VmPolicy.Builder builder2 = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder2.build());
			App.setActivity(this);
			final ShareDialog dialog = new ShareDialog(getApplication());
			dialog.init(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Message 0 closes the activity. Messages 1 and 3 carry a list of intents: the
					// first becomes the chooser's main target and the rest become initial intents,
					// so the list must hold at least one.
					switch (msg.what) {
					case 0:
						finish();
						break;
					case 1:
					case 3:
						// share
						List<Intent> targetedShareIntents = (List<Intent>) msg.obj;
						Intent chooserIntent = null;
						chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
								mContext.getString(R.string.shareChoice));

						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
						startActivityForResult(chooserIntent, 1);	//팝업 플래그 URL 파싱용,. Kakao공유 용
						break;
					}
				}
			}, mWebView.getWindowToken());
			
			// Share data read by ShareDialog: the web view, a vertical offset from getAdmobHeight,
			// and the current URL and title.
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps.put("view", mWebView);
			maps.put("offset", getAdmobHeight());
			maps.put("link", mWebView.getUrl());					
			maps.put("title", mWebView.getTitle());
			dialog.setShare(maps);
			
			final AlertDialog shareDialog = dialog.create();
			Window window = shareDialog.getWindow();
			// The dialog is attached to the web view's window token as an attached dialog, with a
			// 0.7 dim behind it and a transparent background.
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.token = mWebView.getWindowToken();
			wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			wl.dimAmount = 0.7f;
			window.setAttributes(wl);				
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			shareDialog.show();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myLog.d(TAG, "onResume!");

		//현재 Activity가 동작되고 있는 상태에서 새로운 WEB검색

		if(!isOrientation) {
			myLog.d(TAG, " --- new Page loading!");
	        setStartUp(null);
		}
		btnListener(this);

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered on every resume and unregistered on every pause, so each pause has one
		// matching registration.
		registerReceiver(completeReceiver, intentFilter);
		
		Common.setRunningADVIEW(true);
		isOrientation = false;
	}

	/**
	 * Runs when any DownloadManager download completes: it shows a toast and opens the system
	 * downloads list.
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			Resources r = c.getResources();
			toast.showToast(r.getString(R.string.download_complete));
			// open the downloads list
			mContext.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	};

	/**
	 * Each button is looked up and bound on its own; a failure is logged with its index and the
	 * loop goes on to the rest.
	 */
	private void btnListener(Activity act){
		for(int i=0; i<nBtnID.length;i++) {
			try
			{
				m_nImageBtn[i] = (ImageButton)act.findViewById(nBtnID[i]);
				m_nImageBtn[i].setOnClickListener((OnClickListener) act);
			}catch(Exception e){
				myLog.e(TAG, "nBtnID["+i+"]="+nBtnID[i]);
			    e.printStackTrace();
			}
		}
	}
	/**
	 * The back button stays invisible until the handler has reported a finished load and the web
	 * view has history to go back to.
	 */
	public void enableControllerButton() {
		if(mIsLoadFinish && mWebView.canGoBack()){
			m_nImageBtn[0].setVisibility(View.VISIBLE); 
		}
		else  m_nImageBtn[0].setVisibility(View.INVISIBLE); 
	}
	@Override
	public void onPause() {
		super.onPause();
		myLog.d(TAG, "onPause!");
		if (completeReceiver!=null) unregisterReceiver(completeReceiver);
		Common.setRunningADVIEW(false);
		if(homeKeyFlag){
			homeKeyFlag = false;
			finish();
			myLog.i(TAG, "Pressed HomeKey!");
		}

	}    
	/**
	 * When a web view exists, the calling thread sleeps 300 ms before the activity finishes.
	 */
	@Override
	public void finish() {
		if(mWebView != null) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {}
		}
		super.finish();
	}	
	
	public static void setShowBanner(boolean flag) {
		myLog.d(TAG, "setShowBanner: "+flag);
		isShowBanner = flag;
	}
	
	public static boolean getShowBanner() {
		return isShowBanner;
	}

	/**
	 * Maps a WebViewClient error code to a title and message. For example, ERROR_TIMEOUT gives
	 * "Connection Timeout". The two file errors keep the title "File", and any unlisted code
	 * leaves errorReason null, so nothing is shown.
	 */
	static void showError(int failReason) {
		String errorReason = null;
		String errorTitle = "File";
		if(failReason == WebViewClient.ERROR_AUTHENTICATION) {
			errorReason = "User authentication failed on server";
			errorTitle = "Auth Error";
		} else if(failReason == WebViewClient.ERROR_TIMEOUT) {
			errorReason = "The server is taking too much time to communicate. Try again later.";
			errorTitle = "Connection Timeout";
		} else if(failReason == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
			errorReason = "Too many requests during this load";
			errorTitle = "Too Many Requests";
		} else if(failReason == WebViewClient.ERROR_UNKNOWN) {
			errorReason = "Generic error";
			errorTitle = "Unknown Error";
		} else if(failReason == WebViewClient.ERROR_BAD_URL) {
			errorReason = "Check entered URL..";
			errorTitle = "Malformed URL";
		} else if(failReason == WebViewClient.ERROR_CONNECT) {
			errorReason = "Failed to connect to the server";
			errorTitle = "Connection";
		} else if(failReason == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
			errorReason = "Failed to perform SSL handshake";
			errorTitle = "SSL Handshake Failed";
		} else if(failReason == WebViewClient.ERROR_HOST_LOOKUP) {
			errorReason = "Server or proxy hostname lookup failed";
			errorTitle = "Host Lookup Error";
		} else if(failReason == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
			errorReason = "User authentication failed on proxy";
			errorTitle = "Proxy Auth Error";
		} else if(failReason == WebViewClient.ERROR_REDIRECT_LOOP) {
			errorReason = "Too many redirects";
			errorTitle = "Redirect Loop Error";
		} else if(failReason == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
			errorReason = "Unsupported authentication scheme (not basic or digest)";
			errorTitle = "Auth Scheme Error";
		} else if(failReason == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
			errorReason = "Unsupported URI scheme";
			errorTitle = "URI Scheme Error";
		} else if(failReason == WebViewClient.ERROR_FILE) {
			errorReason = "Generic file error";
		} else if(failReason == WebViewClient.ERROR_FILE_NOT_FOUND) {
			errorReason = "File not found";
		} else if(failReason == WebViewClient.ERROR_IO) {
			errorReason = "The server failed to communicate. Try again later.";
			errorTitle = "IO Error";
		}
		// It needs mContext, mWebView and activity from a live instance; it stops the current load
		// before showing the dialog.
		if(errorReason != null && mContext != null) {
			myLog.e(TAG, errorTitle+" - "+errorReason);
			// show suitable error message to the user
			mWebView.stopLoading();

        	try {
	        	final CustomAlertDialog mesgBox = new CustomAlertDialog(activity);
	        	
	        	myLog.d(TAG, "Create alterDialog box!");
	
	        	mesgBox.setTitle(errorTitle);
	        	mesgBox.setMessage(errorReason);
	        	mesgBox.setCancelable(false);
	        	mesgBox.setPositiveButton(mContext.getString(R.string.btn_ok), new OnClickListener() {
	        			public void onClick(View v) {
	        				if(mesgBox != null)	mesgBox.dismiss();
	        			}
	        	});
	        	mesgBox.setOnKeyListener(new OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface thisDialog, int keyCode, KeyEvent event) {
						if (keyCode==KeyEvent.KEYCODE_BACK) {
							// Back closes the dialog even though it is marked not cancelable;
							// returning false still lets the key pass on.
							thisDialog.dismiss();//뒤로가기 시 다이얼로그 사라지게
						}
						return false;
					}
	        	});
	        	mesgBox.setCancelable(false);
	        	// create() is called explicitly only above Lollipop, before show.
	        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
	        		mesgBox.create();
	        	}
	        	mesgBox.show();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
		}
	}
	/**
	 * Starts a worker thread only to post alert.show() back to the UI thread of the static
	 * activity.
	 */
	public static void ThreadDialog(final CustomAlertDialog alert){
		  new Thread(new Runnable(){

		    @Override
		    public void run() {

		       activity.runOnUiThread(new Runnable() {

		       @Override
		       public void run() {

		         alert.show();
		         }
		       });
		    }
		}).start();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the web view history so setStartUp can restore it when it receives a state bundle.
		mWebView.saveState(outState);
	}

	@Override
	public void onStop(){
        super.onStop();
        if(mWebView != null)
        	mWebView.stopLoading();
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		myLog.d(TAG, "onKeyDown");
    		
		// Back is handled in this order: pop a layered web view, then step back in history, and
		// only then clear the saved query and finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null))
		{
			myLog.d(TAG, "onKeyDown mWebView Layer : " + mWebView.getChildCount());

			if(WebViewArr.size() > 0) {
				int lastWebView = WebViewArr.size()-1;
				// The top view is detached, stopped and paused before it is dropped from the
				// stack.
				mWebView.removeView(WebViewArr.get(lastWebView));
				WebViewArr.get(lastWebView).stopLoading();
				WebViewArr.get(lastWebView).onPause();
				WebViewArr.remove(lastWebView);
				return true;	//더 이상 일을 진행하지 않겠다는 것.
			}
			else if(mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {			
				Common.removeSharedPreferences(SAVE_QUERY, mContext);
				finish();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Common.removeSharedPreferences(SAVE_QUERY, mContext);
			finish();
		} else if(keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyFlag = true;
		}
		// Reached after a back that finishes, and for every key other than back.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		myLog.d(TAG, "onConfigurationChanged! - "+conf.orientation);
		// Both orientations set the flag; any other value leaves it as it is.
		if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isOrientation = true;
		} else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isOrientation = true;
		}
		if (handler!=null)handler.sendEmptyMessage(IS_SETTITLE_ENABLE);
        // handler로 접근하면, handleMessage() 로 값이 들어옴.
        
	}
	
	/**
	 * Its static fields are shared by every task, so they always hold the most recent download's
	 * name, type and title.
	 */
	static class DownLoadFileTask extends AsyncTask<String, String, String> {
	    /**
	     * Computed once when the class is loaded; onPreExecute switches to the data directory only
	     * if this is null.
	     */
	    private static String sdCard = Environment.getExternalStorageDirectory().toString()+"/Download";
	    private static String fname = "";
	    private static String mimetype = "";
	    private static String mesgTitle = "";
	    private boolean successDownload = false;
	    private boolean cancelDownload = false;
	    
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if(sdCard == null) sdCard = Environment.getDataDirectory().toString()+"/Download";
	        // Back dismisses the dialog and sets cancelDownload, which the copy loop checks after
	        // each chunk is written.
	        pDialog.setOnKeyListener(new OnKeyListener() {  
	            @Override  
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
	            	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	            myLog.d(TAG, "DownLoadFileTask Back key pressed!");
	                    dialog.dismiss();
	                    cancelDownload = true;
	                    return true;
	            	}
                    return false;  
	            }  
	        }); 
        	pDialog.show();
	    }
	
	    @Override
	    protected String doInBackground(String... paramses) {
	        int count;
	        HttpURLConnection conn = null;
	        InputStream in = null;
	        FileOutputStream out = null;
	        // The arguments are read by position in the order myDownloadFromUrl passes them.
	        String downUrl = paramses[0];
	        String filename = paramses[1];
	        mimetype = paramses[2];
	        mesgTitle = paramses[3];
	        myLog.i(TAG, "################### Start downloading.. "+filename);
	        
	        fname = filename;
	        try {
	        	URL url = new URL(downUrl);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("GET");
	            conn.setDoOutput(false);
	            conn.connect();
	            myLog.i(TAG, "Connected to host");
	            File dir = new File(sdCard);
	            if(!dir.exists()) dir.mkdir();
	            filename = sdCard + "/" + filename;
	            File file = new File(filename);
	            // Comparing canonical paths rejects names such as "../x" that would resolve
	            // outside the Download folder.
	            if(!isInsideDir(dir, file)) throw new IOException("Invalid file name: " + fname);
	            out = new FileOutputStream(file);
	            long total = 0;
	           	in = conn.getInputStream();
	            byte data[] = new byte[1024];
	  	      	// The content length is -1 when the server gives none, and progress is published
	  	      	// only when it is positive. For example, 2048 bytes read of 4096 gives "50".
	  	      	int FileSize = conn.getContentLength();
	            while ((count = in.read(data)) != -1) {
	                total += count;
	            	if(FileSize > 0) publishProgress(""+(int)((total*100)/FileSize));
	            	
	                out.write(data, 0, count);
	                // The check comes after the write, so a chunk already read is still saved
	                // before the loop stops.
	                if(pDialog == null || cancelDownload || isCancelled()) break;
	            }
	
            	out.flush();
	            // check if complete file
	            if(total == FileSize || (FileSize < 0 && count == -1)) successDownload = true;	//complete to write file to flash memory
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	if (in != null) try{in.close();}catch(Throwable t){}
	        	if (out != null) try{out.close();}catch(Throwable t){}
	        	if (conn != null) try{conn.disconnect();}catch(Throwable t){}
	        }
	        if(pDialog != null)	pDialog.dismiss(); // remove progressDialog
	        
	        if(successDownload) {
	        	myLog.i(TAG, filename+" is download complete!");
	        	openDownloadedFile(filename, mimetype);
	        }
	        return null;
	    }
		@Override
		protected void onProgressUpdate(String... progress) {
	         // progress[0] is the integer percentage string built in doInBackground.
	         if(pDialog != null)	pDialog.setProgress(Integer.parseInt(progress[0]));
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	pDialog.dismiss();
	    	myLog.d(TAG, fname+" file download onPostExecute, "+result + " Byte! - " + successDownload);
			super.onPostExecute(result);
	    }
		@Override
		protected void onCancelled() {
			super.onCancelled();
	        myLog.d(TAG, "APK file download onCancelled!");
		}
		/**
		 * Appending a separator stops a sibling such as ".../Download2" from passing as inside
		 * ".../Download".
		 */
		private static boolean isInsideDir(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator)) base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
	}
	/**
	 * Simple one-button dialog that closes itself when OK is pressed.
	 */
	private void alert(String mesg) {
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);
		myDialog.setCustomAlertDialog(mesg, new String[] { mContext.getResources().getString(R.string.btn_ok)},new OnClickListener()
		{								
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}
	
	//click when share button on Share-dialog
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(intent != null) myLog.d(TAG, "USER SELECTED: " + intent.getPackage());	//com.kakao.story로 옴.
		// Only RESULT_OK is handled. The returned content URI is queried for its DATA column to
		// get a local file path, which is passed to the story link helper's image app; a missing
		// intent, URI, cursor, column or path returns quietly.
		switch(resultCode) {
		//user selected app
		case Activity.RESULT_OK :
			if (intent==null || intent.getData() == null || getContentResolver() == null) return;

			Cursor returnCursor = this.getContentResolver().query(intent.getData(), null, null, null, null);
			if (returnCursor == null) return;
			String localTempPhotoPath = null;
			try {
				int column = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				if (returnCursor.moveToNext() && column >= 0) localTempPhotoPath = returnCursor.getString(column);
			} finally {
				returnCursor.close();
			}
			if (localTempPhotoPath == null) return;
			
			KakaoStoryLink kakaolink = KakaoStoryLink.getLink(getApplicationContext());
			// If the helper reports that its target app is unavailable, the user gets an alert
			// instead.
			if(!kakaolink.isAvailableIntent()) {
				alert("Not installed KakaoStory.");
				return;
			}
			kakaolink.openStoryLinkImageApp(this, localTempPhotoPath);
			break;
		}
	}
	private String shareText;
	/**
	 * Stores the HTML it receives in shareText and shows it in a plain dialog on this activity.
	 */
	class MyJavaScriptInterface {
		public void showHTML(String html) {
			shareText = html;
			new AlertDialog.Builder(ADView.this)
				.setTitle("HTML")
				.setMessage(html)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false)
				.create()
				.show();
			}
	}
	/**
	 * Always 0, and passed to the share dialog as its "offset".
	 */
	public int getAdmobHeight(){
		return 0;
	}
}
