/*
 * Backs a list of board posts held in a BoardData list. Each row shows number, subject, date and
 * content, keeps the content hidden, and shows a new mark for posts BoardCommon has not recorded
 * as read.
 */
package com.zalnevan.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnevan.R;

import java.util.ArrayList;

public class BoardAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<BoardData> mList;

	public BoardAdapter(Context ctx, ArrayList<BoardData> list) {
		mContext = ctx;
		mList = list;
	}

	public ArrayList<BoardData> getBoardList() {
		// Returns the adapter's own list, not a copy, so changes to it appear once the adapter is
		// notified.
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The post number serves as the row id.
		return mList.get(position).getNo();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.board_row, parent, false);
		BoardData data = mList.get(position);
		((TextView) v.findViewById(R.id.notice_no)).setText(String.valueOf(data.getNo()));
		((TextView) v.findViewById(R.id.notice_subject)).setText(data.getSubject());
		((TextView) v.findViewById(R.id.notice_date)).setText(data.getDate());
		((TextView) v.findViewById(R.id.notice_content)).setText(data.getContent());
		// Content is set but hidden on every bind, including recycled rows.
		v.findViewById(R.id.notice_content).setVisibility(View.GONE);
		// Read state is looked up on every bind by board index and the post number as a string;
		// both the icon and the text mark follow it.
		int newMark = BoardCommon.isReadedBoardNumber(mContext, data.getBoardIdx(), String.valueOf(data.getNo())) ? View.GONE : View.VISIBLE;
		v.findViewById(R.id.notice_subj_new_icon).setVisibility(newMark);
		v.findViewById(R.id.notice_subj_new_text).setVisibility(newMark);
		return v;
	}
}
