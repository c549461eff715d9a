/*
 * Shows one issue of a FiguresPaper as a column of page entries. It implements NotifyView so the
 * FiguresPaperReceiver created in onCreate can hand it the loaded paper through excuteView.
 * excuteView stores the paper in PeldetixData, sets the issue label and adds one CreadContentItem
 * per page. Tapping an entry's title records that page's index in the shared paper and opens
 * CreadWindow for the page. The plate button switches to FiguresVreadActivity.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.CreadContentItem;
import com.peldetix.phone.widget.CreadWindow;
import com.utils.FiguresPaperReceiver;
import com.utils.NotifyView;

import java.util.List;

public class FiguresCreadActivity extends BaseActivity implements
		NotifyView<FiguresPaper> {

	private FiguresPaper root;
	private ImageView titleBack;
	private ImageView titlePlate;
	private TextView IssueDate;
	private LinearLayout creadContent;
	private CreadWindow creadWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.figures_cread);
		titleBack = (ImageView) findViewById(R.id.figures_plate_title_back);
		titleBack.setBackgroundResource(R.drawable.figures_title_back);
		titlePlate = (ImageView) findViewById(R.id.figures_plate_btn);
		IssueDate = (TextView) findViewById(R.id.figures_plate_name);
		creadContent = (LinearLayout) findViewById(R.id.page_cread_content_Layout);
		titleBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		titlePlate.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				Intent read = new Intent(FiguresCreadActivity.this,
						FiguresVreadActivity.class);
				startActivity(read);
				// This activity finishes after starting the other view, so the two replace each
				// other instead of stacking.
				finish();
			}
		});

		// The receiver is given this activity as the NotifyView that will get the paper.
		FiguresPaperReceiver receiver = new FiguresPaperReceiver(this);
		receiver.loadData();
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

	public void excuteView(FiguresPaper paper) {
		// A null paper leaves the screen with only its static layout.
		if (paper != null) {
			this.root = paper;
			// Stored in PeldetixData so the click handlers below can reach it through getPaper.
			PeldetixData.setPaper(root);
			creadWindow = new CreadWindow(FiguresCreadActivity.this, root);
			IssueDate.setText(root.issue);
			Drawable bg = getResources().getDrawable(
					R.drawable.figures_cread_content_item_bg);
			Drawable divider = getResources()
					.getDrawable(
							R.drawable.figures_cread_content_item_gay_divider);
			// Each row is as wide as the item background and as tall as the background plus the
			// divider; for example, a 300×80 background with a 2-pixel divider gives 300×82.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bg.getIntrinsicWidth(),
					bg.getIntrinsicHeight() + divider.getIntrinsicHeight());
			List<FiguresPaper.PageData> pageDates = root.pageDatas;
			for (int j = 0; j < pageDates.size(); j++) {
				// A final copy of j for the listener, since the loop variable keeps changing.
				final int platePosition = j;
				final CreadContentItem contentItem = new CreadContentItem(
						getApplicationContext());
				contentItem.setLayoutParams(params);
				FiguresPaper.PageData pageData = pageDates.get(j);
				contentItem.setPageData(pageData);
				contentItem.getTitle().setOnClickListener(
						new View.OnClickListener() {

							public void onClick(final View v) {
								contentItem.getTitle().invalidate();
								// Writes to the paper held by PeldetixData, which is root unless
								// something has replaced it since excuteView ran.
								PeldetixData.getPaper().platePosition = platePosition;
								creadWindow.show(contentItem.getPageData());
							}
						});
				creadContent.addView(contentItem, params);
			}
		}
	}
}
