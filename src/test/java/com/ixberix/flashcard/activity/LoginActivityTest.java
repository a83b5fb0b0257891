/*
 * Checks LoginActivity against the stub server. A correct login stores the user and session and
 * finishes the screen. An empty password or a wrong one shows the matching toast, stores nothing,
 * and leaves the screen open.
 */
package com.ixberix.flashcard.activity;

import static com.ixberix.flashcard.activity.MainActivityTest.idle;
import static com.ixberix.flashcard.activity.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.Stub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Stub.start("stubs");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void backgroundWorkAtOnce() {
		// Background work runs inline, and idle() then delivers onPostExecute on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static LoginActivity login(String userName, String password) {
		// Each call builds a new activity, fills both fields, taps login, and idles so the reply
		// is handled before returning.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(userName);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		idle();
		return login;
	}

	@Test
	public void loginSavesUserAndSession() {
		LoginActivity login = login("demo", "demo123");
		// 1001 is the id the stub returns for this account. The session id is only checked to be
		// non-empty.
		assertEquals("1001", prefs().getString("user_userid", ""));
		assertFalse(prefs().getString("user_sessionid", "").isEmpty());
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyFieldOrWrongPasswordIsRefused() {
		// An empty password is refused on the screen itself, before any request is sent.
		LoginActivity login = login("demo", "");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		login = login("demo", "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// Neither refusal writes user_userid.
		assertFalse(prefs().contains("user_userid"));
		assertFalse(login.isFinishing());
	}
}
