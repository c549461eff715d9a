/*
 * Checks the paper tab's shelf in FiguresReportActivity. Issues are shown three to a row for the
 * chosen month, a date popup switches the month, and a refresh button and a download-list switch
 * sit in the title. shelf turns the rows into text, such as "a b c|d", and the tests compare
 * against it with Wait.until. openPaperTab reaches the tab through MainActivity and waits for
 * March 2013, and PaperAuthTest reuses it. The last three tests store a calendar through
 * DatabaseService under "FiguresMonthPagecalendar" before the activity starts. This shows how a
 * stored calendar with the same time, a month with no issues, and a calendar with no years are
 * handled.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.DateView;
import com.peldetix.phone.widget.FiguresPaperPageRow;
import com.utils.DateViewPopuWinUtil;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The paper tab's shelf: calendar, month issues three to a row, date popup, refresh, download list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class PaperShelfTest {

	/** The issues on the shelf, a row per "|". */
	static String shelf(FiguresReportActivity paper) {
		ViewGroup content = (ViewGroup) paper.findViewById(R.id.figures_main_scoll);
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < content.getChildCount(); r++) {
			// Any child that is not a page row makes the result empty, so a wait for a list of
			// dates keeps waiting until only issue rows are shown.
			if (!(content.getChildAt(r) instanceof FiguresPaperPageRow)) {
				return "";
			}
			ViewGroup row = (ViewGroup) content.getChildAt(r).findViewById(R.id.paper_row_ll);
			// "|" separates rows and a space separates issues within a row.
			s.append(r > 0 ? "|" : "");
			for (int i = 0; i < row.getChildCount(); i++) {
				s.append(i > 0 ? " " : "").append(((TextView) row.getChildAt(i).findViewById(R.id.paper_item_issue)).getText());
			}
		}
		return s.toString();
	}

	static DateView dateView(FiguresReportActivity paper) {
		// While the shelf shows, the first child of the title's center layout is the DateView. In
		// download mode that slot holds the download_title TextView instead.
		return (DateView) ((ViewGroup) paper.findViewById(R.id.main_title_center_ll)).getChildAt(0);
	}

	static FiguresReportActivity openPaperTab() throws Exception {
		Wait.forServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The paper tab's activity is fetched from the LocalActivityManager under the key
		// "Module2" after its tab icon is clicked.
		main.ClickListener2(main.findViewById(R.id.figures_report_item_iv));
		FiguresReportActivity paper = (FiguresReportActivity) main.getLocalActivityManager().getActivity("Module2");
		// March 2013 has four issues, three to a row: the newest three fill row one and 2013-03-01
		// is alone in row two.
		Wait.until(() -> shelf(paper).equals("2013-03-22 2013-03-15 2013-03-08|2013-03-01"));
		return paper;
	}

	@Test
	public void shelfShowsNewestMonthAndSwitchesMonthRefreshAndDownloads() throws Exception {
		FiguresReportActivity paper = openPaperTab();
		DateView date = dateView(paper);
		assertEquals("2013 03", date.getYear() + " " + date.getMonth());

		date.performClick();
		View popup = DateViewPopuWinUtil.window.getContentView();
		assertTrue(DateViewPopuWinUtil.window.isShowing());
		// Stepping back a year shows 2012, whose first month cell holds November.
		popup.findViewById(R.id.figures_years_back).performClick();
		assertEquals("2012", ((TextView) popup.findViewById(R.id.figures_years_detail)).getText());
		TextView november = (TextView) ((ViewGroup) popup.findViewById(R.id.figures_months_detail_first)).getChildAt(0);
		assertEquals("11月", november.getText());
		november.performClick();
		// Picking a month closes the popup and reloads the shelf, and November 2012 has two
		// issues.
		assertFalse(DateViewPopuWinUtil.window.isShowing());
		Wait.until(() -> shelf(paper).equals("2012-11-30 2012-11-23"));
		assertEquals("2012 11", date.getYear() + " " + date.getMonth());

		// The reset stops a toast from an earlier step from ending the wait.
		ShadowToast.reset();
		paper.findViewById(R.id.main_title_left_img).performClick();
		Wait.until(() -> paper.getString(R.string.figures_newest_content).equals(ShadowToast.getTextOfLatestToast()));

		View switchButton = paper.findViewById(R.id.main_title_right_figures);
		// The same button toggles between the download list (a DownView in the content) and the
		// shelf. Switching back puts the same DateView instance back and loads the newest month
		// again.
		switchButton.performClick();
		ViewGroup content = (ViewGroup) paper.findViewById(R.id.figures_main_scoll);
		assertTrue(content.getChildAt(0) instanceof DownView);
		ViewGroup title = (ViewGroup) paper.findViewById(R.id.main_title_center_ll);
		assertEquals(paper.getString(R.string.download_title), ((TextView) title.getChildAt(0)).getText());
		switchButton.performClick();
		assertEquals(date, title.getChildAt(0));
		Wait.until(() -> shelf(paper).equals("2013-03-22 2013-03-15 2013-03-08|2013-03-01"));
	}

	/** A refresh whose calendar time equals the stored one keeps the stored calendar. */
	@Test
	public void refreshKeepsCalendarWhoseTimeIsUnchanged() throws Exception {
		Wait.forServer();
		// The stored calendar gets the server's own updateTime but lists only November and
		// December 2012. The shelf shows December 2012, so the stored copy is what the activity
		// uses.
		String time = NetJson.getJson(NetConstants.CALENDARUPDATEURL).getJSONObject("root").getString("updateTime");
		new DatabaseService(RuntimeEnvironment.getApplication()).updateTimeTask("FiguresMonthPagecalendar", time,
				"{\"root\":{\"yearData\":[{\"year\":\"2012\",\"monthData\":[{\"month\":\"11\"},{\"month\":\"12\"}]}]}}");
		FiguresReportActivity paper = Robolectric.buildActivity(FiguresReportActivity.class).setup().get();
		Wait.until(() -> shelf(paper).equals("2012-12-28 2012-12-21 2012-12-14|2012-12-07"));

		paper.findViewById(R.id.main_title_left_img).performClick();
		Wait.until(() -> paper.getString(R.string.figures_newest_content).equals(ShadowToast.getTextOfLatestToast()));
		// After a refresh with the same time, the month stays at 2012 12, so the stored calendar
		// was kept.
		assertEquals("2012 12", dateView(paper).getYear() + " " + dateView(paper).getMonth());
	}

	/** A month without issues says so once; the empty answer does not ask again and again. */
	@Test
	public void monthWithoutIssuesSaysSoOnce() throws Exception {
		Wait.forServer();
		// An empty stored time with only October 2012, a month the server has no issues for.
		new DatabaseService(RuntimeEnvironment.getApplication()).updateTimeTask("FiguresMonthPagecalendar", "",
				"{\"root\":{\"yearData\":[{\"year\":\"2012\",\"monthData\":[{\"month\":\"10\"}]}]}}");
		FiguresReportActivity paper = Robolectric.buildActivity(FiguresReportActivity.class).setup().get();
		Wait.until(() -> paper.getString(R.string.figures_no_data).equals(ShadowToast.getTextOfLatestToast()));
		// The pause and idle give any repeated request time to toast again, and the count of one
		// shows it did not.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A stored calendar without years leaves the shelf waiting: the header asks for patience. */
	@Test
	public void calendarWithoutYearsKeepsTheShelfWaiting() throws Exception {
		Wait.forServer();
		// The stored calendar has an empty yearData array.
		new DatabaseService(RuntimeEnvironment.getApplication()).updateTimeTask("FiguresMonthPagecalendar", "",
				"{\"root\":{\"yearData\":[]}}");
		FiguresReportActivity paper = Robolectric.buildActivity(FiguresReportActivity.class).setup().get();
		// the calendar's task has answered once a task queued after it on the same executor has run
		CountDownLatch after = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
		Wait.until(() -> after.getCount() == 0);
		// Idling delivers the task's result on the main thread, so the date view's click sees the
		// finished state and shows no_init_dataview.
		shadowOf(getMainLooper()).idle();
		dateView(paper).performClick();
		assertEquals(paper.getString(R.string.no_init_dataview), ShadowToast.getTextOfLatestToast());
	}
}
