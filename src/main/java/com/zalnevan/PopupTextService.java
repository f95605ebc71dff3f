/*
 * Runs a floating overlay window that other components drive by sending intents whose action names
 * the task: show decoded clipboard text, fetch and show one image, open a URL in ADView, or show a
 * stack of text, URL and image rows. setUI builds the overlay once overlay permission exists, and
 * onStartCommand then routes each action to setMessage, processImageBox or processArrayEncrypted.
 * Dismissal rests on epoch-second timestamps shared by several main-thread Handlers: ONTOP_VALIDTS
 * marks the last user activity, and timeoutView holds per-row deadlines keyed by view id, with
 * threadArr holding the matching removal runnables. timerHandler polls every ONTOP_TIMER ms and
 * clearHandler fires after each message's reading time. Either can end the service through
 * myStopSelf, which only stops once no timed row remains.
 */
package com.zalnevan;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevan.R;
import com.zalnevan.webview.ADView;
import com.zalnevan.widget.CustomScrollView;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.DynamicImageView;
import com.zalnevan.widget.decryptURLTask;
import com.zalnevan.widget.myLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PopupTextService extends Service{
    /**
     * Action names matched in onStartCommand. Matching tests whether the constant contains the
     * action, not equality, so an action that is a substring of several constants, such as the
     * bare prefix, selects the first branch whose constant contains it.
     */
    public static final String REQUEST_SERVICE_INTENT = "zalnevan_PopupTextService";
    public static final String REQUEST_START_DECRYPT = REQUEST_SERVICE_INTENT+"_start_decrypt";
    public static final String REQUEST_CLIP_DECRYPT = REQUEST_SERVICE_INTENT+"_start_clip_decrypt";
    public static final String REQUEST_FETCH_TEXT = REQUEST_SERVICE_INTENT+"_fetch_text";
    public static final String REQUEST_FETCH_IMAGE = REQUEST_SERVICE_INTENT+"_fetch_image";
    public static final String REQUEST_FETCH_URL = REQUEST_SERVICE_INTENT+"_fetch_url";
    public static final String REQUEST_ARRAY_STRING = REQUEST_SERVICE_INTENT+"_array_string";

  private final String TAG = "PopupTextService";
    private Context mContext;
    /**
     * Set in onCreate and cleared in onDestroy, so isInstanceCreated reports whether a service
     * object is currently alive.
     */
    private static PopupTextService instance = null;
    /**
     * Window parameters of the overlay; with TOP|LEFT gravity, x and y are pixel offsets from the
     * screen's top-left corner, which the drag code and optimizePosition change in place.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    /**
     * Stays null until setUI succeeds; onStartCommand and most helpers test it to decide whether
     * the overlay still has to be built or whether permission was refused.
     */
    private RelativeLayout mPopupView;
    //OCR view
    private LinearLayout ocr_in_text_box;
    private EditText ocr_in_text;
    private ImageView ocr_copy_btn;
    private LinearLayout ocr_result_box;
    private FrameLayout ocr_result_text_box;
    private TextView ocr_result_text;
    private FrameLayout ocr_result_image_box;
    private ImageView ocr_result_image;
    private ProgressBar imageProgressBar;
    /**
     * Reassigned for every row built in processArrayEncrypted, so it refers to the most recently
     * created row's scroll view; the drag listener toggles interception on that one only.
     */
    CustomScrollView ContentScroll;
    //Animation
    private AnimationSet fadeinset,fadeoutset;
    //Toast
    private CustomToast toast;
    /*****drag *****/
    private int MAX_X = -1, MAX_Y = -1;
    /**
     * Window position captured at ACTION_DOWN; each move sets the position to this plus the
     * finger's total travel, so rounding errors do not accumulate.
     */
    private int PREV_X, PREV_Y;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, independent of where the overlay itself
     * sits.
     */
    private float START_X, START_Y;
    /**
     * Despite the name, true from ACTION_DOWN until ACTION_UP, that is while a finger is on the
     * popup; clearHandler reads it to decide between stopping and locking the popup.
     */
    private boolean isTouchUp = false;
    /**
     * Drags the whole overlay. Example: finger down at raw (100,200) with the window at (15,165);
     * moving to (130,180) gives an offset of (30,-20), so the window goes to (45,145) before
     * optimizePosition clamps it.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch, including a plain tap, counts as activity and pushes back the idle stop
            // checked by timerHandler.
            setTS();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTouchUp = true;
                    if(ContentScroll != null) {
                        // Keeps the row scroll view from taking over the gesture, so vertical
                        // movement drags the window instead of scrolling.
                        ContentScroll.requestDisallowInterceptTouchEvent(true);
                    }
                    if (MAX_X == -1) {
                        setMaxPosition();
                    }
                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;
                    // Dims whichever single-result box is visible while dragging; fadeoutset keeps
                    // its end state, so the box stays dimmed until ACTION_UP plays fadeinset.
                    if(ocr_result_text_box!=null&&ocr_result_text_box.isShown()) ocr_result_text_box.startAnimation(fadeoutset);
                    else if(ocr_result_image_box!=null&&ocr_result_image_box.isShown()) ocr_result_image_box.startAnimation(fadeoutset);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) (event.getRawX() - START_X);
                    int y = (int) (event.getRawY() - START_Y);
                    mParams.x = PREV_X + x;
                    mParams.y = PREV_Y + y;
                    optimizePosition();
                    // Applies the clamped position to the live window; skipped once the view is
                    // gone.
                    if (mPopupView != null) mWindowManager.updateViewLayout(mPopupView, mParams);
                    break;
                case MotionEvent.ACTION_UP:
                    if(ContentScroll != null) {
                        ContentScroll.requestDisallowInterceptTouchEvent(false);
                    }
                    if(ocr_result_text_box!=null&&ocr_result_text_box.isShown()) ocr_result_text_box.startAnimation(fadeinset);
                    else if(ocr_result_image_box!=null&&ocr_result_image_box.isShown()) ocr_result_image_box.startAnimation(fadeinset);
                    isTouchUp=false;
                    break;
            }
            // Consuming every event keeps the later MOVE and UP events of the gesture coming to
            // this listener.
            return true;
        }
    };
    /**
     * Set by clearHandler when its delay expires while a finger is down; afterwards each setTS
     * repaints the text box with the item background, and timerHandler repaints it white on each
     * tick.
     */
    private boolean isLockPop=false;
    /**
     * ONTOP_VALIDTS holds epoch seconds of the last activity, ONTOP_TIMER is the poll period in
     * milliseconds, and ONTOP_TIMOUT is the idle limit in seconds, which REQUEST_FETCH_TEXT raises
     * to 300 for the rest of the service's life.
     */
    private int ONTOP_VALIDTS=0, ONTOP_TIMER=3000,ONTOP_TIMOUT=5;
    /**
     * Row view id as a string, mapped to the epoch second at which that row becomes eligible for
     * removal.
     */
    private HashMap<String, Integer> timeoutView = new HashMap<String, Integer>();
    /**
     * Same keys as timeoutView, holding each row's removal runnable; timerHandler, clearHandler
     * and the close buttons treat an empty map as no rows left.
     */
    private HashMap<String, Thread> threadArr = new HashMap<String, Thread>();


    LayoutInflater inflater ;


    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used for views, toasts and the image loader, so those do not
        // hold on to the service object itself.
        mContext = this.getApplicationContext();
        instance = this;
        toast = new CustomToast(mContext);
        myLog.d(TAG, "=========== OnTop onCreate! ==========");
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        //fadin animation
        fadeinset = new AnimationSet(true);
        ScaleAnimation Scalein = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Scalein.setDuration(150);
        AlphaAnimation Fadein = new AlphaAnimation(0.6f, 1.0f);
        Fadein.setDuration(150);
        fadeinset.setDuration(150);
        fadeinset.setInterpolator(new DecelerateInterpolator());
        // Keeping the end state matters for the pair: without it the box would jump back to full
        // opacity as soon as fade-out finished during a drag.
        fadeinset.setFillAfter(true);
        fadeinset.addAnimation(Scalein);
        fadeinset.addAnimation(Fadein);
        //fadeout animation
        fadeoutset = new AnimationSet(true);
        ScaleAnimation Scaleout = new ScaleAnimation(1f, 0.95f, 1f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Scaleout.setDuration(150);
        AlphaAnimation Fadeout = new AlphaAnimation(1f, 0.6f);
        Fadeout.setDuration(150);
        fadeoutset.setDuration(150);
        fadeoutset.setInterpolator(new AccelerateInterpolator());
        fadeoutset.setFillAfter(true);
        fadeoutset.addAnimation(Scaleout);
        fadeoutset.addAnimation(Fadeout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUI(){
        // On Android M and later, drawing over other apps needs a user grant; without it the
        // settings screen is opened and the method returns early, leaving mPopupView null for
        // callers to detect.
        boolean isPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we already  have permission to draw over other apps
            if (!Settings.canDrawOverlays(this)) {
                // A new-task flag is required because the activity is started from a service
                // context, not from an activity.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                isPermission = true;
            }
        } else {
            isPermission = true;
        }

        if (isPermission==false) return;

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view becomes the root of its own window.
        mPopupView = (RelativeLayout)inflater.inflate(R.layout.decode_text_box, null);
        ocr_in_text_box = (LinearLayout)mPopupView.findViewById(R.id.ocr_in_text_box);
        ocr_in_text = (EditText)mPopupView.findViewById(R.id.ocr_in_text);
        ocr_copy_btn = (ImageView)mPopupView.findViewById(R.id.ocr_copy_btn);
        ocr_result_box = (LinearLayout) mPopupView.findViewById(R.id.ocr_result_box);
        ocr_result_text_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_text_box);
        ocr_result_text = (TextView) mPopupView.findViewById(R.id.ocr_result_text);
        ocr_result_image_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_image_box);
        ocr_result_image = (ImageView) mPopupView.findViewById(R.id.ocr_result_image);
        imageProgressBar = (ProgressBar) mPopupView.findViewById(R.id.imageProgressBar);

        //Drag listener & overlay type 
        mPopupView.setOnTouchListener(mViewTouchListener);
        // Android O and later only allow TYPE_APPLICATION_OVERLAY for app overlays, so older
        // releases fall back to TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets touches outside the
        // popup reach the apps underneath, and the window does not take key focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT);
        }
        // Top-left gravity makes mParams.x and y absolute offsets, which the drag arithmetic and
        // the bounds in optimizePosition assume.
        mParams.gravity = Gravity.TOP|Gravity.LEFT;
        // Initial position is 5 dp from the left and 55 dp from the top, converted to pixels for
        // the current density.
        mParams.x = (int)Common.convertDpToPixel(mContext,5);
        mParams.y = (int)Common.convertDpToPixel(mContext,55);
        mParams.windowAnimations = R.style.PopupAnimation;
        mWindowManager.addView(mPopupView, mParams);
        // Any relayout, for example new text or a finished image, refreshes the activity timestamp
        // directly, postponing the idle stop without running setTS's other work.
        mPopupView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ONTOP_VALIDTS = (int)(System.currentTimeMillis() / 1000);
            }
        });
        Common.incPopupViewCount();
        // The listener is attached to the copy button below; that button copies text when
        // non-empty text is shown, otherwise saves the shown image.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v){
                setTS();
                switch (v.getId()) {
                    case R.id.ocr_copy_btn:
                        String decode_result = ocr_result_text.getText().toString();
                        // Text takes priority: the image branch runs only when the text is empty
                        // or hidden and the image is visible.
                        if(!TextUtils.isEmpty(decode_result)&&ocr_result_text.isShown()) {
                            Common.copyToClipboard(mContext, decode_result);
                            toast.showToast(getResources().getString(R.string.ppad_copy_to_clipboard));
                        } else if(ocr_result_image.isShown()) {
                            if (savePhotoToGallery(ocr_result_image)) {
                                toast.showToast(getResources().getString(R.string.ocr_saveas_success ));
                                // open the saved folder in the gallery
                                Uri parentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                // Rebuilds the public DCIM subfolder path that createImageFile
                                // writes to, and passes the hash of its lowercased form as a
                                // bucketId query parameter, so the viewer is pointed at that
                                // folder.
                                String bucketPath = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DCIM) + "/zalnevan";
                                Uri bucketUri = parentUri.buildUpon()
                                        .appendQueryParameter("bucketId",
                                                String.valueOf(bucketPath.toLowerCase().hashCode())).build();
                                Intent googlePhotoIntent = new Intent(Intent.ACTION_VIEW, bucketUri);
                                googlePhotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Clearing the task makes the viewer open fresh on the requested
                                // folder rather than resuming whatever it showed before.
                                googlePhotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(googlePhotoIntent);

                                // After a successful save the popup asks to close; myStopSelf only
                                // stops when no timed rows remain.
                                myStopSelf(false);
                            } else toast.showToast(getResources().getString(R.string.ocr_saveas_fail ));
                        }
                        break;
                    // A tap on the text box, unless it still shows the ready prompt, schedules
                    // clearHandler in 300 ms; clearing earlier messages first means this short
                    // delay replaces any longer reading delay.
                    case R.id.ocr_result_text_box:
                        if(getResources().getString(R.string.ocr_ready_text).equals(ocr_result_text.getText().toString()) == false) {
                            if(clearHandler!=null) {
                                Message message = new Message();
                                message.what = 0;
                                clearHandler.removeCallbacksAndMessages(null);
                                clearHandler.sendMessageDelayed(message, 300);
                            }
                        }
                        break;
                    case R.id.ocr_result_image:
                        String url = ocr_in_text.getText().toString();
                        break;
                }
            }
        };
        ocr_copy_btn.setOnClickListener(onClickListener);
        // Marks the popup as active before the idle poll starts, so the first tick ONTOP_TIMER ms
        // later does not see a stale timestamp.
        setTS();
        timerHandler.sendEmptyMessageDelayed(0, ONTOP_TIMER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restart means the system may call this again with a null intent; the null checks
        // below turn that into a no-op that keeps the service alive.
        final int result = START_STICKY;
        final String action = (intent != null) ? intent.getAction() : null;
        myLog.v(TAG, "=== onStartCommand === "+action);

        String clipText = "";
        if(!TextUtils.isEmpty(action)){

            // Branches are tested in order; REQUEST_START_DECRYPT only builds the overlay and
            // shows nothing yet.
            if(REQUEST_START_DECRYPT.contains(action)) {
                if(mPopupView == null) setUI();
            } else if(REQUEST_CLIP_DECRYPT.contains(action)) {
                // The text to show arrives in the "clip" extra.
                clipText = (intent != null) ? intent.getExtras().getString("clip") : "";
                if(mPopupView == null) setUI();
                // Returns early when setUI had to open the permission screen, because every later
                // step needs the inflated views.
                if(mPopupView == null) return result; // setUI opened the overlay permission settings
                myLog.d(TAG, "-- mPopupViewCount = " + Common.getPopupViewCount());
                // Single-text mode sizes the text boxes to their content and gives the text a 3 dp
                // margin.
                setResizeWindowType(false);
                setMessage(clipText, ocr_result_text_box, ocr_result_text);
            } else if(REQUEST_FETCH_TEXT.contains(action)) {
                // Raising the idle limit from 5 to 300 seconds keeps the input popup open while
                // the user types; the input row is revealed only when this request built the
                // overlay.
                ONTOP_TIMOUT = 300;
                if(mPopupView == null){
                    setUI();
                    if(ocr_in_text_box != null) ocr_in_text_box.setVisibility(View.VISIBLE);
                }
            } else if(REQUEST_FETCH_IMAGE.contains(action)){
                clipText = (intent != null) ? intent.getExtras().getString("clip") : "";
                // enctype is handed to decryptURLTask as its result type; 0 is used when there is
                // no intent.
                int enctype = (intent != null) ? intent.getExtras().getInt("enctype") : 0;
                if(mPopupView == null) setUI();
                if(mPopupView == null) return result; // setUI opened the overlay permission settings
                myLog.d(TAG, "-- REQUEST_FETCH_IMAGE clipText :"+clipText);
                setImageWindowType();
                // Box and close button are null here, so a failed fetch ends with myStopSelf
                // rather than removing a row.
                processImageBox(clipText, enctype, null, ocr_result_image, imageProgressBar, ocr_copy_btn,null);

            } else if(REQUEST_FETCH_URL.contains(action)) {
                // Opening a URL needs no overlay, so setUI is not called on this path.
                clipText = (intent != null) ? intent.getExtras().getString("clip") : clipText;
                processURLhandle(clipText);
            } else if(REQUEST_ARRAY_STRING.contains(action)){
                if(mPopupView == null) setUI();
                // Rows are added only if the overlay exists; processArrayEncrypted checks that
                // itself and does nothing when setUI was refused.
                processArrayEncrypted(intent);
            }
        }
        super.onStartCommand(intent,flags,startId);
        return result;
    }

    /**
     * Strips line breaks, URL-decodes, and opens ADView with the result as "QUERY". Example:
     * "a%20b\n" becomes "a b". A malformed escape leaves the text stripped but undecoded, and
     * empty input does nothing, leaving the service running.
     */
    private void processURLhandle(String clipText){
        if(TextUtils.isEmpty(clipText) == false) {
            clipText = clipText.replaceAll("\n", "");
            clipText = clipText.replaceAll("\r", "");

            try {
                clipText = URLDecoder.decode(clipText, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, ADView.class);
            intent.putExtra("QUERY", clipText);
            // SINGLE_TOP with CLEAR_TOP reuses a running ADView and delivers the query to it
            // instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            startActivity(intent);
            // The popup is not needed once the page is opened; the stop still waits if timed rows
            // are pending.
            myStopSelf(false);
        }
    }

    /**
     * Records user activity. While the popup is locked it also repaints the text box with the item
     * background, then stamps the current epoch second and shifts all row deadlines through
     * allUpdateTimeView.
     */
    private void setTS() {
        if(ocr_result_text_box != null && isLockPop) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg, null));
            } else {
                ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg));
            }
        }

        // Stored in whole seconds; timerHandler compares it against the current second minus
        // ONTOP_TIMOUT.
        ONTOP_VALIDTS = (int)(System.currentTimeMillis() / 1000);
        allUpdateTimeView();
    }

    private int getTS() {
        return ONTOP_VALIDTS;
    }

    /**
     * true gives both boxes MATCH_PARENT in width and height and no text margin; false gives both
     * WRAP_CONTENT with a 3 dp margin around the text. The casts require the text box inside a
     * LinearLayout, the result box inside a RelativeLayout and the text inside a FrameLayout, or
     * they throw ClassCastException.
     */
    private void setResizeWindowType(boolean isLeft) {
        int viewSize = ViewGroup.LayoutParams.WRAP_CONTENT;
        int boxSize = ViewGroup.LayoutParams.MATCH_PARENT;
        if(!isLeft) boxSize = ViewGroup.LayoutParams.WRAP_CONTENT;
        else viewSize = ViewGroup.LayoutParams.MATCH_PARENT;
        // Looks the boxes up again when missing, which requires mPopupView to be inflated.
        if(ocr_result_box == null) ocr_result_box = (LinearLayout) mPopupView.findViewById(R.id.ocr_result_box);
        if(ocr_result_text_box == null) ocr_result_text_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_text_box);
        //ChangeText frame
        LinearLayout.LayoutParams paramst = (LinearLayout.LayoutParams) ocr_result_text_box.getLayoutParams();
        paramst.width = boxSize;
        paramst.height = viewSize;
        ocr_result_text_box.setLayoutParams(paramst);
        //ChangeText Box
        RelativeLayout.LayoutParams paramsb = (RelativeLayout.LayoutParams) ocr_result_box.getLayoutParams();
        paramsb.width = boxSize;
        paramsb.height = viewSize;
        ocr_result_box.setLayoutParams(paramsb);
        //ChangeText View margin
        FrameLayout.LayoutParams paramsv = (FrameLayout.LayoutParams) ocr_result_text.getLayoutParams();
        int padding = (int)Common.convertDpToPixel(mContext,3);
        if(!isLeft) paramsv.setMargins(padding, padding, padding, padding);
        else paramsv.setMargins(0, 0, 0, 0);
        ocr_result_text.setLayoutParams(paramsv);
    }

    /**
     * Swaps the popup to image mode and reapplies the window parameters so the WRAP_CONTENT window
     * resizes for the image box.
     */
    private void setImageWindowType() {
        if(ocr_result_text_box!=null) ocr_result_text_box.setVisibility(View.GONE);
        if(ocr_result_image_box!=null) ocr_result_image_box.setVisibility(View.VISIBLE);
        if (mPopupView != null) {
            mWindowManager.updateViewLayout(mPopupView, mParams);
        }
    }

    /**
     * Starts a download of url_domain + "/" + clipText through decryptURLTask, shows progressBar,
     * and gets the outcome as a message on HttpHandler: what 0 with a "result" byte array means
     * success, and any other what is an error whose obj is read as a String. box and closebtn pick
     * how a failure is cleaned up.
     */
    private void processImageBox(String clipText, int resultType,
                                 final LinearLayout box,
                                 final ImageView imgView,
                                 final ProgressBar progressBar,
                                 final ImageView copybtn,
                                 final ImageView closebtn
                                 ) {
        // Cancels any pending dismissal so the popup is not closed while the image is still
        // loading.
        if (clearHandler != null) clearHandler.removeCallbacksAndMessages(null);
        // A Handler built with no looper binds to the calling thread's looper; the callers here
        // run on the main thread, so results arrive on the UI thread where views may be touched.
        Handler HttpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.GONE);
                Bitmap bmp = null;
                String ErrorMassage = "";
                if (msg.what == 0) {
                    Bundle bundle = msg.getData();
                    byte[] result = bundle.getByteArray("result");

                    if (result != null) {
                        myLog.d(TAG, "-- GetValueFromServer size - " + result.length);
                        // decodeByteArray returns null for bytes it cannot decode, in which case
                        // the ImageView is cleared rather than an exception being thrown.
                        bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
                        imgView.setImageBitmap(bmp);
                        imgView.invalidate();
                        // The copy or save button only appears once there is an image to act on.
                        if(copybtn != null ) copybtn.setVisibility(View.VISIBLE);
                        setTS();
                        if(clearHandler!=null) {
                            Message message = new Message();
                            message.what = 0;
                            clearHandler.removeCallbacksAndMessages(null);
                            // A loaded image stays for 10 seconds before clearHandler runs, which
                            // stops the service unless rows remain or a finger is down.
                            clearHandler.sendMessageDelayed(message, 10000);
                        }
                    }
                } else {
                    myLog.d(TAG, "-- test : box="+String.valueOf(box));
                    ErrorMassage = "ERROR("+msg.what+") ";
                    ErrorMassage = ErrorMassage+(String)msg.obj;
                    toast.showToast(ErrorMassage);

                    // Failure cleanup depends on the caller: list rows close through their close
                    // button, a row box without one is removed by removeViewHandler, and the
                    // single-image popup tries to stop the service.
                    if(closebtn != null) {
                        closebtn.performClick();
                    } else if (mPopupView != null &&box != null) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = box;
                        removeViewHandler.sendMessage(message);
                    } else myStopSelf(false);
                }
            }
        };
        String url = getResources().getString(R.string.url_domain) + "/" + clipText;
        progressBar.setVisibility(View.VISIBLE);
        new decryptURLTask(mContext, url, HttpHandler, resultType).execute();
    }

    /**
     * Removes the ViewGroup passed in msg.obj from its parent with a click sound; going through a
     * message defers removal to a later pass of the main loop instead of doing it inside a click
     * or network callback.
     */
    Handler removeViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                // The sound effect is started on a separate short-lived thread.
                new Thread(new clickVibe()).start();
                ViewGroup layoutParent = (ViewGroup)msg.obj;
                if(layoutParent != null){
                    ViewGroup layout = (ViewGroup)layoutParent.getParent();
                    if(layout != null) layout.removeView(layoutParent);
                }
            }
        }
    };

    /**
     * Stops only when no row deadlines remain, unless forceStop is set. Each stored Thread gets
     * stop called inside its own try, so an exception from one does not skip the rest before
     * stopSelf.
     */
    private void myStopSelf(boolean forceStop) {
        if(timeoutView.size() == 0 || forceStop) {
            if(threadArr.size()>0) {
                for(String k : threadArr.keySet()){
                    try {
                        threadArr.get(k).stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            stopSelf();
        }
    }

    /**
     * Adds the same amount to every pending row deadline, so activity moves all rows' removal
     * times together.
     */
    private void allUpdateTimeView() {
        for(String k : timeoutView.keySet() ) {
            timeoutView.put(k, timeoutView.get(k) + ONTOP_TIMOUT/1000 );
        }
    }

    /**
     * Builds one row per entry of the "cliparray" extra, reading the matching type from the
     * "enctype" list at the same index, so that list must be at least as long or get throws
     * IndexOutOfBoundsException. The "result" extra replaces the first entry's text when it is
     * plain text.
     */
    private void processArrayEncrypted(Intent intent) {
        ArrayList<String> clipArray = (intent != null)? intent.getExtras().getStringArrayList("cliparray") : new ArrayList<String>();
        ArrayList<Integer> enctypeArray = (intent != null)? intent.getExtras().getIntegerArrayList("enctype") : new ArrayList<Integer>();
        String clipText = (intent != null) ? intent.getExtras().getString("result") : "";
        if(clipArray.size() > 0) {
            if(mPopupView != null) {
                // List mode hides both single-result boxes; rows are appended to ocr_result_box
                // below whatever rows are already there.
                ocr_result_text_box.setVisibility(View.GONE);
                ocr_result_image_box.setVisibility(View.GONE);
                int padding = (int)Common.convertDpToPixel(mContext, 5);
                // Shared weight-1 parameters used by the text rows and copied for the image box.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                // Each row is a horizontal layout holding the close button, a scroll view with the
                // content, and a column with the copy or save button and a drag handle.
                for(int n = 0; n< clipArray.size(); n++) {
                    String ipeertext = clipArray.get(n);
                    int enctype = enctypeArray.get(n);
                    LinearLayout itemBox = new LinearLayout(mContext);
                    itemBox.setOrientation(LinearLayout.VERTICAL);
                    itemBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemBox.setGravity(Gravity.BOTTOM);
                    final ImageView savebtn = new ImageView(mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        savebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_copy, null));
                    } else {
                        savebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_copy));
                    }
                    savebtn.setLayoutParams(new LinearLayout.LayoutParams( (int)Common.convertDpToPixel(mContext, 61), (int)Common.convertDpToPixel(mContext, 30)));
                    savebtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    savebtn.setAdjustViewBounds(true);
                    itemBox.addView(savebtn, savebtn.getLayoutParams());

                    ImageView handlebtn = new ImageView(mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handlebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_handle, null));

                    } else {
                        handlebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_handle));
                    }
                    handlebtn.setLayoutParams(new LinearLayout.LayoutParams((int)Common.convertDpToPixel(mContext, 61), (int)Common.convertDpToPixel(mContext, 30)));
                    handlebtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    handlebtn.setAdjustViewBounds(true);
                    itemBox.addView(handlebtn, handlebtn.getLayoutParams());

                    ContentScroll = new CustomScrollView(mContext);
                    ContentScroll.setBackgroundColor(Color.TRANSPARENT);
                    ContentScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    // Scrolling starts off and is enabled by the layout check further down only
                    // when the content is taller than the row.
                    ContentScroll.setEnableScrolling(false);
                    //削除按鈕
                    final ImageView closebtn = new ImageView(mContext);
                    // The close button gets an id from generateViewId, while the row itself takes
                    // Common.getUniqueID, whose string form keys both timing maps.
                    closebtn.setId(generateViewId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closebtn.setBackground(getResources().getDrawable(R.drawable.selector_pop_close_btn, null));
                    } else {
                        closebtn.setBackground(getResources().getDrawable(R.drawable.selector_pop_close_btn));
                    }
                    closebtn.setLayoutParams(new LinearLayout.LayoutParams((int)Common.convertDpToPixel(mContext, 30), (int)Common.convertDpToPixel(mContext, 30)));
                    closebtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    closebtn.setAdjustViewBounds(true);

                    final LinearLayout layoutParent = new LinearLayout(mContext);
                    layoutParent.setId(Common.getUniqueID());
                    layoutParent.setOrientation(LinearLayout.HORIZONTAL);
                    layoutParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Type is chosen by content: a path containing "encdata/users/" is fetched as
                    // an image, even if it also contains "://"; otherwise any "://" makes a URL
                    // row, and everything else is plain text.
                    if(ipeertext.contains("encdata/users/")) {
                        final DynamicImageView result_image = new DynamicImageView(mContext);
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(params);
                        imageParams.setMargins(padding*2, padding*2, padding*2, padding*2);
                        // Overrides only the top margin just set, giving 50 px at the top and
                        // padding*2 on the other sides.
                        imageParams.topMargin = 50;
                        // The image view gets its own fresh parameters; imageParams with the
                        // margins goes to the surrounding imageBox.
                        result_image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        result_image.setPadding(padding*2,padding*2,padding*2,padding*2);
                        result_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        result_image.setAdjustViewBounds(true);
                        //----
                        ProgressBar smallProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
                        smallProgressBar.setIndeterminate(true);
                        smallProgressBar.setVisibility(View.VISIBLE);
                        //----
                        FrameLayout imageBox = new FrameLayout(mContext);

                        //如果是 api 版本是21以上
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            imageBox.setBackground(getResources().getDrawable(R.drawable.round_box_white_bg, null));
                        } else {
                            imageBox.setBackground(getResources().getDrawable(R.drawable.round_box_white_bg));
                        }

                        imageBox.setLayoutParams(imageParams);
                        imageBox.addView(result_image, result_image.getLayoutParams());
                        imageBox.addView(smallProgressBar);

                        // Hidden until processImageBox reports success and makes it visible again.
                        savebtn.setVisibility(View.GONE);
                        // Passing the row and its close button means a failed fetch removes just
                        // this row through the close button's handler.
                        processImageBox(ipeertext, enctype, layoutParent, result_image, smallProgressBar, savebtn, closebtn);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            savebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_save, null));
                        } else {
                            savebtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_save));
                        }
                        // Saving from a row opens the gallery folder like the single-image button
                        // but, unlike it, leaves the service running.
                        savebtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (savePhotoToGallery(result_image)) {
                                    toast.showToast(getResources().getString(R.string.ocr_saveas_success));
                                    // open the saved folder in the gallery
                                    Uri parentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    String bucketPath = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM) + "/zalnevan";
                                    Uri bucketUri = parentUri.buildUpon()
                                            .appendQueryParameter("bucketId",
                                                    String.valueOf(bucketPath.toLowerCase().hashCode())).build();
                                    Intent googlePhotoIntent = new Intent(Intent.ACTION_VIEW, bucketUri);
                                    googlePhotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    googlePhotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(googlePhotoIntent);
                                } else toast.showToast(getResources().getString(R.string.ocr_saveas_fail));
                            }
                        });

                        ContentScroll.addView(imageBox, imageBox.getLayoutParams());
                        layoutParent.addView(closebtn, closebtn.getLayoutParams());
                        layoutParent.addView(ContentScroll, ContentScroll.getLayoutParams());
                        layoutParent.invalidate();
                    } else if(ipeertext.contains("://")) {
                        final TextView urltext = new TextView(mContext);
                        urltext.setLayoutParams(params);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            urltext.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg, null));
                        } else {
                            urltext.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg));
                        }
                        urltext.setText(ipeertext);
                        urltext.setTextColor(Color.DKGRAY);
                        urltext.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        urltext.setPadding(padding,padding,padding,padding);

                        urltext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String FullURL = ((TextView)v).getText().toString();
                                String[] urlWords = FullURL.split("[\\s\\n\\r]+");
                                try {
                                    for(String query: urlWords) {
                                        if(!TextUtils.isEmpty(query)&&query.contains("://")) {
                                            FullURL = URLDecoder.decode(query, "utf-8");
                                            break;
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(mContext, ADView.class);
                                intent.putExtra("QUERY", FullURL);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                );
                                startActivity(intent);
                            }
                        });

                        savebtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Common.saveSharedPreferences("zalnevan_ClipboardMonitor",true, "SELF", mContext);
                                Common.copyToClipboard(mContext, urltext.getText().toString());
                            }
                        });

                        ContentScroll.addView(urltext, urltext.getLayoutParams());
                        layoutParent.addView(closebtn, closebtn.getLayoutParams());
                        layoutParent.addView(ContentScroll, ContentScroll.getLayoutParams());
                    }else{
                        final TextView stringtext = new TextView(mContext);
                        stringtext.setLayoutParams(params);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            stringtext.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg, null));
                        } else {
                            stringtext.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg));
                        }
                        // For n == 0 the "result" extra is shown instead of the entry itself;
                        // later plain-text rows show their own entries.
                        stringtext.setText(n == 0 ? clipText : ipeertext); // "result" is the first item's translation
                        stringtext.setTextColor(Color.DKGRAY);
                        stringtext.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        stringtext.setPadding(padding*2,padding,padding*2,padding);

                        savebtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Common.copyToClipboard(mContext, stringtext.getText().toString());
                            }
                        });

                        ContentScroll.addView(stringtext, stringtext.getLayoutParams());
                        layoutParent.addView(closebtn, closebtn.getLayoutParams());
                        layoutParent.addView(ContentScroll, ContentScroll.getLayoutParams());
                    }
                    // The handle stays hidden unless the overflow check below finds the content
                    // taller than its row.
                    handlebtn.setVisibility(View.GONE);
                    layoutParent.addView(itemBox, itemBox.getLayoutParams());
                    layoutParent.invalidate();
                    //檢查是否超過高度
                    final ImageView handlebtnFinal = handlebtn;
                    final CustomScrollView ContentScrollFinal = ContentScroll;
                    // The listener stays registered, so the check runs on every layout. Example: a
                    // scroll view measured at 200 px holding 260 px of content gives diff -60,
                    // which turns scrolling on and shows the handle; nothing turns them back off.
                    ContentScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(ContentScrollFinal != null && ContentScrollFinal.getChildAt(0) != null) {
                                int diff = (ContentScrollFinal.getMeasuredHeight() - ContentScrollFinal.getChildAt(0).getHeight());
                                if (diff < 0) {
                                    ContentScrollFinal.setEnableScrolling(true);
                                    handlebtnFinal.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    ocr_result_box.addView(layoutParent, layoutParent.getLayoutParams());
                    // Adding a row counts as activity, postponing the idle stop.
                    setTS();
                    //add time
                    int showTimier = ONTOP_TIMER/1000;
                    if(ipeertext.length() - 10 > 0) {
                        int resize = (int) ((ipeertext.length() - 10) * 0.15f);
                        if (resize > 0) showTimier += resize;
                    }
                    // The deadline is stored in epoch seconds, so removeViewThread can compare it
                    // with the clock each time it runs.
                    timeoutView.put(String.valueOf(layoutParent.getId()), (int)(System.currentTimeMillis() / 1000) + showTimier);
                    myLog.d(TAG, "-- timeout 1 : " + String.valueOf(layoutParent.getId()) + " value=" + String.valueOf(timeoutView.get(String.valueOf(layoutParent.getId()))) + ", delaySeconds:" + showTimier);
                    // The Thread is never started; it serves as a Runnable posted to the main
                    // looper, and Thread.run invokes removeViewThread.run on the main thread after
                    // showTimier seconds.
                    Thread thread = new Thread(new removeViewThread(ocr_result_box, layoutParent));
                    new Handler().postDelayed(thread, showTimier*1000);
                    // The stored entry is what the close button and myStopSelf look up, under the
                    // same key as the deadline.
                    threadArr.put(String.valueOf(layoutParent.getId()), thread);

                    //remove layout
                    closebtn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The close button was added directly to layoutParent, so its
                                    // parent is the row and the row's id gives the map key.
                                    LinearLayout itemBox = (LinearLayout)v.getParent();

                                    String viewID = String.valueOf(itemBox.getId());
                                    myLog.d(TAG, "view is "+itemBox.getId());
                                    myLog.d(TAG, "view is "+itemBox.getParent());
                                    myLog.d(TAG, "box count :"+threadArr.size());
                                    Thread thread = threadArr.get(viewID);
                                    new Handler().removeCallbacks(thread);
                                    // Both map entries are dropped before removal, so a later run
                                    // of this row's removeViewThread finds no deadline and does
                                    // nothing further.
                                    timeoutView.remove(viewID);
                                    threadArr.remove(viewID);
                                    // When other rows remain, only this row is removed; closing
                                    // the last row calls myStopSelf instead, so the service can
                                    // stop once no deadlines are pending.
                                    if(threadArr.size()>0) {
                                        Message message = new Message();
                                        message.what = 0;
                                        message.obj = itemBox;
                                        removeViewHandler.sendMessage(message);
                                    } else myStopSelf(false);
                                }
                            }
                    );


                }

                // After the rows are added, the window parameters are reapplied once after the
                // next layout so the WRAP_CONTENT overlay window grows or shrinks to fit them.
                mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(this); // once: the update itself lays out again
                        try {
                            WindowManager.LayoutParams params =
                                    (WindowManager.LayoutParams) mPopupView.getLayoutParams();
                            mWindowManager.updateViewLayout(mPopupView, params);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts at 1 and is shared by every instance through the static field, so generated ids keep
     * increasing across service restarts in one process.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set retry loop: read the current value, compute its successor, and retry if
        // another thread changed it in between. Example: at 0x00FFFFFF that value is returned and
        // the counter wraps to 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Runnable that removes one row when its deadline has passed, otherwise reposts itself every
     * ONTOP_TIMER ms; it stops checking once the popup, the layout or the row is gone.
     */
    class removeViewThread implements Runnable{
        LinearLayout layout;
        View view ;
        public removeViewThread(LinearLayout _layout, View v) {
            layout = _layout;
            view = v;
        };
        @Override
        public void run(){
            try {
                // Once the overlay is gone, pending removals do nothing.
                if (mPopupView == null || layout == null || view == null) return;
                Animation popAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
                popAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posting the removal defers it past the animation's end callback, so the
                        // view is not detached while its animation is still finishing.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) layout.removeView(view);
                                else toast.showToast("not a view!");
                            }
                        });
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                try {
                    String viewID = String.valueOf(view.getId());
                    // A row goes only after its deadline is more than ONTOP_TIMOUT seconds old.
                    // Example: deadline 1000 and timeout 5 means removal on the first check after
                    // second 1005. If the close button already dropped the entry, get returns null
                    // and unboxing throws NullPointerException, caught below, which ends the
                    // checks.
                    if (timeoutView.get(viewID) < (int)(System.currentTimeMillis() / 1000) - ONTOP_TIMOUT) {
                        // Entries are removed before the animation starts, so an empty threadArr
                        // lets timerHandler stop the service after the last row has faded out;
                        // this path does not call myStopSelf itself.
                        timeoutView.remove(viewID);
                        threadArr.remove(viewID);
                        view.startAnimation(popAnim);
                        new Thread(new clickVibe()).start();
                    } else {
                        try {
                            new Handler().postDelayed(this, ONTOP_TIMER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Plays the system key-delete sound effect; any failure is printed and ignored so a sound
     * problem cannot interrupt removing rows.
     */
    class clickVibe implements Runnable{
        @Override
        public void run(){
            try {
                AudioManager mAudioManager;
                mAudioManager = (AudioManager) PopupTextService.this.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Saves what the view currently draws, taken from its drawing cache, as a JPEG at quality 100
     * into the DCIM folder, then asks the media scanner to index it. Any exception, including a
     * null cache bitmap, yields false instead of propagating.
     */
    public boolean savePhotoToGallery(ImageView mSaveView) {
        mSaveView.setDrawingCacheEnabled(true);
        Bitmap bitmap = mSaveView.getDrawingCache();
        File photoFile = null;
        try {
            photoFile = createImageFile();
            photoFile.createNewFile();
            FileOutputStream out = null;
            out = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // addPicToGallery
            addPicToGallery(photoFile.toString());
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e2){
            e2.printStackTrace();
        }

        return false;
    }

    //建檔案
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/zalnevan/"
        );
        if (!storageDir.exists()) storageDir.mkdirs();
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Broadcasting the scan request lets gallery apps list the new file without waiting for a full
     * media rescan.
     */
    public void addPicToGallery(String Path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(Path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes a bitmap as JPEG and returns whether compress succeeded. The full path, filename
     * included, is used as a directory and the file is created inside it; example: filename
     * "star.png" writes <storage>/star.png/star.png. An existing file without overwrite, or a null
     * bitmap, returns false.
     */
    public boolean SaveToFile(Bitmap image, String filename,boolean overwrite) {
        boolean result = false;
        // Path路徑
        String path = Common.getStoragePathString(mContext) + File.separator + filename;
        // Open file 檔案
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        if (!dir.isDirectory()) {
            myLog.e(TAG, dir + " is not directory!");
            return false;
        }
        // it is the name of the image ex) star.png
        File SaveFile = new File(dir, filename);
        try {
            if (SaveFile.exists() && !overwrite) {
                if(!overwrite) {
                    myLog.e(TAG, SaveFile + " is exist!");
                } else {
                    myLog.e(TAG, "Can't not create " + SaveFile);
                }
                return false;
            }
        } catch (Exception e) { e.printStackTrace(); }

        FileOutputStream fileOutputStream = null;

        if (image != null) {
            try {
                fileOutputStream = new FileOutputStream(SaveFile);
                // The stream is closed in finally whatever happens, and any failure leaves result
                // false.
                result = image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable t) {}
                }
            }
        } else {
            myLog.e(TAG, "is not set Bitmap image!..");
            return false;
        }

        return result;
    }

    /**
     * Computes the largest window offsets that keep the popup on screen, swapping the two display
     * dimensions in landscape. Example: a 1080×1920 display with a 600×400 popup gives MAX_X 480
     * and MAX_Y 1520. A popup larger than the display is shrunk to it and the window is updated.
     */
    private void setMaxPosition() {
        int[] xy = Common.getDisplaySize(mContext,true);
        Configuration config = getResources().getConfiguration();
        if (config.orientation ==  Configuration.ORIENTATION_LANDSCAPE){
            int x = xy[0];
            xy[0] = xy[1];
            xy[1] = x;
        }
        if (xy.length >= 2 && mPopupView != null) {
            MAX_X = xy[0] - mPopupView.getWidth();
            MAX_Y = xy[1] - mPopupView.getHeight();
            if (xy[0] < mPopupView.getWidth()) mPopupView.getLayoutParams().width = xy[0];
            if (xy[1] < mPopupView.getHeight()) mPopupView.getLayoutParams().height = xy[1];
            if(xy[0] < mPopupView.getWidth() ||
                    xy[1] < mPopupView.getHeight()){
                if (mPopupView != null) {
                    mWindowManager.updateViewLayout(mPopupView, mParams);
                }
            }
        }
    }

    /**
     * Clamps x to 0..MAX_X and y to at most MAX_Y. Small negative y values down to -19 are
     * allowed, but dragging 20 px or more above the top edge resets y and stops the service
     * directly through stopSelf, bypassing the pending-row check in myStopSelf.
     */
    private void optimizePosition(){
        if(mParams==null)return;
        if(mParams.x>MAX_X)
            mParams.x = MAX_X;
        if(mParams.y>MAX_Y)
            mParams.y = MAX_Y;
        boolean stopSelf = false;
        if(mParams.x<0)
            mParams.x = 0;
        if(mParams.y<=-20) {
            //set min y value
            mParams.y = 0;
            stopSelf = true;
        }
        if(stopSelf)
            stopSelf();
    }

    /**
     * Lets other components check whether the service is running before sending it an intent.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent){
        myLog.d(TAG, "=========== OnTop onBind! ==========");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setMaxPosition();
        optimizePosition();
    }

    @Override
    public void onDestroy() {
        myLog.d(TAG, "=========== OnTop onDestroy! ==========");
        // The overlay window has to be removed explicitly, or the popup would stay on screen after
        // the service is gone.
        if (mWindowManager != null && mPopupView != null) mWindowManager.removeView(mPopupView);
        instance = null;
        super.onDestroy();
    }

    /**
     * Polls every ONTOP_TIMER ms once setUI starts it. Example: last activity at second 100 with a
     * 5-second limit stops on the first tick at second 106 or later, provided no rows are pending.
     * Otherwise it repaints the text box white, clearing the lock colour, and reschedules; after
     * calling myStopSelf it does not reschedule, even if the stop was deferred.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0) {
                if (getTS() < (int) (System.currentTimeMillis() / 1000) - ONTOP_TIMOUT
                        && threadArr.size() <= 0
                ) myStopSelf(false);
                else{
                    if(ocr_result_text_box != null ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg, null));
                        } else {
                            ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg));
                        }
                    }
                    sendEmptyMessageDelayed(0,ONTOP_TIMER);
                }
            }
        }
    };
    /**
     * Fires when a message's reading time ends. With no finger down it stops the service if no
     * rows are pending; with a finger down it locks the popup instead, marking it with the item
     * background so the user can keep reading.
     */
    Handler clearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0&&isTouchUp==false) {
                if(threadArr.size() == 0) myStopSelf(false);
            } else if (msg.what == 0&&isTouchUp==true) {
                isLockPop = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg, null));
                } else {
                    ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg));
                }
            }
        }
    };
    /**
     * Shows text in the single-result box with the copy button and schedules clearHandler after a
     * reading time of 3 seconds plus 0.15 s per character beyond 10. Example: 30 characters give 3
     * + 3 = 6 seconds, so clearHandler runs after 6000 ms.
     */
    public void setMessage(String clipText, FrameLayout box, TextView result_text){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            box.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg, null));
        } else {
            box.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg));
        }
        result_text.setVisibility(View.VISIBLE);
        result_text.setTextColor(Color.DKGRAY);
        result_text.setText(clipText);
        ocr_copy_btn.setVisibility(View.VISIBLE);

        //set timeout
        int showTimier = ONTOP_TIMER/1000;
        if(clipText.length() - 10 > 0) {
            int resize = (int)((clipText.length() - 10) * 0.15f);
            if(resize >0) showTimier += resize;
        }
        Message message = new Message();
        message.what = 0;
        if(clearHandler!=null) {
            // Clearing earlier messages means only the newest text's timer can end the popup.
            clearHandler.removeCallbacksAndMessages(null);
            clearHandler.sendMessageDelayed(message, showTimier * 1000);
        }
    }

    //region util
    DisplayImageOptions options;
    /**
     * The loader and its options are never set in the code shown here; free nulls them.
     */
    public ImageLoader imageLoader;
    //endregion util

    @Override
    protected void finalize() throws Throwable {
        // Runs when the object is finalized by the garbage collector, dropping the image loader
        // references before the superclass finalizer.
        free();
        super.finalize();
    }

    private void free() {
        imageLoader = null;
        options = null;
    }

}
