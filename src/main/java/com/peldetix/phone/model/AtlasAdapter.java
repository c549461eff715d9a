/*
 * One shared adapter, created on the first getInstance call. Callers must call setContext and
 * setAtlasData before the grid asks for rows, since getCount and getView use atlasData and
 * mContext without null checks. getView builds each cell from pictureDatas at its position and
 * sizes the thumbnail to the grid column. A tap writes picturePosition and imagePosition into the
 * shared AtlasData, then starts AtlasReadActivity.
 */
package com.peldetix.phone.model;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.peldetix.phone.activity.AtlasReadActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.AtlasData;
import com.peldetix.phone.widget.DelayImageView;
import com.utils.AnimCommon;

/**
 * Shared grid of picture sets: thumbnail over title. A tap points the atlas cursor at the first
 * image of that set and opens the reader, which reads the same AtlasData.
 */
public class AtlasAdapter extends BaseAdapter {

	/**
	 * Static, so it outlives any one screen. Each new host should call setContext, because taps
	 * start activities from mContext.
	 */
	private static AtlasAdapter mInstance;
	private Context mContext;
	private AtlasData atlasData;

	public static AtlasAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new AtlasAdapter();
		}
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setAtlasData(AtlasData atlasData) {
		this.atlasData = atlasData;
		// Redraws the grid from the new data.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return atlasData.pictureDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return atlasData.pictureDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AtlasData.PictureData data = atlasData.pictureDatas.get(position);
		// Reused only for its own item, so a late thumbnail never lands in another cell.
		if (convertView != null && convertView.getTag() == data) {
			return convertView;
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.thumb_grid_item, parent, false);
		view.setTag(data);
		((TextView) view.findViewById(R.id.thumb_grid_item_title)).setText(data.title);
		// Assumes the parent is a GridView. A column width of 240 gives a thumbnail of 240 by 180.
		int width = ((GridView) parent).getColumnWidth();
		DelayImageView img = (DelayImageView) view.findViewById(R.id.thumb_grid_item_img);
		img.setSize(width, width * 3 / 4);
		img.setBg(R.drawable.default_img_bg);
		img.loadImage(mContext, null, atlasData.thumbnailDir + data.thumbnail, false, 3);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured per cell, so each listener points the cursor at its own
				// set, starting from that set's first image.
				atlasData.picturePosition = position;
				atlasData.imagePosition = 0;
				mContext.startActivity(new Intent(mContext, AtlasReadActivity.class));
				AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		return view;
	}
}
