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
	public VoteMiddleLine(Context c){
		this.context= c ; 
	}
	
	public View createView(boolean isRadio,boolean submited,RootVoteData.OptionData o){
		View view ;
		if(submited){
			VoteSubmitedLine line = new VoteSubmitedLine(context, o) ;
			view = line ; 
		}else if(isRadio){
			float textSize = 16 ; 
			if(VoteDetailActivity.winWidth == 480){
				textSize = 13 ; 
			}
			RadioButton radio = (RadioButton) LayoutInflater.from(context).inflate(R.layout.vote_radio_box, null) ; 
			radio.setText(o.option) ; 
			radio.setLines(3) ;
			radio.setTextColor(Color.parseColor("#000000")) ;
			radio.setPadding(60, 0, 20, 0) ; 
			radio.setTextSize(textSize) ; 
			radio.setGravity(Gravity.CENTER_VERTICAL) ; 
			radio.setId(Integer.valueOf(o.id)) ; 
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
			CheckBox c = (CheckBox) LayoutInflater.from(context).inflate(R.layout.vote_check_box, null) ; 
			c.setLines(3) ; 
			c.setText(o.option) ; 
			c.setTextSize(textSize) ; 
			c.setTextColor(Color.parseColor("#000000")) ;
			c.setGravity(Gravity.CENTER_VERTICAL) ; 
			c.setPadding(60, 8, 20, 0) ; 
			c.setId(Integer.valueOf(o.id)) ; 
			view = c ; 
		}
		return view ; 
	}
}
