/*
 * Shows the result of one vote option as a row inflated into this LinearLayout. The row holds the
 * option title, its vote count, and a progress bar from ProgressBarUtil set to the option's share
 * of all votes.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.RootVoteData;
import com.utils.ProgressBarUtil;

public class VoteSubmitedLine extends LinearLayout{
    private TextView voteOptionTitle ;
    private TextView optionCount ; 
    private LinearLayout progressBarWrap ;     
    private Drawable voteProgressBar ; 
	private RootVoteData.OptionData optionData ; 
	public VoteSubmitedLine(Context context,RootVoteData.OptionData data) {
		super(context);
		// Attaching to this makes the inflated layout the row's content, so the findViewById calls
		// below search it.
		LayoutInflater.from(context).inflate(R.layout.vote_check_result_layout, this,true) ;
		this.optionData = data ; 		
		ProgressBar progressBar = ProgressBarUtil.createProgressBar(context) ;  
		LinearLayout.LayoutParams params = ProgressBarUtil.getLayoutParams() ;  
		voteOptionTitle = (TextView) findViewById(R.id.vote_progress_option_title) ;
		progressBarWrap = (LinearLayout)findViewById(R.id.vote_progress) ; 
		optionCount = (TextView)findViewById(R.id.vote_progress_count) ; 
		voteOptionTitle.setText(data.option) ; 
		optionCount.setText(data.amount) ;
		voteProgressBar = getResources().getDrawable(R.drawable.vote_progressbar_style);
		int totalAmount = data.parent.totalAmount ; 
		// The amount arrives as text and must parse as an int.
		int amount = Integer.valueOf(data.amount) ; 
		// A whole-number percentage, e.g. 7 of 24 votes gives 700 / 24 = 29. A totalAmount of 0
		// throws ArithmeticException.
		int progress = amount*100/totalAmount ;
		progressBar.setProgress(progress);
		progressBarWrap.addView(progressBar, params) ;  
	}
}
