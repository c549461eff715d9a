/*
 * Builds a vote screen from the vote chosen in the shared PeldetixData store and switches it
 * between a ballot and a results page. initDetail reads the current vote, asks VoteMiddleLine for
 * one view per option and appends a bottom bar built by getBottomView. The submited flag decides
 * which mode both of them draw, and getBottomView records the mode it drew in resultPage. Voting
 * runs PostAsyncTask, which joins the ids of the checked buttons, posts them through NetJson,
 * stores the returned RootVoteData and redraws. Every redraw clears options first, because
 * initDetail only appends views.
 */
package com.peldetix.phone.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.RootVoteData;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.VoteMiddleLine;
import com.utils.ProgressBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the current vote from PeldetixData either as a ballot (option buttons, vote and result
 * buttons) or as a results page with a single return button.
 */
public class VoteDetailActivity extends BaseActivity{

	private Button submit;
	private ImageView titleBack;
	private TextView titleView;
	private TextView totalCount;
	private LinearLayout options;
	private RootVoteData.VoteData voteData;
	private RadioButton select;
	/**
	 * Option buttons of the ballot on screen, in option order; filled only in ballot mode and read
	 * by PostAsyncTask to collect the chosen ids.
	 */
	private List<CompoundButton> boxs;
	private VoteMiddleLine middleUtil;
	/**
	 * Index of the shown vote within voteDatas, copied into the server's new RootVoteData so the
	 * same vote stays selected after voting.
	 */
	private int currentVoteDataIndex;
	/**
	 * Display width in pixels, overwritten in onCreate; 480 holds until then.
	 */
	public static int winWidth = 480;
	public RadioButton getSelect() {
		return select;
	}

	public void setSelect(RadioButton select) {
		this.select = select;
	}
	/**
	 * When true, initDetail draws results instead of a ballot; it is raised only around one
	 * redraw, or while a vote request is running.
	 */
	private boolean submited = false;
	/**
	 * Set by getBottomView to the mode it just drew, so the back key and the title arrow know
	 * whether to return to the ballot or leave the screen.
	 */
	private boolean resultPage = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vote_content_check);
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		winWidth = displaysMetrics.widthPixels;
		
		this.titleBack = (ImageView)this.findViewById(R.id.vote_title_back);
		titleBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// On the results page the arrow returns to the ballot by redrawing with submited
				// false, instead of closing the screen.
				if(resultPage){
					submited = false;
					options.removeAllViews();
					initDetail();
				}else{
					onBackPressed();
				}
			}
		});

		this.totalCount = (TextView)this.findViewById(R.id.vote_content_title_total_count);
		this.titleView = (TextView)this.findViewById(R.id.vote_content_title);
		this.options = (LinearLayout)this.findViewById(R.id.vote_options_collection);
		initDetail();
	}
	private boolean isRadio(){
		return voteData.type==1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key follows the same rule as the title arrow, so both leave the results
			// page the same way.
			if(resultPage){
				submited = false;
				options.removeAllViews();
				initDetail();
			}else{
				onBackPressed();
			}
		}
		return false;
	}
	@Override
	public void onResume() {
	    StatService.onResume(this);
	    super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}

	private void initDetail(){
		// A new VoteMiddleLine is made on every redraw, so no state from earlier option views
		// carries over.
		this.middleUtil = new VoteMiddleLine(this);
		if(this.boxs==null){
			this.boxs = new ArrayList<CompoundButton>();
		}
		this.boxs.clear();
		// Requires the store to hold a RootVoteData whose currentVoteIndex lies inside voteDatas;
		// otherwise the lookups below throw.
		RootVoteData rootVoteData = PeldetixData.getRootVoteData();
		currentVoteDataIndex = rootVoteData.currentVoteIndex;
		voteData = rootVoteData.voteDatas.get(currentVoteDataIndex);
		this.totalCount.setText(voteData.amount);
		String title = voteData.title;
		// Type 1 is single choice; the suffix appended to the title marks the vote as single
		// choice or multiple choice.
		if(isRadio()){
			title+="（单选）";
		}else{
			title+="（多选）";
		}
		this.titleView.setText(title);
		boolean first = true;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				 ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = 15;
		// Resets the shared ProgressBarUtil color index so each redraw builds its option views
		// starting from index 0.
		ProgressBarUtil.colorIndex = 0;
		// In a single-choice ballot the first option starts checked and every button is kept in
		// boxs.
		if(isRadio()&&!this.submited){
			for(RootVoteData.OptionData option:voteData.optionDatas){
				View v = this.middleUtil.createView(isRadio(), submited, option);
				if(first){
					((CompoundButton)v).setChecked(true);
					first = false;
				}
				if(!submited){
					this.boxs.add(((CompoundButton)v));
				}
				options.addView(v,params);
			}
		}else{
			// Reached for a multiple-choice ballot or for any results page; in the ballot the
			// first box starts checked and every box goes into boxs, while results views are only
			// added to the layout.
			for(RootVoteData.OptionData option:voteData.optionDatas){
				View v = this.middleUtil.createView(isRadio(), submited, option);
				if(!submited){
					this.boxs.add(((CompoundButton)v));
					if(first){
						((CompoundButton)v).setChecked(true);
					}
					first = false;
				}
				options.addView(v,params);
			}
		}
		// The bottom bar is added last, after every option view.
		options.addView(this.getBottomView());
	}
	private View getBottomView(){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				 ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = 30;
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_HORIZONTAL); 
	    layout.setLayoutParams(params); 
	    // Ballot mode gets two buttons, Vote and View result, with a blank TextView between them
	    // as a spacer.
	    if(!submited){
	    	resultPage = false;
	    	submit = new Button(this);
	    	submit.setBackgroundResource(R.drawable.vote_return_bg);
	    	submit.setGravity(Gravity.CENTER);
	    	submit.setPadding(1,1,1,1);
			submit.setText(R.string.vote);
			submit.setTextColor(Color.parseColor("#FFFFFF"));
			submit.setTextSize(13.5f);
			submit.setWidth(138);
			submit.setHeight(50);
			
			submit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					PostAsyncTask task = new PostAsyncTask();
					task.execute();
				}
			});
			layout.addView(submit);
			
			TextView textView = new TextView(this);
			textView.setText("       ");
			layout.addView(textView);
			
			Button cancle = new Button(this);
			cancle.setBackgroundResource(R.drawable.vote_return_bg);
			cancle.setGravity(Gravity.CENTER);
			cancle.setPadding(1,1,1,1);
			cancle.setText(R.string.vote_check_result);
			cancle.setTextColor(Color.parseColor("#FFFFFF"));
			cancle.setTextSize(13.5f);
			cancle.setWidth(138);
			cancle.setHeight(50);
			cancle.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Shows results without voting: submited is true only while initDetail and
					// getBottomView run, which leaves resultPage true; it is then cleared so the
					// next redraw draws the ballot again.
					submited = true;
					options.removeAllViews();
					initDetail();
					submited = false;
				}
			});
			layout.addView(cancle);
	    }else{
	    	// The results page has a single button that redraws the ballot.
	    	resultPage = true;
	    	Button cancle = new Button(this);
	    	cancle.setBackgroundResource(R.drawable.vote_return_bg);
	    	cancle.setPadding(1,1,1,1);
			cancle.setGravity(Gravity.CENTER);
			cancle.setText(R.string.vote_check_return);
			cancle.setTextColor(Color.parseColor("#FFFFFF"));
			cancle.setTextSize(13.5f);
			cancle.setWidth(138);
			cancle.setHeight(50);
			cancle.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					submited = false;
					options.removeAllViews();
					initDetail();
				}
			});
			layout.addView(cancle);
	    }
		return layout;
	}
	private class PostAsyncTask extends AsyncTask<String, String, RootVoteData> {
		@Override
		protected RootVoteData doInBackground(String... arg0) {
			try {
				// Disables the Vote button and raises submited for the whole request, so the
				// redraw after a success draws the results page.
				if(submit!=null){
					submit.setClickable(false);
				}
				submited = true;
				String voteId = voteData.id;
				StringBuilder oids = new StringBuilder();
				boolean first = true;
				// Joins the view id of each checked button with commas, in option order; for
				// example, checked ids 3 and 7 give "3,7", and with nothing checked the string is
				// empty.
				for(CompoundButton box:boxs){
					if(box.isChecked()){
						if(!first){
							oids.append(",");
						}
						oids.append(String.valueOf(box.getId()));
						if(first){
							first = false;
						};
					}
				}
				String optionIds = oids.toString();
				JSONObject jsonObject = NetJson.votePeldetix(voteId, optionIds);
				// The reply's "root" object becomes the new vote data; any exception ends in null,
				// which onPostExecute reports as a network error.
				return new RootVoteData(jsonObject.optJSONObject("root"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(RootVoteData result) {
			if(result!=null){
				// A missing result flag counts as success, as does true; only an explicit false is
				// shown as a failed vote.
				if(result.result==null||result.result){
					result.currentVoteIndex = currentVoteDataIndex;
					PeldetixData.setRootVoteData(result);
					options.removeAllViews();
					// Redraws while submited is still true from doInBackground, so a successful
					// vote lands on the results page; submited is cleared only after that.
					initDetail();
					if(submit!=null){
						submit.setClickable(true);
					}
					submited = false;
					Toast.makeText(getApplicationContext(), R.string.vote_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(VoteDetailActivity.this, R.string.vote_fail, Toast.LENGTH_LONG).show();
					if(submit!=null){
						submit.setClickable(true);
					}
					submited = false;
				}
			}else{
				// Each failure path also re-enables the Vote button and clears submited, so the
				// ballot can be sent again.
				if(submit!=null){
					submit.setClickable(true);
				}
				submited = false;
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
