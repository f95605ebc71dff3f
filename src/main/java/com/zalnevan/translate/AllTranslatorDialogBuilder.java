/*
 * Builds a dialog that shows one text translated by several engines and sends the chosen result
 * back through a Messenger. The constructor inflates the content, and setData stores the text,
 * mode, messenger and window token, then fills the header and adds one row per engine slot. Each
 * row has its own main-thread Handler that receives that engine's result from runTranslateText.
 * Tapping a row's text or the close button goes through myFinish. The share button switches the
 * layout and opens ShareDialog, whose message codes decide what happens next.
 */
package com.zalnevan.translate;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.ShareDialog;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the close and share buttons, which onClick tells apart by view
 * id.
 */
public class AllTranslatorDialogBuilder extends AlertDialog.Builder implements View.OnClickListener {

    private String TAG = "AllTranslatorDialogBuilder";

    private Context mContext;
    /**
     * The application is used for inflation, resources and the share dialog, while mContext is its
     * base context.
     */
    private Application application;

    private LinearLayout trans_result_window;
    private FrameLayout trans_result_original_box;
    private TextView trans_result_original_mesg;
    private LinearLayout trans_result_source_lang_box;
    private LinearLayout trans_result_btn_box;

    /**
     * Set only by create(), and myDismiss calls dismiss on it, so create must have run before any
     * path that closes the dialog.
     */
    private AlertDialog alert;

    private String text;
    /**
     * Chooses which preference keys name the languages in setUI, and is sent back with the result
     * in myFinish.
     */
    private int translateType;

    /**
     * Window token the share dialog is attached to.
     */
    private IBinder token;
    /**
     * Receives the result and close notices; myFinish clears it after one send, so a later
     * dismissal sends nothing more.
     */
    private Messenger messenger;

    /**
     * One slot per engine index, taken from a new Translate. runTranslateText replaces slot engine
     * with a fresh task, and a null slot makes that engine report an empty result.
     */
    private ArrayList<AsyncTask<String, String, String>> taskList;

    /**
     * Maps each engine index to its inflated row, filled by setTextList.
     */
    private HashMap<Integer, View> rows;
    private FrameLayout translateView;
    private CustomToast toast;

    /**
     * Inflates the content once; setUI later finds every view inside translateView.
     */
    public AllTranslatorDialogBuilder(Application app) {
        super(app.getBaseContext());
        mContext = app.getBaseContext();
        application = app;
        Translate translate = new Translate();
        taskList = translate.getTaskList();

        toast = new CustomToast(mContext);

        LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        translateView = (FrameLayout) inflater.inflate(R.layout.choose_translated_text, null);
        setView(translateView);
    }

    /**
     * Call once per dialog, because setUI appends a fresh set of rows and starts their
     * translations.
     */
    public void setData(String text, int type, Messenger messenger, IBinder token) {
        this.text = text;
        this.translateType = type;
        this.messenger = messenger;
        this.token = token;
        myLog.d(TAG, "setData text:(" + text + "), type(" + type + ")");

        setUI();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // A null result still sends the mode to the messenger before the dialog closes.
            case R.id.trans_result_close_btn:
                myFinish(null);
                break;

            case R.id.trans_result_share_btn:
                // Shows the original text and languages and hides the buttons, so the window
                // passed to the share dialog carries them.
                shareUI();

                // Cancelling the share dialog brings back the result-only layout.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetUI();
                    }
                };

                final ShareDialog share = new ShareDialog(application);
                share.setOnCancelListener(onCancel);
                // ShareDialog codes: 0 closes, 1 opens a chooser and keeps the dialog, 2 restores
                // the layout, 3 opens a chooser and then closes. Without a looper argument, the
                // handler binds to the thread running onClick.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                myDismiss();
                                break;
                            case 1:
                                List<Intent> list = (List<Intent>) msg.obj;
                                // The first intent becomes the chooser's main target and the rest
                                // become extra initial intents, so the list needs at least one
                                // entry. For example, three intents give one target and two
                                // extras.
                                Intent chooserIntent = Intent.createChooser(list.remove(0), mContext.getString(R.string.shareChoice));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[]{}));
                                // Required when starting an activity from a context that is not an
                                // activity.
                                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                mContext.startActivity(chooserIntent);
                                break;
                            case 2:
                                resetUI();
                                break;
                            case 3:
                                List<Intent> nowList = (List<Intent>) msg.obj;
                                Intent nowChooserIntent = Intent.createChooser(nowList.remove(0), mContext.getString(R.string.shareChoice));
                                nowChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, nowList.toArray(new Parcelable[]{}));
                                nowChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                mContext.startActivity(nowChooserIntent);
                                myDismiss();
                                break;
                        }
                    }
                };
                share.init(handler, token);

                // These keys are read by ShareDialog.setShare: "view" is the result window to
                // share and "offset" is the value from getOffsetHeight.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("title", "[" + application.getResources().getString(R.string.ime_name) + "]");
                map.put("link", "https://play.google.com/store/apps/details?id=" + Common.getPackageName(mContext));
                map.put("bodytext", application.getResources().getString(R.string.trans_result_share_bodytext));
                map.put("view", trans_result_window);
                map.put("offset", getOffsetHeight());
                share.setShare(map);

                AlertDialog dialog = share.create();
                Window sharedialogWindow = dialog.getWindow();
                WindowManager.LayoutParams sharedialogLayout = sharedialogWindow.getAttributes();
                // The builder was made from an application context, so the token and
                // attached-dialog type give the share dialog a window to sit above.
                sharedialogLayout.token = token;
                sharedialogLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                sharedialogLayout.dimAmount = 0.7f;
                sharedialogWindow.setAttributes(sharedialogLayout);
                // Together with dimAmount 0.7, DIM_BEHIND darkens what lies behind the share
                // dialog to 70 percent.
                sharedialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();
                break;
        }
    }

    private void shareUI() {
        if (trans_result_original_box != null) {
            trans_result_original_box.setVisibility(View.VISIBLE);
        }
        if (trans_result_source_lang_box != null) {
            trans_result_source_lang_box.setVisibility(View.VISIBLE);
        }
        if (trans_result_btn_box != null) {
            trans_result_btn_box.setVisibility(View.GONE);
        }
        // While shared, the title shows the app name; resetUI puts back the result title.
        TextView title = (TextView) translateView.findViewById(R.id.trans_result_title);
        title.setText(mContext.getResources().getString(R.string.ime_name));
    }

    /**
     * Exact reverse of shareUI.
     */
    private void resetUI() {
        if (trans_result_original_box != null) {
            trans_result_original_box.setVisibility(View.GONE);
        }
        if (trans_result_source_lang_box != null) {
            trans_result_source_lang_box.setVisibility(View.GONE);
        }
        if (trans_result_btn_box != null) {
            trans_result_btn_box.setVisibility(View.VISIBLE);
        }
        TextView title = (TextView) translateView.findViewById(R.id.trans_result_title);
        title.setText(mContext.getResources().getString(R.string.trans_result_title));
    }

    /**
     * "auto" maps to its own label, and other codes are read as language codes named in the
     * default locale. For example, "en" gives "English" under an English default, and an unknown
     * code comes back unchanged.
     */
    private String localeCodeToDisplayname(final String leftcode) {
        if ("auto".equals(leftcode)) {
            return application.getResources().getString(R.string.trans_auto_text);
        } else {
            Locale locale = new Locale(leftcode);
            return locale.getDisplayLanguage();
        }
    }

    private void setUI() {
        trans_result_window = (LinearLayout) translateView.findViewById(R.id.trans_result_window);
        ImageButton close = (ImageButton) translateView.findViewById(R.id.trans_result_close_btn);
        trans_result_original_box = (FrameLayout) translateView.findViewById(R.id.trans_result_original_box);
        trans_result_original_mesg = (TextView) translateView.findViewById(R.id.trans_result_original_mesg);
        TextView trans_result_source_lang_name = (TextView) translateView.findViewById(R.id.trans_result_source_lang_name);
        TextView trans_result_target_lang_name = (TextView) translateView.findViewById(R.id.trans_result_target_lang_name);
        trans_result_source_lang_box = (LinearLayout) translateView.findViewById(R.id.trans_result_source_lang_box);
        trans_result_btn_box = (LinearLayout) translateView.findViewById(R.id.trans_result_btn_box);

        trans_result_original_mesg.setText(text);

        String src = "";
        String target = "";
        // Each mode stores its language pair under its own keys. Any other mode leaves src and
        // target empty, so the checks below keep the layout's own labels.
        if (translateType == Translate.TRANSLATE_ISTRANS) {
            src = Common.getSharedPreferencesString("TransSrc", mContext);
            target = Common.getSharedPreferencesString("TransTar", mContext);
        } else if (translateType == Translate.TRANSLATE_DETRANS) {
            src = Common.getSharedPreferencesString("CopyTransSrc", mContext);
            target = Common.getSharedPreferencesString("CopyTransTar", mContext);
        }
        if (!TextUtils.isEmpty(src)) {
            trans_result_source_lang_name.setText(localeCodeToDisplayname(src));
        }
        if (!TextUtils.isEmpty(target)) {
            trans_result_target_lang_name.setText(localeCodeToDisplayname(target));
        }

        close.setOnClickListener(this);

        ImageButton share = (ImageButton) translateView.findViewById(R.id.trans_result_share_btn);
        share.setOnClickListener(this);

        setTextList(text);
    }

    private void setTextList(final String text) {
        LinearLayout layout = (LinearLayout) translateView.findViewById(R.id.trans_result_layout);

        // icons and names are parallel arrays indexed by engine number; entry 0 is never used,
        // because the loop starts at 1.
        int[] icons = new int[]{
                R.drawable.more_function_btn5,
                R.drawable.translate_google,
                R.drawable.translate_naver,
                R.drawable.translate_microsoft,
                R.drawable.translate_genie,
        };

        int[] names = new int[]{
                R.string.step42_engine_sel9,
                R.string.step42_engine_sel1,
                R.string.step42_engine_sel2,
                R.string.step42_engine_sel3s,
                R.string.step42_engine_sel4,
        };

        View from;
        rows = new HashMap<>();
        // Adds a row for each slot from 1 to size minus 1, so taskList must hold at most five
        // slots or icons[i] is out of range. For example, size 5 gives rows 1 to 4.
        for (int i = 1; i < taskList.size(); i++) {
            from = addView(icons[i], i, names[i]);
            rows.put(i, from);
            layout.addView(from);
        }

        ViewGroup vg;
        ViewGroup fg;
        TextView tv;
        View pb;
        View view;
        View child;
        // Visits rows in HashMap order, giving each one its own handler and task.
        for (final Integer i : rows.keySet()) {
            view = rows.get(i);
            tv = null;
            pb = null;
            // row layout: first child holds the result text, second child is the progress indicator
            if (view != null) {
                vg = (ViewGroup) view;
                if (vg != null && vg.getChildCount() > 0) {
                    child = vg.getChildAt(0);
                    if (child instanceof LinearLayout) {
                        fg = (ViewGroup) child;
                        if (fg != null && fg.getChildCount() > 0) {
                            tv = (TextView) fg.getChildAt(1);
                            pb = tv;
                        }
                    }
                    pb = vg.getChildAt(1);
                }
            }
            // The anonymous handler needs final copies of the views.
            final View finalProgress = pb;
            final View finalRow = view;
            final TextView finalTitle = tv;
            // Bound to the main looper, so views are touched only on the UI thread wherever the
            // task posts from.
            Handler handler = new Handler(mContext.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Empty messages carry no "result" key, so result is null. The progress
                    // indicator is then hidden and the whole row hides, which is how a skipped
                    // engine disappears.
                    String result = msg.getData().getString("result");
                    if (finalProgress != null && finalProgress instanceof ProgressBar) {
                        finalProgress.setVisibility(View.GONE);
                    }
                    if (finalTitle != null && finalTitle instanceof TextView) {
                        finalTitle.setText(result);
                    }
                    if (TextUtils.isEmpty(result)) {
                        finalRow.setVisibility(View.GONE);
                    }
                }
            };
            // pb is passed so that engines which start a task can show it while they run.
            runTranslateText(text, i, handler, pb);
        }
    }

    /**
     * Builds one row with the engine's icon and name; tapping the result text returns that text as
     * the choice.
     */
    private View addView(int imageRes, final int engine, int textRes) {
        LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.choose_translated_text_row, null);

        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.trans_result_icon);
        TextView iconNameView = (TextView) frameLayout.findViewById(R.id.trans_result_icon_name);
        TextView textView = (TextView) frameLayout.findViewById(R.id.trans_result_mesg);

        iconNameView.setText(textRes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageDrawable(application.getResources().getDrawable(imageRes, null));
        } else {
            imageView.setImageDrawable(application.getResources().getDrawable(imageRes));
        }
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is taken as shown, and myFinish turns any HTML markup into plain text.
                String result = ((TextView) v).getText().toString();

                myFinish(result);
            }
        });
        frameLayout.invalidate();

        return frameLayout;
    }

    /**
     * Sends what 0 with the result and mode. A non-empty result is passed through Html.fromHtml,
     * so "a&amp;b" becomes "a&b", and null or empty is stored as is. The finally block clears the
     * messenger even after a RemoteException, so myDismiss sends no second message.
     */
    private void myFinish(String result) {
        if (messenger != null) {
            try {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(result)) {
                    bundle.putString("result", Html.fromHtml(result).toString());
                } else {
                    bundle.putString("result", result);
                }
                bundle.putInt("type", translateType);
                msg.what = 0;
                msg.setData(bundle);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                messenger = null;
            }
        }

        myDismiss();
    }

    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return super.setOnDismissListener(onDismissListener);
    }

    /**
     * If the messenger is still set, sends a bare what 0 with no bundle, which tells the receiver
     * the dialog closed without a result.
     */
    private void myDismiss() {
        if (messenger != null) {
            try {
                Message msg = new Message();
                msg.what = 0;
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        alert.dismiss();
    }

    /**
     * Cancels with interruption every task that is running or pending; null and finished tasks are
     * skipped, and the slots stay in the list.
     */
    public void clearTask() {
        if (taskList == null) return;
        for (AsyncTask<String, String, String> task : taskList) {
            if (task == null) continue;
            if (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING) {
                myLog.d("Properties", "-- stop translate task!");
                task.cancel(true);
            }
        }
    }

    /**
     * Dispatches by engine number. Every path that starts no task sends an empty message, so the
     * row's handler always runs.
     */
    public void runTranslateText(final String text, int engine, Handler handler, View progress) {
        myLog.d(TAG, "runTranslateText: target=" + engine + ", text=" + text);
        try {
            // An engine of 0 or below has nothing to run, and its row is hidden.
            if (engine > 0) {
                // A null slot marks an engine that is not set up.
                if (taskList == null || taskList.get(engine) == null) {
                    handler.sendEmptyMessage(0);
                    return;
                }

                switch (engine) {
                    case Translate.TRANSLATE_ENGINE_GOOGLE:
                        myLog.d(TAG, "--TRANSLATE_ENGINE_GOOGLE--");
                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                        }
                        // A fresh task is stored each run, because an AsyncTask can execute only
                        // once.
                        taskList.set(engine, new GoogleTranslateTextTask());
                        ((GoogleTranslateTextTask) taskList.get(engine)).setParameter(mContext, text, translateType, handler);
                        taskList.get(engine).execute();
                        break;

                    case Translate.TRANSLATE_ENGINE_NAVER:
                        myLog.d(TAG, "--TRANSLATE_ENGINE_NAVER--");
                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                        }
                        taskList.set(engine, new NaverTranslateTextTask());
                        ((NaverTranslateTextTask) taskList.get(engine)).setParameter(mContext, text, translateType, handler);
                        taskList.get(engine).execute();
                        break;

                    case Translate.TRANSLATE_ENGINE_MICROSOFT:
                        myLog.d(TAG, "--TRANSLATE_ENGINE_MICROSOFT--");
                        // No task runs for this engine, so its row is hidden at once.
                        handler.sendEmptyMessage(0);
                        break;

                    case Translate.TRANSLATE_ENGINE_GENIE:
                        myLog.d(TAG, "--TRANSLATE_ENGINE_GENIE--");
                        handler.sendEmptyMessage(0);
                        break;
                }
            } else {
                handler.sendEmptyMessage(0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Keeps the created dialog so that myDismiss can close it.
     */
    public AlertDialog create() {
        alert = super.create();
        return alert;
    }

    /**
     * Its value is passed to ShareDialog as "offset".
     */
    private int getOffsetHeight() {
        return 0;
    }
}
