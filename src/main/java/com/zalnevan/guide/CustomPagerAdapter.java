/*
 * Downloads tutorial images for the device language and serves them as ViewPager pages. The
 * constructor picks a URL list, starts one GetImageFromServer task per URL and collects the
 * decoded bitmaps through a local Handler. That Handler signals the caller's handler with 0 once
 * the list is full, or passes on a non-zero error code. Page count follows the number of bitmaps
 * collected, so a pager should be attached only after the caller gets the completion message.
 */
package com.zalnevan.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.GetImageFromServer;

import java.util.ArrayList;

class CustomPagerAdapter extends PagerAdapter {

	Context mContext;
	LayoutInflater mLayoutInflater;
	
	String tutorialUrls_ko[] = new String[] {"tutorial_trans/tutorials_ko.png"};
	String tutorialUrls_en[] = new String[] {"tutorial_trans/tutorials_en.png"};
	private String tutorialUrls[];
	ArrayList<Bitmap> tutorialBitmap = new ArrayList<Bitmap>();

	public CustomPagerAdapter(Context context, final Handler rHandler) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Korean stays the default when no language code is available.
		tutorialUrls = tutorialUrls_ko;
		String lang = Common.getLanguageCode(mContext);

		if( !TextUtils.isEmpty(lang) ) {
			// Tests whether lang is a substring of "ko", so "ko" selects the Korean list and any
			// other non-empty code, such as "en", selects English.
			if( "ko".contains(lang) ) {
				tutorialUrls = tutorialUrls_ko;
			} else {
				tutorialUrls = tutorialUrls_en;
			}
		}

		// Collects downloaded images and notifies rHandler once all are loaded or on error
		Handler handler = new Handler() {
			// Runs on the looper of the thread that built the adapter, so tutorialBitmap is only
			// changed on that thread.
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				
				// A what of 0 carries the downloaded bytes under "result"; bitmaps are appended in
				// arrival order, not in URL order.
				if( msg.what == 0 ) {
					byte[] bufData = b.getByteArray("result");
					Bitmap bitmap = Common.byteArrayToBitmap(bufData);
					tutorialBitmap.add(bitmap);
				}
				
				// With one URL, the first successful download makes size 1 >= 1 and sends 0 to
				// rHandler; a failure before the list fills forwards its own what code instead.
				if( tutorialBitmap.size() >= tutorialUrls.length ) {
					if( rHandler != null )
						rHandler.sendEmptyMessage(0);
				} else {
					if( msg.what != 0 ) {
						if( rHandler != null )
							rHandler.sendEmptyMessage(msg.what);
					}
				}

			}
		};
		
		
		String strurl = mContext.getResources().getString(R.string.url_domain);;
		for( String tUrl : tutorialUrls) {
			GetImageFromServer task = new GetImageFromServer(mContext, strurl + "/" + tUrl, null, handler);
			task.execute();
		}
	}

	@Override
	public int getCount() {
		// Zero until downloads arrive, so pages exist only for images that have been collected.
		return tutorialBitmap.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated row, so the root of tutorial_row must be a
		// LinearLayout for this cast to succeed.
		return view == ((LinearLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching; addView below attaches it so that destroyItem can remove it
		// later.
		View itemView = mLayoutInflater.inflate(R.layout.tutorial_row, container, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f );

		ImageView img = (ImageView)itemView.findViewById(R.id.tutorial_image);
		img.setImageBitmap(tutorialBitmap.get(position));
		img.setAdjustViewBounds(true);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		img.setLayoutParams( params );
		img.invalidate();
		
		container.addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((LinearLayout) object);
	}
}
