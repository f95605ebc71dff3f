/*
 * Shows a dimmed, dialog-style screen that shares a link, title, image and user-typed text to
 * Facebook. onCreate reads the four share values from the Intent extras into static fields and
 * builds the UI. It then hashes the app's signing certificate to choose the app id the
 * FacebookConnector is created with. The OK button goes through postMessage, which logs in first
 * when no session is valid, then postMessageInThread posts on a worker thread while a progress
 * dialog runs on the UI thread. Close, cancel, failed login, success and error all send message 0
 * to mHandler, which finishes the activity.
 */
package com.zalnevan.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;
import com.facebook.AppEventsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidFacebook extends Activity implements WeakRefHandler.IOnHandlerMessage {
	private static final String TAG = "AndroidFacebook";
    /**
     * Created when the activity object is built, so it posts to that thread's looper; the worker
     * thread uses it to show the success toast.
     */
    private final Handler mFacebookHandler = new Handler();
    private static final String FACEBOOK_PERMISSION = "publish_actions";
    private static String FACEBOOK_APPID; 	
    private static String FACEBOOK_APPID_TEST; 	
    /**
     * Base64 SHA key hash compared with the computed KeyHash in onCreate; a match selects the test
     * app id.
     */
    private final static String HASH = "OoG9jpaWPKk85TPyLlAad30qGRk=";
    private final static String HASH_TEST = "OoG9jpaWPKk85TPyLlAad30qGRk=";
    private String KeyHash = null;
    private FacebookConnector facebookConnector;
    
    private ProgressDialog mProgressDialog;
    Context mContext;
    CustomToast toast;
    
    private WeakRefHandler mHandler;
    /**
     * Static, so every instance sees the values from the latest onCreate; bodyText is replaced by
     * the typed text just before posting.
     */
    private static String urlText, title, imgUrl, bodyText;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with dimAmount 0.7 darkens whatever lies under this window, so the
        // screen reads as a dialog over the previous one.
        layout.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layout.dimAmount = 0.7f;
        getWindow().setAttributes(layout);
        
        setContentView(R.layout.share_facebook);
	    mContext = getApplicationContext();
	    toast = new CustomToast(mContext);
	    FACEBOOK_APPID = getResources().getString(R.string.facebook_app_id);
	    FACEBOOK_APPID_TEST = getResources().getString(R.string.facebook_test_app_id);
	    // getExtras() is used without a null check, so the starting Intent must carry extras; a
	    // missing key yields null.
	    urlText = this.getIntent().getExtras().getString("urltext");
	    title = this.getIntent().getExtras().getString("title");
	    bodyText = this.getIntent().getExtras().getString("bodytext");
	    imgUrl = this.getIntent().getExtras().getString("imgurl");
	    
        // Message 0 finishes the activity; any other code is ignored.
        mHandler = new WeakRefHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    finish();
                    break;
                default:
                    return;
                }
            }
        };
        // Runs after the extras are read because it shows urlText and starts the image download
        // from imgUrl.
        setUI();
	    
        try {
        	// get the facebook key hash of the signing certificate
            String packageName = mContext.getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            
            // Each signature is hashed and Base64-encoded in turn; with several signatures only
            // the last hash remains in KeyHash.
            for (Signature signature : info.signatures) { 
                MessageDigest md = MessageDigest.getInstance("SHA"); 
                md.update(signature.toByteArray()); 
                // trim() drops the line break that Base64.DEFAULT appends, so the text can equal
                // the HASH constant.
                KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                myLog.d(TAG, "KeyHash: " + KeyHash);	
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(); 
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(); 
        }	
	    
        // KeyHash stays null when the package lookup or the digest fails; then no connector is
        // created and only an error toast is shown.
        if (KeyHash != null) {
		    if (KeyHash.equals(HASH)) {
	        	myLog.i(TAG, "Test facebook sdk start!");
		    		
	        	facebookConnector = new FacebookConnector(FACEBOOK_APPID_TEST, this, getApplicationContext(), 
	        		new String[] {FACEBOOK_PERMISSION});
		    	
		    }else {
	        	myLog.i(TAG, "Original facebook sdk start!");
		   
	        	facebookConnector = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), 
	        		new String[] {FACEBOOK_PERMISSION});
		   
		    }
        }else {
        	toast.showToast("Package information resolving error!");
        }
	}
		
	private void setUI() {
        ImageButton mCloseBtn = (ImageButton) findViewById(R.id.facebook_closebtn);
        mCloseBtn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHandler.sendEmptyMessage(0);
                    }
                });
        
		Button btn = (Button) findViewById(R.id.facebook_bt_ok);
		btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        postMessage();
					}
				});

		Button btn_cancel = (Button) findViewById(R.id.facebook_bt_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 mHandler.sendEmptyMessage(0);
			}
		});
		
		
		TextView tv = (TextView) findViewById(R.id.facebook_desc_tv);
		// The literal text "null" is treated like an empty value and also hides the description
		// view.
		if (TextUtils.isEmpty(urlText) || "null".equals(urlText)) {
		    tv.setVisibility(View.GONE);
		}
		else {
		    tv.setText(urlText);
		}
		
		myLog.d(TAG, "imgUrl=" + imgUrl);
		
		try{
			ImageView imageView = (ImageView)findViewById(R.id.facebook_source_iv);
			
			// The download runs in an AsyncTask; the bitmap, or null on failure, is set on the
			// view in onPostExecute on the UI thread.
			new DownloadImageTask(imageView).execute(imgUrl);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Passes the login result to the Facebook object so the session started by
		// facebookConnector.login() can complete.
		facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Reports an app activation to Facebook app events each time this screen comes to the
        // front.
        AppEventsLogger.activateApp(this);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    }

    public void postMessage() {
        // With a valid session the post starts at once; otherwise a listener is registered so a
        // successful login triggers the post and a failed one closes the screen.
        if (facebookConnector.getFacebook().isSessionValid()) {
        	postMessageInThread();
        	
        } else {
            SessionEvents.AuthListener listener =
            	new SessionEvents.AuthListener() {
                @Override
                public void onAuthSucceed() {
                	postMessageInThread();
                }

                @Override
                public void onAuthFail(String error) {
                	mHandler.sendEmptyMessage(0);
                }
            };
            // Registered before login() is called so it is in place when the login result arrives.
            SessionEvents.addAuthListener(listener);
            facebookConnector.login();
        }
    }

    private void postMessageInThread() {
        // The typed text is read here, on the calling thread, before the worker starts, since
        // views may only be touched from the UI thread.
        EditText edit = (EditText) findViewById(R.id.facebook_text);
        bodyText = edit.getText().toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                	// Runs on the worker thread, so the progress methods queue their dialog work
                	// on the UI thread instead of touching it directly.
                	startCircleProgress();
                	
                    // Blocks this worker thread until the post completes; any exception skips the
                    // success toast and lands in the catch below.
                    facebookConnector.postMessageOnWall(urlText, title, bodyText, imgUrl);
                    mFacebookHandler.post(mUpdateFacebookNotification);
                    
                    stopCircleProgress();
                    
                    mHandler.sendEmptyMessage(0);
                    
                } catch (Exception ex) {
                    myLog.e(TAG, "Error sending msg: " + ex);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            toast.showToast("Facebook update failed !");
                        }
                    });
                    stopCircleProgress();
                    mHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    private void clearCredentials() {
        try {
            facebookConnector.getFacebook().logout(getApplicationContext());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final Runnable mUpdateFacebookNotification = new Runnable() {
        @Override
        public void run() {
            toast.showToast("Facebook updated !");
        }
    };
    
	public void handleMessage(Message msg) {
		
	}

	public void startCircleProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A new dialog is built on each call and kept in mProgressDialog so
					// stopCircleProgress can dismiss it.
					mProgressDialog = new ProgressDialog(AndroidFacebook.this);
					mProgressDialog.show();
					mProgressDialog.setContentView(R.layout.custom_progressdialog_process);
					
					TextView desc = (TextView) mProgressDialog.findViewById(R.id.cpp_progress_message);
					desc.setText(mContext.getResources().getString(R.string.posting));
					
					// Cancelable, so the user can dismiss the dialog with back while the post is
					// still running.
					mProgressDialog.setCancelable(true);
					
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				
			}
		});
		
	}
	
	public void stopCircleProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The checks leave a dialog that was never created, or is already closed,
					// alone.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	
	/**
	 * Loads a bitmap from a URL off the UI thread and sets it on the ImageView given to the
	 * constructor.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		  ImageView bmImage;

		  public DownloadImageTask(ImageView bmImage) {
		      this.bmImage = bmImage;
		  }

		  protected Bitmap doInBackground(String... urls) {
		      String urldisplay = urls[0];
		      Bitmap mIcon11 = null;
		      // Any failure, such as a bad or null URL or a network error, is logged and leaves
		      // the result null, which clears the image.
		      try {
		        InputStream in = new URL(urldisplay).openStream();
		        mIcon11 = BitmapFactory.decodeStream(in);
		        in.close();
		      } catch (Exception e) {
		          e.printStackTrace();
		      }
		      return mIcon11;
		  }

		  protected void onPostExecute(Bitmap result) {
		      bmImage.setImageBitmap(result);
		  }
		}
}
