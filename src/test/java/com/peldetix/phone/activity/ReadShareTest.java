/*
 * Drives the reader's share popup into ShareActivity for Sina and QQ. openShare checks the
 * intent's type extra and the composed text, then returns the controller so a test can also cycle
 * the activity. One button serves both sign-in and publish; button() asserts its label, which
 * turns from login to publish after sign-in. For QQ, the test plays the browser: it fetches the
 * sign-in page shown in QQShareWebActivity and hands the redirect to that page's WebViewClient.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetConstants;
import com.qq.oauth2.QQAccessTokenKeeper;
import com.sinashare.AccessTokenKeeper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Share: the reader's share popup opens ShareActivity, which signs in, keeps the token and publishes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ReadShareTest {

	private static ActivityController<ShareActivity> openShare(String type, int button) throws Exception {
		NewsReadActivity read = ReadArticleTest.openFromList(1);
		NewsData item = PeldetixData.getNewsReadList().get(0);
		read.findViewById(R.id.news_tool_btn).performClick();
		read.findViewById(R.id.news_share_img).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
		Intent intent = shadowOf(read).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra("type"));
		ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		// At most 80 characters: a 120-character quotation keeps 80, a 30-character one all 30;
		// "..." follows either way.
		String quotation = item.quotation.substring(0, Math.min(80, item.quotation.length()));
		assertEquals("  [" + item.title + "]  " + quotation + "...\n" + NetConstants.oauthCallback,
				((TextView) share.get().findViewById(R.id.share_content_tv)).getText().toString());
		return share;
	}

	private static Button button(ShareActivity share, int text) {
		// Asserting the label first makes a click on the wrong state fail here, not later.
		Button button = (Button) share.findViewById(R.id.share_right_btn);
		assertEquals(share.getString(text), button.getText().toString());
		return button;
	}

	@Test
	public void sinaSignsInKeepsTokenAndPublishes() throws Exception {
		ShareActivity share = openShare("sina", R.id.share_sina_imgbtn).get();
		button(share, R.string.login).performClick();
		// Sign-in completes after the click returns, so the wait is for the label to read publish.
		Wait.until(() -> share.getString(R.string.publish).equals(
				((Button) share.findViewById(R.id.share_right_btn)).getText().toString()));
		// Sign-in stores the token through AccessTokenKeeper, and it must read back as valid.
		assertTrue(AccessTokenKeeper.readAccessToken(share).isSessionValid());
		button(share, R.string.publish).performClick();
		Wait.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(share.isFinishing());
	}

	/** A Sina update that fails with an I/O error, reported on the SDK's own thread, shows the failure. */
	@Test
	public void sinaIoErrorShowsTheFailure() throws Exception {
		ShareActivity share = openShare("sina", R.id.share_sina_imgbtn).get();
		// onIOException is called from a separate thread; join makes sure it ran before waiting,
		// and the toast carries the exception message after the failure prefix.
		Thread sdk = new Thread(() -> share.onIOException(new IOException("timeout")));
		sdk.start();
		sdk.join();
		Wait.until(() -> "分享失败:timeout".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void qqSignsInThroughItsPageAndPublishes() throws Exception {
		ActivityController<ShareActivity> controller = openShare("qq", R.id.share_qq_imgbtn);
		ShareActivity share = controller.get();
		button(share, R.string.login).performClick();
		Intent signIn = shadowOf(share).getNextStartedActivity();
		QQShareWebActivity page = Robolectric.buildActivity(QQShareWebActivity.class, signIn).setup().get();
		// The sign-in page's WebView is the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("client_id=" + NetConstants.QQappKey));
		// the browser's part: fetch the sign-in page and hand its redirect to the page's client
		HttpURLConnection signInPage = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302's Location header stays readable.
		signInPage.setInstanceFollowRedirects(false);
		assertEquals(302, signInPage.getResponseCode());
		// True means the client handled the callback URL itself; it must then finish the page and
		// store a valid QQ token.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signInPage.getHeaderField("Location")));
		assertTrue(page.isFinishing());
		assertTrue(QQAccessTokenKeeper.isSessionValid(share));

		// Pausing and resuming, as when coming back from the sign-in page, is expected to leave
		// the button on publish.
		controller.pause().resume();
		button(share, R.string.publish).performClick();
		Wait.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(share.isFinishing());
	}
}
