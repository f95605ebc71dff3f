/*
 * Shows the terms and personal-information agreement popup over a dimmed background. onResume asks
 * GetTextFromServer for both texts and passes the two text view ids. The close button and the
 * agree row both simply finish the activity. Opening and pausing use zoom transitions.
 */
package com.zalnevan.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.GetTextFromServer;

public class PolicyAgreeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "PolicyAgreeActivity";
	Context				mContext;
	CustomToast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fresh LayoutParams replaces the window attributes, so only the dim-behind flag and a
		// 0.7 dim amount are set on top of the defaults.
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		localLayoutParams.dimAmount = 0.7F;
        getWindow().setAttributes(localLayoutParams);
        
        overridePendingTransition(R.anim.zoom_out2, R.anim.zoom_in2);
		
		setContentView(R.layout.policy_agree);
		mContext = getBaseContext();
		toast = new CustomToast(mContext);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		ImageButton close_btn;
		close_btn = (ImageButton) findViewById(R.id.popup_close_btn);
		close_btn.setOnClickListener(this);
		LinearLayout agree_layout = (LinearLayout) findViewById(R.id.menu_setting_agree_layout);
		agree_layout.setOnClickListener(this);
		
	}
	
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.popup_close_btn:
            // Both ids fall through to finish, so agreeing and closing behave the same.
            case R.id.menu_setting_agree_layout:
				finish();
                break;
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// The filenames come from string resources, and the request is started again on every
		// resume.
		String params[] = {
				getResources().getString(R.string.cep_term_text_filename),
				getResources().getString(R.string.cep_personal_text_filename)
		};
    	GetTextFromServer getstr = new GetTextFromServer(this, 0, R.id.more_agree_agree_text, R.id.more_agree_personal_text);
    	getstr.execute(params);
    	
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The exit zoom runs on every pause, not only when the activity is finishing.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
}
