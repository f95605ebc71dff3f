package com.zalnevan;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalnevan.translate.Translate;
import com.zalnevan.translate.UpdateTransPointTask;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;
import com.hongeuichan.permissionoverlay.HecPermissionListener;
import com.hongeuichan.permissionoverlay.PermPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that provides the ability to monitor the clipboard.
 */
public class ClipboardMonitorService extends Service {

    private static final String TAG = ClipboardMonitorService.class.getSimpleName();

    Handler removeHandler = null;
    public static final String LAST_CLIPBOARD_TEXT = "last_clipboard_text";
    public static final String RUN_CLIPBOARD_MONITOR = "zalnevan_ClipboardMonitor";
    private ClipboardManager mClipboardManager;
    private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Each notification schedules its own reset, so the flag turns true again 500 ms after the
     * handled change even if more changes arrive in between. Changes inside that window are not
     * written.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    myLog.d(TAG, "onPrimaryClipChanged");

                    ClipData clipData = mClipboardManager.getPrimaryClip();

                    // The Thread is used only as a Runnable. The Handler runs it on the listener's
                    // looper, and no thread is started.
                    Thread r = new Thread(new hasExpireData ());
                    new Handler().postDelayed(r, 500);

					// Only the first item of the clip is read. getText() can be null for a
					// non-text clip, and WriteHistoryRunnable drops such input as empty.
					if (clipData != null && isExpireData) {
						isExpireData = false;
						CharSequence textToWrite = clipData.getItemAt(0).getText();
						// A single-thread executor handles clips one at a time in arrival order,
						// off the listener's thread, because the runnable reads and writes shared
						// preferences.
						mThreadPool.execute(new WriteHistoryRunnable(textToWrite));
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ClipboardMonitorService.this, "EMPTY CLIPBOARD DATA!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };


    public static ClipboardMonitorService instance;
    private Handler handler; // ui handler

    // 짧은 시간 안에 반복되는 onPrimaryClipChanged 호출을 무시하기 위한 플래그 (500ms 후 다시 true)
    static boolean isExpireData = true;
    /**
     * Re-arms the flag that lets the next clipboard change through.
     */
    class hasExpireData implements Runnable{
        public void run(){
            isExpireData = true;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        myLog.d(TAG, "onCreate");

        // instance is static and serves as the Context for the helpers below, so they depend on
        // onCreate having run.
        instance = this;
        toast = new CustomToast(this);
        handler = new Handler(getMainLooper());

        mClipboardManager = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myLog.d(TAG, "onDestroy");

        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
        // The listener is removed first so no new task reaches the pool after shutdown. A task
        // that is already queued still runs.
        mThreadPool.shutdown();
    }

    /**
     * Runs the translate point update task when bound; binding itself is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        myLog.d(TAG, "onBind");
        // The preference defaults to 1, so the update runs unless it was set to another value.
        if (Common.getSharedPreferencesInt(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, this, 1) == 1) {

            // A finished AsyncTask cannot be executed again, so it is replaced with a fresh
            // instance.
            if (UpdateTransPointTask.updateTransPointTask != null && UpdateTransPointTask.updateTransPointTask.getStatus() == AsyncTask.Status.FINISHED) {
                UpdateTransPointTask.updateTransPointTask.cancel(true);
                UpdateTransPointTask.updateTransPointTask = null;
            }
            if (UpdateTransPointTask.updateTransPointTask == null) {
                UpdateTransPointTask.updateTransPointTask = new UpdateTransPointTask(getBaseContext(), null);
            }
            // Calling execute on a running task throws, so a running task is left alone.
            if (UpdateTransPointTask.updateTransPointTask.getStatus() == AsyncTask.Status.RUNNING) {
                myLog.d(TAG, "UpdateTransPointTask -- already running...2");
            } else {
                UpdateTransPointTask.updateTransPointTask.execute();
            }
        }
        // Returning null gives clients no interface to bind to; only the side effect above
        // happens.
        return null;
    }

    /**
     * Probe to determine whether {@link ClipboardMonitorService} is created.
     *
     * @return {@code true} if {@link ClipboardMonitorService#instance} is not null,
     * {@code false} otherwise.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Only one timed removal is pending at a time. Each new text restarts the 30000 ms window,
     * after which the stored last text is cleared.
     */
    private void resetRemoveHandler(final String _text) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // 30초 이내에 동일한 클립보드 내용은 팝업창 띄우지 않는다.
                myLog.d(TAG, "resultData - remove=" + _text);
                removeHandler = null;
                Common.removeSharedPreferences(LAST_CLIPBOARD_TEXT, instance);
            }
        };
        if (removeHandler != null) {
            removeHandler.removeCallbacksAndMessages(null);
        }

        removeHandler = new Handler(Looper.getMainLooper());
        removeHandler.postDelayed(r, 30000);
    }

    private void addLastText(String _text) {
        Common.saveSharedPreferences(LAST_CLIPBOARD_TEXT, true, _text, instance);
        resetRemoveHandler(_text);
        return;
    }

    /**
     * Returns true only when both texts are non-empty and equal. Text over 2000 characters returns
     * false before anything is stored. Otherwise the stored text is always overwritten and the
     * timer restarted. So copying "abc" at 0 s, 20 s and 45 s suppresses both repeats, because
     * each one extends the window.
     */
    private boolean isExistLastText(final String _text) {
        // 2000자를 넘는 텍스트는 비교하지 않는다.
        if (_text != null && _text.length() > 2000) {
            return false;
        }

        boolean result = false;
        String last_text = Common.getSharedPreferencesString(LAST_CLIPBOARD_TEXT, instance);
        if (!TextUtils.isEmpty(_text) && !TextUtils.isEmpty(last_text) && _text.equals(last_text)) {
            result = true;
        }

        myLog.d(TAG, "-- resultData - isExistLastText: (" + _text + ")=(" + last_text + ")");
        // 입력값이 null 값이어도 last text 값으로 저장한다.
        Common.saveSharedPreferences(LAST_CLIPBOARD_TEXT, true, _text, instance);
        resetRemoveHandler(_text);

        return result;
    }

    /**
     * Cancels the pending timer first so a stale removal cannot fire after the text is cleared.
     */
    private void removeLastText(String _text) {
        if (removeHandler != null) {
            removeHandler.removeCallbacksAndMessages(null);
        }
        Common.removeSharedPreferences(LAST_CLIPBOARD_TEXT, instance);
    }

    /**
     * Only clip_array.get(0) is translated. Both lists are forwarded unchanged to
     * PopupTextService. The result handler runs on the main looper.
     */
    private void runPopupWindow(final ArrayList<String> clip_array, final ArrayList<Integer> enc_type) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        String resultData = msg.getData().getString("result");
                        int resultType = msg.getData().getInt("type");
                        myLog.d(TAG, "resultData=" + resultData + ", resultType=" + resultType);

                        // 결과 메시지는 30초 이내에 동일한 클립보드 내용은 팝업창 띄우지 않는다.
                        addLastText(resultData);
                        if (msg.what == 2) { // need more points...
                            alertPointMessage(resultData);
                        } else if (!TextUtils.isEmpty(resultData)) {
                            // TransEngine defaults to 1, so any value other than 0 shows the
                            // popup.
                            int ret_engine = Common.getSharedPreferencesInt("TransEngine", instance, 1);
                            // - 0 : Clipboard 내용 교체
                            if (ret_engine == 0) {
                                Common.copyToClipboard(instance, resultData);

                                toast.showToast(getResources().getString(R.string.trans_added_to_clipboard), Toast.LENGTH_SHORT);
                            }
                            // - 1 : 번역 결과 보기, default
                            else {
                                class checkResultData implements Runnable {
                                    public void run() {
                                        Intent dialogintent = new Intent(instance, PopupTextService.class);
                                        dialogintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        dialogintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        dialogintent.putExtra("result", resultData);
                                        dialogintent.putStringArrayListExtra("cliparray", clip_array);
                                        dialogintent.putIntegerArrayListExtra("enctype", enc_type);
                                        dialogintent.setAction("zalnevan_PopupTextService_array_string");
                                        startService(dialogintent);
                                    }
                                }

                                Handler checkResultDataHandler = new Handler(getMainLooper());
                                // new Thread is used here only as a Runnable. After 100 ms its
                                // run() executes on the main looper, and no thread is started.
                                checkResultDataHandler.postDelayed(new Thread(new checkResultData()), 100);
                            }
                        }
                    }
                };
                // Created lazily on the worker thread and reused for later clips.
                if (translate == null) translate = new Translate();
                // Translate 통합
                translate.runTask(instance, clip_array.get(0), 3, handler);
            }
        });
        t.start();
    }

    CustomToast toast;
    private Translate translate;
    /**
     * The index is the clicked position in the product dialog. An index outside SKU_PRODUCT_ID
     * does nothing. The Messenger lets the billing activity send back what == 0 with a message,
     * which reopens the point dialog.
     */
    private void buyPoint(int _index) {
        Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    String resultData = (String) msg.obj;
                    if (!TextUtils.isEmpty(resultData)) {
                        alertPointMessage(resultData);
                    }
                }
            }
        });
        if (_index >= 0 && _index < InAppV3BillingActivity.SKU_PRODUCT_ID.length) {
            Intent intent = new Intent(this, InAppV3BillingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("messenger", messenger);
            intent.putExtra("sku", InAppV3BillingActivity.SKU_PRODUCT_ID[_index]);
            startActivity(intent);
        }
    }

    /**
     * On Android M and later without overlay permission, this opens the settings screen and drops
     * the current text; the user has to copy again. The positive button sends what == 0 with the
     * text to _handler.
     */
    private void alertConfirmMessage(String _msg, String _text, final Handler _handler) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getResources().getString(R.string.accept_overlay_screen_popup), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(instance);
        final String combine_text = _text;
        builder.setMessage(_msg);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.btn_translate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Message message = new Message();
                message.obj = combine_text;
                message.what = 0;
                _handler.sendMessage(message);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_translate_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        Window window = alert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Apps targeting O cannot use TYPE_SYSTEM_ALERT, so TYPE_APPLICATION_OVERLAY is used
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // BadTokenException means the window could not be added. It is shown as a toast instead of
        // ending the service.
        try {
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Products arrive asynchronously. Each row is read as productId, price, type, title, and a
     * missing field becomes an empty string.
     */
    private void alertPointMessage(final String _msg) {
        final InAppBillingHelper iabh = new InAppBillingHelper(instance);

        iabh.listProduct("inapp", new Handler(instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    ArrayList<String[]> mResult = (ArrayList<String[]>) msg.obj;
                    myLog.d(TAG, "--- handler result list count = " + mResult.size());

                    ArrayList<String> arrayList = new ArrayList<>();
                    for (String[] res_data : mResult) {
                        String res_productId = (res_data.length > 0)?res_data[0]:"";
                        String res_type = (res_data.length > 2)?res_data[2]:"";
                        String res_title = (res_data.length > 3)?res_data[3]:"";
                        String res_price = (res_data.length > 1)?res_data[1]:"";
                        // add(index, …) places the entry at its sequence position, which requires
                        // that index to be at most the current list size. The clicked position
                        // later becomes the SKU_PRODUCT_ID index in buyPoint.
                        arrayList.add(iabh.getProductSequence(res_productId), getResources().getString(R.string.trans_instante_price_unit) + " " + res_price + " / " + res_type);
                    }
                    String[] arrayitems = arrayList.toArray(new String[arrayList.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                    builder.setTitle(_msg);
                    // Not cancelable, so only a product row or the close button dismisses it.
                    builder.setCancelable(false);
                    builder.setItems(arrayitems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            buyPoint(which);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();

                    Window window = alert.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    lp.windowAnimations = R.style.AlertDialog_AppCompat_Light;
                    params.copyFrom(lp);
                    // Width is 280 dp converted to pixels, e.g. 560 px at density 2.0.
                    params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }

                    try {
                        alert.show();
                    } catch(WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Static, so the last result is shared across service instances. setResultText replaces both
     * lists together.
     */
    static public ArrayList<String> resultText;
    public void setResultText(ArrayList<String> _resultText, ArrayList<Integer> _resultType) {
        resultText = _resultText;
        resultType = _resultType;
    }
    public ArrayList<String> getResultText() {
        return resultText;
    }
    static public ArrayList<Integer> resultType;
    public ArrayList<Integer> getResultType() {
        return resultType;
    }

    private boolean stopOverlayChecker = false;
    private void setStopOverlayChecker(boolean _v) { stopOverlayChecker = _v; }
    private boolean getStopOverlayChecker() { return stopOverlayChecker; }

    private Runnable myRunnable;
    private Handler grantHandler;
    private Handler threadHandler;
    /**
     * Polls once per second until overlay permission is granted, then sends message 0 once. It
     * stops early when stopOverlayChecker is set.
     */
    class loopCheckCanDrawOverlays implements Runnable {
        final int delaySeconds = 1000; //1secs
        Handler chandler;
        public loopCheckCanDrawOverlays(Handler _handler) {
            chandler = _handler;
        }
        public void run() {
            if (Settings.canDrawOverlays(instance)){
                if (chandler != null) {
                    chandler.sendEmptyMessage(0);
                }
            } else if (!getStopOverlayChecker()){
                // threadHandler is replaced on every tick, so the listener cancels only the most
                // recent pending poll.
                threadHandler = new Handler();
                threadHandler.postDelayed(this, delaySeconds);
            }
        }
    }

    /**
     * Both outcomes stop the polling loop. stopOverlayChecker is never reset to false in this
     * class, so later polls check only once.
     */
    HecPermissionListener hecpermissionlistener = new HecPermissionListener() {
        @Override public void onPermissionGranted() {
            myLog.d(TAG, "-- onPermissionGranted");
            setStopOverlayChecker(true);
            if (threadHandler != null) {
                threadHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            setStopOverlayChecker(true);
            if (threadHandler != null) {
                threadHandler.removeCallbacksAndMessages(null);
            }
            toast.showToast("Permission Denied\n"+deniedPermissions.toString());
        }

    };

    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }
    /**
     * Starts the poll on the main thread and posts the permission request. Once permission is
     * granted, the request is removed if it has not run yet.
     */
    public void setOverlayPermission() {
        // 다른 앱 위에 그리기 권한을 요청하고, 허용될 때까지 1초마다 확인한다.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Thread r = new Thread(new loopCheckCanDrawOverlays(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            Log.d(TAG, "-- overlayChecker handler");
                            toast.showToast(getResources().getString(R.string.popup_message), Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
                            try {
                                if (grantHandler != null && myRunnable != null) {
                                    grantHandler.removeCallbacks(myRunnable);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
                new Handler().post(r);
            }
        });

        grantHandler = new Handler(getBaseContext().getMainLooper());
        myRunnable = new Runnable() {
            @Override public void run() {
                new PermPermission(instance)
                        .setPermissionListener(hecpermissionlistener)
                        .setDeniedMessage("\ub9c8\uc2dc\uba5c\ub85c \uc774\uc0c1\ubd80\ud130 \ubcf5\ud638\ud654\ub41c \uc554\ud638\ub97c \ud654\uba74\uc5d0 \uc989\uc2dc \ud45c\ud604\ud558\uae30 \uc704\ud558\uc5ec \ud544\uc694\ud55c \uc124\uc815\uc785\ub2c8\ub2e4. \ubc18\ub4dc\uc2dc \ud5c8\uc6a9\ud558\uc154\uc57c \ubcf5\ud638\ud654\ub41c \ub0b4\uc6a9\uc774 \ubcf4\uc785\ub2c8\ub2e4.")
                        .setPermissions("android.permission.SYSTEM_ALERT_WINDOW")
                        .check();
            }
        };
        grantHandler.post(myRunnable);
    }

    private class WriteHistoryRunnable implements Runnable {
        private final CharSequence mTextToWrite;
        private final Date mNow = new Date(System.currentTimeMillis());

        public WriteHistoryRunnable(CharSequence text) {
            mTextToWrite = text;

        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(mTextToWrite)) {
                return;
            }
            // SELF에 의해 복사 내용이 들어간 경우
            String ret_clip = Common.getSharedPreferencesString(RUN_CLIPBOARD_MONITOR, instance);
            // The SELF marker is cleared before it is tested, so it suppresses exactly one
            // clipboard change.
            Common.removeSharedPreferences(RUN_CLIPBOARD_MONITOR, instance);
            if (!TextUtils.isEmpty(ret_clip) && ("SELF").equals(ret_clip)) {
                return;
            }

            // Newlines become spaces before comparison and storage, so "a\nb" and "a b" count as
            // the same text.
            if (isExistLastText(mTextToWrite.toString().replaceAll("\n", " "))) {
                return;
            }

            // 팝업창 띄우는 권한이 없을 경우
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(instance)) {
                setOverlayPermission();
                return;
            }

            // Wraps the text in single-element lists with type 0 and starts translation from the
            // main looper.
            final Handler runHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String text = (String) msg.obj;

                    ArrayList<String> arrayString_clip = new ArrayList<>();
                    ArrayList<Integer> arrayInteger_enc = new ArrayList<>();
                    arrayString_clip.add(text);
                    arrayInteger_enc.add(0);

                    if (arrayString_clip.size() > 0) {
                        setResultText(arrayString_clip, arrayInteger_enc);
                        runPopupWindow(arrayString_clip, arrayInteger_enc);
                    }
                }
            };

            // - 1 : 번역 여부를 확인한 뒤 번역, default
            // - 0 : 확인 없이 바로 번역
            final int ret_trans = Common.getSharedPreferencesInt("TransCopyTran", instance, 1);
            // Values other than 0 and 1 do nothing with the text.
            if (ret_trans == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is UI, so it is posted to the main thread from this worker.
                        alertConfirmMessage(getResources().getString(R.string.copy_translate_mesg), mTextToWrite.toString(), runHandler);
                    }
                });
            } else if (ret_trans == 0) {
                Message message = new Message();
                message.obj = mTextToWrite.toString();
                message.what = 0;
                runHandler.sendMessage(message);
            }
        }
    }


}
