/*
 * Shows the current article of the paper held by PeldetixData in a FiguresWebView, with a header
 * for the plate version and the article position. Four image buttons step through articles and
 * plates, and a dialog sets the text size. Each navigation click hands the move to the web view,
 * resets the text size to normal and then calls checkButton. checkButton refreshes the header and
 * enables each button only when the paper reports a matching back or next item. The menu key shows
 * or hides the top and bottom bars together.
 */
package com.peldetix.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.FiguresWebView;
import com.utils.ExitApplication;

public class FiguresReadActivity extends Activity {

	private RelativeLayout top;
	private LinearLayout bottom;
	private TextView titleText;

	private FrameLayout webLL;
	private FiguresWebView webView;
	private TextView currentCount, totalCount, plateName, progressText;
	private ImageView backArticle, nextArticle, backPlate, nextPlate;
	private ImageView wordSize;
	private ImageView backButton;
	private Drawable figuresTitleBack;
	private Drawable backArticleDrawable;
	private Drawable nextArticleDrawable;
	private Drawable backPalteDrawable;
	private Drawable nextPalteDrawable;

	private Drawable backArticleDrawableF;
	private Drawable nextArticleDrawableF;
	private Drawable backPalteDrawableF;
	private Drawable nextPalteDrawableF;

	private FiguresPaper paper;
	protected SharedPreferences sharedPreferences;

	/**
	 * Changes only the progress label; the plate name and the counts are set by initTitle instead.
	 */
	public void updateTitle(String title) {
		progressText.setText(title);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.figures_read);
		ExitApplication.getInstance().addActivity(this);
		sharedPreferences = getSharedPreferences("userApp", Context.MODE_PRIVATE);
		webView = (FiguresWebView) findViewById(R.id.figures_read_web_view);
		// Gives the web view a reference back to this activity.
		webView.setParent(this);
		plateName = (TextView) findViewById(R.id.figures_read_title_platename);
		currentCount = (TextView) findViewById(R.id.figures_read_title_corrent_count);
		totalCount = (TextView) findViewById(R.id.figures_read_title_total_count);
		titleText = (TextView) findViewById(R.id.figures_title_text);
		titleText.setText(R.string.figures);

		top = (RelativeLayout) findViewById(R.id.title_ll);
		bottom = (LinearLayout) findViewById(R.id.figures_read_bottom);

		webLL = (FrameLayout) findViewById(R.id.figures_read_web_ll);
		// Keeps 68 px at the top and 67 px at the bottom for the bars. onKeyDown restores these
		// same numbers when the bars reappear, so both places must change together.
		webLL.setPadding(0, 68, 0, 67);
		progressText = (TextView) findViewById(R.id.figures_read_progress_text);
		figuresTitleBack = getResources().getDrawable(
				R.drawable.figures_title_back);
		backButton = (ImageView) findViewById(R.id.figures_title_back);
		backButton.setBackgroundDrawable(figuresTitleBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FiguresReadActivity.this.finish();
			}
		});
		backArticle = (ImageView) findViewById(R.id.figures_read_back_article);
		backPlate = (ImageView) findViewById(R.id.figures_read_back_plate);
		nextArticle = (ImageView) findViewById(R.id.figures_read_next_article);
		nextPlate = (ImageView) findViewById(R.id.figures_read_next_plate);

		backPalteDrawable = getResources().getDrawable(
				R.drawable.figures_read_plate_back);
		nextPalteDrawable = getResources().getDrawable(
				R.drawable.figures_read_plate_next);

		backArticleDrawable = getResources().getDrawable(
				R.drawable.figures_plate_back);
		nextArticleDrawable = getResources().getDrawable(
				R.drawable.figures_plate_next);

		// paper must be set before initTitle and checkButton, because both read getCurrentPlate
		// and the article position from it.
		paper = PeldetixData.getPaper();
		init();
		initTitle();
		checkButton();
		webView.initTitle();

	}

	public void onResume() {
		// Pairs with StatService.onPause below, so each visible stretch of the activity is
		// reported.
		StatService.onResume(this);
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initTitle() {

		plateName.setText(paper.getCurrentPlate().version);
		// articlePosition counts from zero, so the first article (position 0) is shown as "1 ".
		currentCount.setText((paper.articlePosition + 1) + " ");
		totalCount.setText(" " + paper.getCurrentPlate().articleNumber);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Toggles only when both bars share the same visibility; if they differ, the menu key
		// changes nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (top.getVisibility() == View.GONE
					&& bottom.getVisibility() == View.GONE) {
				webLL.setPadding(0, 68, 0, 67);
				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
			} else if (top.getVisibility() == View.VISIBLE
					&& bottom.getVisibility() == View.VISIBLE) {
				webLL.setPadding(0, 0, 0, 0);
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}

		// Always returns false, so the key event is never reported as consumed, even after
		// handling menu or back.
		return false;
	}

	private void init() {
		backArticle.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				webView.backArticle();
				// Resets the dialog choice to 1, the middle entry, to match the NORMAL size
				// applied on the next line, so the dialog preselects the size actually in use.
				item = 1;
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				checkButton();
			}
		});
		nextArticle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.nextArticle();
				item = 1;
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				checkButton();
			}
		});
		backPlate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.backPlate();
				item = 1;
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				checkButton();
			}
		});
		nextPlate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				webView.nextPlate();
				item = 1;
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				checkButton();

			}
		});
	}

	/**
	 * Index of the selected text size in the dialog list: 0 is big (LARGER), 1 is middle (NORMAL)
	 * and 2 is small (SMALLER). It starts at 1.
	 */
	private int item = 1;

	public void textSizeNewsReadClickListener(View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.text_size)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { getString(R.string.big),
						getString(R.string.middle), getString(R.string.small) },
						item, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// Choosing the size that is already selected skips
									// setTextSize, but the dialog is still dismissed below.
									if (item != 0) {
										item = which;
										webView.getSettings().setTextSize(
												WebSettings.TextSize.LARGER);
									}
									break;
								case 1:
									if (item != 1) {
										item = which;
										webView.getSettings().setTextSize(
												WebSettings.TextSize.NORMAL);
									}
									break;
								case 2:
									if (item != 2) {
										item = which;
										webView.getSettings().setTextSize(
												WebSettings.TextSize.SMALLER);
									}
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Works in two passes. First it re-enables any disabled button and restores its normal image.
	 * Then it disables each button whose direction the paper says is unavailable. Example: on the
	 * first article of the first plate, hasBackArticle and hasBackPlate are false, so both back
	 * buttons end up unclickable and grey.
	 */
	private void checkButton() {
		initTitle();
		if (!backArticle.isClickable()) {
			backArticle.setClickable(true);
			backArticle.setImageResource(R.drawable.figures_plate_back);
		}
		if (!nextArticle.isClickable()) {
			nextArticle.setClickable(true);
			nextArticle.setImageResource(R.drawable.figures_plate_next);
		}
		if (!backPlate.isClickable()) {
			backPlate.setClickable(true);
			backPlate.setImageResource(R.drawable.figures_read_plate_back);
		}
		if (!nextPlate.isClickable()) {
			nextPlate.setClickable(true);
			// Only this button also has its background drawable cleared when it is re-enabled.
			nextPlate.setBackgroundDrawable(null);
			nextPlate.setImageResource(R.drawable.figures_read_plate_next);
		}
		// Read again rather than using the field, so the checks follow what PeldetixData holds
		// after the navigation that just ran.
		paper = PeldetixData.getPaper();
		if (!paper.hasBackArticle()) {
			backArticle.setClickable(false);
			backArticle.setImageResource(R.drawable.figures_plate_back_disable);
		}
		if (!paper.hasBackPlate()) {
			backPlate.setClickable(false);
			backPlate.setImageResource(R.drawable.figures_read_plate_back_disable);
		}
		if (!paper.hasNextArticle()) {
			nextArticle.setClickable(false);
			nextArticle.setImageResource(R.drawable.figures_plate_next_disable);
		}
		if (!paper.hasNextPlate()) {
			nextPlate.setClickable(false);
			nextPlate.setImageResource(R.drawable.figures_read_plate_next_disable);
		}
	}
}
