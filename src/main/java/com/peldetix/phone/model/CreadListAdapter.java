package com.peldetix.phone.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.FiguresPaper;

import java.util.List;

/**
 * Shared list of one page's article titles; a row's position is the article's index on the page.
 */
public class CreadListAdapter extends BaseAdapter {

	private static CreadListAdapter mInstance;
	private Context mContext;
	private List<FiguresPaper.ArticleData> datas;

	public static CreadListAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new CreadListAdapter();
		}
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setDatas(List<FiguresPaper.ArticleData> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	/**
	 * The list is set on its view before any page has been chosen, so no data means no rows.
	 */
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cread_list_item, parent, false);
		}
		((TextView) convertView).setText(datas.get(position).title);
		return convertView;
	}
}
