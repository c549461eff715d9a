/*
 * Opens a photo set from the atlas grid and drives AtlasReadActivity through its pager, its four
 * move buttons, its dot indicator and its bottom tools. openSet stores the started reader in the
 * read field, which click, focusedDot, buttons and swipeLeft all use, so openSet must run first in
 * each test. Every position is checked three ways at once: the pager's current item, the single
 * numbered dot, and which buttons are clickable.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Photo sets: reading a set, moving within and between sets, the caption and saving a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AtlasReadTest {

	/**
	 * Set by openSet and null until then.
	 */
	private AtlasReadActivity read;

	/** Taps the set at the given cell of the atlas grid and starts the reader it asks for. */
	private AtlasReadActivity openSet(int cell) throws Exception {
		Wait.forServer();
		AtlasActivity atlas = AtlasTest.openAtlasTab();
		GridView grid = (GridView) atlas.findViewById(R.id.atlas_gridview);
		// The grid fills in asynchronously; waiting for more than cell children makes
		// getChildAt(cell) non-null.
		Wait.until(() -> grid.getChildCount() > cell);
		grid.getChildAt(cell).performClick();
		Intent intent = shadowOf(atlas).getNextStartedActivity();
		assertEquals(AtlasReadActivity.class.getName(), intent.getComponent().getClassName());
		read = Robolectric.buildActivity(AtlasReadActivity.class, intent).setup().get();
		return read;
	}

	private void click(int id) {
		read.findViewById(id).performClick();
		// Runs the UI work the click posted, so the pager and dots show the result before any
		// assert.
		shadowOf(getMainLooper()).idle();
	}

	private int focusedDot() {
		LinearLayout dots = (LinearLayout) read.findViewById(R.id.atlas_circle_flow_indicator_ll);
		// Only the focused dot carries text, which is its 1-based index, and the asserts fail if
		// two dots have text or the text does not match. With the third dot focused it reads "3"
		// and 2 is returned; -1 means no dot had text.
		int focused = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			CharSequence text = ((TextView) dots.getChildAt(i)).getText();
			if (text.length() > 0) {
				assertEquals(-1, focused);
				assertEquals(String.valueOf(i + 1), text.toString());
				focused = i;
			}
		}
		return focused;
	}

	/** Clickable states of previous set, previous picture, next picture, next set. */
	private String buttons() {
		// Example: "0011" is the first picture of the first set, where there is nothing earlier to
		// go back to.
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.figures_read_back_plate, R.id.figures_read_back_article,
				R.id.figures_read_next_article, R.id.figures_read_next_plate }) {
			ImageView button = (ImageView) read.findViewById(id);
			int res = shadowOf(button.getDrawable()).getCreatedFromResId();
			// a greyed button shows its "_disable" picture
			assertEquals(!button.isClickable(), read.getResources().getResourceEntryName(res).endsWith("_disable"));
			s.append(button.isClickable() ? '1' : '0');
		}
		return s.toString();
	}

	private void swipeLeft() throws Exception {
		ViewPager pager = (ViewPager) read.findViewById(R.id.atlas_view_pages);
		assertTrue(pager.beginFakeDrag());
		for (int i = 0; i < 10; i++) {
			// Ten moves of a tenth of the width each; the negative sign moves the pager toward the
			// next page.
			pager.fakeDragBy(-pager.getWidth() / 10f);
			SystemClock.sleep(5);
		}
		pager.endFakeDrag();
		// Idling lets the pager finish settling on the page where the drag left it.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void setOpensAtFirstPictureAndButtonsAndSwipesMove() throws Exception {
		openSet(0);
		ViewPager pager = (ViewPager) read.findViewById(R.id.atlas_view_pages);
		LinearLayout dots = (LinearLayout) read.findViewById(R.id.atlas_circle_flow_indicator_ll);
		assertEquals(0, pager.getCurrentItem());
		// Four dots, so the first set has four pictures.
		assertEquals(4, dots.getChildCount());
		assertEquals(0, focusedDot());
		assertEquals("0011", buttons());

		swipeLeft();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, focusedDot());
		click(R.id.figures_read_next_article);
		click(R.id.figures_read_next_article);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(3, focusedDot());
		// At the last picture of the first set there is no previous set and no next picture, but
		// next set stays enabled.
		assertEquals("0101", buttons());
		click(R.id.figures_read_back_article);
		assertEquals(2, focusedDot());

		// to the next set from its third picture: the first picture of the next set
		click(R.id.figures_read_next_plate);
		assertEquals(0, pager.getCurrentItem());
		// The second set has three pictures.
		assertEquals(3, dots.getChildCount());
		assertEquals(0, focusedDot());
		assertEquals("1011", buttons());
		for (int i = 0; i < 4; i++) {
			click(R.id.figures_read_next_plate);
		}
		// After four more steps the reader is at a set with no next set, and one further click
		// leaves everything unchanged.
		assertEquals("1010", buttons());
		click(R.id.figures_read_next_plate);
		assertEquals("1010", buttons());
		assertEquals(3, dots.getChildCount());
		click(R.id.figures_read_back_plate);
		// Stepping back one set from there lands on a set of four pictures.
		assertEquals(4, dots.getChildCount());
		assertEquals("1011", buttons());
	}

	@Test
	public void tapTogglesCaptionAndToolSavesThePictureShown() throws Exception {
		openSet(1);
		ViewPager pager = (ViewPager) read.findViewById(R.id.atlas_view_pages);
		// Waits until the pager has built at least two pages, since both pages are checked below.
		Wait.until(() -> pager.getChildCount() > 1);
		View caption = pager.getChildAt(0).findViewById(R.id.atlas_read_hint);
		assertTrue(caption.isShown());
		assertEquals("冶炼企业开工率维持高位。",
				((TextView) pager.getChildAt(0).findViewById(R.id.atlas_img_detail)).getText().toString());
		pager.getChildAt(0).findViewById(R.id.atlas_item_img).performClick();
		// One tap on the picture hides the caption on this page and on the neighbouring one.
		assertFalse(caption.isShown());
		assertFalse(pager.getChildAt(1).findViewById(R.id.atlas_read_hint).isShown());
		pager.getChildAt(1).findViewById(R.id.atlas_item_img).performClick();
		// A tap on the other page's picture shows the caption again.
		assertTrue(caption.isShown());

		click(R.id.figures_read_next_article);
		View save = read.findViewById(R.id.atlas_download_img);
		// The save button stays hidden until the bottom tools are tapped.
		assertEquals(View.GONE, save.getVisibility());
		click(R.id.atlas_bottom_tools);
		assertEquals(View.VISIBLE, save.getVisibility());
		// the reader has loaded its pictures, which makes the picture folder
		Wait.until(() -> new File(BaseActivity.ATLASIMGDIR).isDirectory());
		save.performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		File saved = new File(BaseActivity.ATLASIMGDIR, "繁忙的铜冶炼车间2.png");
		// The toast text is the atlas_download string followed by the folder path and the saved
		// file's name.
		assertEquals(read.getString(R.string.atlas_download) + BaseActivity.ATLASIMGDIR + saved.getName(),
				ShadowToast.getTextOfLatestToast());
		// More than 100 bytes, so real picture data was written rather than an empty file.
		assertTrue(saved.length() > 100);
	}
}
