/*
 * Shows a caller-owned list as rows. getView reuses the recycled row when one is given and rebinds
 * both texts every time, so a reused row never keeps another item's text. The list is kept by
 * reference, so the caller's changes appear after notifyDataSetChanged.
 */
package com.peldetix.phone.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.CollectItem;

import java.util.ArrayList;

/**
 * Collected articles: title and quotation. The activity handles the tap.
 */
public class CollectAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<CollectItem> mList;

	public CollectAdapter(Context context, ArrayList<CollectItem> list) {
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
		// Ids are positions, so an item's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated only when there is no row to recycle; the texts below are set in both cases.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.collect_list_item, parent, false);
		}
		CollectItem item = mList.get(position);
		((TextView) convertView.findViewById(R.id.collect_list_item_title)).setText(item.title);
		((TextView) convertView.findViewById(R.id.collect_list_item_quotation)).setText(item.quotation);
		return convertView;
	}
}
