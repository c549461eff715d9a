/*
 * Drives MessageActivity under Robolectric against the local server on port 18765. The prompt is
 * expected to show 250 minus the typed length, so three characters give 247 and 251 give -1. Empty
 * and over-long text is refused before sending. A message of exactly 250 characters, and text made
 * only of blanks, both reach the server.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback: MessageActivity counts down, checks the length and posts the message with the user id. */
@RunWith(RobolectricTestRunner.class)
public class AccountMessageTest {

	private static MessageActivity open() {
		return Robolectric.buildActivity(MessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)).setup().get();
	}

	private static String prompt(MessageActivity a) {
		return ((TextView) a.findViewById(R.id.message_prompt_text)).getText().toString();
	}

	/** Types the text and taps the submit button; returns the toast once one shows. */
	private static String send(MessageActivity a, String text) throws Exception {
		EditText et = (EditText) a.findViewById(R.id.message_et);
		et.setText(text);
		ShadowToast.reset();
		// The submit button is found as the fourth child of the text field's parent. A change to
		// that layout breaks this lookup.
		View submit = ((ViewGroup) et.getParent()).getChildAt(3);
		submit.performClick();
		// Polls the main looper, because the answer to a posted message arrives later.
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void messageCountsDownAndGoodOneIsPosted() throws Exception {
		Wait.forServer();
		// Posts as a logged-in user id; the other test posts as "-1".
		PeldetixData.setUserId("1001");
		MessageActivity a = open();
		assertEquals("还可以输入250个字", prompt(a));
		((EditText) a.findViewById(R.id.message_et)).setText("很好用");
		assertEquals("还可以输入247个字", prompt(a));

		// The nanosecond suffix makes each run's message different.
		assertEquals(a.getString(R.string.submit_sucess), send(a, "希望增加铜价走势图 " + System.nanoTime()));
		assertTrue(a.isFinishing());
	}

	/** Empty and over-long text is refused at once; text of blanks is refused by the server; back closes. */
	@Test
	public void refusedMessagesKeepTheScreen() throws Exception {
		Wait.forServer();
		PeldetixData.setUserId("-1");
		MessageActivity a = open();
		assertEquals(a.getString(R.string.message_empty), send(a, ""));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 251; i++) {
			text.append('字');
		}
		assertEquals(a.getString(R.string.message_too_long), send(a, text.toString()));
		assertEquals("还可以输入-1个字", prompt(a));
		// Dropping one character leaves exactly 250, the limit, which is accepted.
		assertEquals(a.getString(R.string.submit_sucess), send(a, text.substring(1)));
		a = open();
		assertEquals(a.getString(R.string.submit_fail), send(a, "   "));
		assertFalse(a.isFinishing());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		MessageActivity b = open();
		// The back control is the first child of the title bar, and the title bar is the first
		// child of the field's parent.
		ViewGroup title = (ViewGroup) ((ViewGroup) b.findViewById(R.id.message_et).getParent()).getChildAt(0);
		title.getChildAt(0).performClick();
		assertTrue(b.isFinishing());
	}
}
