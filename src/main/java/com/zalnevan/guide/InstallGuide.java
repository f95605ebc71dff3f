/*
 * Runs the first-launch setup wizard for this keyboard app as one activity that swaps layouts step
 * by step. Every transition is a positive integer message to mHandler, which doStep turns into a
 * screen or an action: license agreement (10), enabling the input method (11, 12, 21), choosing it
 * as default (22, 31), keyboard options (31, 32, 35) and the finish screen (34). Two polling loops
 * on threadHandler re-check the system input-method state once a second and post the next step
 * when the user's change appears. Choices go to Settings and shared preferences. myfinish writes
 * the closing preferences, may launch the tutorial, and finishes.
 */
package com.zalnevan.guide;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.PermissionCheck;
import com.zalnevan.R;
import com.zalnevan.network.RegisterStartup;
import com.zalnevan.CKMain;
import com.zalnevan.setting.Settings;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;

import java.util.List;
import java.util.Locale;

public class InstallGuide extends Activity implements OnClickListener, WeakRefHandler.IOnHandlerMessage  {
	private final String TAG = "InstallGuide";
	
	private static final int DIALOG_ENABLE_IME = 2;
	/**
	 * Message code for the check after enabling the input method; doStep and onActivityResult both
	 * use it, and it is also passed as a request code.
	 */
	private final int NEXT_PARSE_STEP21 = 21;
	private final int NEXT_PARSE_STEP31 = 31;
	/**
	 * Request code that onActivityResult routes straight to myfinish.
	 */
	public static final int ADDITIONALINFO = 91;

	private Context mContext;
	public CustomToast mToast;
	private String apptit;

	/**
	 * Read from the launch intent. setup11 makes step 21 finish as soon as it is reached; setup21
	 * skips the license screen, starts at the step 21 check, and finishes once the
	 * default-keyboard check passes.
	 */
	private boolean setup11 = false, setup21 = false;
	/**
	 * The polling runnable currently scheduled; each loop start replaces it, so onDestroy can
	 * cancel only the newest loop.
	 */
	private Runnable mRunnable;
	/**
	 * Carries only the delayed polling runnables; it is rebuilt each time a loop starts.
	 */
	private WeakRefHandler threadHandler;

	private Settings keyboardSetting;
	/**
	 * Dispatches step numbers to doStep; it is rebuilt by initHandler on every click, and messages
	 * with what of 0 or below are ignored.
	 */
	private WeakRefHandler mHandler;

	/**
	 * Set by the "additional info" button so that myfinish skips the tutorial screen when leaving
	 * toward the settings screen.
	 */
	boolean isAddInfo = false;

	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			String LocalPkName = mContext.getApplicationContext().getPackageName();
			if((msg.what==1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)){		
				RecentTaskInfo mTaskinfo = null;		
				ActivityManager actvityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);   
				List<RecentTaskInfo> list = actvityManager.getRecentTasks(Integer.MAX_VALUE,ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				for(int i=0;i<list.size();i++){
					String pkName = list.get(i).baseIntent.getComponent().getPackageName();
					if(pkName.equals(LocalPkName)){
						mTaskinfo = list.get(i);
						break;
					}
				}        
				if(mTaskinfo!=null && mTaskinfo.id>-1){
					actvityManager.moveTaskToFront(mTaskinfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);    
				}
				
			}else {
				return false;
			}
			return false;
		}
	});
	
	
	Handler closeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			removeDialog(DIALOG_ENABLE_IME);
		}
	};
		
	/**
	 * Dims what lies behind the window at 70% and drops the title bar, then picks the entry step
	 * from the extras. A normal launch writes the default configuration before showing the license
	 * screen; a setup21 launch leaves existing settings untouched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutParams lp = new LayoutParams();
		lp.flags = LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);
		
		mContext = this;
		mToast = new CustomToast(mContext);
		// Both extras default to false, so a plain launch runs the full wizard from step 10.
		setup11 = getIntent().getBooleanExtra("setup11", false);
		setup21 = getIntent().getBooleanExtra("setup21", false);
		keyboardSetting = new Settings(mContext);
		
		initHandler();

		apptit = mContext.getResources().getString(R.string.app_name);
		
		// With setup21 the flow jumps to the enable check, which drops back to step 11 if the
		// input method is not enabled yet.
		if (setup21) {
			doStep(NEXT_PARSE_STEP21);
		} else {
			saveDefaultConfig();
			doStep(10);
		}

		// Arms the one-time tutorial; myfinish removes this flag when it starts TutorialActivity.
		Common.saveSharedPreferences("tutorial_flag", true, null, mContext);
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Writes the baseline keyboard options, which the step 31, 32 and 35 screens can later
	 * overwrite, plus the translation language pairs. The keyboard values here match the choices
	 * selectItem stores for step32_type1, step32_type4, step32_type8, step32_type10 and
	 * step35_type9.
	 */
	private void saveDefaultConfig(){
		
		saveSetting(getString(R.string.key_ad_autocontact), 1);
		saveSetting(getString(R.string.key_effect), 1);
		saveSetting(getString(R.string.key_effect2), 1);
		saveSetting(getString(R.string.key_keysize), 2);
		saveSetting(getString(R.string.key_addbutton), 1);
		saveSetting(getString(R.string.key_keyskin), 9);
		
		String langCode = Common.getLanguageCode(mContext);
		// Translation targets Korean unless the device language is already Korean, in which case
		// it targets English.
		String targetLangCode = "ko".equals(langCode) ? "en" : "ko";
		String displayLang = Locale.getDefault().getDisplayLanguage();
		String targetLang = "";
		// The target label is chosen by comparing the locale's display-language name. For example,
		// code "ko" with display "한국어" gives target "en" with label "영어"; code "fr" with display
		// "français" gives target "ko" with label "Korean".
		if("ko".equals(langCode)){
			targetLang = "한국어".equals(displayLang) ? "영어" : "한국어";
		}else{
			targetLang = "Korean".equals(displayLang) ? "English" : "Korean";
		}
		
		String transSrcAuto =getResources().getString(R.string.trans_auto_text);
		Common.saveSharedPreferences("TransSrc", true, langCode, mContext);
		Common.saveSharedPreferences("TransSrcText", true, displayLang, mContext);
		Common.saveSharedPreferences("TransTar", true, targetLangCode, mContext);
		Common.saveSharedPreferences("TransTarText", true, targetLang, mContext);
		// The copy-translate pair is the reverse: auto-detected source with the localized "auto"
		// label, and the device language as the target.
		Common.saveSharedPreferences("CopyTransSrc", true, "auto", mContext);
		Common.saveSharedPreferences("CopyTransSrcText", true, transSrcAuto, mContext);
		Common.saveSharedPreferences("CopyTransTar", true, langCode, mContext);
		Common.saveSharedPreferences("CopyTransTarText", true, displayLang, mContext);
		Common.saveSharedPreferences("TransEngine", 1, mContext);
	}
	
	/**
	 * Creates a new weak-reference handler whose messages drive doStep; zero and negative codes
	 * are dropped, so 0 cannot be used as a step.
	 */
	private void initHandler() {
		mHandler = new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message message) {
				myLog.d(TAG,"---- handleMessage - " + message.what);
				if (message.what > 0) {
					doStep(message.what);
				}
			}
		};
		
	}
	
	/**
	 * Shows a one-button dialog titled with the app name; pressing OK dismisses it and then sends
	 * message 0 to the given handler, if one is passed.
	 */
	private void alert(String message, final Handler handler){
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);
		myDialog.setCustomAlertDialog(null, new String[]{getResources().getString(R.string.btn_ok)},
		new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				if(null != handler) handler.sendEmptyMessage(0);
			}
		});
		myDialog.setMessage(message);
		myDialog.setTitle(getResources().getString(R.string.app_name));
		myDialog.setButtonHeight(40);
		myDialog.show();
	}
	
	/**
	 * Central step dispatcher. Screen steps rebuild the content view, and check steps (21, 31)
	 * either advance or fall back one screen with a failure toast. Any number without a case, such
	 * as 33, ends the wizard through myfinish.
	 */
	private void doStep(int step) {
		myLog.d(TAG,"doStep = " + step);
		switch (step) {
		case 10:
			step10();
			break;
		case 11:
			step11();
			break;
		case 12:
			// Step 12 explains the next system screen first, and openSysSettings runs only after
			// the user confirms with OK.
			alert(getResources().getString(R.string.step11_3, getResources().getString(R.string.app_name)), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 0){
						openSysSettings();
					}
				}
			});
			break;
		// Runs after the input-method settings visit. In a setup11 launch the activity closes
		// without checking; otherwise the app must now be an enabled input method or the user is
		// returned to step 11.
		case NEXT_PARSE_STEP21:
			if(setup11){
				finish();
			}else{
				if (checkSysSettings()) { 
					step21();
				} else {
					mToast.showToast(getResources().getString(R.string.step12_fail_message,apptit));
					step11();
				}
			}
			break;
		// Hides the step 21 next button before the picker opens so that it cannot be pressed again
		// while the default-keyboard poll is running.
		case 22:
			((ImageButton)findViewById(R.id.step21_next)).setVisibility(View.GONE);
			openSubSysSettings();
			break;
		// Passes only if this app is the default input method. A setup21 launch ends here;
		// otherwise the keyboard-type screen follows. On failure the user returns to step 21.
		case NEXT_PARSE_STEP31:
			if (checkSubSysSettings()) {
				if(setup21) {
					finish();
				}else {
					step31();
				}
			} else {
				mToast.showToast(getResources().getString(R.string.step22_fail_message, apptit));
				step21();
			}
			break;
		case 32:
			step32();
			break;
		case 34:
			step34();
			break;
		case 35:
			step35();
			break;			
		// Also reached by codes that belong to no screen, which makes any unmatched step a way to
		// finish.
		default:
			myfinish();
			break;
		}
	}

	/**
	 * License screen. Two checkboxes gate progress: the license box opens the policy page, and the
	 * next box advances to step 11 only when the license box is already checked.
	 */
	private void step10() {
		setContentView(R.layout.guide_step10);
		
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step10_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step10);
		final CheckBox step10_lic = (CheckBox) findViewById(R.id.step10_lic);
		final CheckBox step10_next = (CheckBox) findViewById(R.id.step10_next);
        TextView step10_lic_text = (TextView) findViewById(R.id.step10_lic_text);
        TextView step10_agree_text = (TextView) findViewById(R.id.step10_agree_text);

		textViewTitle.setText(getString(R.string.step10_tit, apptit));
		textViewDesc.setText(Html.fromHtml(getString(R.string.step10, apptit)));
		
		// Fires on every toggle, including unchecking, so each state change opens
		// PolicyAgreeActivity again.
		step10_lic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intent = new Intent(InstallGuide.this, PolicyAgreeActivity.class);
	            startActivity(intent);
			}
		});
        // Tapping the label checks the box. If the box is already checked, the state does not
        // change, the listener does not fire, and the policy page is not opened again.
        step10_lic_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step10_lic.setChecked(true);
			}
		});
        
		// Only the checked transition is acted on, so the programmatic uncheck below re-enters
		// this listener with false and does nothing.
		step10_next.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
			        if(step10_lic.isChecked()){
			        	mHandler.sendEmptyMessage(11);
			        }else{
			        	// Reverts the tick when the license has not been accepted, keeping the
			        	// user on this screen.
			        	step10_next.setChecked(false);
			        	mToast.showToast(getResources().getString(R.string.agreelic_message), Toast.LENGTH_SHORT);
			        }
				}
			}
		});
		step10_agree_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step10_next.setChecked(true);
			}
		});
	}
	
	/**
	 * Enable-keyboard screen; its next button sends 12 through onClick. It also posts a
	 * RegisterStartup runnable.
	 */
	private void step11() {
		setContentView(R.layout.guide_step11);
		
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step11_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step11);
		TextView textViewDesc2 = (TextView) findViewById(R.id.guide_step11_2);
		ImageButton button = (ImageButton) findViewById(R.id.step11_next);
		
		textViewTitle.setText(getString(R.string.step11_tit, apptit));
		textViewDesc.setText(getString(R.string.step11, apptit));
		textViewDesc2.setText(getString(R.string.step11_2, apptit));
		
		button.setOnClickListener(this);
		
		// The handler is created on the UI thread and post() takes a Runnable, so
		// RegisterStartup.run() executes on the main thread, not on a new thread.
		RegisterStartup thread = new RegisterStartup(mContext, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					String resInfo = (String)msg.obj;
				}
			}
		});
		Handler mHandler = new Handler();
		mHandler.post(thread);
	}
	
	/**
	 * Select-default screen; its next button sends 22, which opens the system input-method picker.
	 */
	private void step21() {
		setContentView(R.layout.guide_step21);
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step21_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step21);
		ImageButton button = (ImageButton) findViewById(R.id.step21_next);
		textViewTitle.setText(getString(R.string.step21_tit, apptit));
		textViewDesc.setText(getString(R.string.step21, apptit));
		button.setOnClickListener(this);
	}
	
	/**
	 * Keyboard-type screen. Its rows store key_sw_keyboard through selectItem, and the next button
	 * goes to step 34.
	 */
	private void step31() {
		setContentView(R.layout.guide_step31);
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step31_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step31);
		textViewTitle.setText(getString(R.string.step31_tit, apptit));
		textViewDesc.setText(getString(R.string.step31, apptit));
		LinearLayout layoutitem0 = (LinearLayout) findViewById(R.id.step31_type0);
		LinearLayout layoutitem1 = (LinearLayout) findViewById(R.id.step31_type1);
		LinearLayout layoutitem2 = (LinearLayout) findViewById(R.id.step31_type2);
		LinearLayout layoutitem4 = (LinearLayout) findViewById(R.id.step31_type4);
		LinearLayout layoutitem5 = (LinearLayout) findViewById(R.id.step31_type5);
		ImageButton button = (ImageButton) findViewById(R.id.step31_next);
		
		String LangCode = Common.getLanguageCode(mContext); 
		// With an empty language code no row gets a click listener and every row stays visible,
		// leaving only the next button active.
		if(!TextUtils.isEmpty(LangCode)) {
			if ("zh".contains(LangCode)) {
				layoutitem0.setOnClickListener(this);
				layoutitem1.setVisibility(View.GONE);
				layoutitem2.setVisibility(View.GONE);
				layoutitem4.setVisibility(View.GONE);
				layoutitem5.setVisibility(View.GONE);
	    	} else if ("ko".contains(LangCode)) {
				layoutitem0.setOnClickListener(this);
				layoutitem1.setOnClickListener(this);
				layoutitem2.setOnClickListener(this);
				layoutitem4.setOnClickListener(this);
				layoutitem5.setOnClickListener(this);
				
			} else {
				layoutitem0.setOnClickListener(this);
				layoutitem1.setVisibility(View.GONE);
				layoutitem2.setVisibility(View.GONE);
				layoutitem4.setVisibility(View.GONE);
				layoutitem5.setVisibility(View.GONE);
			}
		}
		button.setOnClickListener(this);
	}
	
	/**
	 * Builds the screen for message 32: twelve rows forming four groups of three radio-style
	 * options (effect, effect2, key size, add button), all routed through onClick to selectItem.
	 * Next sends 35.
	 */
	private void step32() {
		setContentView(R.layout.guide_step32);
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step32_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step32);
		textViewTitle.setText(getString(R.string.step32_tit, apptit));
		textViewDesc.setText(getString(R.string.step32, apptit));
		LinearLayout layoutitem0 = (LinearLayout) findViewById(R.id.step32_type0);
		LinearLayout layoutitem1 = (LinearLayout) findViewById(R.id.step32_type1);
		LinearLayout layoutitem2 = (LinearLayout) findViewById(R.id.step32_type2);
		LinearLayout layoutitem3 = (LinearLayout) findViewById(R.id.step32_type3);
		LinearLayout layoutitem4 = (LinearLayout) findViewById(R.id.step32_type4);
		LinearLayout layoutitem5 = (LinearLayout) findViewById(R.id.step32_type5);
		LinearLayout layoutitem6 = (LinearLayout) findViewById(R.id.step32_type6);
		LinearLayout layoutitem7 = (LinearLayout) findViewById(R.id.step32_type7);
		LinearLayout layoutitem8 = (LinearLayout) findViewById(R.id.step32_type8);
		LinearLayout layoutitem9 = (LinearLayout) findViewById(R.id.step32_type9);
		LinearLayout layoutitem10 = (LinearLayout) findViewById(R.id.step32_type10);
		LinearLayout layoutitem11 = (LinearLayout) findViewById(R.id.step32_type11);
		ImageButton button = (ImageButton)findViewById(R.id.step32_next);
		layoutitem0.setOnClickListener(this);
		layoutitem1.setOnClickListener(this);
		layoutitem2.setOnClickListener(this);
		button.setOnClickListener(this);
		layoutitem3.setOnClickListener(this);
		layoutitem4.setOnClickListener(this);
		layoutitem5.setOnClickListener(this);
		layoutitem6.setOnClickListener(this);
		layoutitem7.setOnClickListener(this);
		layoutitem8.setOnClickListener(this);
		layoutitem9.setOnClickListener(this);
		layoutitem10.setOnClickListener(this);
		layoutitem11.setOnClickListener(this);
	}
	
	/**
	 * Skin picker for message 35: fourteen rows, where row n stores skin value n, and next sends
	 * 34.
	 */
	private void step35() {
		setContentView(R.layout.guide_step35);
		TextView textViewTitle = (TextView) findViewById(R.id.guide_step35_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_step35);
		textViewTitle.setText(getString(R.string.step35_tit, apptit));
		textViewDesc.setText(getString(R.string.step35, apptit));
		LinearLayout layoutitem0 = (LinearLayout) findViewById(R.id.step35_type0);
		LinearLayout layoutitem1 = (LinearLayout) findViewById(R.id.step35_type1);
		LinearLayout layoutitem2 = (LinearLayout) findViewById(R.id.step35_type2);
		LinearLayout layoutitem3 = (LinearLayout) findViewById(R.id.step35_type3);
		LinearLayout layoutitem4 = (LinearLayout) findViewById(R.id.step35_type4);
		LinearLayout layoutitem5 = (LinearLayout) findViewById(R.id.step35_type5);
		LinearLayout layoutitem6 = (LinearLayout) findViewById(R.id.step35_type6);
		LinearLayout layoutitem7 = (LinearLayout) findViewById(R.id.step35_type7);
		LinearLayout layoutitem8 = (LinearLayout) findViewById(R.id.step35_type8);
		LinearLayout layoutitem9 = (LinearLayout) findViewById(R.id.step35_type9);
		LinearLayout layoutitem10 = (LinearLayout) findViewById(R.id.step35_type10);
		LinearLayout layoutitem11 = (LinearLayout) findViewById(R.id.step35_type11);
		LinearLayout layoutitem12 = (LinearLayout) findViewById(R.id.step35_type12);
		LinearLayout layoutitem13 = (LinearLayout) findViewById(R.id.step35_type13);
		ImageButton button = (ImageButton)findViewById(R.id.step35_next);
		layoutitem0.setOnClickListener(this);
		layoutitem1.setOnClickListener(this);
		layoutitem2.setOnClickListener(this);
		layoutitem3.setOnClickListener(this);
		layoutitem4.setOnClickListener(this);
		layoutitem5.setOnClickListener(this);
		layoutitem6.setOnClickListener(this);
		layoutitem7.setOnClickListener(this);
		layoutitem8.setOnClickListener(this);
		layoutitem9.setOnClickListener(this);
		layoutitem10.setOnClickListener(this);
		layoutitem11.setOnClickListener(this);
		layoutitem12.setOnClickListener(this);
		layoutitem13.setOnClickListener(this);
		button.setOnClickListener(this);
	}
	
	/**
	 * Final screen. "Next" ends the wizard through myfinish; the additional-info button also opens
	 * the settings activity and skips the tutorial.
	 */
	private void step34() {
		setContentView(R.layout.guide_finish);
		TextView textViewTitle = (TextView) findViewById(R.id.guide_stepfinish_tit);
		TextView textViewDesc = (TextView) findViewById(R.id.guide_stepfinish_desc);
		TextView textViewCopy = (TextView) findViewById(R.id.guide_stepfinish_copy);
		Button btnAddInfo = (Button) findViewById(R.id.stepfinish_addinfo);
		Button btnNext = (Button) findViewById(R.id.stepfinish_next);
		
		textViewTitle.setText(getString(R.string.stepfinish_tit, apptit));
		textViewDesc.setText(Html.fromHtml( getString(R.string.stepfinish_desc, apptit)));
		textViewCopy.setText(Html.fromHtml(getString(R.string.stepfinish_copyright, apptit)));
		btnNext.setText(getString(R.string.stepfinish_btn, apptit));
		

		btnAddInfo.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}
	public void closeSettings(final int step2go) {
		new Thread(new Runnable() {
			public void run() {
				try { 
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					Instrumentation inst = new Instrumentation();
					inst.sendKeySync(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(step2go);
			}
		}).start();
	}


	/**
	 * Set by goToInputMethodSettings and consumed once by loopCheckInputMethod, which resends the
	 * intent and then clears both fields.
	 */
	Intent mIntent;
	
	PendingIntent mPendingIntent;
	/**
	 * Polls every 1000 ms on threadHandler until Common.isUsingCustomInputMethod reports the app
	 * enabled. It then shows a toast, resends the settings intent if one is stored, and posts
	 * next_step. The loop runs until success or until onDestroy removes it.
	 */
	private void loopCheckInputMethod(final int next_step) {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (Common.isUsingCustomInputMethod(mContext)) {
					mToast.showToast(getResources().getString(R.string.step12_popup_closebtn, apptit),Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
					myLog.d(TAG,"====== isUsingCustomInputMethod true!");
					myLog.d(TAG,"====== mIntent:"+mIntent);
					myLog.d(TAG,"====== mPendingIntent:"+mPendingIntent);
					// Uses request code 0 and the same intent with FLAG_CANCEL_CURRENT, which
					// replaces any matching pending intent before sending. The stored one is
					// cancelled and both fields are nulled so that a later poll hit will not send
					// again.
					if (mIntent != null && mPendingIntent != null) {
							myLog.d(TAG,"====== mPendingIntent:"+mPendingIntent);
							PendingIntent pa = PendingIntent.getActivity(mContext, 0, mIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
								try {
									pa.send();
								} catch (CanceledException e1) {
									e1.printStackTrace();
								}
							
							mPendingIntent.cancel();
							mIntent = null;
							mPendingIntent = null;
					}
					
					// Goes through mHandler rather than calling doStep directly, so the step runs
					// as its own message on the UI thread.
					mHandler.sendEmptyMessage(next_step);
				} else {
					// Reschedules this same runnable; the loop has no retry limit.
					threadHandler.postDelayed(this, 1000);
				}
			}
		};
		// A fresh handler per loop; mRunnable and threadHandler together identify the one loop
		// that onDestroy cancels.
		threadHandler = new WeakRefHandler(this);
		threadHandler.postDelayed(mRunnable, 1000);
	}
	
	/**
	 * Opens the system input-method settings through a PendingIntent stored in mIntent and
	 * mPendingIntent, then starts InstallGuidePopup on top. The stored pair lets the enable poll
	 * resend the same intent once the app is enabled.
	 */
	public void goToInputMethodSettings(int requestCode){

		mIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
		
		mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			mPendingIntent.send();
		} catch (CanceledException e1) {
			e1.printStackTrace();
		}
		startActivity(new Intent(mContext, InstallGuidePopup.class));
	}


	public boolean getAndroidVersionCheck(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return true;
		}

		return false;
	}
	
	/**
	 * The order matters: the settings intent must be stored before the poll starts, because the
	 * poll reads mIntent and mPendingIntent when it succeeds.
	 */
	public void openSysSettings() {
			goToInputMethodSettings(NEXT_PARSE_STEP21);
			loopCheckInputMethod(NEXT_PARSE_STEP21);
	}
	
	/**
	 * Polls every 1000 ms until Common.isDefaultInputMethod is true, then calls showSoftInput and
	 * hideSoftInputFromWindow with a null view before posting next_step.
	 */
	private void loopCheckDefaultKeyboard(final InputMethodManager imeManager, final int next_step) {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (Common.isDefaultInputMethod(mContext)) {
					imeManager.showSoftInput(null, 0);
					imeManager.hideSoftInputFromWindow(null, 0);
					mHandler.sendEmptyMessage(next_step);
				} else {
					threadHandler.postDelayed(this, 1000);
				}
			}
		};

		threadHandler = new WeakRefHandler(this);
		threadHandler.postDelayed(mRunnable, 1000);
	}
	
	/**
	 * Opens the system keyboard picker and waits for the default to change. If the app is already
	 * the default, or the service is unavailable, it posts step 31 at once, where the default
	 * check decides.
	 */
	public void openSubSysSettings() {
		myLog.d(TAG,"============== openSubSysSettings");
		InputMethodManager imeManager = null;
		imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imeManager != null && !Common.isDefaultInputMethod(mContext)) {
			imeManager.showInputMethodPicker();
			myLog.d(TAG,"============== showInputMethodPicker");
			loopCheckDefaultKeyboard(imeManager, NEXT_PARSE_STEP31);
		} else {
			mHandler.sendEmptyMessage(NEXT_PARSE_STEP31);
		}
	}
	/**
	 * Enable check used by step 21; it is the same test that ends the polling in
	 * loopCheckInputMethod.
	 */
	private boolean checkSysSettings() {
		return Common.isUsingCustomInputMethod(mContext);
	}
	
	/**
	 * Default check used by step 31; it is the same test that ends loopCheckDefaultKeyboard.
	 */
	private boolean checkSubSysSettings() {
		return Common.isDefaultInputMethod(mContext);
	}
	
	/**
	 * Starts CKMain in a new task; any exception from the launch is printed and ignored so that
	 * the wizard can still finish.
	 */
	public void openMySettings() {
		try {
			Intent intent = new Intent(this, CKMain.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Ends the wizard. setEnvironment saves the final preferences and then sends message 0, which
	 * is handled asynchronously, so callers such as the additional-info button run their following
	 * lines before finish() happens.
	 */
	private void myfinish() {
		PermissionCheck mCheck = new PermissionCheck(this);
		setEnvironment(new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message message) {
				myLog.d(TAG,"---- handleMessage - " + message.what);
				if (message.what == 0) {
					boolean tut = Common.getSharedPreferencesBoolean("tutorial_flag", mContext);
					myLog.d(TAG, "tut = " +tut);
					// The tutorial opens once, only if onCreate set the flag and the user did not
					// ask for additional info. Removing the flag keeps it from opening on a later
					// pass.
					if(tut && !isAddInfo){
						Common.removeSharedPreferences("tutorial_flag", mContext);

						Intent intent = new Intent(InstallGuide.this, TutorialActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					// Runs on message 0 whether or not the tutorial was started.
					finish();
				}
			}
		});
	}
	


	
	/**
	 * Marks the guide as completed, stores a search-key text code chosen by language, and then
	 * signals _handler with 0. The language code must not be null, because it is lower-cased here.
	 */
	private void setEnvironment(WeakRefHandler _handler) {
		
		Common.saveSharedPreferences("InstallGuide", true, "1", mContext);
		
		// Search key text depends on the language code
 		String LangCode = Common.getLanguageCode(mContext);
		// Maps zh to -994, ko to -992, jp to -995, and any other code to -992, so only zh and jp
		// differ from the default.
		if ("zh".equals(LangCode.toLowerCase())) {
			Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-994", mContext);
		} else if ("ko".equals(LangCode.toLowerCase())) {
			Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", mContext);
		} else if ("jp".equals(LangCode.toLowerCase())) {
			Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-995", mContext);
		} else{
			Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", mContext);
		}
		// Sent after all writes, so the handler sees the completed preferences when it reads
		// tutorial_flag.
		_handler.sendEmptyMessage(0);
	}

	/**
	 * Routes every button and option row in the wizard. Next buttons post step numbers, and option
	 * rows go through selectItem with the ids of their own group so that only one row per group is
	 * highlighted.
	 */
	@Override
	public void onClick(View v) {
		// Rebuilds mHandler before each dispatch. Messages already queued still reach their
		// original handler, because a queued Message keeps its target.
		initHandler();
		switch (v.getId()) {
		case R.id.step11_next:
			mHandler.sendEmptyMessage(12);
			break;
		case R.id.step21_next:
			mHandler.sendEmptyMessage(22);
			break;
		case R.id.step31_type0:
		case R.id.step31_type1:
		case R.id.step31_type2:
		case R.id.step31_type4:
		case R.id.step31_type5:
			selectItem(new int[]{
                    R.id.step31_type0,
                    R.id.step31_type1,
                    R.id.step31_type2,
                    R.id.step31_type4,
                    R.id.step31_type5,
			}, v.getId());
			break;
		case R.id.step31_next:
			// 31 + 3 = 34, so the next button on the keyboard-type screen goes straight to the
			// finish screen.
			mHandler.sendEmptyMessage(NEXT_PARSE_STEP31 + 3);
			break;
		case R.id.step32_type0:
		case R.id.step32_type1:
		case R.id.step32_type2:
			selectItem(new int[]{
                    R.id.step32_type0,
                    R.id.step32_type1,
                    R.id.step32_type2
			}, v.getId());
			break;
		case R.id.step32_type3:
		case R.id.step32_type4:
		case R.id.step32_type5:
			selectItem(new int[]{
                    R.id.step32_type3,
                    R.id.step32_type4,
                    R.id.step32_type5
			}, v.getId());
			break;
		case R.id.step32_type6:
		case R.id.step32_type7:
		case R.id.step32_type8:
			selectItem(new int[]{
                    R.id.step32_type6,
                    R.id.step32_type7,
                    R.id.step32_type8
			}, v.getId());
			break;
		case R.id.step32_type9:
		case R.id.step32_type10:
		case R.id.step32_type11:
			selectItem(new int[]{
                    R.id.step32_type9,
                    R.id.step32_type10,
                    R.id.step32_type11
			}, v.getId());
			break;
		// Re-stores the autocontact default of 1 before the skin screen.
		case R.id.step32_next:
			saveSetting(getString(R.string.key_ad_autocontact), 1);
			mHandler.sendEmptyMessage(35);
			break;
		case R.id.step35_type0:
		case R.id.step35_type1:
		case R.id.step35_type2:
		case R.id.step35_type3:
		case R.id.step35_type4:
		case R.id.step35_type5:
		case R.id.step35_type6:
		case R.id.step35_type7:
		case R.id.step35_type8:
		case R.id.step35_type9:
		case R.id.step35_type10:
		case R.id.step35_type11:
		case R.id.step35_type12:
		case R.id.step35_type13:
			selectItem(new int[]{
                    R.id.step35_type0,
                    R.id.step35_type1,
                    R.id.step35_type2,
                    R.id.step35_type3,
                    R.id.step35_type4,
                    R.id.step35_type5,
                    R.id.step35_type6,
                    R.id.step35_type7,
                    R.id.step35_type8,
                    R.id.step35_type9,
                    R.id.step35_type10,
                    R.id.step35_type11,
                    R.id.step35_type12,
                    R.id.step35_type13
			}, v.getId());
			break;
		case R.id.step35_next:
			mHandler.sendEmptyMessage(34);
			break;
		case R.id.stepfinish_next:
			myfinish();
			break;
		// Order matters: isAddInfo must be true before myfinish's message runs so that the
		// tutorial is skipped, and openMySettings starts CKMain before the deferred finish()
		// closes this activity.
		case R.id.stepfinish_addinfo:
			isAddInfo = true;
			myfinish();
			openMySettings();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets every row in ids to the normal background, highlights id, and saves its value. ids
	 * must hold the whole group of id, or rows from an earlier choice stay highlighted.
	 */
	private void selectItem(int[] ids, int id) {
		for(int i = 0 ; i< ids.length ; i++){
			((LinearLayout)findViewById(ids[i])).setBackgroundResource(R.drawable.rounded_item_bg);
		}
		((LinearLayout)findViewById(id)).setBackgroundResource(R.drawable.rounded_item_bg_ov);
		// step31 rows 0, 1, 2, 4 and 5 store 1, 0, 3, 4 and 5. Each step32 group stores 0 to 2 by
		// position, so step32_type7 sets key size 1. Skins store their row number. Ids without a
		// case only change the highlight.
		switch(id) {
		case R.id.step31_type0:
			saveSetting(getString(R.string.key_sw_keyboard), 1);
			break;
		case R.id.step31_type1:
			saveSetting(getString(R.string.key_sw_keyboard), 0);
			break;
		case R.id.step31_type2:
			saveSetting(getString(R.string.key_sw_keyboard), 3);
			break;
		case R.id.step31_type4:
			saveSetting(getString(R.string.key_sw_keyboard), 4);
			break;
		case R.id.step31_type5:
			saveSetting(getString(R.string.key_sw_keyboard), 5);
			break;			
		case R.id.step32_type0:
			saveSetting(getString(R.string.key_effect), 0);
			break;
		case R.id.step32_type1:
			saveSetting(getString(R.string.key_effect), 1);
			break;
		case R.id.step32_type2:
			saveSetting(getString(R.string.key_effect), 2);
			break;
		case R.id.step32_type3:
			saveSetting(getString(R.string.key_effect2), 0);
			break;
		case R.id.step32_type4:
			saveSetting(getString(R.string.key_effect2), 1);
			break;
		case R.id.step32_type5:
			saveSetting(getString(R.string.key_effect2), 2);
			break;
		case R.id.step32_type6:
			saveSetting(getString(R.string.key_keysize), 0);
			break;
		case R.id.step32_type7:
			saveSetting(getString(R.string.key_keysize), 1);
			break;
		case R.id.step32_type8:
			saveSetting(getString(R.string.key_keysize), 2);
			break;
		case R.id.step32_type9:
			saveSetting(getString(R.string.key_addbutton), 0);
			break;
		case R.id.step32_type10:
			saveSetting(getString(R.string.key_addbutton), 1);
			break;
		case R.id.step32_type11:
			saveSetting(getString(R.string.key_addbutton), 2);
			break;
		case R.id.step35_type0:
			saveSetting(getString(R.string.key_keyskin), 0);
			break;
		case R.id.step35_type1:
			saveSetting(getString(R.string.key_keyskin), 1);
			break;
		case R.id.step35_type2:
			saveSetting(getString(R.string.key_keyskin), 2);
			break;
		case R.id.step35_type3:
			saveSetting(getString(R.string.key_keyskin), 3);
			break;
		case R.id.step35_type4:
			saveSetting(getString(R.string.key_keyskin), 4);
			break;
		case R.id.step35_type5:
			saveSetting(getString(R.string.key_keyskin), 5);
			break;
		case R.id.step35_type6:
			saveSetting(getString(R.string.key_keyskin), 6);
			break;
		case R.id.step35_type7:
			saveSetting(getString(R.string.key_keyskin), 7);
			break;
		case R.id.step35_type8:
			saveSetting(getString(R.string.key_keyskin), 8);
			break;
		case R.id.step35_type9:
			saveSetting(getString(R.string.key_keyskin), 9);
			break;
		case R.id.step35_type10:
			saveSetting(getString(R.string.key_keyskin), 10);
			break;
		case R.id.step35_type11:
			saveSetting(getString(R.string.key_keyskin), 11);
			break;
		case R.id.step35_type12:
			saveSetting(getString(R.string.key_keyskin), 12);
			break;
		case R.id.step35_type13:
			saveSetting(getString(R.string.key_keyskin), 13);
			break;
		}
	}
	

	/**
	 * Every wizard choice and default goes through this one writer into Settings.
	 */
	private void saveSetting(String key, int value) {
		keyboardSetting.setConfigureData(key, value);
	}
	
	/**
	 * Stops the most recent polling loop so that it cannot keep rescheduling or post steps to a
	 * destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (threadHandler != null) threadHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	/**
	 * Maps request codes back to steps: 21 and 31 rerun their checks through mHandler, 91 ends the
	 * wizard, and any other code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		myLog.d(TAG,"onActivityResult="+requestCode+", resultCode="+resultCode);
		switch (requestCode) {
		case NEXT_PARSE_STEP21:
			mHandler.sendEmptyMessage(NEXT_PARSE_STEP21);
			break;
		case NEXT_PARSE_STEP31:
			mHandler.sendEmptyMessage(NEXT_PARSE_STEP31);
			break;
		case ADDITIONALINFO:
			myfinish();
			break;
		default:
			break;

		}
	}


	/**
	 * Required by WeakRefHandler.IOnHandlerMessage, because this activity is passed to
	 * WeakRefHandler constructors. Step messages are handled in the mHandler override instead.
	 */
	@Override
	public void handleMessage(Message msg) {
	}

}
