package com.peldetix.phone.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.SpecialData;
import com.peldetix.phone.widget.DelayImageView;

import java.util.ArrayList;

/**
 * Grid cells of the specials: thumbnail (thumbnailDir + thumbnail) over the title. The activity
 * handles the tap.
 */
public class SpecialAdapter extends BaseAdapter {

	private Context mContext;
	private String thumbnailDir;
	private ArrayList<SpecialData> mList;

	public SpecialAdapter(Context context, String thumbnailDir, ArrayList<SpecialData> list) {
		mContext = context;
		this.thumbnailDir = thumbnailDir;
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
		SpecialData data = mList.get(position);
		// Reused only for its own item, so a late thumbnail never lands in another cell.
		if (convertView != null && convertView.getTag() == data) {
			return convertView;
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.thumb_grid_item, parent, false);
		view.setTag(data);
		((TextView) view.findViewById(R.id.thumb_grid_item_title)).setText(data.title);
		// The picture fills the column width at 4:3.
		int width = ((GridView) parent).getColumnWidth();
		DelayImageView img = (DelayImageView) view.findViewById(R.id.thumb_grid_item_img);
		img.setSize(width, width * 3 / 4);
		img.setBg(R.drawable.default_img_bg);
		img.loadImage(mContext, null, thumbnailDir + data.thumbnail, false, 1);
		return view;
	}
}
