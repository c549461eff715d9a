/*
 * Drives a news home screen with four category tabs, each backed by its own list of NewsData
 * parsed from one home JSON document. On start and on each refresh, getHomeUpdate runs GetJsonTask
 * for an update marker. onPostExecute compares that marker with the one saved in
 * SharedPreferences, then either shows the cached JSON or fetches the full home document, caches
 * it and parses it in showHomeResult. The field state records the selected tab (1 to 4); the tab,
 * child-item and result handlers read it to pick which list, icons and template codes apply.
 * bindData shows a list four rows at a time and onLoadMore appends the next rows; the marker
 * request must come before the full-document request, which saves the marker kept in homeUpdateId.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.NewsAdapter;
import com.peldetix.phone.task.ImageManager;
import com.peldetix.phone.widget.MyListView;
import com.utils.AnimCommon;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's listener so that pulling down calls onRefresh and reaching the footer
 * calls onLoadMore.
 */
public class NewsActivity extends PathViewActivity implements MyListView.MyListViewListener{

	private Button searchButton;
	
	private Button refreshButton;

	private Button searchDeleteButton;

	private EditText searchContent;

	private TextView info;

	private TextView depth;

	private TextView spot;

	private TextView futures;

	private ImageView childItem1Img;

	private ImageView childItem2Img;

	private ImageView childItem3Img;

	private ImageView childItem4Img;

	private TextView childItem1Line;

	private TextView childItem2Line;

	private TextView childItem3Line;

	private Handler mHandler;

	/**
	 * Selected tab code. It is 0 only until initNewsView sets it to Info. The switch statements
	 * below use the literals 1 to 4, which must stay equal to Info, Depth, Spot and Futures.
	 */
	private int state = 0;

	private int Info = 1;

	private int Depth = 2;

	private int Spot = 3;

	private int Futures = 4;

	private LinearLayout newsProgress;

	private Drawable analysisIcon;

	private Drawable domesticFuturesIcon;

	private Drawable domesticIcon;

	private Drawable exclusiveIcon;

	private Drawable futuresBg;

	private Drawable infoBg;

	private Drawable internationalFuturesIcon;

	private Drawable internationalIcon;

	private Drawable macroIcon;

	private Drawable mainItemSelected;

	private Drawable dataNumBg;

	private Drawable dataNumDoubleBg;

	private Drawable dataNumBigBg;

	private Drawable transparent;

	private Drawable refreshDrawable;

	private Drawable searchDrawable;

	private Drawable searchDeleteDrawable;

	private Drawable nameLog;

	private Drawable observeIcon;

	private Drawable organIcon;

	private Drawable personalityIcon;

	private Drawable policyIcon;

	private Drawable wholesaleIcon;

	private Drawable priceIcon;

	private Drawable spotBg;

	private Drawable depthBg;

	private Drawable specialDrawable;

	private Drawable titleBg;

	/**
	 * List position of the last tapped news row, restored as the selection in onResume.
	 */
	private int index = 0;

	private MyListView newsLv;

	private SharedPreferences sharedPreferences;

	private SharedPreferences.Editor editor;

	private ArrayList<NewsData> newsList;

	private NewsAdapter mNewsAdapter;

	private Drawable listBg;

	/**
	 * True while newsList holds more rows than the adapter shows; it gates onLoadMore and the
	 * list's pull-load footer.
	 */
	private boolean isFoot = false;

	private ArrayList<NewsData> infoDataList;

	private ArrayList<NewsData> depthDataList;

	private ArrayList<NewsData> spotDataList;

	private ArrayList<NewsData> futuresDataList;

	/**
	 * Per-tab badge counts, loaded from SharedPreferences by showUpdateNum and redrawn by
	 * checkShow when a tab is left.
	 */
	private int infoNum;

	private int depthNum;

	private int spotNum;

	private int futuresNum;

	/**
	 * Marker read from "home_update_id" and set again when a full home document is cached; each
	 * fresh marker is compared with it to decide whether the full document must be fetched.
	 */
	private String latestHomeUpdate;

	/**
	 * Marker from the latest update response; it is saved under "home_update_id" only once the
	 * full document for it has arrived.
	 */
	private String homeUpdateId;

	private String refreshTime;

	/**
	 * Separates a user refresh from the first load, which changes what happens when the marker has
	 * not moved.
	 */
	private boolean isRefresh = false;

	private TextView info_num;

	private TextView depth_num;

	private TextView spot_num;

	private TextView futures_num;

	/**
	 * Request kind codes carried as a string through GetJsonTask; they must match the case labels
	 * 1 and 2 in onPostExecute.
	 */
	private int HOMEUPDATE = 1;

	private int HOME = 2;

	/**
	 * Page size: bindData shows this many rows first, and each onLoadMore adds up to this many
	 * more.
	 */
	private int PAGECOUNT = 4;

	private GetJsonTask mGetJsonTask;

	/**
	 * One layout shared by all four badges, anchoring them to the bottom-right of their tab;
	 * initNewsView sets its bottom margin before addNumView uses it.
	 */
	private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
					| Gravity.RIGHT);

	private FrameLayout infoFl;

	private FrameLayout depthFl;

	private FrameLayout spotFl;

	private FrameLayout futuresFl;

	private Animation upScale;

	private Animation downScale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		initTitle();
		ImageView leftTitleImg = (ImageView) findViewById(R.id.main_title_left_img);
		RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.main_title_rl);
		// The two scale animations are played on tabs as they are selected and left.
		upScale = AnimationUtils.loadAnimation(this, R.anim.up_scale);
		downScale = AnimationUtils.loadAnimation(this, R.anim.down_scale);
		sharedPreferences = getSharedPreferences("userApp", MODE_PRIVATE);
		// Loading happens inside an OutOfMemoryError catch; if memory runs out part way, the
		// remaining drawables stay null.
		try {
			listBg = getResources().getDrawable(R.drawable.list);
			nameLog = getResources().getDrawable(R.drawable.name_log);
			titleBg = getResources().getDrawable(R.drawable.main_title_bg);
			mainItemSelected = getResources().getDrawable(
					R.drawable.main_item_selected);
			dataNumBg = getResources().getDrawable(R.drawable.data_num_bg);
			dataNumDoubleBg = getResources().getDrawable(
					R.drawable.data_num_double_bg);
			dataNumBigBg = getResources()
					.getDrawable(R.drawable.data_num_big_bg);
			transparent = getResources().getDrawable(R.drawable.transparent);
			searchDrawable = getResources().getDrawable(R.drawable.search);
			refreshDrawable = getResources().getDrawable(R.drawable.refresh);
			searchDeleteDrawable = getResources().getDrawable(
					R.drawable.search_right_delete);
			infoBg = getResources().getDrawable(R.drawable.info_bg);
			depthBg = getResources().getDrawable(R.drawable.depth_bg);
			spotBg = getResources().getDrawable(R.drawable.spot_bg);
			futuresBg = getResources().getDrawable(R.drawable.futures_bg);
			exclusiveIcon = getResources()
					.getDrawable(R.drawable.exclusive_icon);
			domesticIcon = getResources().getDrawable(R.drawable.domestic_icon);
			internationalIcon = getResources().getDrawable(
					R.drawable.international_icon);
			policyIcon = getResources().getDrawable(R.drawable.policy_icon);
			observeIcon = getResources().getDrawable(R.drawable.observe_icon);
			personalityIcon = getResources().getDrawable(
					R.drawable.personality_icon);
			macroIcon = getResources().getDrawable(R.drawable.macro_icon);
			priceIcon = getResources().getDrawable(R.drawable.price_icon);
			analysisIcon = getResources().getDrawable(R.drawable.analysis_icon);
			wholesaleIcon = getResources().getDrawable(
					R.drawable.wholesale_icon);
			organIcon = getResources().getDrawable(R.drawable.organ_icon);
			internationalFuturesIcon = getResources().getDrawable(
					R.drawable.international_futures_icon);
			domesticFuturesIcon = getResources().getDrawable(
					R.drawable.domestic_futures_icon);
			specialDrawable = getResources().getDrawable(R.drawable.special);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		leftTitleImg.setImageDrawable(nameLog);
		((ImageView) findViewById(R.id.main_special)).setImageDrawable(specialDrawable);
		titleRl.setBackgroundDrawable(titleBg);
		initNewsView();
		// First load: with isRefresh false, an unchanged marker shows the cached JSON instead of a
		// toast.
		isRefresh = false;
		getHomeUpdate();// Internet get the current update time of home
		// This is read after the task is started, but GetJsonTask's onPostExecute runs on this
		// same main thread only after onCreate returns, so the comparison there sees this value. A
		// null here never equals a marker, so a full fetch follows.
		latestHomeUpdate = sharedPreferences.getString("home_update_id", null);
	}

	/**
	 * init NewsView
	 */
	private void initNewsView() {
		searchContent = (EditText) findViewById(R.id.main_search_et);
		searchButton = (Button) findViewById(R.id.main_search);
		searchButton.setBackgroundDrawable(searchDrawable);
		refreshButton = (Button) findViewById(R.id.main_refresh);
		refreshButton.setBackgroundDrawable(refreshDrawable);
		searchDeleteButton = (Button) findViewById(R.id.main_search_delete);
		searchDeleteButton.setBackgroundDrawable(searchDeleteDrawable);
		info = (TextView) findViewById(R.id.main_info);
		depth = (TextView) findViewById(R.id.main_depth);
		spot = (TextView) findViewById(R.id.main_spot);
		futures = (TextView) findViewById(R.id.main_futures);
		infoFl = (FrameLayout) findViewById(R.id.info_fl);
		depthFl = (FrameLayout) findViewById(R.id.depth_fl);
		spotFl = (FrameLayout) findViewById(R.id.spot_fl);
		futuresFl = (FrameLayout) findViewById(R.id.futures_fl);
		childItem1Img = (ImageView) findViewById(R.id.child_item1_img);
		childItem2Img = (ImageView) findViewById(R.id.child_item2_img);
		childItem3Img = (ImageView) findViewById(R.id.child_item3_img);
		childItem4Img = (ImageView) findViewById(R.id.child_item4_img);
		childItem1Line = (TextView) findViewById(R.id.child_item1_line);
		childItem2Line = (TextView) findViewById(R.id.child_item2_line);
		childItem3Line = (TextView) findViewById(R.id.child_item3_line);
		newsProgress = (LinearLayout) findViewById(R.id.news_main_progress);
		newsLv = (MyListView) findViewById(R.id.main_lv);
		newsLv.setBackgroundDrawable(listBg);
		newsLv.setPullRefreshEnable(true);
		newsLv.setXListViewListener(this);
		mHandler = new Handler();
		// Badge offset derived from the tab width: the width from PeldetixData, less 20, is split
		// over four tabs, less 6, then scaled by 46/122. For a width of 720: 700/4 - 6 = 169, and
		// 169*46/122 = 63 with integer division, so the bottom margin is 45.
		int size = (PeldetixData.getWidth() - 20)/4 - 6;
		int isize = size*46/122;
		params.setMargins(0, 0, 0, isize-18);
		// The badges must exist before showUpdateNum, which writes into them.
		addNumView();// add num view to main title
		showUpdateNum();
		// Info is selected at start; the other three tabs get their normal backgrounds.
		state = Info;
		upMainItemTextView(info);
		depth.setBackgroundDrawable(depthBg);
		spot.setBackgroundDrawable(spotBg);
		futures.setBackgroundDrawable(futuresBg);
		bindChildItemView(exclusiveIcon, domesticIcon, internationalIcon,
				policyIcon, true, true, true);
		PeldetixData
				.setnewsTemplateName(getString(R.string.info));
		info.setOnClickListener(new View.OnClickListener() {
			// Each tab listener does nothing when its tab is already selected. Otherwise it binds
			// that tab's list and calls checkShow before changing state, so the tab being left is
			// restored; then it highlights the new tab and swaps the child icons.
			public void onClick(View v) {
				sysncTool();
				if (state != Info) {
					bindData(infoDataList);
					checkShow(Info);
					state = Info;
					upMainItemTextView(info);
					bindChildItemView(exclusiveIcon, domesticIcon,
							internationalIcon, policyIcon, true, true, true);
					PeldetixData.setnewsTemplateName(getString(R.string.info));
				}
			}
		});
		depth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sysncTool();
				if (state != Depth) {
					bindData(depthDataList);
					checkShow(Depth);
					state = Depth;
					upMainItemTextView(depth);
					// Depth has three child icons: the fourth slot is transparent and the third
					// separator is hidden, matching the missing case 2 in childItem4ClickListener.
					bindChildItemView(observeIcon, personalityIcon, macroIcon,
							transparent, true, true, false);
					PeldetixData
							.setnewsTemplateName(getString(R.string.depth));
				}
			}
		});
		spot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sysncTool();
				if (state != Spot) {
					bindData(spotDataList);
					checkShow(Spot);
					state = Spot;
					upMainItemTextView(spot);
					bindChildItemView(priceIcon, analysisIcon, wholesaleIcon,
							organIcon, true, true, true);
					PeldetixData.setnewsTemplateName(getString(R.string.spot));
				}
			}
		});
		futures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sysncTool();
				if (state != Futures) {
					bindData(futuresDataList);
					checkShow(Futures);
					state = Futures;
					upMainItemTextView(futures);
					// Futures shows two icons. The third and fourth slots are transparent,
					// matching the missing cases for 4 in childItem3ClickListener and
					// childItem4ClickListener.
					bindChildItemView(internationalFuturesIcon,
							domesticFuturesIcon, transparent, transparent, true,
							false, false);
					PeldetixData.setnewsTemplateName(getString(R.string.futures));
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Shows the time stored by the last successful load as the pull header's last-refresh text
		// before starting the refresh.
		refreshTime = sharedPreferences.getString("refresh_time", null);
		newsLv.setRefreshTime(getString(R.string.last_refresh_time)
				+ refreshTime);
		refresh();
	}

	@Override
	public void onLoadMore() {
		if (isFoot) {
			// Appending waits one second, after which the footer is stopped and the adapter is
			// notified.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// The list count minus two is taken as the number of news rows already shown.
					// For 10 rows with 4 shown, 6 remain, so rows 4 to 7 are added; on the next
					// call 2 remain, rows 8 and 9 are added and loading is switched off.
					int size = newsLv.getCount() - 2;
					int sum = newsList.size();
					if ((sum - size) > PAGECOUNT) {
						for (int i = size; i < (PAGECOUNT + size); i++) {
							newsAdapterList.add(newsList.get(i));
						}
						newsLv.stopLoadMore();
					} else if ((sum - size) <= PAGECOUNT) {
						for (int i = size; i < sum; i++) {
							newsAdapterList.add(newsList.get(i));
						}
						newsLv.stopLoadMore();
						newsLv.setPullLoadEnable(false);
						isFoot = false;
					}
					mNewsAdapter.notifyDataSetChanged();
				}
			}, 1000);
		}
	}

	@Override
	protected void onResume() {
		searchContent.clearFocus();
		showUpdateNum();
		newsLv.setFocusable(true);
		newsLv.setFocusableInTouchMode(true);
		newsLv.requestFocus();
		newsLv.requestFocusFromTouch();
		// With load-more active, the footer is disabled around setSelection and enabled again
		// afterwards.
		if (isFoot) {
			newsLv.setPullLoadEnable(false);
			newsLv.setSelection(index);
			newsLv.setPullLoadEnable(true);
		} else {
			newsLv.setSelection(index);
		}
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the reference is dropped; a task already executing still delivers its result to
		// onPostExecute.
		if (mGetJsonTask != null) {
			mGetJsonTask = null;
		}
		StatService.onPause(this);
	}

	/**
	 * refresh view
	 */
	private void refresh() {
		// The badges are hidden while the new marker is fetched; the marker response zeroes them
		// and redraws them.
		sysncTool();
		info_num.setVisibility(View.INVISIBLE);
		depth_num.setVisibility(View.INVISIBLE);
		spot_num.setVisibility(View.INVISIBLE);
		futures_num.setVisibility(View.INVISIBLE);
		// Makes an unchanged marker end in the "newest content" toast rather than reloading the
		// cache.
		isRefresh = true;
		getHomeUpdate();// Internet get the current update time of home
	}

	/**
	 * add num view to main title
	 */
	private void addNumView() {
		// main title info num
		info_num = new TextView(this);
		info_num.setTextSize(12);
		info_num.setTextColor(Color.WHITE);
		info_num.setGravity(Gravity.CENTER);
		info_num.setVisibility(View.INVISIBLE);
		// Each badge is added last to its tab's FrameLayout, so it is drawn over the tab at the
		// position set by the shared params.
		infoFl.addView(info_num, params);
		// main title depth num
		depth_num = new TextView(this);
		depth_num.setTextSize(12);
		depth_num.setTextColor(Color.WHITE);
		depth_num.setGravity(Gravity.CENTER);
		depth_num.setVisibility(View.INVISIBLE);
		depthFl.addView(depth_num, params);
		// main title spot num
		spot_num = new TextView(this);
		spot_num.setTextSize(12);
		spot_num.setTextColor(Color.WHITE);
		spot_num.setGravity(Gravity.CENTER);
		spot_num.setVisibility(View.INVISIBLE);
		spotFl.addView(spot_num, params);
		// main title futures num
		futures_num = new TextView(this);
		futures_num.setTextSize(12);
		futures_num.setTextColor(Color.WHITE);
		futures_num.setGravity(Gravity.CENTER);
		futures_num.setVisibility(View.INVISIBLE);
		futuresFl.addView(futures_num, params);
	}

	/**
	 * show Update Num
	 */
	private void showUpdateNum() {
		// A count defaults to 0 when nothing is stored, which hides that badge.
		infoNum = sharedPreferences.getInt("info_num", 0);
		depthNum = sharedPreferences.getInt("depth_num", 0);
		spotNum = sharedPreferences.getInt("spot_num", 0);
		futuresNum = sharedPreferences.getInt("futures_num", 0);
		buildUpdateNum(infoNum, info_num);
		buildUpdateNum(depthNum, depth_num);
		buildUpdateNum(spotNum, spot_num);
		buildUpdateNum(futuresNum, futures_num);
	}

	/**
	 * show the update count in the badge, sized by the number of digits
	 * 
	 * @param num
	 * @param numTv
	 */
	private void buildUpdateNum(int num, TextView numTv) {
		// Zero or negative counts hide the badge. A count of 1 to 9, such as 5, uses the
		// single-digit background with the number. A count of 10 to 99, such as 42, uses the
		// two-digit background. Anything above 99, such as 150, shows the large background with no
		// text.
		if (num > 0) {
			if (num > 99) {
				numTv.setBackgroundDrawable(dataNumBigBg);
				numTv.setText(null);
			} else if (num > 9) {
				numTv.setBackgroundDrawable(dataNumDoubleBg);
				numTv.setText(String.valueOf(num));
			} else {
				numTv.setBackgroundDrawable(dataNumBg);
				numTv.setText(String.valueOf(num));
			}
			numTv.setVisibility(View.VISIBLE);
		} else {
			numTv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * check is show num
	 * 
	 * @param ss
	 */
	private void checkShow(int ss) {
		// Reads state before the caller updates it, so it restores the tab being left: normal
		// background, size 14 white text, the shrink animation and its badge. Passing the current
		// tab changes nothing.
		if (ss != state) {
			switch (state) {
			case 1:
				initMainItemTextView(info, infoBg);
				buildUpdateNum(infoNum, info_num);
				break;
			case 2:
				initMainItemTextView(depth, depthBg);
				buildUpdateNum(depthNum, depth_num);
				break;
			case 3:
				initMainItemTextView(spot, spotBg);
				buildUpdateNum(spotNum, spot_num);
				break;
			case 4:
				initMainItemTextView(futures, futuresBg);
				buildUpdateNum(futuresNum, futures_num);
				break;
			}
		}
	}

	/**
	 * bind child item view
	 * 
	 * @param itm1Img
	 * @param itm2Img
	 * @param itm3Img
	 * @param itm4Img
	 * @param item1Line
	 * @param item2Line
	 * @param item3Line
	 */
	private void bindChildItemView(Drawable itm1Img, Drawable itm2Img,
			Drawable itm3Img, Drawable itm4Img, boolean item1Line,
			boolean item2Line, boolean item3Line) {
		// The slot backgrounds are always set; tabs with fewer categories pass the transparent
		// drawable for unused slots.
		childItem1Img.setBackgroundDrawable(itm1Img);
		childItem2Img.setBackgroundDrawable(itm2Img);
		childItem3Img.setBackgroundDrawable(itm3Img);
		childItem4Img.setBackgroundDrawable(itm4Img);
		if (item1Line) {
			childItem1Line.setVisibility(View.VISIBLE);
		} else {
			childItem1Line.setVisibility(View.INVISIBLE);
		}
		if (item2Line) {
			childItem2Line.setVisibility(View.VISIBLE);
		} else {
			childItem2Line.setVisibility(View.INVISIBLE);
		}
		if (item3Line) {
			childItem3Line.setVisibility(View.VISIBLE);
		} else {
			childItem3Line.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * init Main Item TextView
	 */
	private void initMainItemTextView(TextView mainItem, Drawable bg) {
		mainItem.setBackgroundDrawable(bg);
		mainItem.setTextSize(14);
		mainItem.setTextColor(Color.WHITE);
		mainItem.startAnimation(downScale);
	}

	/**
	 * up Main Item TextView
	 */
	private void upMainItemTextView(TextView mainItem) {
		mainItem.setBackgroundDrawable(mainItemSelected);
		mainItem.setTextSize(18);
		mainItem.setTextColor(Color.rgb(207, 180, 100));
		mainItem.startAnimation(upScale);
	}

	/**
	 * refresh OnClickListener
	 * 
	 * @param target
	 */
	public void refreshClickListener(View target) {
		refresh();
	}

	/**
	 * search OnClickListener
	 * 
	 * @param target
	 */
	public void searchClickListener(View target) {
		sysncTool();
		String search = searchContent.getText().toString().trim();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("search", search);
		intent.putExtras(bundle);
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * special OnClickListener: opens the special topics
	 * 
	 * @param target
	 */
	public void specialClickListener(View target) {
		sysncTool();
		startActivity(new Intent(this, SpecialActivity.class));
		AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * search delete OnClickListener
	 * 
	 * @param target
	 */
	public void searchDeleteClickListener(View target) {
		sysncTool();
		searchContent.setText(null);
	}

	/**
	 * child item 1 OnClickListener
	 * 
	 * @param target
	 */
	public void childItem1ClickListener(View target) {
		sysncTool();
		// A child code joins the tab number and the slot number, so 11 is the first slot of Info
		// and 34 the fourth slot of Spot. A tab without a given slot has no case, and the tap then
		// does nothing.
		switch (state) {
		case 1:
			jumpToNewsTemplateActivity(11);
			break;
		case 2:
			jumpToNewsTemplateActivity(21);
			break;
		case 3:
			jumpToNewsTemplateActivity(31);
			break;
		case 4:
			jumpToNewsTemplateActivity(41);
			break;
		}
	}

	/**
	 * child item 2 OnClickListener
	 * 
	 * @param target
	 */
	public void childItem2ClickListener(View target) {
		sysncTool();
		switch (state) {
		case 1:
			jumpToNewsTemplateActivity(12);
			break;
		case 2:
			jumpToNewsTemplateActivity(22);
			break;
		case 3:
			jumpToNewsTemplateActivity(32);
			break;
		case 4:
			jumpToNewsTemplateActivity(42);
			break;
		}
	}

	/**
	 * child item 3 OnClickListener
	 * 
	 * @param target
	 */
	public void childItem3ClickListener(View target) {
		sysncTool();
		// There is no case for Futures, whose third slot is transparent.
		switch (state) {
		case 1:
			jumpToNewsTemplateActivity(13);
			break;
		case 2:
			jumpToNewsTemplateActivity(23);
			break;
		case 3:
			jumpToNewsTemplateActivity(33);
			break;
		}
	}

	/**
	 * child item 4 OnClickListener
	 * 
	 * @param target
	 */
	public void childItem4ClickListener(View target) {
		sysncTool();
		// Only Info and Spot show a fourth icon.
		switch (state) {
		case 1:
			jumpToNewsTemplateActivity(14);
			break;
		case 3:
			jumpToNewsTemplateActivity(34);
			break;
		}
	}

	/**
	 * jump to NewsTemplateActivity
	 * 
	 * @param state
	 */
	private void jumpToNewsTemplateActivity(int state) {
		// The parameter shadows the field state and carries the tab-and-slot code to
		// NewsTemplateActivity under the key "state".
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		intent.putExtras(bundle);
		intent.setClass(this, NewsTemplateActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Internet get the current update time of home
	 */
	private void getHomeUpdate() {
		// Online, the marker request (code HOMEUPDATE) is started. Offline, the spinner and pull
		// header are stopped and any cached home JSON is shown.
		if (NetworkUtils.isNetworkAvailable(NewsActivity.this)) {
			PeldetixData.setNetState(true);
			getJson(NetConstants.HOMEUPDATE, HOMEUPDATE);
		} else {
			newsProgress.setVisibility(View.GONE);
			newsLv.stopRefresh();
			PeldetixData.setNetState(false);
			showDatabase();
			Toast.makeText(getApplicationContext(), R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * show database
	 */
	private void showDatabase() {
		// With no cached copy, nothing is parsed and the list keeps what it already shows.
		String homeJson = sharedPreferences.getString("home_json", null);
		if (!Utils.isEmpty(homeJson)) {
			showHomeResult(JSONHelper.stringToJson(homeJson));
		}
	}

	/**
	 * show home result
	 * 
	 * @param result
	 */
	private void showHomeResult(JSONObject result) {
		// isFoot is set here, but bindData recomputes it from the size of the list it binds.
		isFoot = true;
		newsProgress.setVisibility(View.GONE);
		try {
			// articleDir
			String articleDir = result.optString("articleDir");
			PeldetixData.setArticleDir(articleDir);
			// infoData
			JSONArray infoData = result.optJSONArray("infoData");
			// Each category list is replaced, not appended to. If an array is absent, optJSONArray
			// returns null and length() throws; the catch below prints it. That category's list
			// stays empty, and later categories keep the lists they held before, or null on a
			// first load, which bindData turns into an empty list.
			infoDataList = new ArrayList<NewsData>();
			int infoDataLength = infoData.length();
			if (infoDataLength > 0) {
				for (int i = 0; i < infoDataLength; i++) {
					NewsData mNewsData = new NewsData(
							infoData.getJSONObject(i));
					infoDataList.add(mNewsData);
				}
			}
			// depthData
			JSONArray depthData = result.optJSONArray("depthData");
			depthDataList = new ArrayList<NewsData>();
			int depthDataLength = depthData.length();
			if (depthDataLength > 0) {
				for (int i = 0; i < depthDataLength; i++) {
					NewsData mNewsData = new NewsData(
							depthData.getJSONObject(i));
					depthDataList.add(mNewsData);
				}
			}
			// spotData
			JSONArray spotData = result.optJSONArray("spotData");
			spotDataList = new ArrayList<NewsData>();
			int spotDataLength = spotData.length();
			if (spotDataLength > 0) {
				for (int i = 0; i < spotDataLength; i++) {
					NewsData mNewsData = new NewsData(
							spotData.getJSONObject(i));
					spotDataList.add(mNewsData);
				}
			}
			// futuresData
			JSONArray futuresData = result.optJSONArray("futuresData");
			futuresDataList = new ArrayList<NewsData>();
			int futuresDataLength = futuresData.length();
			if (futuresDataLength > 0) {
				for (int i = 0; i < futuresDataLength; i++) {
					NewsData mNewsData = new NewsData(
							futuresData.getJSONObject(i));
					futuresDataList.add(mNewsData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the selected tab's list is shown; the others are bound when their tab is clicked.
		switch (state) {
		case 1:
			bindData(infoDataList);
			break;
		case 2:
			bindData(depthDataList);
			break;
		case 3:
			bindData(spotDataList);
			break;
		case 4:
			bindData(futuresDataList);
			break;
		}
	}

	private ArrayList<NewsData> newsAdapterList;

	/**
	 * bind the news list, showing the first page and enabling load more
	 * when there are further items
	 * 
	 * @param dataList
	 */
	private void bindData(ArrayList<NewsData> dataList) {
		// A null list, as passed while a new home document is being fetched, empties the screen.
		if (dataList == null) {
			newsList = new ArrayList<NewsData>();
		} else {
			newsList = dataList;
		}
		// With more than PAGECOUNT rows, only the first four go to the adapter and onLoadMore
		// reveals the rest. Otherwise the adapter gets newsList itself, so both fields refer to
		// one list.
		newsAdapterList = new ArrayList<NewsData>();
		if (newsList.size() > PAGECOUNT) {
			for (int i = 0; i < PAGECOUNT; i++) {
				newsAdapterList.add(newsList.get(i));
			}
			isFoot = true;
		} else {
			newsAdapterList = newsList;
			isFoot = false;
		}
		newsLv.setPullLoadEnable(isFoot);
		mNewsAdapter = new NewsAdapter(NewsActivity.this, newsAdapterList);
		newsLv.setAdapter(mNewsAdapter);
		// The clicked position is offset by one, so position 1 maps to newsList index 0; index
		// keeps the raw position for onResume. The shown rows are handed to PeldetixData before
		// the article screen opens with the row's id and model 0.
		newsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2,
					long arg3) {
				index = arg2;
				PeldetixData.setNewsReadList(newsAdapterList);
				Intent intent = new Intent();
				Bundle sendData = new Bundle();
				sendData.putString("id", newsList.get(arg2 - 1).id);
				sendData.putInt("model", 0);
				intent.putExtras(sendData);
				intent.setClass(getApplicationContext(), NewsReadActivity.class);
				startActivity(intent);
				AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
	}

	/**
	 * The request kind travels as the second string parameter and is parsed back in
	 * doInBackground. The previous task reference is only replaced, not stopped.
	 */
	private void getJson(String url, int state) {
		if (mGetJsonTask != null) {
			mGetJsonTask = null;
		}
		mGetJsonTask = new GetJsonTask();
		mGetJsonTask.execute(url, String.valueOf(state));
	}

	/**
	 * get json task
	 *
	 */
	protected class GetJsonTask extends AsyncTask<String, String, JSONObject> {
		/**
		 * Set after the fetch, so a failed fetch leaves it 0; the result is then null and the
		 * failure branch runs.
		 */
		int jsonState = 0;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				json = NetJson.getJson(params[0]);
				jsonState = Integer.parseInt(params[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// Both responses wrap their payload in a "root" object; when it is missing,
					// the JSONException is printed and nothing else happens.
					JSONObject root = result.getJSONObject("root");
					switch (jsonState) {
					case 1:
						// Marker branch: every badge count is reset to zero, both in the fields
						// and in SharedPreferences, before the markers are compared.
						homeUpdateId = root.getString("updateTime");
						infoNum = 0;
						depthNum = 0;
						spotNum = 0;
						futuresNum = 0;
						editor = sharedPreferences.edit();
						editor.putInt("info_num", 0);
						editor.putInt("depth_num", 0);
						editor.putInt("spot_num", 0);
						editor.putInt("futures_num", 0);
						editor.putString("home_update_time", homeUpdateId);
						editor.commit();
						showUpdateNum();
						// An equal marker means the cached document is current. When
						// latestHomeUpdate is null, the equals fails and the full document is
						// fetched.
						if (homeUpdateId.equals(latestHomeUpdate)) {
							// User refresh: the header stays visible for another 500 ms, and a
							// toast reports that the content is already the newest.
							if (isRefresh) {
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"MM月dd日 HH时mm分 ");
								refreshTime = dateFormat.format(new Date());
								newsLv.setRefreshTime(getString(R.string.last_refresh_time)
										+ refreshTime);
								editor = sharedPreferences.edit();
								editor.putString("refresh_time", refreshTime);
								editor.commit();
								mHandler.postDelayed(new Runnable() {
									public void run() {
										newsLv.stopRefresh();
									}
								}, 500);
								Toast.makeText(getApplicationContext(),
										R.string.figures_newest_content,
										Toast.LENGTH_SHORT).show();
							} else {
								// First load: the cached document is parsed and shown without
								// another request.
								newsLv.stopRefresh();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"MM月dd日 HH时mm分 ");
								refreshTime = dateFormat.format(new Date());
								newsLv.setRefreshTime(getString(R.string.last_refresh_time)
										+ refreshTime);
								editor = sharedPreferences.edit();
								editor.putString("refresh_time", refreshTime);
								editor.commit();
								showDatabase();
							}
						} else {
							// A new marker clears the list, calls ImageManager.deleteCached(1) and
							// requests the full document under the HOME code.
							bindData(null);
							ImageManager.deleteCached(1);
							getJson(NetConstants.HOME, HOME);
						}
						break;
					case 2:
						// Full-document branch: the marker saved here is homeUpdateId from the
						// preceding marker response. The raw root is cached under "home_json" for
						// offline use and for later unchanged markers.
						newsLv.stopRefresh();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"MM月dd日 HH时mm分 ");
						refreshTime = dateFormat.format(new Date());
						newsLv.setRefreshTime(getString(R.string.last_refresh_time)
								+ refreshTime);
						editor = sharedPreferences.edit();
						editor.putString("refresh_time", refreshTime);
						editor.putString("home_update_id", homeUpdateId);
						latestHomeUpdate = homeUpdateId;
						editor.putString("home_json", String.valueOf(root));
						editor.commit();
						showHomeResult(root);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// No response: the spinner and pull header stop and a load-failure toast is shown;
				// cached data is not loaded on this path.
				newsProgress.setVisibility(View.GONE);
				newsLv.stopRefresh();
				Toast.makeText(getApplicationContext(),
						R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void jumpToHelpActivity() {
		// Overrides the parent's help hook, opening HelpActivity with state 1 and a vertical
		// transition.
		sysncTool();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", 1);
		intent.putExtras(bundle);
		intent.setClass(getApplicationContext(), HelpActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}

	@Override
	protected void onDestroy() {
		if (mGetJsonTask != null) {
			mGetJsonTask = null;
		}
		// Clearing each drawable's callback removes its reference to the view it was drawn in, so
		// the views and this activity are not held through the drawables.
		specialDrawable.setCallback(null);
		nameLog.setCallback(null);
		titleBg.setCallback(null);
		infoBg.setCallback(null);
		depthBg.setCallback(null);
		spotBg.setCallback(null);
		futuresBg.setCallback(null);
		exclusiveIcon.setCallback(null);
		domesticIcon.setCallback(null);
		internationalIcon.setCallback(null);
		policyIcon.setCallback(null);
		mainItemSelected.setCallback(null);
		dataNumBg.setCallback(null);
		dataNumDoubleBg.setCallback(null);
		dataNumBigBg.setCallback(null);
		transparent.setCallback(null);
		observeIcon.setCallback(null);
		personalityIcon.setCallback(null);
		macroIcon.setCallback(null);
		priceIcon.setCallback(null);
		analysisIcon.setCallback(null);
		wholesaleIcon.setCallback(null);
		organIcon.setCallback(null);
		internationalFuturesIcon.setCallback(null);
		observeIcon.setCallback(null);
		domesticFuturesIcon.setCallback(null);
		listBg.setCallback(null);
		searchDrawable.setCallback(null);
		refreshDrawable.setCallback(null);
		searchDeleteDrawable.setCallback(null);
		System.gc();
		super.onDestroy();
	}

}
