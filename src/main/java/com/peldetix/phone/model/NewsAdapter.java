package com.peldetix.phone.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.widget.DelayImageView;
import com.utils.Utils;

import java.util.ArrayList;

/**
 * News rows: title, source, date and, when the item has one, a thumbnail. The caller's list is
 * kept, so items it appends show after notifyDataSetChanged.
 */
public class NewsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<NewsData> mList;
	private int imgWidth;
	private int imgHeight;

	public NewsAdapter(Context context, ArrayList<NewsData> list) {
		mContext = context;
		mList = list;
		float density = context.getResources().getDisplayMetrics().density;
		imgWidth = (int) (80 * density);
		imgHeight = (int) (60 * density);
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
		NewsData data = mList.get(position);
		// A row is reused only for its own item: a thumbnail still loading for another item would
		// otherwise land in it.
		if (convertView != null && convertView.getTag() == data) {
			return convertView;
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.news_list_item, parent, false);
		view.setTag(data);
		((TextView) view.findViewById(R.id.news_list_item_title)).setText(data.title);
		((TextView) view.findViewById(R.id.news_list_item_source)).setText(data.source);
		((TextView) view.findViewById(R.id.news_list_item_date)).setText(data.date);
		DelayImageView img = (DelayImageView) view.findViewById(R.id.news_list_item_img);
		if (Utils.isEmpty(data.thumbnail)) {
			img.setVisibility(View.GONE);
		} else {
			img.setSize(imgWidth, imgHeight);
			img.setBg(R.drawable.default_img_bg);
			img.loadImage(mContext, null, data.thumbnail, false, 1);
		}
		return view;
	}
}
