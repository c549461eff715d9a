/*
 * Shows the comments for one news item and lets the user post a new one. onCreate starts
 * GetCommentTask, which fetches JSON in the background and fills the list through CommentAdapter.
 * The submit button sends the user id, news id and text through SubmitCommentTask, and the screen
 * closes once the server reports success. Both tasks share one progressDialog field. The edit box
 * grows when it gets focus, showing a 450-character counter and the submit button, and the
 * TextWatcher keeps that counter current.
 */
package com.peldetix.phone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.CommentData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.CommentAdapter;
import com.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论
 * 
 */
public class CommentActivity extends BaseActivity {

	private ListView commentLv;
	private ArrayList<CommentData> CommentDataList;
	private String newsId;
	/**
	 * Task references are kept so a second start can be skipped while one is still running.
	 */
	private GetCommentTask mGetCommentTask;
	private SubmitCommentTask mSubmitCommentTask;
	/**
	 * Shared by both tasks. Each show replaces the reference, so dismissProgressDialog closes only
	 * the newest dialog.
	 */
	private ProgressDialog progressDialog;
	private EditText commentEt;
	private TextView promptText;
	private ImageView submit;
	private Drawable topTitleBg,leftDrawable,leftBg,submitDrawable,editBg;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		try {
			leftDrawable = getResources().getDrawable(R.drawable.login_back);
			leftBg = getResources().getDrawable(R.drawable.news_read_back_bg);
			topTitleBg = getResources().getDrawable(R.drawable.news_title_bg);
			submitDrawable = getResources().getDrawable(R.drawable.comment_submit);
			editBg = getResources().getDrawable(R.drawable.edit_bg);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// The caller must pass extras with a "newsId" string. That id is used both to fetch the
		// comments and to submit a new one.
		newsId = getIntent().getExtras().getString("newsId");
		initView();
		if (mGetCommentTask == null
				|| mGetCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetCommentTask = new GetCommentTask();
			mGetCommentTask.execute(new String[] { newsId });
		}
	}

	/**
	 * 初始化
	 */
	private void initView() {
		RelativeLayout title = (RelativeLayout) findViewById(R.id.comment_title_rl);
		ImageView leftImg = (ImageView) findViewById(R.id.comment_left_img);
		submit = (ImageView) findViewById(R.id.comment_submit_iv);

		title.setBackgroundDrawable(topTitleBg);
		leftImg.setBackgroundDrawable(leftBg);
		leftImg.setImageDrawable(leftDrawable);
		submit.setImageDrawable(submitDrawable);
		commentLv = (ListView) findViewById(R.id.comment_lv);
		promptText = (TextView) findViewById(R.id.comment_prompt_text);
		// The counter starts at the full 450-character allowance and stays hidden until the edit
		// box gets focus.
		promptText.setText(getString(R.string.message_left) + 450 + getString(R.string.message_right));
		promptText.setVisibility(View.GONE);
		submit.setVisibility(View.GONE);
		commentEt = (EditText) findViewById(R.id.comment_et);
		commentEt.setBackgroundDrawable(editBg);
		commentEt.setPadding(10, 10, 10, 10);
		commentEt.addTextChangedListener(watcher);
		// Focus switches the box between a compact one-line form and an expanded five-line form.
		// The bottom padding goes from 10 to 60 while expanded and back to 10 when focus leaves.
		commentEt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {	
				if(hasFocus){
					commentEt.setLines(5);
					promptText.setVisibility(View.VISIBLE);
					submit.setVisibility(View.VISIBLE);
					commentEt.setPadding(10, 10, 10, 60);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput flips the keyboard's current state rather than forcing it
					// open.
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					commentEt.setLines(1);
					promptText.setVisibility(View.GONE);
					submit.setVisibility(View.GONE);
					commentEt.setPadding(10, 10, 10, 10);
				}
			}
			
		});
		leftImg.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_top_out);
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				String comment = commentEt.getText().toString();
				// Checks run in order: blank text is rejected first, then length. Exactly 450
				// characters is accepted; 451 is rejected.
				if (Utils.isEmpty(comment)) {
					Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_SHORT).show();
				} else if (comment.length() > 450) {
					Toast.makeText(getApplicationContext(), R.string.message_too_long, Toast.LENGTH_SHORT).show();
				} else {
					// A tap while a submit is still running is ignored, so the same comment is not
					// posted twice.
					if (mSubmitCommentTask == null
							|| mSubmitCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
						mSubmitCommentTask = new SubmitCommentTask();
						// The order here (user id, news id, text) must match arg[0], arg[1] and
						// arg[2] in SubmitCommentTask.doInBackground.
						mSubmitCommentTask.execute(new String[] {
								PeldetixData.getUserId(), newsId, comment });
					}
				}
			}
		});
	}

	/**
	 * 获取评论列表
	 * 
	 */
	public class GetCommentTask extends AsyncTask<String, String, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}

		@Override
		protected JSONObject doInBackground(String... arg) {
			// Any exception is swallowed and null is returned, which onPostExecute treats as a
			// load failure.
			JSONObject json = null;
			try {
				json = NetJson.getCommentJson(arg[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			dismissProgressDialog();
			if (json != null) {
				try {
					// Expects the shape {"root":{"commentData":[...]}}. If a key is missing, the
					// exception that follows is caught below and the list is left untouched.
					json = json.optJSONObject("root");
					JSONArray commentData = json.optJSONArray("commentData");
					CommentDataList = new ArrayList<CommentData>();
					CommentData mCommentData;
					int infoDataLength = commentData.length();
					// An empty array sets no adapter, so the list keeps whatever it showed before.
					if (infoDataLength > 0) {
						for (int i = 0; i < infoDataLength; i++) {
							mCommentData = new CommentData(
									commentData.getJSONObject(i));
							CommentDataList.add(mCommentData);
						}
						CommentAdapter mCommentAdapter = new CommentAdapter(CommentActivity.this, CommentDataList);
						commentLv.setAdapter(mCommentAdapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 提交评论
	 * 
	 */
	public class SubmitCommentTask extends
			AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}

		@Override
		protected JSONObject doInBackground(String... arg) {
			JSONObject json = null;
			try {
				json = NetJson.CommentNews(arg[0], arg[1], arg[2]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			dismissProgressDialog();
			if (json != null) {
				try {
					json = json.optJSONObject("root");
					// The result is compared as a string. A value other than "true" or "false"
					// shows no message and keeps the screen open.
					String result = json.optString("result");
					if (result.equals("true")) {
						Toast.makeText(getApplicationContext(), R.string.comment_sucess, Toast.LENGTH_SHORT).show();
						// On success the activity closes rather than reloading the list.
						finish();
					} else if (result.equals("false")) {
						Toast.makeText(getApplicationContext(), R.string.comment_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
		
	@Override
	protected void showLoadingProgressDialog() {
		// A fresh dialog is built on every call and overwrites the field.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setMessage(getString(R.string.comment_loadding));
		progressDialog.show();
	}

	@Override
	protected void dismissProgressDialog() {
		progressDialog.dismiss();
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
	
	/**
	 * Back finishes the screen with the same slide animation as the back image. The method returns
	 * false for every key, including back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_top_out);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// A fetch or submit still running leaves its dialog showing; closing it here keeps its
		// window from leaking.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		editBg.setCallback(null);
		leftDrawable.setCallback(null);
		leftBg.setCallback(null);
		topTitleBg.setCallback(null);
		submitDrawable.setCallback(null);
		super.onDestroy();
	}
	
	private TextWatcher watcher = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			// Example: with 30 characters typed the counter reads 420. Past 450 it goes negative,
			// and submit rejects that text.
			int textLength = commentEt.getText().length();
			promptText.setText(getString(R.string.message_left) + (450 - textLength) + getString(R.string.message_right));
		}
	};
}
