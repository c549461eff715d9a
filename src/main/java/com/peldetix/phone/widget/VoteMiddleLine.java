/*
 * Builds the view for one vote option. A submitted vote gets a VoteSubmitedLine showing its
 * result, an open single-choice vote gets a RadioButton, and an open multiple-choice vote gets a
 * CheckBox. Both buttons use text size 13 when VoteDetailActivity.winWidth is exactly 480 and 16
 * otherwise, and both take optionData.id as their view id.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.activity.VoteDetailActivity;
import com.peldetix.phone.data.RootVoteData;

public class VoteMiddleLine {
	private Context context ; 
	private boolean first = true ; 
	public VoteMiddleLine(Context context){
		this.context= context ; 
	}
	
	public View createView(boolean isRadio,boolean submited,RootVoteData.OptionData optionData){
		View view ;
		if(submited){
			view = new VoteSubmitedLine(context, optionData) ;
		}else if(isRadio){
			float textSize = 16 ; 
			if(VoteDetailActivity.winWidth == 480){
				textSize = 13 ; 
			}
			RadioButton radio = (RadioButton) LayoutInflater.from(context).inflate(R.layout.vote_radio_box, null) ; 
			radio.setText(optionData.option) ; 
			radio.setLines(3) ;
			radio.setTextColor(Color.parseColor("#000000")) ;
			radio.setPadding(60, 0, 20, 0) ; 
			radio.setTextSize(textSize) ; 
			radio.setGravity(Gravity.CENTER_VERTICAL) ; 
			// optionData.id must parse as an int, or Integer.valueOf throws NumberFormatException.
			radio.setId(Integer.valueOf(optionData.id)) ; 
			radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					VoteDetailActivity voted = (VoteDetailActivity)context ; 
					RadioButton select = voted.getSelect() ;  
					if(select!=null){
						select.setChecked(false) ; 
					}
					voted.setSelect((RadioButton)buttonView) ;
				}
			}) ; 
			view= radio; 
		}else{
			float textSize = 16 ;
			if(VoteDetailActivity.winWidth == 480){
				textSize = 13 ; 
			}
			CheckBox checkBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.vote_check_box, null) ; 
			checkBox.setLines(3) ; 
			checkBox.setText(optionData.option) ; 
			checkBox.setTextSize(textSize) ; 
			checkBox.setTextColor(Color.parseColor("#000000")) ;
			checkBox.setGravity(Gravity.CENTER_VERTICAL) ; 
			checkBox.setPadding(60, 8, 20, 0) ; 
			checkBox.setId(Integer.valueOf(optionData.id)) ; 
			view = checkBox ; 
		}
		return view ; 
	}
}
