/*
 * Checks the vote tab ("Module4") in MainActivity and VoteDetailActivity opened from its rows. The
 * fields are shared by the helpers and must be set in order: openVoteTab fills main and list,
 * openVote fills detail. Inside vote_options_collection the ballot shows RadioButtons or
 * CheckBoxes, the results page shows VoteSubmitedLine rows, and the last child holds the bottom
 * buttons, which press finds by label. Tests read results before and after voting and expect one
 * more count for each checked option, plus one on the total.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.widget.VoteSubmitedLine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Votes: the vote tab's list, a ballot, voting and the results page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class VoteTest {

	/**
	 * Set by openVoteTab; the last test also refreshes through it and main.pause() restarts it.
	 */
	private ActivityController<MainActivity> main;
	private ListView list;
	private VoteDetailActivity detail;

	private void openVoteTab() throws Exception {
		Wait.forServer();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.vote_item_iv).performClick();
		VoteActivity votes = (VoteActivity) main.get().getLocalActivityManager().getActivity("Module4");
		list = (ListView) votes.findViewById(R.id.vote_listview_Layout);
		// Three visible row views mean the list is loaded.
		Wait.until(() -> list.getChildCount() == 3);
	}

	/**
	 * The row index is a child index, so it counts only visible rows.
	 */
	private String total(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.vote_total_count)).getText().toString();
	}

	private void openVote(int row) {
		list.getChildAt(row).findViewById(R.id.vote_item_ll).performClick();
		// The row's click is recorded as a started intent, from which the detail screen is built.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(VoteDetailActivity.class.getName(), intent.getComponent().getClassName());
		detail = Robolectric.buildActivity(VoteDetailActivity.class, intent).setup().get();
	}

	private ViewGroup options() {
		return (ViewGroup) detail.findViewById(R.id.vote_options_collection);
	}

	/** The option buttons of the ballot, or the result lines, in order. */
	private <T extends View> List<T> optionViews(Class<T> kind) {
		List<T> views = new ArrayList<>();
		for (int i = 0; i < options().getChildCount(); i++) {
			// Filters by class, e.g. a ballot of 3 radios and a bottom bar gives 3 RadioButtons.
			if (kind.isInstance(options().getChildAt(i))) {
				views.add(kind.cast(options().getChildAt(i)));
			}
		}
		return views;
	}

	/** Clicks the bottom button with this text. */
	private void press(int text) {
		// Voting, results and return buttons share the last child, so matching is by label.
		ViewGroup bottom = (ViewGroup) options().getChildAt(options().getChildCount() - 1);
		for (int i = 0; i < bottom.getChildCount(); i++) {
			if (bottom.getChildAt(i) instanceof Button
					&& ((Button) bottom.getChildAt(i)).getText().toString().equals(detail.getString(text))) {
				bottom.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + detail.getString(text));
	}

	/** Counts shown on the results page; checks each bar against its share of all counts. */
	private List<Integer> results() {
		List<Integer> counts = new ArrayList<>();
		for (VoteSubmitedLine line : optionViews(VoteSubmitedLine.class)) {
			counts.add(Integer.valueOf(((TextView) line.findViewById(R.id.vote_progress_count)).getText().toString()));
		}
		int sum = counts.stream().mapToInt(Integer::intValue).sum();
		List<VoteSubmitedLine> lines = optionViews(VoteSubmitedLine.class);
		for (int i = 0; i < lines.size(); i++) {
			ViewGroup bar = (ViewGroup) lines.get(i).findViewById(R.id.vote_progress);
			// Integer division truncates: counts 1, 2, 4 (sum 7) must show 14, 28 and 57.
			assertEquals(counts.get(i) * 100 / sum, ((ProgressBar) bar.getChildAt(0)).getProgress());
		}
		return counts;
	}

	private void voteAndWait() throws Exception {
		// Reset so the wait ends on this vote's toast, not an earlier one.
		ShadowToast.reset();
		press(R.string.vote);
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void singleVoteIsCountedShownAndListedWhenBack() throws Exception {
		openVoteTab();
		int before = Integer.parseInt(total(0));
		openVote(0);
		assertEquals("您认为下月铜价将如何变化？（单选）",
				((TextView) detail.findViewById(R.id.vote_content_title)).getText().toString());
		List<RadioButton> radios = optionViews(RadioButton.class);
		assertEquals(3, radios.size());
		// A single-choice ballot opens with its first option checked.
		assertTrue(radios.get(0).isChecked());
		// Results are read before voting as a baseline; return brings the ballot back.
		press(R.string.vote_check_result);
		List<Integer> counts = results();
		press(R.string.vote_check_return);

		optionViews(RadioButton.class).get(1).performClick();
		// Radios are exclusive: checking option 1 clears option 0.
		assertFalse(optionViews(RadioButton.class).get(0).isChecked());
		voteAndWait();
		assertEquals(detail.getString(R.string.vote_success), ShadowToast.getTextOfLatestToast());
		List<Integer> after = results();
		assertEquals(counts.get(0), after.get(0));
		// Only the chosen option gains one; the title total also rises by one.
		assertEquals(counts.get(1) + 1, (int) after.get(1));
		assertEquals(String.valueOf(before + 1),
				((TextView) detail.findViewById(R.id.vote_content_title_total_count)).getText().toString());

		detail.findViewById(R.id.vote_title_back).performClick();
		assertEquals(3, optionViews(RadioButton.class).size());
		detail.findViewById(R.id.vote_title_back).performClick();
		assertTrue(detail.isFinishing());
		// Cycling MainActivity back to the front is expected to show the new total in the row.
		main.pause().stop().restart().resume();
		Wait.until(() -> total(0).equals(String.valueOf(before + 1)));
	}

	@Test
	public void multipleVoteSendsEveryCheckedOptionAndEmptyVoteIsRefused() throws Exception {
		openVoteTab();
		int before = Integer.parseInt(total(1));
		openVote(1);
		List<CheckBox> boxes = optionViews(CheckBox.class);
		assertEquals(5, boxes.size());
		assertEquals(0, optionViews(RadioButton.class).size());
		boxes.get(2).performClick();
		press(R.string.vote_check_result);
		List<Integer> counts = results();
		press(R.string.vote_check_return);
		// Return rebuilds the ballot, so the boxes are looked up again below.
		assertEquals(5, optionViews(CheckBox.class).size());

		boxes = optionViews(CheckBox.class);
		boxes.get(2).performClick();
		boxes.get(3).performClick();
		voteAndWait();
		assertEquals(detail.getString(R.string.vote_success), ShadowToast.getTextOfLatestToast());
		List<Integer> after = results();
		// Options 0, 2 and 3 gain one, so the rebuilt ballot has only option 0 checked and box 2's
		// earlier check was not kept.
		assertEquals(List.of(counts.get(0) + 1, counts.get(1), counts.get(2) + 1, counts.get(3) + 1, counts.get(4)), after);
		assertEquals(String.valueOf(before + 1),
				((TextView) detail.findViewById(R.id.vote_content_title_total_count)).getText().toString());

		// With every box unchecked, the vote is refused with vote_fail and the counts stay as they
		// were.
		press(R.string.vote_check_return);
		for (CheckBox box : optionViews(CheckBox.class)) {
			if (box.isChecked()) {
				box.performClick();
			}
		}
		voteAndWait();
		assertEquals(detail.getString(R.string.vote_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(5, optionViews(CheckBox.class).size());
		press(R.string.vote_check_result);
		assertEquals(after, results());
	}

	/** A refresh that cannot reach the server keeps the stored votes for the next visit. */
	@Test
	public void failedRefreshKeepsStoredVotes() throws Exception {
		openVoteTab();
		// The default selector is JVM-wide, so it is restored in finally.
		ProxySelector old = ProxySelector.getDefault();
		// nothing listens on port 1, so every request fails
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI is routed through an HTTP proxy at localhost:1.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			VoteActivity votes = (VoteActivity) main.get().getLocalActivityManager().getActivity("Module4");
			ShadowToast.reset();
			// The left title image triggers a refresh, which must fail with network_error.
			votes.findViewById(R.id.main_title_left_img).performClick();
			Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(votes.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
			// A fresh VoteActivity still lists the three stored votes though the network fails.
			VoteActivity again = Robolectric.buildActivity(VoteActivity.class).setup().get();
			ListView stored = (ListView) again.findViewById(R.id.vote_listview_Layout);
			Wait.until(() -> stored.getAdapter().getCount() == 3);
		} finally {
			ProxySelector.setDefault(old);
		}
	}
}
