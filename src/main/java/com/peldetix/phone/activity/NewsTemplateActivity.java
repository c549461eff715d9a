/*
 * Shows one news category as pages of six stories that the user flips through in a ViewFlipper,
 * with the category picked by the integer "state" extra. On start, the first batch comes from the
 * network through GetJsonTask, or from the database cache when offline. Each parsed batch is cut
 * into whole pages and appended to the flipper, and reaching the last page while more data is
 * expected fetches the next server page. The fields page, sum, pageCount, childItem and
 * allDataList carry the paging state between the task, the swipe and button handlers, onResume and
 * reset(). States 31, 41 and 42 also offer a popup of sub-columns, and choosing one resets paging
 * and reloads.
 */
package com.peldetix.phone.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.view.NewsTemplateView;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own GestureDetector listener, so only onFling turns a horizontal fling into a
 * page turn.
 */
public class NewsTemplateActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	/**
	 * Every story parsed since the last reset(), including ones left off the pages, and it is
	 * handed to PeldetixData as the read list.
	 */
	private ArrayList<NewsData> allDataList;
	private ArrayList<NewsData> newsDataList;
	private ViewFlipper viewflipper;
	/**
	 * Static, so it is shared by all instances and can be read from other classes; it is kept in
	 * step with the sub-column popup here.
	 */
	public static boolean isShowing=false;

	private GestureDetector detector;

	/**
	 * childItem is the index of the chosen sub-column, where 0 is the popup's title entry; page is
	 * the next server page to request, starting at 1.
	 */
	private int state, childItem = 0, page = 1;
	/**
	 * sum is how many pages the flipper holds and pageCount is the 0-based index of the shown
	 * page, or -1 while none exist.
	 */
	private int sum = 0, currentNewsPlateItem,pageCount = -1;
	/**
	 * Set by showView: true only when the last batch had 30 or more stories, which allows a
	 * prefetch on reaching the last page.
	 */
	private boolean isMore = true;

	private LinearLayout progress;
    private ProgressBar moreProgress;
    private TextView pageContent;

	/*
	 * 标题部分控件
	 */
	private TextView centerTitle, rightTitle;
	private ImageView imgCenterTitle, backPageImg, nextPageImg;
	private PopupWindow catlogPW;
	private TextView popWindowTitle;
	private LinearLayout popWindowContentLl;
	
	private Drawable popBg,upArrow, downArrow,backDrawable,
			backPageDrawable, nextPageDrawable, backPageDisable,
			nextPageDisable,titleBg,refreshDrawable,titleRightBg,transparent,bottomBg;

	/**
	 * Chosen by showTitleView from state and sent with every request.
	 */
	private String url, secondKind, firstKind, updateTime;

	/*
	 * 子栏目数组
	 */
	private String[] spotPricesArray,internationalFuturesArray,domesticFuturesArray,pwArray;
	/*
	 * 数据库操作句柄
	 */
	private DatabaseService db;
	
	/**
	 * The only request in flight; getDataJson and reset() cancel it before a new one starts.
	 */
	private GetJsonTask mGetJsonTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_template);
		
		spotPricesArray=getResources().getStringArray(R.array.spot_prices);
		internationalFuturesArray=getResources().getStringArray(R.array.international_futures);
		domesticFuturesArray=getResources().getStringArray(R.array.domestic_futures);
	
		// An OutOfMemoryError here is only logged, so the drawables after the failing one stay
		// null.
		try {
			titleBg=getResources().getDrawable(R.drawable.news_title_bg);
			upArrow=getResources().getDrawable(R.drawable.up_arrow);
			downArrow=getResources().getDrawable(R.drawable.down_arrow);
			transparent=getResources().getDrawable(R.drawable.transparent);
			bottomBg=getResources().getDrawable(R.drawable.bottom_title_bg);
			backDrawable=getResources().getDrawable(R.drawable.bottom_title_back);
			backPageDrawable=getResources().getDrawable(R.drawable.figures_plate_back);
			nextPageDrawable=getResources().getDrawable(R.drawable.figures_plate_next);
			backPageDisable = getResources().getDrawable(R.drawable.figures_plate_back_disable);
			nextPageDisable = getResources().getDrawable(R.drawable.figures_plate_next_disable);
			refreshDrawable= getResources().getDrawable(R.drawable.figures_title_refresh);
			titleRightBg=getResources().getDrawable(R.drawable.news_title_right_bg);
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// The extras must hold "state", and a value with no case in showTitleView leaves url and
		// both kinds null.
		state = getIntent().getExtras().getInt("state");
		db=new DatabaseService(this);
		initTileView();
		initNewsTemplateView();
		showTitleView();
		checkImg();
		// Created before any data path runs, because both the network result and the cached result
		// append to it.
		allDataList = new ArrayList<NewsData>();
		detector = new GestureDetector(this);
		if (NetworkUtils.isNetworkAvailable(this)) {
			PeldetixData.setNetState(true);
			progress.setVisibility(View.VISIBLE);
			getDataJson();
		} else {
			// The cache is keyed by state alone, so it holds what saveData stored for the first
			// page of the default sub-column.
			String result = db.getDataByID(String.valueOf(state));
			if (!Utils.isEmpty(result)) {
				showDataResult(JSONHelper.stringToJson(result));
			} else {
				Toast.makeText(getApplicationContext(), R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Clears the item index kept in PeldetixData, so a value left from an earlier screen
		// cannot flip pages in the first onResume.
		PeldetixData.setNewsTemplateItem(0);
	}

	@Override
	public void onResume() {
		// The item index in PeldetixData is read as 1-based, and the flipper is moved to the page
		// holding it, one step at a time.
		currentNewsPlateItem = PeldetixData.getNewsTemplateItem();
		checkImg();
		// Caps the index at the last loaded story; with sum 3, an index of 25 becomes 18.
		if (currentNewsPlateItem > sum * 6) {
			currentNewsPlateItem = sum * 6;
		}
		if (currentNewsPlateItem > 0 && pageCount >= 0) {
			// For index 14 the target page is (14 - 1) / 6 = 2; shown on page 0, moveRight runs
			// twice, and each move stops at the edges and may trigger a prefetch.
			if ((currentNewsPlateItem - 1) / 6 > pageCount) {
				int i = (currentNewsPlateItem - 1) / 6 - pageCount;
				for (int j = 0; j < i; j++) {
					moveRight();
				}
			}
			if ((currentNewsPlateItem - 1) / 6 < pageCount) {
				int i = pageCount - (currentNewsPlateItem - 1) / 6;
				for (int j = 0; j < i; j++) {
					moveLeft();
				}
			}

		}
		StatService.onResume(this);
		super.onResume();
	}

	/*
	 * 初始化标题控件
	 */
	private void initTileView(){
		RelativeLayout title = (RelativeLayout)findViewById(R.id.news_title_rl);
		RelativeLayout bottom = (RelativeLayout)findViewById(R.id.news_template_bottom_rl);
		ImageView refresh=(ImageView) findViewById(R.id.news_title_refresh_img);
		ImageView backImg=(ImageView) findViewById(R.id.news_template_back_img);
		backPageImg = (ImageView) findViewById(R.id.news_template_page_back_img);
		nextPageImg = (ImageView) findViewById(R.id.news_template_page_next_img);
		
		title.setBackgroundDrawable(titleBg);
		bottom.setBackgroundDrawable(bottomBg);
		refresh.setImageDrawable(refreshDrawable);
		backImg.setImageDrawable(backDrawable);
		backPageImg.setImageDrawable(backPageDisable);
		nextPageImg.setImageDrawable(nextPageDisable);
		
		imgCenterTitle=(ImageView)findViewById(R.id.news_center_img);
		centerTitle = (TextView) findViewById(R.id.news_center_title);
		rightTitle = (TextView) findViewById(R.id.news_right_title);
		rightTitle.setBackgroundDrawable(titleRightBg);
	}
	
	/*
	 * 初始化主体控件
	 */
	private void initNewsTemplateView() {
		viewflipper = (ViewFlipper) findViewById(R.id.news_view_pages);
		pageContent = (TextView) findViewById(R.id.news_template_current_count);
		moreProgress = (ProgressBar) findViewById(R.id.news_template_more_progress);
		progress = (LinearLayout) findViewById(R.id.news_template_progress);
	}

	/*
	 * 根据翻页的情况加载交互图片
	 */
	private void checkImg() {
		// With sum 5, page 0 disables back and enables next, page 4 enables back and disables
		// next, and pages 1 to 3 enable both; a single page disables both.
		if(pageCount<1){
			if (backPageImg.getDrawable()!=backPageDisable) {
				backPageImg.setImageDrawable(backPageDisable);
			}
			if (sum>1) {
				if (nextPageImg.getDrawable()!=nextPageDrawable) {
					nextPageImg.setImageDrawable(nextPageDrawable);
				}
			}else{
				if(nextPageImg.getDrawable()!=nextPageDisable){
					nextPageImg.setImageDrawable(nextPageDisable);
				}
			}
		}else if(pageCount>sum-2){
			if (sum>1) {
				if (backPageImg.getDrawable()!=backPageDrawable) {
					backPageImg.setImageDrawable(backPageDrawable);
				}
			}
			if (nextPageImg.getDrawable()!=nextPageDisable) {
				nextPageImg.setImageDrawable(nextPageDisable);
			}
		}else if(pageCount>0&&pageCount<=sum-2){
			if(backPageImg.getDrawable()!=backPageDrawable){
				backPageImg.setImageDrawable(backPageDrawable);
			}
			if(nextPageImg.getDrawable()!=nextPageDrawable){
				nextPageImg.setImageDrawable(nextPageDrawable);
			}	
		}
	}

	/*
	 * 加载标题切换后的信息
	 */
	private void showTitleView() {
		// States 31, 41 and 42 use the second URL and show the down arrow that opens the
		// sub-column popup; the rest use the first URL and hide the arrow.
		switch (state) {
		case 11:
			PeldetixData.setnewsTemplateName(getString(R.string.info));
			centerTitle.setText(R.string.exclusive);
			rightTitle.setText(R.string.info);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "info";
			secondKind = "exclusive";
			break;
		case 12:
			PeldetixData.setnewsTemplateName(getString(R.string.info));
			centerTitle.setText(R.string.domestic);
			rightTitle.setText(R.string.info);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "info";
			secondKind = "domestic";
			break;
		case 13:
			PeldetixData.setnewsTemplateName(getString(R.string.info));
			centerTitle.setText(R.string.international);
			rightTitle.setText(R.string.info);
			url = NetConstants.NEWSTEMPLATEONEURL;
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind="info";
			secondKind = "international";
			break;
		case 14:
			PeldetixData.setnewsTemplateName(getString(R.string.info));
			centerTitle.setText(R.string.policy);
			rightTitle.setText(R.string.info);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind="info";
			secondKind = "policy";
			break;
		case 21:
			PeldetixData.setnewsTemplateName(getString(R.string.depth));
			centerTitle.setText(R.string.observe);
			rightTitle.setText(R.string.depth);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "depth";
			secondKind = "observe";
			break;
		case 22:
			PeldetixData.setnewsTemplateName(getString(R.string.depth));
			centerTitle.setText(R.string.personality);
			rightTitle.setText(R.string.depth);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "depth";
			secondKind = "personality";
			break;
		case 23:
			PeldetixData.setnewsTemplateName(getString(R.string.depth));
			centerTitle.setText(R.string.macro);
			rightTitle.setText(R.string.depth);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "depth";			
			secondKind = "macro";
			break;
		case 31:
			PeldetixData.setnewsTemplateName(getString(R.string.spot));
			centerTitle.setText(R.string.price);
			rightTitle.setText(R.string.spot);
			imgCenterTitle.setImageDrawable(downArrow);
			imgCenterTitle.setVisibility(View.VISIBLE);
			url = NetConstants.NEWSTEMPLATETWOURL;
			firstKind = "spot";
			secondKind = "price";
			break;
		case 32:
			PeldetixData.setnewsTemplateName(getString(R.string.spot));
			centerTitle.setText(R.string.analysis);
			rightTitle.setText(R.string.spot);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "spot";
			secondKind = "analysis";
			break;
		case 33:
			PeldetixData.setnewsTemplateName(getString(R.string.spot));
			centerTitle.setText(R.string.wholesale);
			rightTitle.setText(R.string.spot);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "spot";
			secondKind = "wholesale";
			break;
		case 34:
			PeldetixData.setnewsTemplateName(getString(R.string.spot));
			centerTitle.setText(R.string.organ);
			rightTitle.setText(R.string.spot);
			imgCenterTitle.setVisibility(View.GONE);
			url = NetConstants.NEWSTEMPLATEONEURL;
			firstKind = "spot";
			secondKind = "organ";
			break;
		case 41:
			PeldetixData.setnewsTemplateName(getString(R.string.futures));
			centerTitle.setText(R.string.international_futures);
			rightTitle.setText(R.string.futures);
			imgCenterTitle.setImageDrawable(downArrow);
			imgCenterTitle.setVisibility(View.VISIBLE);
			firstKind = "futures";
			secondKind = "international";
			url = NetConstants.NEWSTEMPLATETWOURL;
			break;
		case 42:
			PeldetixData.setnewsTemplateName(getString(R.string.futures));
			centerTitle.setText(R.string.domestic_futures);
			rightTitle.setText(R.string.futures);
			imgCenterTitle.setImageDrawable(downArrow);
			imgCenterTitle.setVisibility(View.VISIBLE);
			firstKind = "futures";
			secondKind = "domestic";
			url = NetConstants.NEWSTEMPLATETWOURL;
			break;
		}
	}
	

	/*
	 * 把数据保存到数据库
	 * 
	 * @param newsJson
	 */
	public void saveData(JSONObject newsJson){
		// Stores the JSON text under the state key for the offline path in onCreate.
		db.updateTimeTask(String.valueOf(state), updateTime,
				String.valueOf(newsJson));
	}

	/*
	 * 对获取到的数据进行处理并显示
	 */
	public void showDataResult(JSONObject newsJson) {
		progress.setVisibility(View.GONE);
		moreProgress.setVisibility(View.INVISIBLE);
		try {
			// A missing "newsData" array leaves attributeArray null, so length() throws and the
			// catch ends the call without adding pages.
			String articleDir = newsJson.optString("articleDir");
			PeldetixData.setArticleDir(articleDir);
			JSONArray attributeArray = newsJson.optJSONArray("newsData");
			int length = attributeArray.length();
			// newsDataList holds this batch alone, so an empty batch shows no page again.
			newsDataList = new ArrayList<NewsData>();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					NewsData mNewsData = new NewsData(
							attributeArray.getJSONObject(i));
					allDataList.add(mNewsData);
					newsDataList.add(mNewsData);
				}
			}
			// The whole accumulated list is handed on, not only this batch.
			PeldetixData.setNewsReadList(allDataList);
			showView(newsDataList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*
	 * 对获取的新闻信息的加载
	 * 
	 * @param dataList
	 */
	private void showView(ArrayList<NewsData> dataList) {
		List<Integer> styleList = new ArrayList<Integer>();
		// The four page styles are shuffled once per batch and then used in turn, so neighbouring
		// pages of a batch never share a style.
		for (int i = 1; i < 5; i++) {
			styleList.add(i);
		}
		int num = 0;
		if (dataList != null) {
			num = dataList.size();
		}
		if (num > 0) {
			// A batch under 30 stories is taken as the last one, so moveRight stops asking for
			// more.
			if (num < 30) {
				isMore = false;
			} else {
				isMore = true;
			}
			Collections.shuffle(styleList);
			// For 32 stories this builds 32 / 6 = 5 pages, drops the last 2 from display and sets
			// isMore.
			if (num / 6 > 0) {
				// Only the first batch moves pageCount off -1; later batches add pages behind the
				// one shown.
				if (pageCount < 0) {
					pageCount = 0;
				}
				// 每页六条，不足一页的剩余数据不显示
				for (int i = 0; i < num / 6; i++) {
					NewsTemplateView mNewsTemplateView = new NewsTemplateView(
							this, dataList.subList(i * 6, (i + 1) * 6),
							styleList.get(i % 4));
					mNewsTemplateView.setOnMoveChangeListener(new NewsTemplateView.OnMoveChangeListener() {

								@Override
								public void onStartTrackingTouch(
										NewsTemplateView mNewsTemplateView) {
								}

								@Override
								public void onStopTrackingTouch(
										NewsTemplateView mNewsTemplateView,
										int move) {
									// Swipes on a page are ignored while the sub-column popup is
									// open; a move above 50 goes back a page and one below -50
									// goes forward.
									if(catlogPW==null||!catlogPW.isShowing()){
										if (move > 50) {
											moveLeft();
										} else if (move < -50) {
											moveRight();
										}
									}
								}
							});
					viewflipper.addView(mNewsTemplateView);
				}
				// sum grows by the new pages, so the counter and the button images reflect the
				// longer list.
				sum += num / 6;
				pageContent
						.setText(String.valueOf(pageCount + 1) + "/" + sum);
				checkImg();
			} else {
				isMore = false;
				Toast.makeText(getApplicationContext(),
						R.string.news_template_data, Toast.LENGTH_SHORT).show();
			}
		} else {
			isMore = false;
			Toast.makeText(getApplicationContext(),
					R.string.news_template_data, Toast.LENGTH_SHORT).show();
		}
	}

	private void getDataJson() {
		moreProgress.setVisibility(View.VISIBLE);
		// A task that is still running is cancelled, so its onPostExecute never runs and appends
		// no pages.
		if(mGetJsonTask!=null){
			mGetJsonTask.cancel(true);
			mGetJsonTask=null;
		}
		mGetJsonTask=new GetJsonTask();
		mGetJsonTask.execute();
	}

	protected class GetJsonTask extends AsyncTask<String,String,JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject listJson = null;
			try {
				// page, childItem, url and both kinds are read from the activity's fields when the
				// task runs, not when it is created.
				listJson = NetJson.getMoreJson(url, firstKind,
						secondKind, String.valueOf(page), String.valueOf(childItem));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure leaves null, which onPostExecute reports with the load-failure toast.
			return listJson;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result!=null) {
				try {
					JSONObject listJson=result.getJSONObject("root");
					// Only the first page of the default sub-column is cached, matching what the
					// offline path reads back.
					if (page == 1&&childItem==0) {
						saveData(listJson);
					}
					showDataResult(listJson);
					// page advances only after the batch was handled, so a failed parse asks for
					// the same page next time.
					page++;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				progress.setVisibility(View.GONE);
				moreProgress.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void newsRefreshClickListener(View v){
		if(catlogPW==null||!catlogPW.isShowing()){
			// Clears all pages and sets page back to 1 first, so the refresh loads from the start.
			reset();
			progress.setVisibility(View.VISIBLE);
			getDataJson();
		}
	}
	
	/*
	 * 返回键的事件
	 */
	public void backNewsTemplateClickListener(View v) {
		if(catlogPW==null||!catlogPW.isShowing()){
			finish();
			overridePendingTransition(R.anim.push_left_in,
						R.anim.push_right_out);
		}
	}

	/*
	 * 上翻页事件
	 */
	public void backNewsPageClickListener(View v) {
		if(catlogPW==null||!catlogPW.isShowing()){
			moveLeft();
		}
	}

	/*
	 * 下翻页事件
	 */
	public void nextNewsPageClickListener(View v) {
		if(catlogPW==null||!catlogPW.isShowing()){
			moveRight();
		}
	}

	/*
	 * 显示子列表的监听事件
	 */
	public void newsShowChildClickListener(View v) {
		// Only these states have a sub-column list; the tap either closes the popup or builds and
		// opens a new one.
		if (state == 31 || state == 41 || state == 42) {
			if (catlogPW != null&&catlogPW.isShowing()) {
				catlogPW.dismiss();
				imgCenterTitle.setImageDrawable(downArrow);
				isShowing=false;
			}else{
				imgCenterTitle.setImageDrawable(upArrow);
				initPopWindow();
				// Placed at the left edge, 106 pixels from the top of the screen.
				catlogPW.showAtLocation((View) findViewById(R.id.news_title_rl), Gravity.LEFT
						| Gravity.TOP, 0, 106);
				isShowing=true;
			}
		}
	}
	
	/*
	 * 初始化子栏目
	 */
	private void initPopWindow(){
		try {
			popBg=getResources().getDrawable(R.drawable.news_template_pop_bg);
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.pop_news_template, null);
		myView.setBackgroundDrawable(popBg);
		popWindowTitle = (TextView) myView
				.findViewById(R.id.pop_news_template_title);
		// The title entry is highlighted when the default sub-column (0) is chosen.
		if (childItem == 0) {
			popWindowTitle.setTextColor(0xffb58f30);
		} else {
			popWindowTitle.setTextColor(0xff000000);
		}
		popWindowContentLl = (LinearLayout) myView
				.findViewById(R.id.pop_news_template_content_ll);
		showItemView();
		// A new window is built on every opening, so the highlight always matches the current
		// childItem.
		catlogPW = new PopupWindow(myView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/*
	 * 子栏目的展示
	 */
	private void showItemView() {
		// Called only for states 31, 41 and 42, which are the cases that set pwArray.
		switch (state) {
		case 31:
			pwArray=spotPricesArray;
			break;
		case 41:
			pwArray=internationalFuturesArray;			
			break;
		case 42:
			pwArray=domesticFuturesArray;			
			break;
		}
		// Entry 0 is the title row and selects sub-column 0; entries 1 onward fill a grid three
		// wide.
		popWindowTitle.setText(pwArray[0]);
		popWindowTitle
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (childItem != 0) {
							catlogPW.dismiss();
							imgCenterTitle.setImageDrawable(downArrow);
							isShowing=false;
							childItem = 0;
							reset();
							progress.setVisibility(View.VISIBLE);
							getDataJson();
						}
					}
				});
		int num = pwArray.length;
		int width = PeldetixData.getWidth() / 3;
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(width, 50);
		// Each cell is a third of the stored width and 50 high; with 8 entries there are (8 - 2) /
		// 3 + 1 = 3 rows holding items 1-3, 4-6 and 7.
		for (int i = 0; i < (num - 2) / 3 + 1; i++) {
			LinearLayout ll = new LinearLayout(this);
			if (i == (num - 2) / 3) {
				// The last row takes the remainder, num - i * 3 - 1: 1 item for 8 entries, 3 items
				// for 7.
				for (int j = 0; j < num - i * 3 - 1; j++) {
					TextView nameText = new TextView(this);
					nameText.setGravity(Gravity.CENTER);
					nameText.setTextSize(14);
					nameText.setSingleLine(true);
					nameText.setText(pwArray[i * 3 + j + 1]);
					if (childItem == (i * 3 + j + 1)) {
						nameText.setTextColor(0xffb58f30);
					} else {
						nameText.setTextColor(0xff000000);
					}
					// Each listener captures its own entry index, which becomes childItem.
					final int index = i * 3 + j + 1;
					nameText.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Tapping the sub-column already shown does nothing, and the
									// popup stays open.
									if (childItem != index) {
										catlogPW.dismiss();
										imgCenterTitle.setImageDrawable(downArrow);
										isShowing=false;
										childItem = index;
										reset();
										progress.setVisibility(View.VISIBLE);
										getDataJson();
									}
								}
							});
					ll.addView(nameText, p);
				}
			} else {
				for (int j = 0; j < 3; j++) {
					TextView nameText = new TextView(this);
					nameText.setGravity(Gravity.CENTER);
					nameText.setTextSize(14);
					nameText.setSingleLine(true);
					nameText.setText(pwArray[i * 3 + j + 1]);
					if (childItem == (i * 3 + j + 1)) {
						nameText.setTextColor(0xffb58f30);
					} else {
						nameText.setTextColor(0xff000000);
					}
					final int index = i * 3 + j + 1;
					nameText.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (childItem != index) {
										catlogPW.dismiss();
										imgCenterTitle.setImageDrawable(downArrow);
										isShowing=false;
										childItem = index;
										reset();
										progress.setVisibility(View.VISIBLE);
										getDataJson();
									}
								}
							});
					ll.addView(nameText, p);
				}
			}
			popWindowContentLl.addView(ll, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Returns the screen to its no-data state; isMore is left as it is and set again by the next
	 * showView.
	 */
	private void reset() {
		allDataList = new ArrayList<NewsData>();
		page = 1;
		sum = 0;
		pageCount = -1;
		pageContent.setText(null);
		viewflipper.removeAllViews();
		if(mGetJsonTask!=null){
			mGetJsonTask.cancel(true);
			mGetJsonTask=null;
		}
	}

	/*
	 * 左滑动翻页
	 */

	private void moveLeft() {
		// Does nothing on page 0, so it is safe to call repeatedly from onResume.
		if (pageCount > 0) {
			pageCount--;
			checkImg();
			viewflipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			viewflipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			viewflipper.showPrevious();
			pageContent.setText(String.valueOf(pageCount + 1) + "/" + sum);
		}
	}

	/*
	 * 右滑动翻页
	 */
	private void moveRight() {
		// Does nothing on the last page, so extra calls cannot go past sum - 1.
		if (pageCount < sum - 1) {
			pageCount++;
			checkImg();
			viewflipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
			viewflipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
			viewflipper.showNext();
			pageContent.setText(String.valueOf(pageCount + 1) + "/" + sum);
			// Reaching the last page prefetches: with sum 5 after a 30-story batch, moving to page
			// 5 requests server page 2 while it is shown.
			if (isMore) {
				if (pageCount + 1 == sum) {
					getDataJson();
				}
			}
		}
	}

	/*
	 * 触屏滑动翻页事件监听
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean isFiling = false;
		// A finger moving left by more than 50 pixels turns to the next page, and one moving right
		// goes back.
		float change = e1.getX() - e2.getX();
		if (change > 50) {
			moveRight();
			isFiling = true;
		} else if (change < -50) {
			moveLeft();
			isFiling = true;
		}
		return isFiling;
	}

	/*
	 * 触屏翻页
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops any automatic flipping before handing the event to the detector, which calls
		// onFling.
		viewflipper.stopFlipping();
		viewflipper.setAutoStart(false);
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The popup is closed and dropped first, then the activity finishes with the slide-out
			// animation.
			if(catlogPW!=null&&catlogPW.isShowing()){
				catlogPW.dismiss();
				catlogPW=null;
				isShowing=false;
			}
			/*
			 * 返回上个页面
			 */
			finish();
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
		}
		// Returns false for every key, including back after finish().
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void onDestroy() {
		// Unhooks the drawables from their views before the activity goes away; popBg exists only
		// if the popup was opened.
		if(popBg!=null){
			popBg.setCallback(null);
		}
		if(mGetJsonTask!=null){
			mGetJsonTask=null;
		}
		upArrow.setCallback(null);
		downArrow.setCallback(null);
		transparent.setCallback(null);
		bottomBg.setCallback(null);
		backDrawable.setCallback(null);
		backPageDrawable.setCallback(null);
		nextPageDrawable.setCallback(null);
		backPageDisable.setCallback(null);
		nextPageDisable.setCallback(null);
		titleBg.setCallback(null);
		refreshDrawable.setCallback(null);
		titleRightBg.setCallback(null);
		System.gc();
		super.onDestroy();
	}

}
