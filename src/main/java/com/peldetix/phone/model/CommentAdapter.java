/*
 * Turns a caller-owned list of comments into rows. The list is held by reference, so additions
 * show after notifyDataSetChanged. getView recycles convertView when available, and always
 * rewrites all three text fields so no reused row keeps old values.
 */
package com.peldetix.phone.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.CommentData;

import java.util.ArrayList;

/**
 * Comment rows: user and time over the comment text.
 */
public class CommentAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<CommentData> mList;

	public CommentAdapter(Context context, ArrayList<CommentData> list) {
		mContext = context;
		mList = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the three TextViews, so only a missing row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_list_item, parent, false);
		}
		CommentData data = mList.get(position);
		((TextView) convertView.findViewById(R.id.comment_list_item_user)).setText(data.user);
		((TextView) convertView.findViewById(R.id.comment_list_item_time)).setText(data.time);
		((TextView) convertView.findViewById(R.id.comment_list_item_comment)).setText(data.comment);
		return convertView;
	}
}
