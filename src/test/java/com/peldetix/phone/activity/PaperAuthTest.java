/*
 * Drives the subscription check behind the first shelf row's cover, read and download buttons,
 * using Robolectric on the paper tab that PaperShelfTest.openPaperTab opens. check clicks a button
 * and returns the answer dialog. form follows the intent that dialog's button started into
 * LoginActivity and reports which form it shows. The test covers four cases in order: first
 * without a user, then with a stored uid, and finally with no network, where no dialog appears.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.view.LoginView;
import com.peldetix.phone.view.RegistView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The subscription check in front of the shelf's cover, read and download buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class PaperAuthTest {

	/** Clicks the button and waits for the check's answer: the login-or-register dialog. */
	private static AlertDialog check(View button) throws Exception {
		// Clearing the shadow makes getLatestAlertDialog report only dialogs raised by this click;
		// a dialog left from the previous check would end the wait at once.
		ShadowAlertDialog.reset();
		button.performClick();
		// ProgressDialog extends AlertDialog, so a progress dialog shown while the check runs
		// would match too; the wait skips it and stops only at the answer dialog.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(button.getContext().getString(R.string.dialog_content1), shadowOf(dialog).getMessage());
		return dialog;
	}

	/** The form of the LoginActivity that the dialog's button started. */
	private static Class<?> form(FiguresReportActivity paper) {
		// The activity start posted by the dialog button runs only when the main looper idles, so
		// the started-activity queue is read after that.
		shadowOf(getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each call to form consumes the
		// one start that the last dialog button made.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The first child of the content frame is the form's view, and its class tells LoginView
		// from RegistView.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass();
	}

	@Test
	public void coverReadAndDownloadAskForLoginThenTheRefusedSubscription() throws Exception {
		FiguresReportActivity paper = PaperShelfTest.openPaperTab();
		// Each child of the row's paper_row_ll is one issue item, so the cover, read and download
		// views below come from three different issues of the first row.
		View item = ((ViewGroup) paper.findViewById(R.id.figures_main_scoll)).getChildAt(0)
				.findViewById(R.id.paper_row_ll);
		View cover = ((ViewGroup) item).getChildAt(0).findViewById(R.id.paper_item_img);
		View read = ((ViewGroup) item).getChildAt(1).findViewById(R.id.paper_item_read);
		View down = ((ViewGroup) item).getChildAt(2).findViewById(R.id.paper_item_down);

		// Positive button: the login form opens and isLogin is true afterwards.
		check(cover).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginView.class, form(paper));
		assertTrue(PeldetixData.isLogin());
		// Negative button: the registration form opens and isLogin is false afterwards.
		check(read).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(RegistView.class, form(paper));
		assertFalse(PeldetixData.isLogin());

		// System.nanoTime makes the uid differ on each run.
		String uid = "paper-user-" + System.nanoTime();
		paper.getSharedPreferences().edit().putString("uid", uid).commit();
		PeldetixData.setUserId(uid);
		// With a uid set, each of the three buttons still ends at the same dialog. hasAuth stays
		// false and no activity is started.
		for (View button : new View[] { cover, read, down }) {
			check(button);
			assertFalse(FiguresReportActivity.hasAuth);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
		assertEquals(View.VISIBLE, down.getVisibility());
		// PeldetixData is reached through static calls, so its user id is set back to "-1" before
		// the network case.
		PeldetixData.setUserId("-1");

		ShadowAlertDialog.reset();
		// With no active network, clicking read shows the network_error toast and raises no
		// dialog; the idle lets the posted toast appear.
		shadowOf((ConnectivityManager) paper.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		read.performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(paper.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
