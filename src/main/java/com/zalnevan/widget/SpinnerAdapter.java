/*
 * An ArrayAdapter of strings for a Spinner. Both the closed view and the dropdown rows get the
 * given text size in sp, but only the closed view takes the colour; dropdown rows keep their
 * layout's colour.
 */
package com.zalnevan.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// a spinner list whose item text has the given size (sp) and colour (-1: the view's own colour)
public class SpinnerAdapter extends ArrayAdapter<String> {

	private final int mTextSize;
	private final int mColor;

	public SpinnerAdapter(Context context, int resource, String[] items, int textSize, int color) {
		super(context, resource, items);
		// The dropdown always uses the platform's simple_spinner_dropdown_item, whatever layout is
		// given for the closed view.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTextSize = textSize;
		mColor = color;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs resource to be a layout whose root is a TextView, since this ArrayAdapter
		// constructor gives no text view id and so uses the whole inflated view as the text.
		TextView view = (TextView) super.getView(position, convertView, parent);
		// The size is applied on every call because convertView may be a recycled view, and the
		// same holds for the dropdown rows below.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		if (mColor != -1) view.setTextColor(mColor);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		return view;
	}
}
