/*
 * Builds a share dialog whose grid lists the installed share target apps and, on a tap,
 * screenshots a target view and hands the chosen text, link and image to that app. The caller
 * constructs it, calls init with a Handler and token, calls setShare with the data map, then
 * creates and shows it. A tap flows from the grid adapter through dynamicShare, which captures the
 * image and applies the checkbox choices, into shareContents, which dispatches by the app's index
 * in shareAppPkgName. Progress goes back to the caller as Handler messages whose code depends on
 * the shared isShare flag.
 */
package com.zalnevan.widget;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.R;
import com.zalnevan.band.NaverBand;
import com.zalnevan.facebook.AndroidFacebook;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog builder that carries its inflated share layout and keeps the AlertDialog it creates, so
 * it can dismiss itself and report to the caller's Handler.
 */
public class ShareDialog extends AlertDialog.Builder {
	final String TAG = "ShareDialog";
	
	Application application;
	Context mContext;
	ShareDialog shareDialog;
	private FrameLayout shareView;
	
	/**
	 * Each index equals one SHARE_*_PKG constant, so slots 0 to 5 stay blank and are skipped by
	 * lookups and the grid. The "email" entry is a placeholder that init replaces with a resolved
	 * mail app package.
	 */
	public String[] shareAppPkgName = {
		"",
		"",
		"",
		"",
		"",
		"",
		"com.nhn.android.band",
		"com.facebook.katana",
		"com.kakao.story",
		"com.kakao.talk",
		"jp.naver.line.android",
		"com.pinterest",
		"com.instagram.android",
		"com.twitter.android",
		"org.telegram.messenger",
		"com.facebook.orca",
		"email",
	};	
	/**
	 * Indexes into shareAppPkgName; shareContents and share switch on these values.
	 */
	public static final int SHARE_BAND_PKG = 6;
	public static final int SHARE_FACEBOOK_PKG = 7;
	public static final int SHARE_KSTORY_PKG = 8;
	public static final int SHARE_KTALK_PKG = 9;
	public static final int SHARE_LINE_PKG = 10;
	public static final int SHARE_PINTEREST_PKG = 11;
	public static final int SHARE_INSTAGRAM_PKG = 12;
	public static final int SHARE_TWITTER_PKG = 13;
	public static final int SHARE_TELEGRAM_PKG = 14;
	public static final int SHARE_FBMESSENGER_PKG = 15;
    public static final int SHARE_EMAIL_PKG		 = 16;

	/**
	 * Message.what codes sent to the caller's Handler: RESET when the dialog closes without a
	 * share, FINISH after a share was chosen, and EXEC or EXEC_FINISH when share() delivers its
	 * intent list in msg.obj.
	 */
	public static final int SHARE_DIALOG_FINISH = 0;
	public static final int SHARE_DIALOG_EXEC = 1;
	public static final int SHARE_DIALOG_RESET = 2;
	public static final int SHARE_DIALOG_EXEC_FINISH = 3;
	
	/**
	 * Rebuilt by each sendKakaoTalk call and passed to KakaoLinkService with the feed template.
	 */
	private ResponseCallback<KakaoLinkResponse> callback;
	private Map<String, String> serverCallbackArgs;	
	
	/**
	 * When true, the title, body and link are left out and only the image is shared by most
	 * targets.
	 */
	private boolean isEmoticon = false;
	
	/**
	 * Keys that setShare reads from the caller's map; "view" and "offset" go to fields, the rest
	 * into shareData.
	 */
	public static String[] getItem = {
									"title",
									"bodytext",
									"link",
									"view",
									"offset",
									};

	private HashMap<String, Object> shareData;
	private AlertDialog alert;
	
	/**
	 * Set once a target is tapped, so myDismiss reports FINISH instead of RESET and share() sends
	 * EXEC_FINISH instead of EXEC.
	 */
	private boolean isShare = false;
	
	CustomToast toast;
	
	/**
	 * Uses the application context throughout, which is why every activity start in this class
	 * adds FLAG_ACTIVITY_NEW_TASK, as the platform requires for starts from a non-Activity
	 * context.
	 */
	public ShareDialog(Application _app) {
	    super(_app.getApplicationContext()); 

	    application = _app;
	    mContext = _app.getApplicationContext();
	    
	    toast = new CustomToast(mContext);
	    
	    LayoutInflater inflater = (LayoutInflater) application.getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
	    shareView = (FrameLayout)inflater.inflate(R.layout.share_dialog, null);
	    shareView.setBackgroundResource(R.drawable.trans_space);
	    setView(shareView);
	}	

	
	@Override
	public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		return super.setOnCancelListener(onCancelListener);
	}
	
	/**
	 * The FINISH or RESET message is posted when the listener is registered, using isShare at that
	 * moment, and only if init has already supplied a Handler.
	 */
	@Override
	public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		if(handler!=null) {
			Message msg = new Message();
			msg.what = isShare?SHARE_DIALOG_FINISH:SHARE_DIALOG_RESET;
			this.handler.sendMessage(msg);
		}
		
		return super.setOnDismissListener(onDismissListener);
	}
	
	@Override
	public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		return super.setOnKeyListener(onKeyListener);
	}
	
	Handler handler;
	private IBinder token;
	/**
	 * Must run before the dialog is shown: myDismiss and share() send to the handler set here. The
	 * email slot is resolved before setUI so the grid adapter sees the real package.
	 */
	public void init(Handler _handler, IBinder _token) {

		shareDialog = this;
		token = _token;
		handler = _handler;

		for(int i=0;i<shareAppPkgName.length;i++) {
			if(!TextUtils.isEmpty(shareAppPkgName[i])) {
				// If no mail app matches, the slot becomes empty and the grid and getApplicationID
				// skip it.
				if("email".equals(shareAppPkgName[i])) {
					shareAppPkgName[i] = getDefaultEmailPkg();
				}
			}
		}
		
		
		setUI();
	}
	
	/**
	 * shareData is replaced even when data is null, so old values never carry over; with null
	 * data, targetView and mOffset keep their previous values.
	 */
	public void setShare(HashMap<String, Object> data) {
		shareData = new HashMap<String, Object>();
		
		if(data==null)
			return;
		
		for(String key:getItem) {
			if("offset".equals(key)) {
				// The map must hold an Integer under "offset"; a missing value fails when unboxed
				// into the int field.
				mOffset = (Integer)data.get(key);
			}
			else if("view".equals(key)) {
				targetView = (View)data.get(key);
			}
			else {
				shareData.put(key, data.get(key));
			}
		}

	}
	
	int mOffset=0;
	private View targetView;
	
	/**
	 * Requires create() to have run so alert is set; the message is sent before dismissing so the
	 * caller hears of it even if dismissal listeners follow.
	 */
	private void myDismiss() {
		if(handler!=null) {
			Message msg = new Message();
			msg.what = isShare?SHARE_DIALOG_FINISH:SHARE_DIALOG_RESET;
			handler.sendMessage(msg);
		}
		alert.dismiss();
	} 	
	
	/**
	 * Keeps the created dialog so myDismiss can close it later.
	 */
	@Override
	public AlertDialog create() {
		alert = super.create();
		return alert;
	}	
	
	private void setUI() {

		final GridView grid = (GridView)shareView.findViewById(R.id.share_box); 
		// The adapter is attached only once, so calling init again does not rescan installed apps.
		if(grid!=null) {
			if(grid.getAdapter()==null)
				grid.setAdapter(new shareIconGridAdapter());
		}

		ImageView mClose = (ImageView)shareView.findViewById(R.id.share_close);
		mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(shareDialog!=null) {
					myDismiss();
				}
			}
		});
	}

	public void setEmoticon(boolean isEmo) {
		isEmoticon = isEmo;
	}
	
	/**
	 * Returns the app's label, or "unknown" when the package is not installed.
	 */
	public String getNameFromPackageName(Context context, String packageName)	 {
	    final PackageManager pm = context.getPackageManager();
	    ApplicationInfo ai;
	    String applicationName;
	    
	    try {
	    	ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	    	applicationName = (String)pm.getApplicationLabel(ai);
	    } catch(final PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    	applicationName = "unknown";
	    }
	    
	    return applicationName;
	}	

	/**
	 * Returns null for a package that is not installed; the grid adapter hides items with no icon.
	 */
	public Drawable getIconfromPackageName(Context context, String packageName)	 {
	    final PackageManager pm = context.getPackageManager();
	    Drawable applicationIcon = null;  

	    try {
	    	applicationIcon = pm.getApplicationIcon(packageName);
	    	
	    } catch (final PackageManager.NameNotFoundException e) {
	        e.printStackTrace();  
	        applicationIcon = null;
	    }

	    return applicationIcon;
	}
	
	/**
	 * Maps a package name to its SHARE_*_PKG index, for example "com.kakao.talk" gives 9; blank
	 * slots never match, and an empty or unknown name gives -1.
	 */
	public int getApplicationID(String pkgName) {
		int ret = -1;
		
		if(TextUtils.isEmpty(pkgName))
			return ret;
		
		for(int i=0;i<shareAppPkgName.length;i++) {
			if(pkgName.equals(shareAppPkgName[i]) && !"".equals(shareAppPkgName[i])) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	private static MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();
	public String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        type = sMimeTypeMap.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	/**
	 * Dispatches one share by target index: some targets get their own activity or URI scheme
	 * here, others go through share(). Each uninstalled target sends the user to the store listing
	 * instead.
	 */
	private void shareContents(String pkgname, String _title, String _bodytext, String _link, String shootImageUrl, String imgFsName, int w, int h) {
		
		String title, bodytext;
		
		String packageName = null;
		
		packageName = pkgname;
		
		int id = getApplicationID(packageName);
		
		
		String fileMimeType = getMimeType(shootImageUrl);
		
		myLog.d(TAG, "--- shareContents : shootImageUrl("+shootImageUrl+")");
		
		// The title carries a trailing newline, so later checks on title test this suffixed value,
		// not _title.
		if(!TextUtils.isEmpty(_title)) {
			title = _title+"\n";
		}
		else {
			title = "";
		}
		
		if(!TextUtils.isEmpty(_bodytext)) {
			bodytext = _bodytext;
		}
		else {
			bodytext = "";
		}

		// An index with no case, such as SHARE_PINTEREST_PKG or -1, does nothing.
		switch(id) {
			case SHARE_BAND_PKG:
				try { 
					if(appInstalled(shareAppPkgName[id])){

						Intent intent = new Intent(mContext, NaverBand.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// With isEmoticon set, only the image extra is passed on.
						if(!isEmoticon) {
							intent.putExtra("linkButtonText", _link);
							intent.putExtra("subTitle", _title);
							intent.putExtra("body", _bodytext);
						}
						if(!TextUtils.isEmpty(shootImageUrl)) {
							intent.putExtra("imageUrl", shootImageUrl);
						}
						
						mContext.startActivity(intent);					
				
					} else {
						shareAppDl(shareAppPkgName[id]);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			case SHARE_FACEBOOK_PKG:
				try { 
					if(appInstalled(shareAppPkgName[id])){

						Intent intent = new Intent(mContext, AndroidFacebook.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(!isEmoticon) {
							intent.putExtra("urltext", _link);
							intent.putExtra("title", _title);
							intent.putExtra("bodytext", _bodytext);
						}
						if(!TextUtils.isEmpty(shootImageUrl)) {						
							intent.putExtra("imgurl", shootImageUrl);
						}
						
						mContext.startActivity(intent);					
				
					} else {
						shareAppDl(shareAppPkgName[id]);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case SHARE_KSTORY_PKG:
				// Unlike appInstalled, this check also requires the app to be enabled.
				if(isPackageInstalled(mContext, shareAppPkgName[id])) { 
					String url = "", api_version = "1.0", app_version = "1.0";
					String appid = mContext.getPackageName();
					
					// title is empty exactly when _title was empty, so an emoticon share or a
					// missing title falls back to the app name.
					if(isEmoticon || TextUtils.isEmpty(title)) {
						_title = mContext.getResources().getString(R.string.app_name);
					}
					
					// For a normal share with a title, the link is appended to the body on a new
					// line.
					if(!isEmoticon && !TextUtils.isEmpty(title)) {
						bodytext = _bodytext+"\n"+_link;
					}
					
					try {
						myLog.d(TAG, "-- kakaostory uri: ");
						// Only desc is URL-encoded here; title and image URL are inserted as they
						// are.
						String urlInfo = "{title:'" + _title + "',desc:'" + URLEncoder.encode(bodytext, "UTF-8") + "',imageurl:['" + shootImageUrl + "']}";
						url = String.format("storylink://posting?post=%s&appid=%s&appver=%s&apiver=%s&appname=%s&urlinfo=%s", URLEncoder.encode(bodytext, "UTF-8"), appid, app_version, api_version, mContext.getResources().getString(R.string.app_name), urlInfo);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// If encoding threw, url is still the empty string when it is parsed and
					// started.
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(it);
				} else {
					shareAppDl(shareAppPkgName[id]);
				}
				break;
				
			case SHARE_KTALK_PKG:
				// This target uses the KakaoLink feed template rather than an ACTION_SEND intent.
				if(appInstalled(shareAppPkgName[id])) {
					
					sendKakaoTalk(_link, title, bodytext, shootImageUrl, w, h);
				} else 
					shareAppDl(shareAppPkgName[id]);
				break;
				
			case SHARE_LINE_PKG:
				if(appInstalled(shareAppPkgName[id])) 
				{
					String link_s = null;
					
					if(!TextUtils.isEmpty(_link))
						try {
							// A WebView link was already URL-encoded in dynamicShare, so it is not
							// encoded a second time.
							link_s = targetView instanceof WebView ? _link : URLEncoder.encode(_link, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					
					StringBuffer buf = new StringBuffer("");
					
					// Pieces are joined with URL-encoded separators, for example title "A", body
					// "B", link "L" give "A%20%0D%0AB%0D%0AL".
					buf.append(!TextUtils.isEmpty(_title)?_title+"%20":"");
					buf.append(!TextUtils.isEmpty(_bodytext)?(buf.length()>0?"%0D%0A"+_bodytext:_bodytext):"");
					buf.append(!TextUtils.isEmpty(link_s)?(buf.length()>0?"%0D%0A"+link_s:link_s):"");

						// Emoticon or image-only goes out as an image, text-only as text; when
						// both exist, and also when neither does, the user is asked which to send.
						if(isEmoticon || (buf.length()==0 && !TextUtils.isEmpty(shootImageUrl))) {
							sendImageToLine(shootImageUrl);
						} else {
							if(buf.length()>0 && TextUtils.isEmpty(shootImageUrl)) {
								sendTextToLine(buf.toString());
							} else {
								choiceShareObject(buf.toString(), shootImageUrl);
							}
						}
					} else {
						shareAppDl(shareAppPkgName[id]);
					}
				
				break;
				
			case SHARE_FBMESSENGER_PKG:
				if(appInstalled(shareAppPkgName[id]))
					share(id, title, bodytext, _link, shootImageUrl, fileMimeType);
				else 
					shareAppDl(shareAppPkgName[id]);
				
				break;
				
			case SHARE_EMAIL_PKG:
				if(appInstalled(shareAppPkgName[id])) { 
					// Marking the share before myDismiss makes the posted message FINISH rather
					// than RESET.
					setIsShare();
					myDismiss();
					
					// Here the subject carries the body text and the text carries the suffixed
					// title plus the link.
					Intent mail = new Intent(Intent.ACTION_SENDTO);
	                mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                mail.setType("application/image");
					mail.setData(Uri.parse("mailto:"));
					if(!isEmoticon) {
						mail.putExtra(Intent.EXTRA_SUBJECT, _bodytext);
						mail.putExtra(Intent.EXTRA_TEXT, title+(TextUtils.isEmpty(_link)?"":_link));
					}
				    if(!TextUtils.isEmpty(shootImageUrl)) {                            
					    Uri stream = Uri.parse(shootImageUrl);    
					    mail.putExtra(android.content.Intent.EXTRA_STREAM,stream);                      
				    }                                                                                 
				    mContext.startActivity(mail);    
				    
				} else
				{
					shareAppDl(shareAppPkgName[id]);
				}
				
				break;
				
			case SHARE_TELEGRAM_PKG:
				if(appInstalled(shareAppPkgName[id])) 
					share(id, title, bodytext, _link, shootImageUrl, fileMimeType);
				else 
					shareAppDl(shareAppPkgName[id]);
				
				break;
				
			case SHARE_TWITTER_PKG:
				if(appInstalled(shareAppPkgName[id])) 
					share(id, title, bodytext, _link, shootImageUrl, fileMimeType);
				else 
					shareAppDl(shareAppPkgName[id]);
					
				break;
				
			case SHARE_INSTAGRAM_PKG:
				if(appInstalled(shareAppPkgName[id])) 
					share(id, title, bodytext, _link, shootImageUrl, fileMimeType);
				else 
					shareAppDl(shareAppPkgName[id]);
				
				break;
		}
	}
	
	
	/**
	 * Opens the store listing for the package so the user can install it.
	 */
	private void shareAppDl(String pkg) {
		Uri url = Uri.parse("market://details?id="+pkg);
		Intent it = new Intent(Intent.ACTION_VIEW, url);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(it);
	}	
	
	/**
	 * Installed means the package manager knows the package; disabled apps still count.
	 */
	private boolean appInstalled(String uri) {
	  PackageManager pm = mContext.getPackageManager();
	  boolean app_installed = false;
	  try {
	     pm.getPackageInfo(uri, 0 );
	     app_installed = true;
	  }
	  catch ( PackageManager.NameNotFoundException e ) {
	     app_installed = false;
	  }
	  return app_installed ;
	}	
	
	/**
	 * Returns true only for an installed and enabled app; lookup failure gives false.
	 */
	private boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager(); 
		ApplicationInfo info;
		
		try {
			info = pm.getApplicationInfo(packagename, 0);
			return info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return false;
	}
	
	/**
	 * The caller passes text that is already percent-encoded, since it is appended to the URI as
	 * is; a parse or start failure returns false.
	 */
	private boolean sendTextToLine(String text) {
		boolean ret = true;
		
		try {
		    Intent temp = Intent.parseUri("line://msg/text/"+text, Intent.URI_INTENT_SCHEME);
		    temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(temp);
		} catch (Exception e) {
		    e.printStackTrace();
		    ret = false;
		}   
		
		return ret;
	}
	
	/**
	 * The image URI is appended unencoded to the scheme; failures return false instead of
	 * throwing.
	 */
	private boolean sendImageToLine(String fileUri) {
		boolean ret = true;
		
		try {
		    Intent temp = Intent.parseUri("line://msg/image/"+fileUri, Intent.URI_INTENT_SCHEME);
		    temp.setAction(Intent.ACTION_VIEW);
		    temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(temp);
		} catch (Exception e) {
		    e.printStackTrace();
		    ret = false;
		}   
		
		return ret;
	}
	
	 /**
	  * Sets up the result callback and server arguments, then sends the feed; results are reported
	  * only as a toast.
	  */
	 private void sendKakaoTalk(String url, String title, String bodytext, String image, int w, int h) {
		 
		 callback = new ResponseCallback<KakaoLinkResponse>() {
	            @Override
	            public void onFailure(ErrorResult errorResult) {
	                myLog.e(TAG, "*** onFailure: " + errorResult.getErrorMessage());
	                Toast.makeText(mContext, errorResult.getErrorMessage(), Toast.LENGTH_LONG).show();
	            }

	            @Override
	            public void onSuccess(KakaoLinkResponse result) {		            	
	                myLog.e(TAG, "*** onSuccess: Successfully sent KakaoLink v2 message.");
	                
	                Toast.makeText(mContext, "Successfully sent KakaoLink v2 message.", Toast.LENGTH_LONG).show();
	            }
	        };
		
	        serverCallbackArgs = new HashMap<String, String>();
	        serverCallbackArgs.put("user_id", "1234");
	        serverCallbackArgs.put("title", title);
	        
	        sendDefaultFeedTemplate(url, title, bodytext, image, w, h);
	}
	 

	 
	 private void sendTextToKaKao(final String message) {
		 Intent intent = new Intent();
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setAction(Intent.ACTION_SEND);
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		    intent.setType("text/plain");

		    intent.setPackage("com.kakao.talk");

		    // The chooser wrapper is the intent actually started, so it is the one that needs
		    // FLAG_ACTIVITY_NEW_TASK.
		    mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.text_share_intent_chooser))
		    								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	 }
	 
	 private void sendImageToKaKao(final String imgUrl) {
		 Intent mKakaoTalkShare = new Intent();


		     mKakaoTalkShare.setAction(Intent.ACTION_SEND);
		     mKakaoTalkShare.setType("image/png");
		     mKakaoTalkShare.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));        
		     mKakaoTalkShare.setPackage("com.kakao.talk");

		     mContext.startActivity(Intent.createChooser(mKakaoTalkShare, mContext.getResources().getString(R.string.text_share_intent_chooser))
		    		 									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	 }
	 
	 /**
	  * A null array sends an empty stream list rather than failing.
	  */
	 private void sendMultipleImagesToKaKao(String[] imageUtls) {
		 Intent mKakaoTalkShare = new Intent();


		     mKakaoTalkShare.setAction(Intent.ACTION_SEND_MULTIPLE);
		     mKakaoTalkShare.setType("image/png");

		     ArrayList<Uri> imageUris = new ArrayList<Uri>();

		     if(imageUtls != null){
		          for(String path : imageUtls){
		                imageUris.add(Uri.parse(path));
		         }
		    }
		     mKakaoTalkShare.setPackage("com.kakao.talk");
		     mKakaoTalkShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);             
		     mContext.startActivity(Intent.createChooser(mKakaoTalkShare, mContext.getResources().getString(R.string.text_share_intent_chooser))
		    		 												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	 }
	 
	/**
	 * The content link and first button open the image; the second opens the share_url page with
	 * the link appended unencoded, for example base "S" and link "L" give "S/openUrl.php?url=L".
	 */
	private void sendDefaultFeedTemplate(String url, String title, String bodytext, String image, int w, int h) {
		 myLog.e(TAG, "*** urlText: " + url);
		 myLog.e(TAG, "*** title: " + title);
		 myLog.e(TAG, "*** bodyText: " + bodytext);
		 myLog.e(TAG, "*** imgUrl: " + image);
		 
		 String url_adding = String.format("%s/openUrl.php?url=%s", mContext.getResources().getString(R.string.share_url), url);

	        FeedTemplate params = FeedTemplate
	                .newBuilder(ContentObject.newBuilder(title,
	                		image,
	                        LinkObject.newBuilder()
	                                .setWebUrl(image)
	                                .setMobileWebUrl(image)
	                                .build())
	                	 .setDescrption(bodytext)
	                        .build())
	                   .addButton(new ButtonObject("이미지 보기", LinkObject.newBuilder()
	                        .setWebUrl(image)
	                        .setMobileWebUrl(image)
	                        .build()))
	                   .addButton(new ButtonObject("자세히 보기", LinkObject.newBuilder()
	                        .setWebUrl(url_adding)
	                        .setMobileWebUrl(url_adding)
	                        .build()))
	                        
	                .build();

	        KakaoLinkService.getInstance().sendDefault(mContext, params, serverCallbackArgs, callback);
	    }
	 
	 /**
	  * Asks whether to send the text or the image to the SHARE_LINE_PKG app; the positive button
	  * sends text, the negative sends the image, and Back just closes the box.
	  */
	 private void choiceShareObject(final String text, final String imgPath) {
			final CustomAlertDialogBuilder mesgBox = new CustomAlertDialogBuilder(application);
			mesgBox.setTitle(mContext.getResources().getString(R.string.share_object_title));
			mesgBox.setMessage(mContext.getResources().getString(R.string.share_object_message));
			mesgBox.setCancelable(false);
			mesgBox.setPositiveButton(mContext.getResources().getString(R.string.share_object_item1), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mesgBox!=null)
				    	mesgBox.dismiss();
					sendTextToLine(text);
					
				}
			});
			
			mesgBox.setNegativeButton(mContext.getResources().getString(R.string.share_object_item2), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mesgBox!=null)
						mesgBox.dismiss();
					sendImageToLine(imgPath);
				}
			});  
			
			mesgBox.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch(keyCode){
					case KeyEvent.KEYCODE_BACK:
						dialog.dismiss();
						break;
					}
					
					// Returning false leaves the key event to normal handling after the dismiss.
					return false;
				}
			});
			mesgBox.setCancelable(false);
			mesgBox.create();
			mesgBox.show();
	}
	 
	/**
	 * Builds one ACTION_SEND intent for the target and hands it, inside a list, to the caller's
	 * Handler to start, or shows an alert when nothing can be shared. fsName must be a local file
	 * path, because it is wrapped with Uri.fromFile.
	 */
	private void share(int pkgIdx, String _title, String _bodytext, String _link, String fsName, String fileMimeType) {
		Intent intent;
  		List<Intent> targetShareIntents = new ArrayList<Intent>();						       		

		PackageManager pm = mContext.getPackageManager();
		// A package with no launchable activity is treated as missing: a toast appears and the
		// store listing opens.
		Intent mIntent = pm.getLaunchIntentForPackage(shareAppPkgName[pkgIdx]);
		if (mIntent == null) {
			toast.showToast("Could not be found Application for "+shareAppPkgName[pkgIdx]);
			shareAppDl(shareAppPkgName[pkgIdx]);
			return;
		}
		
		try {
			// Undoes the encoding dynamicShare applied to WebView links so the recipient gets a
			// readable URL.
			_link=URLDecoder.decode(_link, com.zalnevan.Common.ENCODING);	   			
		} catch(Exception e) { e.printStackTrace(); }

		intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// This local, not the field, records whether the intent carries any content; the field
		// still chooses the message code below.
		boolean isShare = false;

		// Body and link are joined by a newline: body "B" and link "L" give "B\nL", and a link
		// alone gives "L".
		StringBuffer allstring = new StringBuffer("");
		if(!TextUtils.isEmpty(_bodytext))
			allstring.append(_bodytext);
		if(!TextUtils.isEmpty(_link) && allstring.length()>0)
			allstring.append("\n"+_link);
		else if(!TextUtils.isEmpty(_link))
			allstring.append(_link);			

		switch(pkgIdx) {
		
		case SHARE_TWITTER_PKG:
			myLog.d(TAG, "-- share : TWITTER : "+shareAppPkgName[pkgIdx]+":"+fsName);
			isShare = false;
			intent.setType("*/*");
			intent.setPackage(shareAppPkgName[pkgIdx]);
			if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
			} 
			if(!isEmoticon && allstring.length() > 0) {
				intent.putExtra(Intent.EXTRA_TEXT, allstring.toString());
				isShare = true;
			}

			targetShareIntents.add(intent);
		   
			if(!isShare)
				alert("You have nothing to share.", true);
			
			break;
		// An image is mandatory here; without one the intent is never added and only the alert is
		// shown.
		case SHARE_INSTAGRAM_PKG:
			myLog.d(TAG, "-- share : INSTAGRAM : "+shareAppPkgName[pkgIdx]);				
			isShare = false;
			
		    intent.setType("image/*");
		    intent.setPackage(shareAppPkgName[pkgIdx]);
	    	if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
				targetShareIntents.add(intent);
			} else {
				alert("An image is required.", true);
			}
	    	
			
			break;

		case SHARE_FBMESSENGER_PKG:
			isShare = false;
			intent.setType("image/*");
			intent.setPackage(shareAppPkgName[pkgIdx]);
			
			if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
			} 
			if(!isEmoticon && allstring.length() > 0) {
				intent.putExtra(Intent.EXTRA_TEXT, allstring.toString());
				isShare = true;
			}

			targetShareIntents.add(intent);
		   
			if(!isShare)
				alert("You have nothing to share.", true);
			break;
			
		case SHARE_TELEGRAM_PKG:
			isShare = false;
			intent.setType("image/*");
			intent.setPackage(shareAppPkgName[pkgIdx]);
			
			if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
			} 
			if(!isEmoticon && allstring.length() > 0) {
				intent.putExtra(Intent.EXTRA_TEXT, allstring.toString());
				isShare = true;
			}

			targetShareIntents.add(intent);
		   
			if(!isShare)
				alert("You have nothing to share.", true);
			break;
			
		// Text and subject are attached only outside emoticon mode, while the image stream is
		// attached in either mode.
		case SHARE_KTALK_PKG:			
			isShare = false;
			intent.setType("image/*");
			intent.setPackage(shareAppPkgName[pkgIdx]);

			if(!isEmoticon) {
				if(allstring.length() > 0) {			
					intent.putExtra(Intent.EXTRA_TEXT, allstring.toString());
					isShare = true;
				}
				if(!TextUtils.isEmpty(_title)) {
					intent.putExtra(Intent.EXTRA_SUBJECT, _title);
					isShare = true;
				}
			}
			
			if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
			} 
			
			targetShareIntents.add(intent);
		    
			if(!isShare)
				alert("You have nothing to share.", true);
		   
			break;
			
		// The subject is always set, even when the title is null; only the stream or text marks
		// the intent as having content.
		case SHARE_EMAIL_PKG:
			intent.setType("message/rfc822");


			intent.setData(Uri.parse("mailto:"));
			intent.setPackage(shareAppPkgName[pkgIdx]);


			isShare = false;

			intent.putExtra(Intent.EXTRA_SUBJECT, _title);


			if(!TextUtils.isEmpty(fsName)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fsName)));
				isShare = true;
			}

			if(!isEmoticon && allstring.length() > 0) {
				intent.putExtra(Intent.EXTRA_TEXT, allstring.toString());
				isShare = true;
			}

			targetShareIntents.add(intent);

			if(!isShare)
				alert("You have nothing to share.", true);

			break;			
		}
		
		// The caller's Handler is expected to start the intents in msg.obj; init must have set
		// handler or this send fails.
		if(isShare) {
			Message msg = new Message();
			msg.obj = targetShareIntents;
			msg.what = this.isShare?ShareDialog.SHARE_DIALOG_EXEC_FINISH:ShareDialog.SHARE_DIALOG_EXEC;
			handler.sendMessage(msg);
		} else {
			// When nothing was shared, the store is opened only if the app turns out not to be
			// installed.
			if(!TextUtils.isEmpty(shareAppPkgName[pkgIdx]) && !appInstalled(shareAppPkgName[pkgIdx])) {
			    toast.showToast("Can't find Application");	
				shareAppDl(shareAppPkgName[pkgIdx]);
			}
		}  
		
	}	
	/**
	 * Captures the view and uploads it via ViewShoot under a device-derived name; the returned map
	 * supplies the url, file, width and height keys.
	 */
	private HashMap<Object, String> getScreenShotServer(View view) {
		String fileName = com.zalnevan.Common.getDevice(mContext);
		
		ViewShoot vshoot = new ViewShoot(mContext);
		HashMap<Object, String> result = vshoot.shootAndUpload(fileName, view);
		
		return result;
	}
	
	/**
	 * Saves a PNG of the view under a millisecond timestamp name, such as storage/12345.png, and
	 * returns its url, file path and size as strings, or null if the capture fails.
	 */
	private HashMap<Object, String> getScreenShot(boolean isLocal, View view) {
		String fileName;
        HashMap<Object, String> result = new HashMap<Object, String>();
        
        File storage = com.zalnevan.Common.getStoragePath(mContext);
    	// A plain file occupying the storage path is deleted so the directory can be created in
    	// its place.
    	if (!storage.isDirectory()) {
    		if(storage.isFile())
    			storage.delete();
    		storage.mkdir();
    	}
     
    	fileName = storage + File.separator + String.valueOf(System.currentTimeMillis()) + ".png";
    	myLog.d(TAG, "SCREEN SHOOT: "+fileName);
    	
		ViewShoot vshoot = new ViewShoot(mContext);
		
		boolean isSuc = vshoot.shoot(fileName, view);
		
		if(isSuc) {
	        Uri uri = Uri.fromFile(new File(fileName));
	        int w_h[] = com.zalnevan.Common.getUrlImageSize(mContext, uri);
	        if(isLocal)
	        	result.put("url", fileName);
	        else
	        	result.put("url", uri.toString());
	        result.put("file", fileName);
	        result.put("width", String.valueOf(w_h[0]));
	        result.put("height", String.valueOf(w_h[1]));
	        
        	
			return result;
		}
		
		return null;
	}	
	
	/**
	 * Captures the image in the form the chosen target needs, fills blanks from a WebView, drops
	 * unchecked items, then calls shareContents.
	 */
	private void dynamicShare(String pkg) {
		int id = getApplicationID(pkg);

		String title, bodytext, link;
		title = bodytext = link = "";
		String shootImageUrl = null;
		String shootImageFsName = null;
		int w = 0, h = 0;

		if(targetView==null) {
			alert("Can't find View for share!", true);
		}

		HashMap<Object, String> urlResult = null;

		try {

			// Local file shares keep a file path, uri shares keep a file uri, the rest upload the shot
			switch (id) {
				case SHARE_LINE_PKG:
				case SHARE_EMAIL_PKG:
					urlResult = getScreenShot(false, targetView);
					break;

				case SHARE_INSTAGRAM_PKG:
				case SHARE_TWITTER_PKG:
				case SHARE_TELEGRAM_PKG:
				case SHARE_FBMESSENGER_PKG:
					urlResult = getScreenShot(true, targetView);
					break;

				default:
					urlResult = getScreenShotServer(targetView);
					break;
			}

			// A null result or missing key throws here and is caught, leaving the image fields
			// null and the size 0 by 0.
			shootImageUrl = urlResult.get("url");
			shootImageFsName = urlResult.get("file");
			w = Integer.parseInt(urlResult.get("width"));
			h = Integer.parseInt(urlResult.get("height"));
		} catch (Exception e) {
			e.printStackTrace();   
		}
		
		myLog.d(TAG, "shootImageUrl: "+shootImageUrl);
		
		title = (String)shareData.get("title");
		bodytext = (String)shareData.get("bodytext");
		link = (String)shareData.get("link");
				
		// For a WebView, a missing title, body or link falls back to the app name in brackets, the
		// page title and the page URL.
		if((targetView instanceof WebView)) {
			if(TextUtils.isEmpty(title))
				title = "["+mContext.getResources().getString(R.string.app_name)+"]";
			if(TextUtils.isEmpty(bodytext))
				bodytext = ((WebView)targetView).getTitle();
			if(TextUtils.isEmpty(link))
				link = ((WebView)targetView).getUrl();  
			
			if(!TextUtils.isEmpty(link))
				try {
					// Encoded once here; the SHARE_LINE_PKG branch keeps it as is and share()
					// decodes it again.
					link = URLEncoder.encode(link, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}
		
		CheckBox mTitle = (CheckBox)shareView.findViewById(R.id.share_item1);
		CheckBox mBody = (CheckBox)shareView.findViewById(R.id.share_item2);
		CheckBox mImage = (CheckBox)shareView.findViewById(R.id.share_item3);
		CheckBox mLink = (CheckBox)shareView.findViewById(R.id.share_item4);
		
		// Each unchecked box turns its item into null, and the image box clears both the URL and
		// the file path.
		title = mTitle.isChecked()?title:null;
		bodytext = mBody.isChecked()?bodytext:null;
		link = mLink.isChecked()?link:null;
		shootImageUrl = mImage.isChecked()?shootImageUrl:null;
		shootImageFsName = mImage.isChecked()?shootImageFsName:null;
		
		shareContents(pkg, title, bodytext, link, shootImageUrl, shootImageFsName, w, h);
	}	
	
	/**
	 * Lists only installed targets, in shareAppPkgName order, fixed when the adapter is built
	 * during init.
	 */
	public class shareIconGridAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<String> shareApps = new ArrayList<String>();
		
		public shareIconGridAdapter() {
			inflater = (LayoutInflater)ShareDialog.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			
			for(String p : shareAppPkgName) {
				if(!TextUtils.isEmpty(p) 
						&& appInstalled(p)) {
					shareApps.add(p);
				}
			}
		}
		@Override
		public int getCount() {
			return shareApps.size();
		}

		@Override
		public Object getItem(int position) {
			return shareApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when available and rebinds its icon, name and click handler
			// each time.
			if(convertView==null)
				convertView = inflater.inflate(R.layout.share_icon_item, parent, false);
			ImageView mIcon = (ImageView)convertView.findViewById(R.id.trans_result_share_icon);
			TextView mName = (TextView)convertView.findViewById(R.id.trans_result_share_icon_name);
			Drawable icon = getIconfromPackageName(mContext, shareApps.get(position));
			if(icon != null) {
				mIcon.setImageDrawable(icon);
			} else {
				// A row whose icon cannot be loaded is hidden rather than shown blank.
				convertView.setVisibility(View.GONE);
			}
			mName.setText(getNameFromPackageName(mContext, shareApps.get(position)));

			mIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// isShare is set first so the dismissal reports FINISH, and the dialog closes
					// before the share starts.
					setIsShare();
					myDismiss();
					dynamicShare(shareApps.get(position));
				}
			});
			
			return convertView;
		}	
		
	}	
	
	/**
	 * Shows a one-button message; with isFinish true, pressing OK also closes the share dialog via
	 * myDismiss.
	 */
	private void alert(String message, final boolean isFinish) {
		final CustomAlertDialogBuilder myDialog = new CustomAlertDialogBuilder(application);
	    myDialog.setCustomAlertDialog(message, new String[] {mContext.getResources().getString(R.string.btn_ok)}, new View.OnClickListener() {
	    	  public void onClick(View v) {
	    		  myDialog.dismiss();
	    		  if(isFinish)
	    			  myDismiss();
	    	  }
	    	}
	         
	    	);
	    myDialog.create();
	    myDialog.show();		
	}
	
	public void setIsShare() {
		isShare = true;
	}
	
    /**
     * Picks the first app handling message/rfc822 sends whose package name contains "email", or
     * returns an empty string when none does.
     */
    private String getDefaultEmailPkg() {
    	String pkg = "";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		PackageManager pm = mContext.getPackageManager();
	    List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

		// Logs each candidate package for diagnosis before the choice is made.
		for(ResolveInfo app : appsList) {
			
			myLog.d(TAG, "-- getDefaultEmailPkg: "+app.activityInfo.packageName);
		}
		
		for(ResolveInfo app : appsList) {
			if(!TextUtils.isEmpty(app.activityInfo.packageName))
			if(app.activityInfo.packageName.contains("email")) {
			
				pkg = app.activityInfo.packageName;
				break;
			}
		}
		
    	return pkg;
    }
}
