/*
 * Opens CommentActivity from the reader's tool menu and checks its submit rules: empty and
 * over-long text are refused with toasts and the screen stays open, while valid text is posted,
 * toasted and finishes the activity. A second CommentActivity built from the same intent must then
 * list the new comment, found by listed scanning the adapter.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.CommentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Comments: CommentActivity opened from the reader checks, posts and lists a comment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ReadCommentTest {

	private static boolean listed(CommentActivity c, String text) {
		Adapter list = ((ListView) c.findViewById(R.id.comment_lv)).getAdapter();
		// A null adapter, before comments have loaded, counts as not listed, so Wait.until can
		// poll from the start.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (text.equals(((CommentData) list.getItem(i)).comment)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void commentIsCheckedPostedAndListed() throws Exception {
		NewsReadActivity read = ReadArticleTest.openFromList(3);
		// The tool button opens the menu that holds the comment icon, so it is clicked first.
		read.findViewById(R.id.news_tool_btn).performClick();
		read.findViewById(R.id.news_comment_img).performClick();
		Intent open = shadowOf(read).getNextStartedActivity();
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
		// Waits for the loading dialog to close, i.e. the list is loaded, before checking the text
		// is absent.
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// nanoTime makes the text unique, so a comment from an earlier run cannot satisfy listed.
		String text = "读者评论" + System.nanoTime();
		assertFalse(listed(comment, text));

		EditText edit = (EditText) comment.findViewById(R.id.comment_et);
		View submit = comment.findViewById(R.id.comment_submit_iv);
		submit.performClick();
		assertEquals(comment.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		// 451 characters are refused as too long.
		edit.setText("长".repeat(451));
		submit.performClick();
		assertEquals(comment.getString(R.string.message_too_long), ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());

		edit.setText(text);
		submit.performClick();
		Wait.until(() -> comment.isFinishing());
		assertEquals(comment.getString(R.string.comment_sucess), ShadowToast.getTextOfLatestToast());
		// Reusing the intent reopens comments for the same article, loading the list again from
		// the server.
		CommentActivity again = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
		Wait.until(() -> listed(again, text));
	}
}
