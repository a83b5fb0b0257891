/*
 * Drives CardActivity under Robolectric against one stub server. Before each test, AsyncTask work
 * is set to run inline and the guide is marked as seen. Helpers build the activity from an intent,
 * find the shown pager page by comparing each child's left edge with the pager's scroll, build
 * list rows through the adapter, and fake swipes with one down event and one up event. Tests cover
 * flipping cards and showing answers, the progress list, text size, hiding controls, pictures,
 * saved progress, the guide, collection mode, and starring cards through login, an expired session
 * and a dead server.
 */
package com.ixberix.flashcard.activity;

import static com.ixberix.flashcard.activity.MainActivityTest.idle;
import static com.ixberix.flashcard.activity.MainActivityTest.prefs;
import static com.ixberix.flashcard.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.Stub;
import com.ixberix.flashcard.webservice.Webservice;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {
	/**
	 * One stub process serves every test in the class. It starts in startServer and is destroyed
	 * in stopServer.
	 */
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
	public void guideSeen() {
		// Set before each test because each Robolectric test starts with empty preferences.
		// Without it the guide would show; guideShowsOnceFlipsAndSlidesAway resets it to false.
		prefs().edit().putBoolean("guide_exist", true).commit();
		// doInBackground runs right away on the calling thread, and the idle calls in the helpers
		// then deliver onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static ActivityController<CardActivity> open(String function, String cardNumber, String cards) {
		// chapterId is always "1" with a fixed chapter name. cards is null in read mode, and in
		// collection mode it is a comma list such as "3,1".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class)
				.putExtra("function", function).putExtra("chapterId", "1")
				.putExtra("chapterName", "常识").putExtra("cardNumber", cardNumber).putExtra("cards", cards);
		// setup runs the create, start and resume steps and makes the activity visible. idle then
		// runs the work those steps posted.
		ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
		idle();
		return controller;
	}

	static CardActivity read() {
		// Read mode over all three cards of chapter 1.
		return open("read", "3", null).get();
	}

	static View root(CardActivity card) {
		return card.getWindow().getDecorView();
	}

	/** The page the pager shows now. */
	static View page(CardActivity card) {
		ViewPager vp = (ViewPager) card.findViewById(R.id.vp);
		for (int i = 0; i < vp.getChildCount(); i++) {
			// For example, if each page is 480 pixels wide, showing item 2 gives scrollX 960, and
			// the third child's left edge is also 960.
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) {
				return vp.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** A row of the shown page's card (R.id.lv) or answer (R.id.lv_answer) list. */
	static View row(CardActivity card, int list, int position) {
		ListView lv = (ListView) page(card).findViewById(list);
		// Builds a fresh row view from the adapter rather than reading the list's children, which
		// may not be laid out yet.
		return lv.getAdapter().getView(position, null, lv);
	}

	static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		// Sends only DOWN and UP, with no MOVE. The tests use equal points as a tap, and points
		// 200 pixels apart as a swipe in that direction.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	static void select(CardActivity card, int position) {
		((ViewPager) card.findViewById(R.id.vp)).setCurrentItem(position);
		idle();
	}

	static int background(View view) {
		// Returns the drawable resource the background was created from, which lets tests tell the
		// selected state from the plain one.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void readsCardFlipsItAndShowsAnswer() {
		CardActivity card = read();
		// The progress line shows the position over the total, followed by which face is shown.
		assertEquals("1/3  正面", text(root(card), R.id.tv_progress));
		assertEquals("一年有几个季节？", text(row(card, R.id.lv, 0), R.id.tv));
		// A tap in place flips the card to its back, and the progress line switches faces.
		swipe(page(card).findViewById(R.id.lv), 100, 100, 100, 100);
		assertEquals("1/3  反面", text(root(card), R.id.tv_progress));
		assertEquals("想一想天气的变化。分别是：", text(row(card, R.id.lv, 0), R.id.tv));
		assertEquals(View.VISIBLE, page(card).findViewById(R.id.rl_answer).getVisibility());
		page(card).findViewById(R.id.btn_answer).performClick();
		assertEquals(View.VISIBLE, page(card).findViewById(R.id.lv_answer).getVisibility());
		assertEquals("四个。", text(row(card, R.id.lv_answer, 0), R.id.tv));
		// a second answer block after a short text is an answer too
		assertEquals("春、夏、秋、冬。", text(row(card, R.id.lv_answer, 1), R.id.tv));
		// Index 2 is the third card, so the progress reads 3/3 and the front face is shown again.
		select(card, 2);
		assertEquals("3/3  正面", text(root(card), R.id.tv_progress));
		assertEquals("一周有几天？", text(row(card, R.id.lv, 0), R.id.tv));
	}

	@Test
	public void progressListJumpsToPickedCard() {
		CardActivity card = read();
		// Tapping the title opens the ll progress panel. Picking row 2 closes it and jumps to the
		// third card.
		card.findViewById(R.id.bg_title).performClick();
		ListView list = (ListView) card.findViewById(R.id.lv_progress);
		assertEquals(View.VISIBLE, card.findViewById(R.id.ll).getVisibility());
		assertEquals("第3张", text(list.getAdapter().getView(2, null, list), R.id.tv));
		list.performItemClick(null, 2, 2);
		idle();
		assertEquals(View.GONE, card.findViewById(R.id.ll).getVisibility());
		assertEquals("3/3  正面", text(root(card), R.id.tv_progress));
	}

	@Test
	public void textSizeIsHighlightedAndRemembered() {
		CardActivity card = read();
		// 15 is the default text size and the big button makes it 18. A new activity still
		// highlights big, so the choice is stored outside the activity.
		assertEquals(15f, ((TextView) row(card, R.id.lv, 0).findViewById(R.id.tv)).getTextSize(), 0.01);
		card.findViewById(R.id.btn_big).performClick();
		assertEquals(18f, ((TextView) row(card, R.id.lv, 0).findViewById(R.id.tv)).getTextSize(), 0.01);
		assertEquals(R.drawable.btn_textsize_select, background(card.findViewById(R.id.btn_big)));
		assertEquals(R.drawable.btn_textsize, background(card.findViewById(R.id.btn_middle)));
		CardActivity again = read();
		assertEquals(R.drawable.btn_textsize_select, background(again.findViewById(R.id.btn_big)));
	}

	@Test
	public void verticalSwipesHideAndShowControlsAndBackCloses() {
		CardActivity card = read();
		View lv = page(card).findViewById(R.id.lv);
		// An upward drag of 200 pixels hides the controls, and a downward drag brings them back.
		swipe(lv, 100, 300, 100, 100);
		assertEquals(View.GONE, card.findViewById(R.id.rl_control).getVisibility());
		swipe(lv, 100, 100, 100, 300);
		assertEquals(View.VISIBLE, card.findViewById(R.id.rl_control).getVisibility());
		// The title back button and the system back key both finish the screen.
		card.findViewById(R.id.btn_back).performClick();
		assertTrue(card.isFinishing());
		CardActivity other = read();
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void cardImageOpensPicture() {
		CardActivity card = read();
		select(card, 1);
		// The second card's image starts PictureActivity with an asset path. That screen is then
		// built, and its bitmap is checked to be 120 pixels wide.
		row(card, R.id.lv, 0).findViewById(R.id.iv).performClick();
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals("resource/1/1/pic.png", next.getStringExtra("path"));
		PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, next).setup().get();
		ImageView shown = (ImageView) ((ViewGroup) picture.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(120, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void leavingSavesProgressAndStarsComeBack() {
		// Favourites are stored as an array of per-level objects whose content lists
		// chapterId/cardId pairs. Here card 2 of chapter 1 is starred, so only the second card
		// shows a filled star.
		prefs().edit().putString("user_collection",
				"[{\"levelId\":\"1\",\"content\":[{\"chapterId\":\"1\",\"cardId\":\"2\"}]}]").commit();
		ActivityController<CardActivity> controller = open("read", "3", null);
		CardActivity card = controller.get();
		assertEquals(R.drawable.title_star, background(card.findViewById(R.id.iv_collect)));
		select(card, 1);
		assertEquals(R.drawable.title_star_selected, background(card.findViewById(R.id.iv_collect)));
		// Pausing in read mode stores the chapter name, the current index (1 means the second
		// card) and the card count, under keys prefixed with level id 1.
		controller.pause();
		assertEquals("常识", prefs().getString("1_chapterName", ""));
		assertEquals(1, prefs().getInt("1_temp", 0));
		assertEquals("3", prefs().getString("1_cardNumber", ""));
	}

	@Test
	public void guideShowsOnceFlipsAndSlidesAway() {
		// Starts with the guide not yet seen. The final read checks that once the guide is
		// dismissed it stays hidden.
		prefs().edit().putBoolean("guide_exist", false).commit();
		CardActivity card = read();
		View guide = card.findViewById(R.id.rl_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		idle();
		assertEquals(R.drawable.guide_2, shadowOf(((ImageView) guide.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		// A leftward swipe of 200 pixels dismisses the guide.
		swipe(guide, 300, 100, 100, 100);
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(View.GONE, read().findViewById(R.id.rl_guide).getVisibility());
	}

	@Test
	public void collectionModeShowsJustTheGivenCards() {
		// Ids "3,1" show card 1 first and then card 3, in chapter order rather than the given
		// order. Every star is filled, and no progress key is written.
		CardActivity card = open("collection", "2", "3,1").get();
		assertEquals("1/2  正面", text(root(card), R.id.tv_progress));
		assertEquals("一年有几个季节？", text(row(card, R.id.lv, 0), R.id.tv));
		assertEquals(R.drawable.title_star_selected, background(card.findViewById(R.id.iv_collect)));
		select(card, 1);
		assertEquals("一周有几天？", text(row(card, R.id.lv, 0), R.id.tv));
		assertFalse(prefs().contains("1_chapterName"));
	}

	@Test
	public void starWithoutLoginOffersLogin() {
		CardActivity card = read();
		// With no user id saved, the star opens a popup whose login button starts LoginActivity.
		card.findViewById(R.id.iv_collect).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void starFavouritesThroughServerAndBack() throws Exception {
		// Gets a session the stub accepts and stores it under the same keys LoginActivity writes.
		JSONObject login = new JSONObject(Webservice.Login("demo", "demo123"));
		prefs().edit().putString("user_userid", login.getString("userId"))
				.putString("user_sessionid", login.getString("sessionId")).commit();
		CardActivity card = read();
		View star = card.findViewById(R.id.iv_collect);
		// The first click favourites the card: a success toast, a filled star, the pair added to
		// user_collection, and a starred card in a fresh read. The second click reverses all of
		// it.
		star.performClick();
		idle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.title_star_selected, background(star));
		assertTrue(prefs().getString("user_collection", "").contains("{\"chapterId\":\"1\",\"cardId\":\"1\"}"));
		assertEquals(R.drawable.title_star_selected, background(read().findViewById(R.id.iv_collect)));
		star.performClick();
		idle();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.title_star, background(star));
		assertFalse(prefs().getString("user_collection", "").contains("\"cardId\":\"1\""));
	}

	@Test
	public void expiredLoginAndServerDownShowMessages() throws Exception {
		// A session id the stub rejects makes the star show the expired-login toast and start
		// LoginActivity.
		prefs().edit().putString("user_userid", "1001").putString("user_sessionid", "old").commit();
		CardActivity card = read();
		card.findViewById(R.id.iv_collect).performClick();
		idle();
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		// Points the proxy at a port just released, which has no listener, so the next call fails
		// to connect and shows the network toast. The old port is restored in finally so later
		// tests reach the stub again.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			card.findViewById(R.id.iv_collect).performClick();
			idle();
			assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
