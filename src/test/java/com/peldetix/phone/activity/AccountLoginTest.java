/*
 * Drives LoginActivity, which shows either a registration form or a login form, under Robolectric.
 * The sandbox shadow lets MainActivity's tabs start. The helpers fill fields by id, tap a submit
 * button and read the latest toast. answer() instead polls for replies from the local server on
 * port 18765. Server tests build user names from the clock, so reruns do not collide with users
 * registered earlier.
 */
package com.peldetix.phone.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.FiguresPaperPageRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity with its two forms: choice, switching, checks, and the server's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AccountLoginTest {

	private static LoginActivity open(boolean login) {
		// The login flag picks the starting form: true opens the login form, false the
		// registration form.
		PeldetixData.setLogin(login);
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
	}

	private static void type(LoginActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String submit(LoginActivity a, int button) {
		// Reset first, so a toast from an earlier submit is not mistaken for this one. After one
		// idle, null means no toast was shown synchronously.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String regist(LoginActivity a, String name, String penName, String password, String confirm,
			String email) {
		type(a, R.id.regist_user_name_et, name);
		type(a, R.id.regist_user_penname_et, penName);
		type(a, R.id.regist_login_password_et, password);
		type(a, R.id.regist_confirm_password_et, confirm);
		type(a, R.id.regist_email_et, email);
		return submit(a, R.id.regist_submit_btn);
	}

	private static String login(LoginActivity a, String name, String password) {
		type(a, R.id.login_user_name_et, name);
		type(a, R.id.login_user_password_et, password);
		return submit(a, R.id.login_submit_btn);
	}

	private static String answer(LoginActivity a) throws Exception {
		// Server replies arrive later, from another thread. So this polls the main looper up to
		// 300 times, 50 ms apart, about 15 s in all.
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The paper shelf asks a reader without login to log in or register, and the form follows the choice. */
	@Test
	public void shelfChoiceOpensItsFormAndTheFormsSwitch() throws Exception {
		Wait.forServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.figures_report_item_iv).performClick();
		FiguresReportActivity paper = (FiguresReportActivity) main.getLocalActivityManager().getActivity("Module2");
		ViewGroup content = (ViewGroup) paper.findViewById(R.id.figures_main_scoll);
		// Waits until the shelf in tab "Module2" has loaded its first row of issues from the
		// server.
		Wait.until(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof FiguresPaperPageRow);
		content.getChildAt(0).findViewById(R.id.paper_item_read).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// Here the negative button is the register choice. The started LoginActivity is expected
		// to open on the registration form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Robolectric records the intent instead of starting the activity, so the activity is
		// built by hand below from the same intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertNotNull(login.findViewById(R.id.regist_submit_btn));
		// Only one form is inflated at a time, so the other form's button is absent, not just
		// hidden.
		assertNull(login.findViewById(R.id.login_submit_btn));
		login.findViewById(R.id.regist_right_btn).performClick();
		assertNotNull(login.findViewById(R.id.login_submit_btn));
		assertNull(login.findViewById(R.id.regist_submit_btn));
		login.findViewById(R.id.login_right_btn).performClick();
		assertNotNull(login.findViewById(R.id.regist_submit_btn));
		login.findViewById(R.id.regist_back_img).performClick();
		assertTrue(login.isFinishing());

		assertNotNull(open(true).findViewById(R.id.login_submit_btn));
	}

	@Test
	public void registerThenLoginStoresTheUser() throws Exception {
		Wait.forServer();
		Context app = RuntimeEnvironment.getApplication();
		// The clock suffix keeps the name unique per run. Taking it modulo 1e9 limits it to nine
		// digits, for example ac123456789.
		String name = "ac" + System.currentTimeMillis() % 1000000000L;
		LoginActivity regist = open(false);
		regist(regist, name, "笔名" + name, "pass1", "pass1", name + "@test.com");
		assertEquals(app.getString(R.string.regist_sucess), answer(regist));
		assertTrue(regist.isFinishing());
		String uid = PeldetixData.getUserId();
		assertFalse(uid.equals("-1") || uid.isEmpty());
		assertEquals("笔名" + name, PeldetixData.getPenName());
		assertEquals(uid, app.getSharedPreferences("userApp", Context.MODE_PRIVATE).getString("uid", null));

		// Logs the user out both in memory and in the "userApp" preferences, using "-1" as the
		// no-user id. The login below must then restore the same uid.
		PeldetixData.setUserId("-1");
		app.getSharedPreferences("userApp", Context.MODE_PRIVATE).edit().putString("uid", "-1").commit();
		LoginActivity login = open(true);
		// The spaces around the name are expected to be trimmed before the name is checked.
		login(login, " " + name + " ", "pass1");
		assertEquals(app.getString(R.string.login_sucess), answer(login));
		assertTrue(login.isFinishing());
		assertEquals(uid, PeldetixData.getUserId());
		assertEquals(uid, app.getSharedPreferences("userApp", Context.MODE_PRIVATE).getString("uid", null));
	}

	/** A refused registration or login shows the server's errorMsg and keeps the form open. */
	@Test
	public void refusedRequestsShowTheServersMessage() throws Exception {
		Wait.forServer();
		String name = "rf" + System.currentTimeMillis() % 1000000000L;
		LoginActivity login = open(true);
		login(login, name, "pass1");
		assertEquals("用户不存在", answer(login));
		LoginActivity regist = open(false);
		regist(regist, name, "pen", "pass1", "pass1", "a@b.cn");
		// This first registration only makes the user exist. Its answer is awaited but not
		// checked, and the identical second registration must then be refused.
		answer(regist);
		regist = open(false);
		regist(regist, name, "pen", "pass1", "pass1", "a@b.cn");
		assertEquals("用户名已被注册", answer(regist));
		assertFalse(regist.isFinishing());
		login = open(true);
		login(login, name, "wrong");
		assertEquals("密码错误", answer(login));
		assertFalse(login.isFinishing());
	}

	/** Each mistake shows its own toast, checked in the forms' order, and sends nothing. */
	@Test
	public void eachMistakeShowsItsToast() {
		LoginActivity login = open(true);
		// Input made only of spaces counts as empty for both fields.
		assertEquals(login.getString(R.string.username_empty), login(login, "  ", "pass1"));
		assertEquals(login.getString(R.string.password_empty), login(login, "name1", "  "));

		LoginActivity r = open(false);
		// Each row holds name, pen name, password, confirmation, e-mail and the expected string
		// name, and the first failing rule wins. "abc" (3 characters) and the 20-character name
		// are out of range, while "用户a@.-" passes the name checks. Both ".org" and a missing '@'
		// fail the e-mail check.
		String[][] cases = {
				{ "", "pen", "pass1", "pass1", "a@b.com", "username_empty" },
				{ "ab cd", "pen", "pass1", "pass1", "a@b.com", "username_illegal" },
				{ "abc", "pen", "pass1", "pass1", "a@b.com", "username_length_error" },
				{ "abcdefghij0123456789", "pen", "pass1", "pass1", "a@b.com", "username_length_error" },
				{ "用户a@.-", "", "pass1", "pass1", "a@b.com", "penname_empty" },
				{ "abcd", "pen", "", "pass1", "a@b.com", "password_empty" },
				{ "abcd", "pen", "abc", "abc", "a@b.com", "password_length_error" },
				{ "abcd", "pen", "pass1", "", "a@b.com", "password_empty" },
				{ "abcd", "pen", "pass1", "pass1", "", "email_empty" },
				{ "abcd", "pen", "pass1", "pass2", "a@b.com", "password_identical" },
				{ "abcd", "pen", "pass1", "pass1", "a@b.org", "email_error" },
				{ "abcd", "pen", "pass1", "pass1", "ab.com", "email_error" } };
		for (String[] c : cases) {
			// The expected text is looked up by resource name, so the table can hold plain names.
			// The assertion message names the failing case.
			int id = r.getResources().getIdentifier(c[5], "string", r.getPackageName());
			assertEquals(c[0] + "/" + c[2] + "/" + c[4], r.getString(id), regist(r, c[0], c[1], c[2], c[3], c[4]));
		}
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
