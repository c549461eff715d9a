/*
 * Lays out vote entries as a vertical list: setData stores a RootVoteData and appends one
 * horizontal row per entry of voteDatas, in list order.
 */
package com.peldetix.phone.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.peldetix.phone.data.RootVoteData;

public class VoteView extends LinearLayout {
	
	private int getSelectType(){
		return 0;
	}
	
	private RootVoteData data;

	private boolean onlySelected(){
		return getSelectType() == 1;
	}
	
	private Context context;
	public VoteView(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Rows are added after any existing children, so a second call adds a second set of rows; a
	 * null data throws.
	 */
	public void setData(RootVoteData data){
		this.data = data;
		for(int i = 0;i < data.voteDatas.size();i ++){
			addView(getRowView(data.voteDatas.get(i)));
		}
	}
	
	private View getRowView(RootVoteData.VoteData voteData){
		LinearLayout rv = new LinearLayout(context);
		rv.setOrientation(LinearLayout.HORIZONTAL);
		if(onlySelected()){
			rv.addView(null);
		}else{
			rv.addView(null);
		}
		rv.addView(null);
		return rv;
	}
}
