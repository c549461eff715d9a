/*
 * Shows one news article at a time in a web view and lets the user page through a list of them.
 * The list comes either from collected rows in the database or from the shared list in
 * PeldetixData, and the screen has bars for back, next, text size and collecting, plus a fan-out
 * tool menu for share, comment and rate. onCreate loads the drawables, builds the views and
 * animations, then showView picks the starting article and syncCollect sets the collect icon.
 * Every page move updates currentItem and newsId first, then refreshes the icons, titles and web
 * view from them. Collecting writes a database row and runs a CollectController on
 * App.poolExecutor, while rating posts to the server on the same pool and reports back through
 * myHandler on the main thread.
 */
package com.peldetix.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.CollectItem;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.task.App;
import com.peldetix.phone.task.CollectController;
import com.peldetix.phone.widget.MyWebView;
import com.peldetix.phone.widget.PathView;
import com.utils.DateViewPopuWinUtil;
import com.utils.ExitApplication;
import com.utils.FileUtils;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.RestClient;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NewsReadActivity extends Activity {
	/**
	 * Source of the article list: 1 pages through collected database rows, any other value pages
	 * through PeldetixData.getNewsReadList(). It is read once from the intent and not changed
	 * afterwards.
	 */
	private int model = 0;
	/**
	 * Status value stored with each new collect row through addCollectTask; this class keeps it at
	 * 0.
	 */
	private int unFinished = 0;
	/**
	 * Index of the shown article in whichever list model selects; newsId is kept equal to that
	 * entry's id after each page move.
	 */
	private int currentItem = 0;
	/**
	 * List size taken in showView and used for the "n / total" title; page moves bound-check
	 * against the list's own size instead.
	 */
	private int dataLength;
	private String newsId;
	private String zip;
	private String title;
	private String quotation;
	/**
	 * Checked position in the text size dialog: 0 big, 1 middle, 2 small. It starts at 1 to match
	 * the web view's NORMAL size, and each page move sets it back to 1.
	 */
	private int item = 1;
	/**
	 * Length in milliseconds of the first fan-out move and of the fold-in move of the tool
	 * buttons.
	 */
	private int mDuration = 200;
	/**
	 * True once the server has accepted a rating for the shown article; it locks the rating bar
	 * and is cleared on each page move.
	 */
	private boolean isRate = false;
	/**
	 * True while the tool menu is closed. It flips only when the 300 ms rotation of the tool icon
	 * ends, so a tap during the rotation still sees the old state.
	 */
	private boolean isClockwise = true;
	/**
	 * Mirrors whether a collect row exists for newsId; the collect button adds or undoes a
	 * collection depending on it.
	 */
	private boolean isCollect = false;
	private MyWebView mMyWebView;
	private ImageViewAnimationCallBack mImageViewAnimationCallBack;
	private AnimationSet mAnimationScaleAnimation;
	private TranslateAnimation shareOutTA, shareInTA, shareOutTA2;
	private TranslateAnimation commentOutTA, commentInTA, commentOutTA2;
	private TranslateAnimation rateOutTA, rateInTA, rateOutTA2;
	private RotateAnimation clockwiseAm, anticlockwiseAm;
	private PopupWindow sharePW, ratPW;
	private RatingBar ratingBar;
	private RateTask mRateTask;
	private TextView centerTitle, rightTitle, progressText;
	private PathView commentImg,shareImg,ratImg;
	private RelativeLayout top;
	private LinearLayout bottom;
	private ImageView  backImg, nextImg, collectImg;
	private ImageView toolIv;
	private Drawable leftDrawable, leftBg, topTitleBg, bottomTitleBg,
			readBack, readNext, readBackDisable, readNextDisable, readSize,
			collected, collect, tool, shareBg,
			commentIcon, shareIcon, rateIcon,shareSina,shareQQ,shareCancel;
	private FrameLayout webFl;
	private DatabaseService mDatabaseService;
	/**
	 * Collect job for the current article. It is reused while the article stays shown and is
	 * dropped on each page move or undo, so the next collect builds one for the current newsId.
	 */
	private CollectController controller;
	private ArrayList<CollectItem> CollectList; // 资讯数据
	private ArrayList<NewsData> readNewsList;
	/**
	 * Folder passed to the web view with each article in shared-list mode.
	 */
	private String articleDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this has to
		// come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题栏
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.news_read);

		ExitApplication.getInstance().addActivity(this);
		
		// An OutOfMemoryError here is caught and printed, and onCreate carries on with whichever
		// drawables loaded before it.
		try {
			leftDrawable = getResources().getDrawable(R.drawable.login_back);
			leftBg = getResources().getDrawable(R.drawable.news_read_back_bg);
			topTitleBg = getResources().getDrawable(R.drawable.news_title_bg);
			bottomTitleBg = getResources().getDrawable(
					R.drawable.bottom_title_bg);
			readBack = getResources().getDrawable(R.drawable.figures_plate_back);
			readNext = getResources().getDrawable(R.drawable.figures_plate_next);
			readBackDisable = getResources().getDrawable(
					R.drawable.figures_plate_back_disable);
			readNextDisable = getResources().getDrawable(
					R.drawable.figures_plate_next_disable);
			readSize = getResources().getDrawable(R.drawable.word_size);
			collect = getResources().getDrawable(R.drawable.collect);
			collected = getResources().getDrawable(R.drawable.collected);
			tool = getResources().getDrawable(R.drawable.tool);
			commentIcon = getResources().getDrawable(
					R.drawable.comment_icon);
			shareIcon = getResources().getDrawable(
					R.drawable.share_icon);
			rateIcon = getResources().getDrawable(
					R.drawable.rate_icon);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		articleDir = PeldetixData.getArticleDir();

		// One scale set is shared by the share, comment and rate buttons and is played on
		// whichever is tapped.
		mAnimationScaleAnimation = (AnimationSet) AnimationUtils.loadAnimation(
				this, R.anim.scaleset);
		mImageViewAnimationCallBack = new ImageViewAnimationCallBack();
		mDatabaseService = new DatabaseService(this);
		// The intent must carry the extras "id" and "model". A model of 1 reads from the collected
		// items in the database; any other value reads from PeldetixData.getNewsReadList().
		Bundle bundle = this.getIntent().getExtras();
		newsId = bundle.getString("id");
		model = bundle.getInt("model");

		// The views must exist before showView fills them and syncCollect sets the collect icon,
		// so these three calls run in this order.
		initNewsReadView();
		showView();
		syncCollect();
	}

	private void initNewsReadView() {
		webFl = (FrameLayout) findViewById(R.id.news_read_web_fl);
		// Padding in pixels keeps the web content clear of the top and bottom bars; onKeyDown sets
		// it to 0 when the bars are hidden and back to these values when they return.
		webFl.setPadding(0, 68, 0, 67);
		centerTitle = (TextView) findViewById(R.id.news_read_center_title);
		progressText = (TextView) findViewById(R.id.news_read_progress_text);
		rightTitle = (TextView) findViewById(R.id.news_read_right_title);
		rightTitle.setText(PeldetixData.getnewsTemplateName());

		top = (RelativeLayout) findViewById(R.id.read_top_rl);
		bottom = (LinearLayout) findViewById(R.id.read_bottom_ll);

		backImg = (ImageView) findViewById(R.id.news_read_back);
		nextImg = (ImageView) findViewById(R.id.news_read_next);
		ImageView sizeImg = (ImageView) findViewById(R.id.news_read_size);
		collectImg = (ImageView) findViewById(R.id.news_read_collect);
		ImageView leftImg = (ImageView) findViewById(R.id.news_read_left_img);

		top.setBackgroundDrawable(topTitleBg);
		bottom.setBackgroundDrawable(bottomTitleBg);
		backImg.setImageDrawable(readBack);
		nextImg.setImageDrawable(readNext);
		sizeImg.setImageDrawable(readSize);
		leftImg.setImageDrawable(leftDrawable);
		leftImg.setBackgroundDrawable(leftBg);
		mMyWebView = (MyWebView) findViewById(R.id.read_webview);

		// 工具按钮集合
		toolIv = (ImageView) findViewById(R.id.news_tool_btn);
		toolIv.setImageDrawable(tool);

		// Pivots at the centre of the icon, half its own width and height. Its end listener
		// records the menu as open.
		clockwiseAm = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// 顺时针旋转45。
		clockwiseAm.setDuration(300);
		LinearInterpolator lin = new LinearInterpolator();
		clockwiseAm.setInterpolator(lin);
		clockwiseAm.setAnimationListener(clockwiseAmListener);
		// Mirror rotation for folding the menu; its end listener records the menu as closed.
		anticlockwiseAm = new RotateAnimation(0, -45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);// 逆时针旋转45。
		anticlockwiseAm.setDuration(300);
		anticlockwiseAm.setInterpolator(lin);
		anticlockwiseAm.setAnimationListener(anticlockwiseAmListener);

		// 分享
		shareImg = (PathView) findViewById(R.id.news_share_img);
		shareImg.setImageDrawable(shareIcon);
		shareImg.setAnimationCallBack(mImageViewAnimationCallBack);
		// Animation.ABSOLUTE makes this move the button in pixels from 240 below its
		// laid-out spot up to 10 below it. The comment button uses 160 and the rate button uses
		// 80, so the three fan out at different heights.
		shareOutTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 240, Animation.ABSOLUTE, 10);
		shareOutTA.setDuration(mDuration);
		// Second step of the fan-out, started from ImageViewAnimationCallBack when shareOutTA
		// ends. It runs 100 ms from 5 px right and 10 px down to the laid-out spot, so the button
		// settles with a small sideways nudge.
		shareOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 5, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 0);
		shareOutTA2.setDuration(100);
		// Reverse of shareOutTA, moving from 10 below the laid-out spot down to 240 below it while
		// the menu folds.
		shareInTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 240);
		shareInTA.setDuration(mDuration);
		// 评论
		commentImg = (PathView) findViewById(R.id.news_comment_img);
		commentImg.setImageDrawable(commentIcon);
		commentImg.setAnimationCallBack(mImageViewAnimationCallBack);
		// Same three-animation pattern as share, with 160 px as the far point.
		commentOutTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 160, Animation.ABSOLUTE, 10);
		commentOutTA.setDuration(mDuration);
		commentOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 5, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 0);
		commentOutTA2.setDuration(100);
		commentInTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 160);
		commentInTA.setDuration(mDuration);

		// 评分
		ratImg = (PathView) findViewById(R.id.news_rate_img);
		ratImg.setImageDrawable(rateIcon);
		ratImg.setAnimationCallBack(mImageViewAnimationCallBack);
		// Same pattern again with 80 px as the far point, so the rate button travels the shortest
		// distance.
		rateOutTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 80, Animation.ABSOLUTE, 10);
		rateOutTA.setDuration(mDuration);
		rateOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 5, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 0);
		rateOutTA2.setDuration(100);
		rateInTA = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 10, Animation.ABSOLUTE, 80);
		rateInTA.setDuration(mDuration);
	}

	/**
	 * Finds newsId in the selected list and shows that entry. If no entry matches, currentItem
	 * keeps its value, 0 on first show, so the titles and arrows come from entry 0. With an empty
	 * or missing list, none of the views are filled and the web view gets no data.
	 */
	private void showView() {
		if (model == 1) {
			CollectList = this.mDatabaseService.getAllCollectedData();
			dataLength = CollectList.size();
			if (dataLength > 0) {
				for (int i = 0; i < dataLength; i++) {
					if (newsId.equals(CollectList.get(i).id)) {
						currentItem = i;
						break;
					}
				}
				syncImg(currentItem, dataLength);
				// The position is shown 1-based, so currentItem 2 of 5 displays "3 / 5".
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + CollectList.get(currentItem).title);
				// Collected articles are loaded by id alone. Shared-list articles below pass a
				// null id with the article directory and the entry's article value instead.
				mMyWebView.setData(this, newsId, null, null);
			}
		} else {
			readNewsList = PeldetixData.getNewsReadList();
			// A missing shared list is treated as empty.
			if (readNewsList != null) {
				dataLength = readNewsList.size();
			} else {
				dataLength = 0;
			}

			if (dataLength > 0) {
				for (int i = 0; i < dataLength; i++) {
					if (newsId.equals(readNewsList.get(i).id)) {
						currentItem = i;
						break;
					}
				}
				syncImg(currentItem, dataLength);
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + readNewsList.get(currentItem).title);
				mMyWebView.setData(this, null, articleDir,
						readNewsList.get(currentItem).article);
			}
		}
	}

	/**
	 * Checks whether a "collect_task" row exists for the current newsId and sets isCollect and the
	 * icon to match. It runs at start and after every page move.
	 */
	private void syncCollect() {
		if (mDatabaseService.isExitByID(newsId, "collect_task")) {
			isCollect = true;
			collectImg.setImageDrawable(collected);
		} else {
			isCollect = false;
			collectImg.setImageDrawable(collect);
		}
	}

	/**
	 * Greys the back arrow at the first entry and the next arrow at the last. With sum 5, index 0
	 * greys back only and index 4 greys next only; with sum 1, both are greyed. The identity
	 * checks skip setting an image that is already shown.
	 */
	private void syncImg(int index, int sum) {
		if (index < 1) {
			if (backImg.getDrawable() != readBackDisable) {
				backImg.setImageDrawable(readBackDisable);
			}
		} else {
			if (backImg.getDrawable() != readBack) {
				backImg.setImageDrawable(readBack);
			}
		}

		if (index == sum - 1) {
			if (nextImg.getDrawable() != readNextDisable) {
				nextImg.setImageDrawable(readNextDisable);
			}
		} else {
			if (nextImg.getDrawable() != readNext) {
				nextImg.setImageDrawable(readNext);
			}
		}
	}

	/**
	 * Stores the 1-based position of the current article in the shared list, so the list screen
	 * can return to it. This is skipped for collected items and when there is no shared list.
	 */
	public void backNewsReadClickListener(View target) {// 退出资讯阅读
		if (isClockwise != true) {
			closeTool();
		}
		if (model != 1 && PeldetixData.getNewsReadList() != null) {
			int sum = PeldetixData.getNewsReadList().size();
			for (int i = 0; i < sum; i++) {
				if (PeldetixData.getNewsReadList().get(i).id.equals(newsId)) {
					PeldetixData.setNewsTemplateItem(i + 1);
					break;
				}
			}
		}
		// Finishes with the slide transition; the back key in onKeyDown saves the position and
		// exits the same way.
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Moves to the previous entry if there is one and does nothing at the first entry. currentItem
	 * and newsId change first, since syncCollect, syncImg and the titles all read them.
	 */
	public void backNewsItemClickListener(View target) {
		if (!isClockwise) {
			closeTool();
		}
		// Clearing isRate lets the next rating popup accept a rating for whichever article is
		// shown after this tap.
		isRate = false;
		if (model == 1) {
			if (currentItem > 0) {
				// Dropping the controller makes the next collect build one for the new newsId
				// instead of reusing the previous article's.
				if (controller != null) {
					controller = null;
				}
				currentItem--;
				newsId = CollectList.get(currentItem).id;
				syncCollect();
				syncImg(currentItem, CollectList.size());
				item = 1;// 初始化字体
				// Returning the web view to NORMAL keeps it in step with item 1 in the text size
				// dialog.
				mMyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + CollectList.get(currentItem).title);
				mMyWebView.setData(this, newsId, null, null);
			}
		} else {
			if (currentItem > 0) {
				if (controller != null) {
					controller = null;
				}
				currentItem--;
				newsId = readNewsList.get(currentItem).id;
				syncCollect();
				syncImg(currentItem, readNewsList.size());
				item = 1;// 初始化字体
				mMyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + readNewsList.get(currentItem).title);
				mMyWebView.setData(this, null, articleDir,
						readNewsList.get(currentItem).article);
			}
		}
	}

	/**
	 * Mirror of backNewsItemClickListener for the following entry; it does nothing at the last
	 * entry.
	 */
	public void nextNewsItemClickListener(View target) {
		if (!isClockwise) {
			closeTool();
		}
		isRate = false;
		if (model == 1) {
			if (currentItem < CollectList.size() - 1) {
				if (controller != null) {
					controller = null;
				}
				currentItem++;
				newsId = CollectList.get(currentItem).id;
				syncCollect();
				syncImg(currentItem, CollectList.size());
				item = 1;// 初始化字体
				mMyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + CollectList.get(currentItem).title);
				mMyWebView.setData(this, newsId, null, null);
			}
		} else {
			if (readNewsList != null && currentItem < readNewsList.size() - 1) {
				if (controller != null) {
					controller = null;
				}
				currentItem++;
				newsId = readNewsList.get(currentItem).id;
				syncCollect();
				syncImg(currentItem, readNewsList.size());
				item = 1;// 初始化字体
				mMyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				centerTitle.setText(currentItem + 1 + " / " + dataLength);
				progressText.setText("" + readNewsList.get(currentItem).title);
				mMyWebView.setData(this, null, articleDir,
						readNewsList.get(currentItem).article);
			}
		}
	}

	/**
	 * Shows a single-choice dialog with the current item checked. Choosing the size already active
	 * only dismisses it; otherwise item records the choice and the web view switches to LARGER,
	 * NORMAL or SMALLER for 0, 1 or 2.
	 */
	public void textSizeNewsReadClickListener(View target) {
		if (isClockwise != true) {
			closeTool();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.text_size)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(
						new String[] { getString(R.string.big),
								getString(R.string.middle),
								getString(R.string.small) }, item,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									if (item != 0) {
										item = which;
										mMyWebView.getSettings().setTextSize(
												WebSettings.TextSize.LARGER);
									}
									break;
								case 1:
									if (item != 1) {
										item = which;
										mMyWebView.getSettings().setTextSize(
												WebSettings.TextSize.NORMAL);
									}
									break;
								case 2:
									if (item != 2) {
										item = which;
										mMyWebView.getSettings().setTextSize(
												WebSettings.TextSize.SMALLER);
									}
									break;

								}
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	public void collectNewsReadClickListener(View target) {// 当前的新闻加入到收藏

		if (isClockwise != true) {
			closeTool();
		}
		// Adds the shown article to the collection, or undoes the collection through dialog() when
		// it is already collected.
		if (!isCollect) {
			// Collecting needs an SD card, an available store of at least 10 * 1024 * 1024 as
			// Utils.getAvailableStore() counts it, and a network. The inner chain repeats the
			// checks in the same order, so only the first failing check gets a toast; with no
			// card, the store and network toasts never appear.
			if (!Utils.checkSDCard()
					|| Utils.getAvailableStore() < 10 * 1024 * 1024
					|| !NetworkUtils.isNetworkAvailable(this)) {
				if (!Utils.checkSDCard()) {
					Toast.makeText(NewsReadActivity.this, R.string.no_sd,
							Toast.LENGTH_SHORT).show();
				} else if (Utils.getAvailableStore() < 10 * 1024 * 1024) {
					Toast.makeText(NewsReadActivity.this, R.string.small_sd,
							Toast.LENGTH_SHORT).show();
				} else if (!NetworkUtils.isNetworkAvailable(this)) {
					Toast.makeText(NewsReadActivity.this, R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// The zip, title and quotation fields are overwritten from the current entry; the
				// share popup also writes title and quotation.
				if (model == 1) {
					zip = CollectList.get(currentItem).zip;
					title = CollectList.get(currentItem).title;
					quotation = CollectList.get(currentItem).quotation;
				} else {
					zip = readNewsList.get(currentItem).zip;
					title = readNewsList.get(currentItem).title;
					quotation = readNewsList.get(currentItem).quotation;
				}
				// All three values must be non-empty. Otherwise nothing is saved, the icon stays
				// unchanged and a failure toast is shown.
				if (!Utils.isEmpty(zip) && !Utils.isEmpty(title)
						&& !Utils.isEmpty(quotation)) {
					collectImg.setImageDrawable(collected);
					mDatabaseService.addCollectTask(newsId, zip, title,
							quotation, unFinished);
					if (controller == null) {
						controller = new CollectController(this, newsId, zip,
								title, quotation);
					}
					// prepare runs on every collect, including on a reused controller, before the
					// controller is handed to the pool.
					controller.prepare();
					App.poolExecutor.execute(controller);
					isCollect = true;
					Toast.makeText(NewsReadActivity.this,
							getString(R.string.collect_sucess), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(NewsReadActivity.this, R.string.collect_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			dialog();
		}
	}

	/**
	 * Undoes a collection: deletes the database row, resets and drops any running controller (the
	 * next collect builds a new one) and deletes the folder COLLECTDIR + newsId. A failed delete is
	 * only logged, and the state still switches to not collected.
	 */
	private void dialog() {
		mDatabaseService.deleteCollectTask(this.newsId);
		if (controller != null) {
			controller.reset();
			controller = null;
		}
		final File collectFile = new File(BaseActivity.COLLECTDIR + this.newsId);
		try {
			FileUtils.deleteFile(collectFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		isCollect = false;
		collectImg.setImageDrawable(collect);
		Toast.makeText(NewsReadActivity.this, R.string.collect_out_message,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides any date popup first, then opens or folds the menu according to isClockwise.
	 */
	public void toolNewsReadClickListener(View target) {
		DateViewPopuWinUtil.hideWindow();
		if (isClockwise == true) {
			openTool();
		} else {
			closeTool();
		}
	}

	/**
	 * Plays the scale on the button, folds the menu if it is open, and builds a fresh popup that
	 * is shown at bottom left over the bottom bar.
	 */
	public void shareNewsReadClickListener(View target) {
		shareImg.startAnimation(mAnimationScaleAnimation);
		if (isClockwise != true) {
			closeTool();
		}
		initSharePopWindow();
		sharePW.showAtLocation((View) findViewById(R.id.read_bottom_ll),
				Gravity.BOTTOM | Gravity.LEFT, 0, 0);

	}

	/**
	 * Builds a new share popup each time, reloading its drawables. The click listeners read the
	 * title and quotation fields when tapped, so those fields are set here from the current entry;
	 * both share buttons start ShareActivity, with "type" set to "sina" or "qq".
	 */
	private void initSharePopWindow() {
		try {
			shareBg = getResources().getDrawable(R.drawable.share_bg);
			shareSina = getResources().getDrawable(R.drawable.share_sina);
			shareQQ = getResources().getDrawable(R.drawable.share_qq);
			shareCancel = getResources().getDrawable(R.drawable.share_cancel);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.pop_news_share, null);
		myView.setBackgroundDrawable(shareBg);
		ImageButton sinaShare = (ImageButton) myView.findViewById(R.id.share_sina_imgbtn);
		ImageButton qqShare = (ImageButton) myView.findViewById(R.id.share_qq_imgbtn);
		ImageButton cancelShare = (ImageButton) myView.findViewById(R.id.share_cancel);
		
		sinaShare.setBackgroundDrawable(shareSina);
		qqShare.setBackgroundDrawable(shareQQ);
		cancelShare.setBackgroundDrawable(shareCancel);
		
		if (model == 1) {
			title = CollectList.get(currentItem).title;
			quotation = CollectList.get(currentItem).quotation;
		} else {
			title =  readNewsList.get(currentItem).title;
			quotation = readNewsList.get(currentItem).quotation;
		}

		sinaShare.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				closeSharepw();
				Intent intent = new Intent(getApplication(), ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "sina");
				bundle.putString("title", title);
				bundle.putString("quotation", quotation);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_in,R.anim.push_bottom_out);
			}
			
		});
		qqShare.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				closeSharepw();
				Intent intent = new Intent(getApplication(), ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "qq");
				bundle.putString("title", title);
				bundle.putString("quotation", quotation);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_in,R.anim.push_bottom_out);
			}
			
		});
		cancelShare.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				closeSharepw();
			}
			
		});
		// The window fills the parent's width and wraps its content's height. Only
		// shareNewsReadClickListener shows it.
		sharePW = new PopupWindow(myView, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Detaches the popup drawables from their views, dismisses the window and clears sharePW so
	 * onDestroy skips it. It needs sharePW to be set when called.
	 */
	protected void closeSharepw() {
		shareBg.setCallback(null);
		shareSina.setCallback(null);
		shareQQ.setCallback(null);
		shareCancel.setCallback(null);
		sharePW.dismiss();
		sharePW = null;
	}

	/**
	 * Opens CommentActivity, passing the current article id under the key "newsId".
	 */
	public void commentNewsReadClickListener(View target) {
		commentImg.startAnimation(mAnimationScaleAnimation);
		if (isClockwise != true) {
			closeTool();
		}
		Intent intent = new Intent();
		Bundle sendData = new Bundle();
		sendData.putString("newsId", newsId);
		intent.putExtras(sendData);
		intent.setClass(this, CommentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_top_in,
				R.anim.push_bottom_out);
	}
	
	/**
	 * Follows the same steps as sharing, but with the rating popup.
	 */
	public void rateNewsReadClickListener(View target) {
		ratImg.startAnimation(mAnimationScaleAnimation);
		if (isClockwise != true) {
			closeTool();
		}
		initRatPopWindow();
		ratPW.showAtLocation((View) findViewById(R.id.read_bottom_ll),
				Gravity.BOTTOM | Gravity.LEFT, 0, 0);
	}

	/**
	 * Builds a fresh rating popup each time. The bar is read-only while isRate holds for this
	 * article; the touch listener returns false so the bar still receives the touch, and it only
	 * adds a toast when a rating was already accepted.
	 */
	private void initRatPopWindow() {
		try {
			shareBg = getResources().getDrawable(R.drawable.share_bg);
			shareCancel = getResources().getDrawable(R.drawable.share_cancel);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View ratView = inflater.inflate(R.layout.pop_news_rat, null);
		ratView.setBackgroundDrawable(shareBg);
		ImageButton cancelShare = (ImageButton) ratView.findViewById(R.id.news_read_rat_cancel);
		ratingBar = (RatingBar) ratView.findViewById(R.id.news_read_ratbar);

		cancelShare.setBackgroundDrawable(shareCancel);
		ratingBar.setIsIndicator(isRate);
		ratingBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(isRate){
					Toast.makeText(NewsReadActivity.this, R.string.rateed, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

		});
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// A change is sent only while no rating is accepted yet, and only when
				// PeldetixData reports the network as up; otherwise a network toast is shown.
				if (!isRate) {
					ratingBar.setRating(rating);
					if (PeldetixData.getNetState()) {
						mRateTask = new RateTask((int)rating);
						App.poolExecutor.execute(mRateTask);
					} else {
						Toast.makeText(NewsReadActivity.this,
								R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		cancelShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeRatpw();
			}

		});
		ratPW = new PopupWindow(ratView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Sends one rating on a pool thread and reports to myHandler. Message 0 carries the article id
	 * for a "true" result; message 1 covers any other result, an empty reply or an exception.
	 */
	protected class RateTask implements Runnable{
		
		private int rate;
		/**
		 * Captures newsId when the task is built, so the request and the reply both name the
		 * article shown at that moment, even if the user pages on meanwhile.
		 */
		private String id = newsId;

		public RateTask(int item){
			super();
			// The value sent is the given whole number plus one, so 3 is sent as 4.
			rate = item + 1;
		}
		@Override
		public void run() {
			try {
				String jsonData = getJson(PeldetixData.getUserId(), id, rate);
				if(!Utils.isEmpty(jsonData)){
					// Reads root.result from the JSON reply; only the exact string "true" counts
					// as success.
					String result = JSONHelper.str2json(jsonData).optJSONObject("root")
							.optString("result");
					if (result.equals("true")) {
						myHandler.obtainMessage(0, id).sendToTarget();
					} else {
						myHandler.sendEmptyMessage(1);
					}
				}else{
					myHandler.sendEmptyMessage(1);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				myHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views while RateTask posts to it from pool threads.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Setting isRate blocks further ratings until the user moves to another article. A
				// late reply for an article already left does not lock the one now shown.
				if (newsId.equals(msg.obj)) {
					isRate = true;
					ratingBar.setIsIndicator(isRate);
				}
				// The success toast shows even when the reply belongs to an article no longer
				// shown.
				Toast.makeText(NewsReadActivity.this, R.string.rate_sucess,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(NewsReadActivity.this, R.string.rate_fail,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Posts userId, newsId, rate and a fixed source of "4" to NetConstants.RATEURL and returns the
	 * client's response. A failed request is only printed, so the caller gets whatever getResponse
	 * holds, and RateTask treats an empty one as failure.
	 */
	protected static String getJson(String uid, String newsId, int rate) {
		RestClient client = new RestClient(NetConstants.RATEURL);
		client.AddParam("userId", uid);
		client.AddParam("newsId", newsId);
		client.AddParam("rate", String.valueOf(rate));
		client.AddParam("source", "4");
		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response = client.getResponse();
		if (response == null) {
			response = null;
		}
		return response;
	}

	/**
	 * Same steps as closeSharepw for the rating popup; shareBg and shareCancel here are the copies
	 * loaded by initRatPopWindow.
	 */
	protected void closeRatpw() {
		shareBg.setCallback(null);
		shareCancel.setCallback(null);
		ratPW.dismiss();
		ratPW = null;
	}
	// 弹出动画结束后接续回弹动画
	public class ImageViewAnimationCallBack implements PathView.AnimationCallBack {
		@Override
		public void onStartAnimation(Animation animation, View v) {
		}

		/**
		 * Chains the settle step after a fan-out move: when one of the three out animations ends,
		 * that button starts its short second animation. Fold-in animations and any others end
		 * with no follow-up.
		 */
		@Override
		public void onEndAnimation(Animation animation, View v) {
			if (animation.equals(shareOutTA)) {
				shareImg.startAnimation2(shareOutTA2, 0);
			}
			if (animation.equals(commentOutTA)) {
				commentImg.startAnimation2(commentOutTA2, 0);
			}
			if (animation.equals(rateOutTA)) {
				ratImg.startAnimation2(rateOutTA2, 0);
			}
			return;
		}

		@Override
		public void onRepeatAnimation(Animation animation, View v) {
		}
	}

	// 小三角旋转动画
	protected void openTool() {
		// Rotates the tool icon and fans the three buttons out from 240, 160 and 80 px below their
		// laid-out spots. Each button is made visible right after its animation starts.
		toolIv.startAnimation(clockwiseAm);
		shareImg.startAnimation(shareOutTA);
		shareImg.setVisibility(View.VISIBLE);
		commentImg.startAnimation(commentOutTA);
		commentImg.setVisibility(View.VISIBLE);
		ratImg.startAnimation(rateOutTA);
		ratImg.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverse of openTool: each button is set GONE right after its fold-in starts.
	 */
	protected void closeTool() {
		toolIv.startAnimation(anticlockwiseAm);
		shareImg.startAnimation(shareInTA);
		shareImg.setVisibility(View.GONE);
		commentImg.startAnimation(commentInTA);
		commentImg.setVisibility(View.GONE);
		ratImg.startAnimation(rateInTA);
		ratImg.setVisibility(View.GONE);
	}

	protected Animation.AnimationListener clockwiseAmListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Recorded only when the rotation ends, so the menu counts as open 300 ms after the
			// tap.
			isClockwise = false;
		}
	};

	protected Animation.AnimationListener anticlockwiseAmListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Likewise, the menu counts as closed only once the reverse rotation has finished.
			isClockwise = true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key hides or shows both bars and changes the web padding with them. If the two
		// bars differ in visibility, it does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (top.getVisibility() == View.GONE
					&& bottom.getVisibility() == View.GONE) {
				webFl.setPadding(0, 68, 0, 67);
				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
			} else if (top.getVisibility() == View.VISIBLE
					&& bottom.getVisibility() == View.VISIBLE) {
				webFl.setPadding(0, 0, 0, 0);
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key stores the 1-based position in the shared list, as
			// backNewsReadClickListener does, then leaves with the same transition.
			if (model != 1 && PeldetixData.getNewsReadList() != null) {
				int sum = PeldetixData.getNewsReadList().size();
				for (int i = 0; i < sum; i++) {
					if (PeldetixData.getNewsReadList().get(i).id
							.equals(newsId)) {
						PeldetixData.setNewsTemplateItem(i + 1);
						break;
					}
				}
			}
			finish();
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
		}
		return false;
	}

	@Override
	public void onResume() {
		// Reports the page start to StatService; onPause reports its end.
		StatService.onResume(this);
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Folds the menu and closes any open popup, then detaches the activity's drawables from
		// their views so they hold no reference to them once it is gone. System.gc only requests a
		// collection.
		if (isClockwise != true) {
			closeTool();
		}
		if (sharePW != null && sharePW.isShowing())
			closeSharepw();
		if (ratPW != null && ratPW.isShowing())
			closeRatpw();
		tool.setCallback(null);
		commentIcon.setCallback(null);
		shareIcon.setCallback(null);
		rateIcon.setCallback(null);
		leftDrawable.setCallback(null);
		leftBg.setCallback(null);
		topTitleBg.setCallback(null);
		bottomTitleBg.setCallback(null);
		readBack.setCallback(null);
		readNext.setCallback(null);
		readSize.setCallback(null);
		collect.setCallback(null);
		collected.setCallback(null);
		System.gc();
		super.onDestroy();
	}
}
