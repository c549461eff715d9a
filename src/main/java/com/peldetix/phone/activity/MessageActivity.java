/*
 * Lets the user type a message of at most 250 characters and submit it with their user id. A
 * TextWatcher rewrites the prompt with the remaining count after every edit, and a focus listener
 * swaps the edit box between two backgrounds. submitClickListener checks the text and runs
 * SubmitMessageTask, which shows a progress dialog and sends the id and text through
 * NetJson.SubmitMessagePeldetix off the UI thread. On a "true" result it shows a toast and
 * finishes. Back, by key or button, finishes with a bottom-in, top-out transition.
 */
package com.peldetix.phone.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetJson;
import com.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
	private TextView promptText;
	private EditText messageEt;
	private SubmitMessageTask mSubmitMessageTask;
	/**
	 * Recomputes from messageEt rather than s, as remaining = 250 − length. This can go negative:
	 * 260 characters shows -10, and submitClickListener then rejects the text.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			int textLength = messageEt.getText().length();
			promptText.setText(new StringBuilder(getString(R.string.message_left))
					.append(250 - textLength).append(
					getString(R.string.message_right)).toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	/**
	 * editBg is used while unfocused and editSelectBg while focused; both are unhooked in
	 * onDestroy.
	 */
	private Drawable editBg, editSelectBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		try{
			editBg = getResources().getDrawable(R.drawable.edit_bg);
			editSelectBg = getResources().getDrawable(R.drawable.edit_selected_bg);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		promptText = (TextView) findViewById(R.id.message_prompt_text);
		// Shows the full 250 until the first edit fires the watcher.
		promptText.setText(new StringBuilder(getString(R.string.message_left))
				.append(250).append(
						getString(R.string.message_right)).toString());
		messageEt = (EditText) findViewById(R.id.message_et);
		messageEt.addTextChangedListener(watcher);
		messageEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					messageEt.setBackgroundDrawable(editSelectBg);
				} else {
					messageEt.setBackgroundDrawable(editBg);
				}
			}
		});
	}

	public void submitClickListener(View target) {
		String message = messageEt.getText().toString();
		// Empty text and text longer than 250 characters each get their own toast and send
		// nothing; exactly 250 is accepted.
		if (Utils.isEmpty(message)) {
			Toast.makeText(this, R.string.message_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (message.length() > 250) {
			Toast.makeText(this, R.string.message_too_long, Toast.LENGTH_SHORT)
					.show();
		} else {
			// A second tap while a submission is running is ignored, not queued.
			if (mSubmitMessageTask == null
					|| mSubmitMessageTask.getStatus() != AsyncTask.Status.RUNNING) {
				mSubmitMessageTask = new SubmitMessageTask();
				// arg[0] is the user id that MainActivity stored in PeldetixData from preferences,
				// and arg[1] is the checked text.
				mSubmitMessageTask.execute(new String[] {
						PeldetixData.getUserId(), message });
			}
		}
	}

	public void messageBackClickListener(View target) {
		finish();
		overridePendingTransition(R.anim.push_bottom_in,R.anim.push_top_out);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed (true) and finishes with the same transition as
		// messageBackClickListener; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_in,R.anim.push_top_out);
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		editBg.setCallback(null);
		editSelectBg.setCallback(null);
		super.onDestroy();
	}

	public class SubmitMessageTask extends
			AsyncTask<String, String, JSONObject> {
		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the UI thread before the request, and onPostExecute
			// dismisses it first on every path.
			showLoadingProgressDialog();
		}

		@Override
		protected JSONObject doInBackground(String... arg) {
			JSONObject json = null;
			try {
				// Any exception leaves json null, reported as data_load_fail.
				json = NetJson.SubmitMessagePeldetix(arg[0], arg[1]);
			} catch (JSONException e) {
				e.printStackTrace();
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
					// optJSONObject returns null when "root" is absent; the next call then throws
					// NullPointerException, which is caught below with no toast.
					JSONObject root = json.optJSONObject("root");
					String result = root.optString("result");

					// Only the exact strings "true" and "false" produce feedback; any other value,
					// including "" for a missing key, leaves the screen unchanged.
					if (result.equals("true")) {
						Toast.makeText(MessageActivity.this.getApplicationContext(),
								R.string.submit_sucess, Toast.LENGTH_SHORT)
								.show();
						// Finishing after success closes the screen without the back transition
						// used elsewhere.
						finish();
					} else if (result.equals("false")) {
						Toast.makeText(
								MessageActivity.this.getApplicationContext(),
								R.string.submit_fail, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MessageActivity.this.getApplicationContext(),
						R.string.data_load_fail, Toast.LENGTH_SHORT).show();

			}
		}

	}

}
