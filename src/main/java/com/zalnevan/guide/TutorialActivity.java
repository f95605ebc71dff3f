/*
 * Shows a swipeable tutorial whose pages come from CustomPagerAdapter downloads. onCreate hides
 * the arrows and builds the adapter. The adapter's completion message calls init, which attaches
 * the pager and a page listener; any other message shows a server error toast and finishes. The
 * page listener and onClick share mPosition and isLast to drive the arrows, the close button and
 * the last-page state. An optional "step" extra opens the tutorial at that page.
 */
package com.zalnevan.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

public class TutorialActivity extends Activity implements View.OnClickListener {

	private String TAG = "TutorialActivity";
	
	Context					mContext;
	CustomToast toast;
	ImageView NavDots;
	ImageView NavLeft;
	ImageView NavRight;
	Button tutorial_close_btn;
	ViewPager mViewPager;

	/**
	 * Only one dot image exists, so only page 0 updates NavDots.
	 */
	int[] NavDotsRes = { R.drawable.tutorial_dot1};
	boolean isLast = false;
	int mPosition = 0;

	CustomPagerAdapter mCustomPagerAdapter;
	
	int step = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		mContext = getBaseContext();
		toast = new CustomToast(this);

		if( getIntent() != null && getIntent().getExtras() != null ) {
			// Defaults to 0, which means start at the first page.
			step = getIntent().getExtras().getInt("step", 0);
		}
		
        NavDots = (ImageView)findViewById(R.id.tutorial_page_dot);
        NavLeft = (ImageView)findViewById(R.id.tutorial_left);
        NavRight = (ImageView)findViewById(R.id.tutorial_right);
        tutorial_close_btn = (Button)findViewById(R.id.tutorial_close_btn);
        
        NavLeft.setOnClickListener(this);
        NavRight.setOnClickListener(this);
        tutorial_close_btn.setOnClickListener(this);

		// The arrows stay hidden until init, so onClick never reaches mViewPager before it is set.
		NavLeft.setVisibility(View.GONE);
		NavRight.setVisibility(View.GONE);

		// The adapter starts downloading as soon as it is built, and init runs only after the
		// completion message.
		mCustomPagerAdapter = new CustomPagerAdapter(this, new Handler() {
			public void handleMessage(Message msg) {
				if( msg.what == 0 ) {
					init();
				} else {
					toast.showToast(mContext.getResources().getString(R.string.tutorial_server_error));
					finish();
				}
			};
			
		});

	}

	private void init() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.tutorial_progressBar1);
		progress.setVisibility(View.GONE);

		NavRight.setVisibility(View.VISIBLE);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mCustomPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				myLog.d(TAG, "page: "+position);
				isLast = false;
				if(position >= 0 && position < NavDotsRes.length)
					NavDots.setImageResource(NavDotsRes[position]);
				
				// The last-page test comes first, so on a one-page tutorial position 0 is treated
				// as last rather than first.
				if( position == mViewPager.getAdapter().getCount()-1 ) {
					isLast = true;
					NavRight.setImageResource(R.drawable.tutorial_finish_selector);
					NavRight.setVisibility(View.GONE);
					tutorial_close_btn.setVisibility(View.VISIBLE);
				} else if( position == 0 ) {
					NavLeft.setVisibility(View.GONE);
				} else {
					NavLeft.setVisibility(View.VISIBLE);
					NavRight.setImageResource(R.drawable.tutorial_left_selector);
					NavRight.setImageResource(R.drawable.tutorial_right_selector);
				}
				mPosition = position;
			}

		});
		// Jumps only when step is a valid later page, for example step 2 with 3 pages; with
		// exactly one page, the last-page setup is applied directly here.
		if( step > 0 && mViewPager.getAdapter().getCount() > step ) {
			mPosition = step;
			mViewPager.setCurrentItem(step, true);
			NavLeft.setVisibility(View.VISIBLE);
		} else if( mViewPager.getAdapter().getCount()-1 == 0 ) {
			isLast = true;
			NavRight.setImageResource(R.drawable.tutorial_finish_selector);
			NavRight.setVisibility(View.GONE);
			tutorial_close_btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.tutorial_close_btn:
				this.finish();
				break;
			case R.id.tutorial_left:
				// Below zero the index is clamped and the pager is not moved.
				mPosition--;
				if( mPosition < 0 ) mPosition = 0;
				else mViewPager.setCurrentItem(mPosition, true);
				break;

			case R.id.tutorial_right:
				if( isLast )
					this.finish();
				else {
					mPosition++;

					// Clamped to the last index; for example, with 3 pages an mPosition of 3
					// becomes 2 and the pager does not move.
					if( mPosition > mViewPager.getAdapter().getCount()-1 ) mPosition = mViewPager.getAdapter().getCount()-1;
					else
						mViewPager.setCurrentItem(mPosition, true);
				}
				break;
		}
	}

}
