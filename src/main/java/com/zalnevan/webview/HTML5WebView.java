/*
 * Wraps a WebView in an inflated browser frame with a progress bar, URL text and favicon, and
 * routes navigation, downloads, popup windows, full-screen video and geolocation prompts to
 * Android intents, dialogs or the system DownloadManager. Construction runs init, which builds the
 * view tree, installs the two inner clients and the download listener, and adds this view into the
 * frame's content area, so a host shows getLayout() rather than the WebView itself. Page events
 * are passed on as empty messages on an optional Handler. Popup WebViews are kept in the
 * ADView.WebViewArr list, and the back key unwinds that list before page history.
 */
package com.zalnevan.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * HTML5WebView : WebView
 **/
public class HTML5WebView extends WebView {
	
	private final String TAG = "HTML5WebView";
	
    /**
     * Cast to an Activity in init, so every constructor needs an Activity context; any other
     * Context throws ClassCastException there.
     */
    private Context mContext;
    private MyWebChromeClient mWebChromeClient;
    /**
     * Non-null only while a full-screen custom view from the page is shown; inCustomView() and the
     * back key read it.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * The main_content container that this WebView is added into at the end of init.
     */
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    /**
     * The outermost view, returned by getLayout(), holding the inflated browser frame at full
     * size.
     */
    private FrameLayout mLayout;
    private ProgressBar progressBar;
    private TextView URLtext;
    private ImageView Favicon;
    private Activity activity;
    /**
     * Optional listener for page events; it receives empty messages 0 on title, 1 on page start
     * and 2 on page finish or icon, and each send is skipped when it is null.
     */
    Handler mHandler;
    
    boolean bannerAnimationFlag = false;
    
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * init clears mHandler, so the handler is assigned only after init returns.
     */
    public HTML5WebView(Context context, Handler _handler) {
        super(context);
        init(context);
        mHandler = _handler;
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the view tree, installs the clients and settings, and clears cache, history and form
     * data, so each new instance starts with no stored page state.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
    	mContext = context;
    	activity = (Activity) context;
    	mHandler = null;
    	toast = new CustomToast(mContext);
        mLayout = new FrameLayout(context);
        
        // Looks up the content, full-screen, progress, URL, navibar and favicon views by id in the
        // inflated layout, so adview_layout must contain all of them.
        if (mBrowserFrameLayout == null) {
        	mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(activity)
            		.inflate(R.layout.adview_layout,null);
        }
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
        progressBar = (ProgressBar)mBrowserFrameLayout.findViewById(R.id.progressBar1);
        URLtext = (TextView) mBrowserFrameLayout.findViewById(R.id.urlText);
        ad_top_navibar = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.ad_top_navibar);
        Favicon = (ImageView) mBrowserFrameLayout.findViewById(R.id.favicon_image);
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        
        MyWebViewClient mWebViewClient = new MyWebViewClient();
        setWebViewClient(mWebViewClient);
                
        // Turns on hardware acceleration for the host Activity's whole window, not just this view.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
        clearCache(true);
        clearHistory();
        clearFormData();        
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWebViewOptions(this);
        
        // Chooses how to handle a download by URL and MIME type, in this order: media files, the
        // vnd.youtube scheme, flash content, then everything else.
        setDownloadListener(new DownloadListener() {
        	public void onDownloadStart(final String url, final String userAgent, 
        			final String contentDisposition, final String mimetype,
        			final long contentLength) {
        	    Log.d(TAG,"============");
                Log.d(TAG,"minetype: "+mimetype);
                Log.d(TAG,"============");
        	    
                // Media is matched either by file extension or by a video/ or audio/ MIME prefix;
                // the user picks download, play or cancel.
                if(url.endsWith(".mp4")||url.endsWith(".mp3")||url.endsWith(".avi")||
                    		url.endsWith(".mpg")||url.endsWith(".mov")||url.endsWith(".3gp")||
                    		mimetype.startsWith("video")||mimetype.startsWith("audio")) { 
					final CustomAlertDialog builder = new CustomAlertDialog(activity);
					builder.setCustomAlertDialog(
		    				mContext.getResources().getString(R.string.download_mp4_mesg),
		    				new String[] { 
		    						mContext.getResources().getString(R.string.download_btn_download), 
		    						mContext.getString(R.string.download_btn_play),
		    						mContext.getString(R.string.download_btn_cancel) },
		    				
		    				new View.OnClickListener() { public void onClick(View v) {
		    					builder.dismiss(); downloadNow(url, userAgent, contentDisposition, mimetype, contentLength); } },
		    				new View.OnClickListener() { public void onClick(View v) {
		    					builder.dismiss();
		    					String sType = mimetype.startsWith("video")?"video/*":mimetype.startsWith("audio")?"audio/*":mimetype;
		    					Intent intent = new Intent();
		    					intent.setAction(android.content.Intent.ACTION_VIEW);
		    					intent.setDataAndType(Uri.parse(url), sType); 
		    					try {
		    						mContext.startActivity(intent);
		    					} catch (android.content.ActivityNotFoundException anfe) {
		    						anfe.printStackTrace();
		    					} } }, 
		    				new View.OnClickListener() { public void onClick(View v) {
		    					builder.dismiss(); } });
					builder.show();
                    
                }else if(url.startsWith("vnd.youtube")){ //App Link
            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
            		mContext.startActivity(intent);
                }else if(mimetype.contains("flash")){// Flash is wrapped in an iframe
                	Log.d(TAG,"play flash contents: "+url);
                	String html=getHTML(url);
                	Log.d(TAG,"=================");
                	Log.d(TAG,html);
                	Log.d(TAG,"=================");
                	// Loads the generated iframe page with the download URL as its base URL, so
                	// the iframe's src resolves against that address.
                	loadDataWithBaseURL( url, html, "text/html",  "UTF-8", null );
                	refresh();
                }else{//download all others
                	downloadNow(url, userAgent, contentDisposition, mimetype, contentLength);	
                }
        	}            
        });
        
        mContentView.addView(this);
    }
    
    /**
     * Settings shared by this view and every popup WebView created in onCreateWindow.
     */
    @SuppressLint("NewApi")
	private void setWebViewOptions(WebView webview){
    	WebSettings settings = webview.getSettings();
    	setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	settings.setJavaScriptCanOpenWindowsAutomatically(true);
    	settings.setLoadsImagesAutomatically(true);
    	settings.setDomStorageEnabled(true);
        
    	// Plugin support is only turned on for API levels 8 to 18, inclusive.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ){
    		settings.setPluginState(WebSettings.PluginState.ON);
    	}
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	settings.setDatabaseEnabled(true);
    	settings.setAppCacheEnabled(true);
    	
    	settings.setSupportMultipleWindows(true);
    	settings.setDefaultTextEncodingName("UTF-8");
    	settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    	settings.setBuiltInZoomControls(true);
    	settings.setUseWideViewPort(true);
    	settings.setLoadWithOverviewMode(true);
    	
    	settings.setSavePassword(true);
    	settings.setSaveFormData(true);
    	settings.setJavaScriptEnabled(true);
    	settings.setSupportZoom(true);

    	settings.setGeolocationEnabled(true);
    	// Stores geolocation permission data under /data/data/ followed by the R.string.path
    	// resource.
    	settings.setGeolocationDatabasePath("/data/data/"+mContext.getString(R.string.path));

    	settings.setDomStorageEnabled(true);
    }
    
    /**
     * Only replaces the calling thread's StrictMode policy with one that permits everything; it
     * does not reload the page.
     */
    private void refresh() {
         StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
         StrictMode.setThreadPolicy(policy);
	}
    
    /**
     * Returns markup for a borderless iframe at full width and 95% height, with the given URL as
     * its src.
     */
    private String getHTML(String url){
    	return "<iframe class=\"youtube-player\" " +
    			"style=\"border: 0; width: 100%; height: 95%; " +
    			"padding:0px; margin:0px\" id=\"ytplayer\" " +
    			"type=\"text/html\" src=\""+url+"\" " +
    			"frameborder=\"0\">\n</iframe>\n";    		
    }
    /**
     * Works out a file name, then queues the download with the system DownloadManager, or on API
     * levels below 9 hands it to ADView.myDownloadFromUrl.
     */
    private void downloadNow(final String url, String userAgent, String contentDisposition, 
    		String mimetype, long contentLength) {
    	
    	MimeTypeMap myMime = MimeTypeMap.getSingleton();
    	
    	Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();
        // The Content-Disposition header wins over the URL's last path segment. For example,
        // 'attachment; filename="a.pdf"; size=5' gives '"a.pdf"; size=5' after the 9 characters of
        // "filename=", then '"a.pdf"' once cut at ';', then a.pdf with quotes removed.
        int index = contentDisposition.toLowerCase().lastIndexOf("filename=");
        if (index >= 0) {
            filename = contentDisposition.substring(index + 9);
            int j = filename.indexOf(";");
            if (j > 0) filename=(String)filename.subSequence(0, j);
            filename = filename.replace("\"", "").trim();
        }
        // File.getName keeps only the last path component, so a name holding directory separators
        // cannot change the target folder; when no name was found, URLUtil guesses one from the
        // URL and MIME type.
        filename = (filename == null) ? URLUtil.guessFileName(url, null, mimetype) : new File(filename).getName();
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        	
            // Takes the text after the last dot as the extension; a name with no dot gives
            // lastIndexOf -1 + 1 = 0, so the whole name is used.
            String extension = filename.substring((filename.lastIndexOf(".")+1),filename.length());
            // The MIME type is taken from the extension, not from the server's mimetype; an
            // unknown extension yields null.
            String type = myMime.getMimeTypeFromExtension(extension.toLowerCase());
        	DownloadManager.Request request = new DownloadManager.Request(uri);
        	request.setTitle(filename);
        	request.setDescription(url);
        	request.setMimeType(type);
        	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        	// Creates the public Downloads directory if it is missing before the request is
        	// queued.
        	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); path.mkdirs();
            toast.showToast(mContext.getString(R.string.download_start_mesg));
            dm.enqueue(request);           
        }else{
			ADView.myDownloadFromUrl(url,filename,mimetype,"Downloading..");
        }
        
    }
    
    public void onCreateWindow() {
    	myLog.d(TAG,"onCreateWindow");
    }

    public void onCloseWindow() {
    	myLog.d(TAG,"onCloseWindow");
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True while a full-screen custom view from the page is shown.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Link routing for popup WebViews. It returns true after launching an external intent, so the
     * caller stops loading, and false to let the popup load the URL itself.
     */
    private boolean extendCheckLink(WebView view,final String url){        
    	if (url.startsWith("tel:")) {
        	Intent intent = new Intent(
        		Intent.ACTION_VIEW,Uri.parse(url));
        	mContext.startActivity(intent);
        }else if(url.startsWith("mailto:")) {
            String sEmail = url.replace("mailto:", "");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ sEmail });
            intent.putExtra(Intent.EXTRA_SUBJECT, "제목");
            intent.putExtra(Intent.EXTRA_TEXT, "내용");
            mContext.startActivity( Intent.createChooser(intent, "이메일 전송") );
        }else if ( ((url != null) && (url.contains("facebook.com")||url.contains("twitter.com"))) || url.contains("app://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }else if((url != null) && (url.contains(getResources().getString(R.string.tag_newwindow)) ||
        			url.startsWith(getResources().getString(R.string.marketurl)) || url.contains("play.google.com"))) {
        	myLog.d(TAG,"New Browsing! "+ url);
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        } else if(url.contains(".m3u8")||url.contains(".mp4")||url.contains(".mp3")||
        		url.contains(".mpg")||url.contains(".mov")||url.contains(".wav")||url.contains(".m3u")) {
        	String cType = Common.getMimeType(url);
            myLog.d(TAG,"MimeType = " + cType);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(cType)) intent.setDataAndType(Uri.parse(url),  cType);
                mContext.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }            	     
        }else {
            myLog.d(TAG,"shouldOverrideUrlLoading! - ################# :"+url);
            return false;
        }
        return true;
    }
    
    /**
     * Opens the URL as a browsable ACTION_VIEW intent, tagged with this package's name as the
     * application id.
     */
    public void loadkakao(String url) {
	    Activity context = this.activity;
    	Log.d(TAG, "Enabling kakaotalk link! :"+url);
	    Intent kakaoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    kakaoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	    kakaoIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
	    context.startActivity(kakaoIntent);
    }
    
    /**
     * Main-view client that updates the URL bar and favicon, diverts non-web schemes to intents,
     * and reports load events on mHandler.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Falls back to the bundled favicon drawable when the page gives none.
        	if (favicon != null) Favicon.setImageBitmap(favicon);
        	else Favicon.setImageDrawable( mContext.getResources().getDrawable(R.drawable.favicon));
        	URLtext.setText(url);
        	// Below API 11 the override check is also run here, and loading stops when the URL is
        	// handled.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (shouldOverrideUrlLoading(view, url)) view.stopLoading();
        	}
        	if(mHandler != null) mHandler.sendEmptyMessage(1);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returns true only for schemes it has sent elsewhere (tel, mailto, kakaolink, intent);
         * http, https and any other scheme fall through to the default result.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        	boolean bHandled = false;
        	
            if(url.startsWith("tel:")) {
            	Intent intent = new Intent(
            		Intent.ACTION_VIEW,Uri.parse(url));
            	mContext.startActivity(intent);
            	bHandled = true;
            }else if(url.startsWith("mailto:")) {
                String sEmail = url.replace("mailto:", "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ sEmail });
                intent.putExtra(Intent.EXTRA_SUBJECT, "제목");
                intent.putExtra(Intent.EXTRA_TEXT, "내용");
                mContext.startActivity( Intent.createChooser(intent, "이메일 전송") );
                bHandled = true;
            }else if( ((url.startsWith("http://"))) || ((url.startsWith("https://"))) ) {
                // http(s) links are left to the WebView
            }else if(url.startsWith("kakaolink")) {
            	// A kakaolink URL counts as handled whether or not KakaoLink reports an available
            	// intent; without one, only a warning toast is shown.
            	if(KakaoLink.getLink(mContext.getApplicationContext()).isAvailableIntent()){
            		loadkakao(url);
            	}else{
            		Log.w(TAG, "KakaoTalk is not installed!");
                	toast.showToast("KakaoTalk is not installed!");
            	}
            	bHandled = true;
			}else if (url.startsWith("intent://")) {
	            try {
	                Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                // Clearing the component and selector means the page cannot name a specific
	                // component, so the system resolves the target from the action, data and the
	                // added BROWSABLE category.
	                intent.setComponent(null);
	                intent.setSelector(null);
					mContext.startActivity(intent); 
	            } catch (Exception e) { e.printStackTrace(); toast.showToast(e.toString()); }
				bHandled = true; 
			}
            
            // In the handled branch the base call's result is discarded and true is returned.
            if(!bHandled) return super.shouldOverrideUrlLoading(view, url);
			else {super.shouldOverrideUrlLoading(view, url); return bHandled;}
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(mHandler != null) mHandler.sendEmptyMessage(2);
            
            // Relaxes the UI thread's StrictMode policy after every page load.
            refresh();
            
            myLog.e(TAG,"onPageFinished..." + url );
        }
        
        @Override
		public void onReceivedSslError(  WebView view, SslErrorHandler handler, SslError error)  {
        	super.onReceivedSslError(view, handler, error);
            myLog.e(TAG,"onReceivedSslError..." + error );
            toast.showToast("SSL Loading error! "+error);
            // Every SSL error cancels the load after a toast, so pages with certificate errors are
            // never shown.
            handler.cancel();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	myLog.e(TAG,errorCode + " onReceivedError..." + description + " URL:" + failingUrl);
        	// Replaces the failed page with the bundled web_error.html asset and passes the error
        	// code to ADView.showError.
        	loadUrl("file:///android_asset/web_error.html");
        	ADView.showError(errorCode);
        }        
        
        @Override
		public void doUpdateVisitedHistory(WebView view, String url,boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			try {
				// The decoded result is not kept; only an UnsupportedEncodingException is logged.
				URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				myLog.e(TAG,"UnsupportedEncodingException: "+e.toString());
				e.printStackTrace();
			}
		
		}
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
	    @Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,	Message continueMsg) {
	    	super.onTooManyRedirects(view, cancelMsg, continueMsg);
	    	myLog.e(TAG,"onTooManyRedirects >>> " + continueMsg.toString());
	    }
    }

    private FrameLayout ad_top_navibar;

    /**
     * Chrome client that creates popup windows, manages full-screen custom views, supplies video
     * placeholders, drives the progress bar and asks about geolocation.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public boolean onCreateWindow(WebView webview, boolean dialog, boolean userGesture, Message resultMsg) {
        	myLog.d(TAG," -- onCreateWindow");
            WebView wv = new WebView(HTML5WebView.this.getContext());
            setWebViewOptions(wv);
            wv.setWebViewClient(new WebViewClient(){
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                	myLog.d(TAG,"onCreateWindow - onPageStarted url=" + url);
                    // Each page start in the popup goes through extendCheckLink first; a handled
                    // link stops the popup's load.
                    boolean bHandled = extendCheckLink(view, url );
                    if ( bHandled == false)  super.onPageStarted(view, url, favicon);
                    else view.stopLoading();
                    
                }
                public void onPageFinished(WebView view, String url) {
                	myLog.d(TAG,"onCreateWindow - onPageFinished url=" + url);
                    super.onPageFinished(view, url);
                }
            });
            webview.addView(wv);
                            
            ADView.WebViewArr.add(wv);
            
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(wv);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * The orientation-aware variant ignores requestedOrientation and uses the two-argument
         * path.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // The WebView is hidden before the check below, so it is hidden even when a second
            // request is rejected.
            HTML5WebView.this.setVisibility(View.GONE);

            // Only one custom view at a time: a second request is dismissed at once through its
            // own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            myLog.d(TAG,"======== onShowCustomView! - addView");
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            super.onShowCustomView(view,callback);

        }

        @Override
        public void onHideCustomView() {
            // Undoes onShowCustomView in reverse: removes and forgets the view, hides the
            // container, notifies the stored callback and shows the WebView again.
            if (mCustomView == null) return;        
            
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            HTML5WebView.this.setVisibility(View.VISIBLE);
            
            super.onHideCustomView();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded on first request and cached for later calls.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(
                        HTML5WebView.this.getResources(), R.drawable.default_video_poster);
            }
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            super.getVideoLoadingProgressView();
            // Inflated once and reused on later requests.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            ((Activity) mContext).setTitle(title);
            if(mHandler != null) mHandler.sendEmptyMessage(0);
        }
        
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            if(mHandler != null) mHandler.sendEmptyMessage(2);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The bar is visible while progress is below 100 and hidden at 100 or more.
            if ( newProgress < 100 ) progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
            if (newProgress >= 100) progressBar.setVisibility(View.GONE);
            
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }
        
        /**
         * Asks the user with a two-button dialog; either answer is passed to the callback with
         * retain=false, so it is not remembered.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	final CustomAlertDialog builder = new CustomAlertDialog(activity);
        	builder.setCustomAlertDialog(
        			mContext.getString(R.string.geolocation_mesg, origin),
        			new String[] { mContext.getString(R.string.btn_ok), mContext.getString(R.string.btn_cancel) },
        			new View.OnClickListener() { public void onClick(View v) {
        				builder.dismiss(); callback.invoke(origin, true, false); } },
        			new View.OnClickListener() { public void onClick(View v) {
        				builder.dismiss(); callback.invoke(origin, false, false); } });
        	builder.show();
        }
    }
    
    public interface OnScrollChangedCallback { public void onScroll(int dx, int dy); }
    
	CustomToast toast;
    private OnScrollChangedCallback mOnScrollChangedCallback;
    
    /**
     * Passes the current horizontal and vertical scroll offsets (not deltas) to the registered
     * callback, if one is set.
     */
    @Override protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t);
    }
    
    public OnScrollChangedCallback getOnScrollChangedCallback() { return mOnScrollChangedCallback; }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
    	mOnScrollChangedCallback = onScrollChangedCallback;
	}

	@Override public boolean pageUp(boolean top) {
		return super.pageUp(top);
	}

	@Override public boolean pageDown(boolean bottom) {
		return super.pageDown(bottom);
	}

	@Override protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * Back unwinds the newest popup first: it is removed, stopped, paused and dropped from
	 * ADView.WebViewArr. With no popups, it steps back through history only when no custom view is
	 * showing. All other cases return the default key result.
	 */
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        super.onKeyDown(keyCode, event);
        
        myLog.d(TAG, "-- onKeyDown");
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    		if(ADView.WebViewArr.size() > 0){
				int viewCount = ADView.WebViewArr.size() - 1;
        		removeView(ADView.WebViewArr.get(viewCount));
        		ADView.WebViewArr.get(viewCount).stopLoading();
        		ADView.WebViewArr.get(viewCount).onPause();
        		ADView.WebViewArr.remove(viewCount);
        		return true;
        	}else if (mCustomView == null && canGoBack()) {
        		goBack();
				return true;
            }
        }
        
        return super.onKeyDown(keyCode,event);
    }
	
}
