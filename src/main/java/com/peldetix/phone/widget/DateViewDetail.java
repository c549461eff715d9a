/*
 * Shows a year-and-month picker for a popup owned by a DateView. initAllDate parses the years into
 * a YearMonth list and a matching list of year strings, then opens on the last year. refresh
 * rebuilds the month rows for one year, highlights that year's last month and reports the pair to
 * the parent. The next/back arrows step through the loaded years with setNextYear, which calls
 * refresh again. A tap on a month moves the highlight and closes the popup through the parent;
 * selectFinished reads the header year and the highlighted month back out.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.YearMonth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateViewDetail extends LinearLayout{
	/**
	 * Labels for the twelve placeholder month cells that init builds before any data arrives;
	 * createMonth adds the 月 suffix to each.
	 */
	private String[] months = new String[]{"01","02","03","04","05","06","07","08","09","10","11","12"};
	private LinearLayout firstRow;
	private LinearLayout secondRow;
	/**
	 * Month cells in on-screen order. refresh clears this list and refills it in the same order as
	 * the year's month list, so an index into that list is also an index here.
	 */
	private List<TextView> monthsView;
	private Drawable selectedDrawable;
	/**
	 * Year strings kept in step with list: entry i of ys is the year of entry i of list, which
	 * lets a header year be turned back into its YearMonth.
	 */
	private List<String> ys = new ArrayList<String>();
	private ImageView next;
	private ImageView back;
	private Drawable nextDis;
	private Drawable backDis;
	private TextView year;
	private Context context;
	/**
	 * The highlighted month cell; getMonth derives the selected month from its text.
	 */
	private TextView selectedView;
	private LinearLayout content;
	private LinearLayout dateWidget;
	private DateView parent;
	private List<YearMonth> list;
	/**
	 * Moves the highlight from the previous selection to the tapped cell, then closes the popup.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setBackgroundColor(Color.parseColor("#66a120"));
			selectedView.setBackgroundColor(Color.TRANSPARENT);
			selectedView.setTextColor(Color.parseColor("#838383"));
			selectedView = tv;
			parent.hideWindow();
		}
	};
	public DateViewDetail(Context context,DateView parent) {
		super(context);
		this.context = context;
		this.parent = parent;
		LayoutInflater.from(context).inflate(R.layout.date_view_detail, this, true);
		init();
	}
	/**
	 * Reads root.yearData into list and ys, one YearMonth per entry; a missing yearData array
	 * yields no years. On a parse error it shows a toast and asks the parent to load its data
	 * again, then carries on with the years read so far.
	 */
	public void initAllDate(JSONObject root){
		try {
			list = new ArrayList<YearMonth>();
			ys.clear();
			JSONArray years = root.optJSONObject("root").optJSONArray("yearData");
			for(int i = 0;years != null && i<years.length();i++){
				JSONObject yearJson = years.getJSONObject(i);
				YearMonth yearMonth = new YearMonth(yearJson);
				ys.add(yearJson.optString("year"));
				list.add(yearMonth);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.load_date_error, Toast.LENGTH_LONG).show();
			parent.initData();
		}
		// Opens on the last year loaded, e.g. three years gives index 2. With no year loaded the
		// header stays as it is and the popup stays closed.
		final int index = list.size()-1;
		if(index < 0){
			return;
		}
		refresh(index);
		parent.setInitOver(true);
	}

	/**
	 * Rebuilds the month rows for the year at index, selects that year's last month, and pushes
	 * the year and month to the parent. Up to six months go in the first row and the rest go in
	 * the second.
	 */
	private void refresh(int index){
		String nowY = list.get(index).year;
		List<String> ms = list.get(index).months;
		String nowM = ms.get(ms.size()-1);
		monthsView.clear();
		firstRow.removeAllViews();
		secondRow.removeAllViews();
		
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		int width = displaysMetrics.widthPixels;
		int textViewWidth = 45;
		int end  = 6>ms.size()?ms.size():6;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Spreads six cells across the screen: each one gets a sixth of the width, less a 45-pixel
		// cell, split into two margins. A 720-pixel screen gives (120 - 45) / 2 = 37 pixels on
		// each side.
		int margin = (width/6 - textViewWidth)/2;
		params.leftMargin = margin;
		params.rightMargin = margin;
		for(int i = 0;i<end;i++){
			firstRow.addView(createMonth(ms.get(i)), params);
		}
		// With six or fewer months, end becomes 6 and the second loop adds nothing; with ten
		// months it runs for i = 6 to 9.
		end  = 6>ms.size()?6:ms.size();
		for(int i = 6;i<end;i++){
			secondRow.addView(createMonth(ms.get(i)), params);
		}
		initYearMonth(nowY, nowM);
		parent.excuteDate(nowY,nowM);
		excuteDate(nowY, nowM);
	}
	
	public void excuteDate(String y,String m){
		
	}
	private void hideWindow(){
		parent.hideWindow();
	}
	public void setParent(DateView parent) {
		this.parent = parent;
	}
	
	/**
	 * Shows y in the header and highlights m. y must be in ys and m must be in that year's months,
	 * because the indexes found here are used without a check.
	 */
	public void initYearMonth(String y,String m){
		year.setText(y);
		int yearIndex = ys.indexOf(y);
		YearMonth yearMonth = list.get(yearIndex);
		List<String> months = yearMonth.months;
		selectedView = monthsView.get(months.indexOf(m));
		selectedView.setBackgroundColor(Color.parseColor("#66a120"));
		selectedView.setTextColor(Color.parseColor("#FFFFFF"));
	}

	/**
	 * Reports the current header year and the highlighted month to the parent.
	 */
	public void selectFinished(){
		parent.excuteDate(getYear(), getMonth());
		excuteDate(getYear(), getMonth());
	}
	
	private void init() {
		dateWidget = (LinearLayout) findViewById(R.id.main_title_center_ll);
		selectedDrawable = getResources().getDrawable(R.drawable.figures_month_button_bg);
		monthsView = new ArrayList<TextView>();
		next = (ImageView) findViewById(R.id.figures_years_next);
		back = (ImageView) findViewById(R.id.figures_years_back);
		nextDis = getResources().getDrawable(R.drawable.figures_year_next_disable);
		backDis = getResources().getDrawable(R.drawable.figures_year_back_disable);
		year = (TextView) findViewById(R.id.figures_years_detail);
		firstRow = (LinearLayout) findViewById(R.id.figures_months_detail_first);
		secondRow = (LinearLayout) findViewById(R.id.figures_months_detail_second);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setNextYear(true);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setNextYear(false);
			}
		});
		// Builds twelve placeholder cells from months, six per row, before any year data is
		// loaded.
		if(months.length > 0){
			for(int i = 0;i<6;i++){
				firstRow.addView(createMonth(months[i]), getParams());
			}
		}
		if(months.length >6){
			for(int i = 6;i<months.length;i++){
				secondRow.addView(createMonth(months[i]), getParams());
			}
		}
		for(TextView t : monthsView){
			t.setOnClickListener(click);
		}
	}
	
	private LinearLayout.LayoutParams getParams() {
		// Placeholder cells are 60 pixels wide with 10-pixel side margins; refresh uses its own
		// wrap-content params instead.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin=10;
		layoutParams.rightMargin=10;
		layoutParams.gravity=Gravity.CENTER;
		return layoutParams;
	}
	
	private TextView createMonth(String m){
		TextView tv = new TextView(context);
		tv.setTextColor(Color.parseColor("#838383"));
		tv.setTextSize(13);
		tv.setGravity(Gravity.CENTER);
		tv.setText(m+"月");
		tv.setOnClickListener(click);
		if(monthsView==null){
			monthsView = new ArrayList<TextView>();
		}
		monthsView.add(tv);
		return tv;
	}

	/**
	 * Steps the header year one place forward (true) or back (false) in the loaded order, and
	 * ignores a step past either end. The arrows are then set so back is off at the first year and
	 * next is off at the last. For example, with three years, moving next from index 1 to 2 leaves
	 * back on and next off.
	 */
	private void setNextYear(boolean flag){
		String y = getYear();
		int index = ys.indexOf(y);
		if(flag){
			index ++;
		}else{
			index --;
		}
		if(index>=0&&index<=list.size()-1){
			if(index>0){
				back.setImageResource(R.drawable.figures_year_back);
				back.setClickable(true);
			}else{
				back.setImageResource(R.drawable.figures_year_back_disable);
				back.setClickable(false);
			}
			if(index<list.size()-1){
				next.setImageResource(R.drawable.figures_year_next);
				next.setClickable(true);
			}else{
				next.setImageResource(R.drawable.figures_year_next_disable);
				next.setClickable(false);
			}
		}else{
			return;
		}
		refresh(index);
	}
	private String getYear(){
		return year.getText().toString();
	}
	/**
	 * Drops the last character, the 月 added by createMonth, so "03月" gives "03"; with nothing
	 * selected it returns an empty string.
	 */
	private String getMonth(){
		if(selectedView == null){
			return "";
		}
		String monthText = selectedView.getText().toString();
		return monthText.substring(0,monthText.length()-1);
	}
}
