/*
 * Binds LangData entries to langlist_row views, showing name, code and icon, and paints the chosen
 * entry white_opaque and all others Transparent. The constructor keeps the caller's list by
 * reference, so changes the caller makes to it, such as sorting, show up on the next redraw.
 * updateChoose sets the choice flags and triggers that redraw.
 */
package com.zalnevan.translate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnevan.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<LangData> {
	private Context context;
	private List<LangData> langList = null;
	private int selectPosition = 0;

	public LanguageAdapter(Context context, int textViewResourceId, List<LangData> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.langList = objects;
	}
	
	public void setSelectPosition(int position) {
		selectPosition = position;
	}

	@Override
	public int getCount() {
		return ((null != langList) ? langList.size() : 0);
	}

	@Override
	public LangData getItem(int position) {
		return ((null != langList) ? langList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when the ListView offers one and inflates langlist_row only
		// otherwise.
		if (null == view) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.langlist_row, null);
		}

		LangData data = langList.get(position);
		if (null != data) {
			TextView langName = (TextView) view.findViewById(R.id.lang_name);
			TextView langCode = (TextView) view.findViewById(R.id.lang_code);
			ImageView iconview = (ImageView) view.findViewById(R.id.lang_icon);

			langName.setText(data.langName);
			langCode.setText(data.langCode);
			iconview.setImageDrawable(data.getLangIcon());
		}

		// Both branches set the colour because a recycled row keeps the background of the entry it
		// last showed.
		if (getItem(position).isChoice()) {
			view.setBackgroundColor(context.getResources().getColor(R.color.white_opaque));
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.Transparent));
		}

		return view;
	}
	
	/**
	 * Sets isChoose on each entry whose code equals langCode and false on the rest: with rows en
	 * and fr and langCode "fr", only fr is flagged, and a null or absent code clears every row.
	 */
	public void updateChoose(String langCode, boolean isChoose) {

		for (int i = 0; i < getCount(); i++) {
			LangData nameinfo = getItem(i);
			if (nameinfo.getLangCode().equals(langCode)) {
				nameinfo.setChoice(isChoose);
			} else {
				nameinfo.setChoice(false);
			}
		}
		notifyDataSetChanged();

	}
}
