/*
 * Shows a full-screen guide popup whose close icon only shows a toast, and can poll for the system
 * settings app so the popup closes when settings is gone. The polling runnable runs on
 * threadHandler once a second and looks for a running process named after the settings package.
 * When that process is absent, the runnable sends 0 to mHandler, which clears threadHandler's
 * what-0 messages and finishes the activity. The process lookup logs running tasks and processes
 * and asks ActivityManager to kill the first matching background process.
 */
package com.zalnevan.guide;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;

import java.util.Arrays;
import java.util.List;

public class InstallGuidePopup extends Activity implements WeakRefHandler.IOnHandlerMessage {
	private final String TAG = "InstallGuidePopup";
	
	private TextView message;
	private ImageView messageIcon;
	private Context mContext;
	CustomToast mToast;
	private WeakRefHandler mHandler;
	private WeakRefHandler threadHandler;
	private Runnable mRunnable;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면을 켜둬야한다.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
    						 WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    	
        setContentView(R.layout.guide_popup);
        
        mContext = InstallGuidePopup.this;
        mToast = new CustomToast(mContext);
        
        mHandler = new WeakRefHandler(this) {
			public void handleMessage(Message msg) {
				myLog.d(TAG, "---- handleMessage - "+msg.what);
				// Only a what of 0 closes the popup; queued what-0 messages on threadHandler are
				// dropped before finishing.
				if( msg.what == 0 ) {
					if( threadHandler != null ) {
						threadHandler.removeMessages(0);
					}
					finish();
				}
			};
        };
        
        message = (TextView)findViewById(R.id.guide_popup_message);
		message.setText(getString(R.string.step12_popup_closebtn, 
				mContext.getResources().getString(R.string.app_name)));
		
    	messageIcon = (ImageView)findViewById(R.id.guide_popup_close);
    	messageIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the close icon only shows a toast and leaves the popup open.
				mToast.showToast(getResources().getString(R.string.popup_guide_close_message), Toast.LENGTH_SHORT);
			}
		});

    };
    
    // Logs running tasks/processes and kills the first process whose name contains mPackage
    private boolean listRunningApplication(final String mPackage) {
        boolean flagfound = false;

        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // The task list is capped at 100 entries and is only logged.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        myLog.d(TAG, "==================================");
        for( ActivityManager.RunningTaskInfo info : taskList ) {
        	int			id = info.id;
        	CharSequence desc = info.description;
        	String top = info.topActivity.getShortClassName();
        	int numActivities = info.numActivities;

            myLog.d(TAG, "listRunningApplication id:"+id+", desc:"+desc+", topActivity:"+top+", numOfActivities:"+numActivities);
        	
        }

        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        for( ActivityManager.RunningAppProcessInfo info : appList ) {
            myLog.d(TAG, "process pid: " + info.pid + ", name="+info.processName);
            // Substring match, so a process whose name contains mPackage, such as one with a ":"
            // suffix, also counts; the break means only the first match is handled.
            if( !TextUtils.isEmpty(info.processName) && info.processName.contains(mPackage) ) {
                ComponentName name = getActivityForApp(am, info);
                // Set before the kill request, so true means a name matched; the effect of the
                // kill is not checked.
                flagfound = true;

				am.killBackgroundProcesses(info.processName);
				
				myLog.d(TAG, "ComponentName="+name);
				myLog.d(TAG, "pkgs="+ Arrays.toString(info.pkgList));
				
                break;
            }
        }
        myLog.d(TAG, "==================================");
        return flagfound;
    }

    // Returns the top activity of the task whose base activity belongs to the given process
    private ComponentName getActivityForApp( ActivityManager mActivityManager, ActivityManager.RunningAppProcessInfo mAppProcInfo) {

        ComponentName component = null;
        List<ActivityManager.RunningTaskInfo> taskList;
        // A null process gives null, and a null manager is fetched again from mContext.
        if(mAppProcInfo==null)
            return null;
        if(mActivityManager == null)
            mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        taskList = mActivityManager.getRunningTasks(9999);

        for( ActivityManager.RunningTaskInfo info : taskList ) {
            // The task's base package is compared with the process name, so a task is found only
            // when the two are equal; the first such task's top activity is returned, or null if
            // none matches.
            if( info.baseActivity.getPackageName().equals(mAppProcInfo.processName) ) {
                component = info.topActivity;
                break;
            }
        }

        return component;
    }
    
    private void loopCheckCloseSettings() {
    	
    	// Each run removes itself from threadHandler first. If no settings process is found it
    	// sends 0 to mHandler, which ends the poll; otherwise it reposts itself one second later.
    	// Example: settings running for 2.5 s is found at 1 s and 2 s, is missing at 3 s, and the
    	// popup then finishes.
    	mRunnable = new Runnable() {
			@Override
			public void run() {
				threadHandler.removeCallbacks(mRunnable);
				
				if( !InstallGuidePopup.this.listRunningApplication("com.android.settings") ) {
					mHandler.sendEmptyMessage(0);
				} else {
					threadHandler.postDelayed(this, 1000);
				}
			}
		};
		
		// threadHandler must be assigned before the first post, because run() reads this field.
		threadHandler = new WeakRefHandler(this);
		threadHandler.postDelayed(mRunnable, 1000);
		
    }

	@Override
	public void handleMessage(Message msg) {
		
	}

	
}
