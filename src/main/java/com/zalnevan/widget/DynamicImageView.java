package com.zalnevan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// An ImageView that sizes itself to its bitmap: the width it gets, the height from the bitmap's aspect ratio.
public class DynamicImageView extends ImageView {

	public DynamicImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// No drawable or no intrinsic size: ImageView measures as usual, and no division by zero
		// can happen.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = resolveSize(d.getIntrinsicWidth(), widthMeasureSpec);
		// A 64×48 bitmap at width 200: 200 × 48 / 64 = 150.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
