/*
 * Exercises MainActivity and provides helpers that the other test classes import. prefs opens the
 * same "flahcard" file the app uses, and start builds the screen and drains the main looper. text
 * reads a TextView's text, and idle advances the looper one second so posted work and 200 ms
 * slides finish. Tests cover the default level and its chapters, the sliding level panel,
 * switching levels, opening chapters, the continue banner, the settings button, and the update
 * mark.
 */
package com.ixberix.flashcard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.Stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same mode the app uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("flahcard", 0);
	}

	static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void idle() {
		// One second is enough for the 200 ms slide animations and any short delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showsSavedLevelAndItsChapters() {
		MainActivity main = start();
		// With nothing saved, the first level is current with two chapters. The test checks the
		// second chapter's name and card count.
		assertEquals("初级", text(main.getWindow().getDecorView(), R.id.mTVSubjectName));
		GridView grid = (GridView) main.findViewById(R.id.gv_chapter);
		assertEquals(2, grid.getAdapter().getCount());
		View second = grid.getAdapter().getView(1, null, grid);
		assertEquals("动物", text(second, R.id.subjectName));
		assertEquals("2", text(second, R.id.questionNumber));
	}

	@Test
	public void listButtonSlidesPanelInAndMainViewBack() {
		MainActivity main = start();
		View panel = main.findViewById(R.id.projectClassification);
		View content = main.findViewById(R.id.chooseQuestionTypeView);
		// The panel starts off-screen to the left. The list button slides it to 0 and pushes the
		// content right by the panel's width, and tapping the content slides both back.
		assertTrue(panel.getLeft() < 0);
		main.findViewById(R.id.showSubjectImg).performClick();
		idle();
		assertEquals(0, panel.getLeft());
		assertEquals(panel.getWidth(), content.getLeft());
		content.performClick();
		idle();
		assertEquals(-panel.getWidth(), panel.getLeft());
		assertEquals(0, content.getLeft());
	}

	@Test
	public void chosenLevelBecomesCurrentAndStays() {
		// A chapter name saved for level 2 makes the continue line show it once level 2 is chosen.
		prefs().edit().putString("2_chapterName", "地理").commit();
		MainActivity main = start();
		main.findViewById(R.id.showSubjectImg).performClick();
		idle();
		ListView levels = (ListView) main.findViewById(R.id.subjectListView);
		// Row 1, the second level, becomes current: the panel hides, the row is marked, and the
		// grid reloads with that level's single chapter.
		levels.performItemClick(null, 1, 1);
		idle();
		assertEquals("中级", text(main.getWindow().getDecorView(), R.id.mTVSubjectName));
		assertTrue(main.findViewById(R.id.projectClassification).getLeft() < 0);
		assertEquals("上次学到：地理", text(main.getWindow().getDecorView(), R.id.continueTextView));
		assertEquals(View.VISIBLE, levels.getAdapter().getView(1, null, levels).findViewById(R.id.chooseTextView).getVisibility());
		GridView grid = (GridView) main.findViewById(R.id.gv_chapter);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("地理", text(grid.getAdapter().getView(0, null, grid), R.id.subjectName));
		grid.performItemClick(null, 0, 0);
		CardActivity card = Robolectric.buildActivity(CardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("世界上最长的河流是哪条？", text(CardActivityTest.row(card, R.id.lv, 0), R.id.tv));
		// A freshly started screen still shows the second level, so the choice is persisted.
		assertEquals("中级", text(start().getWindow().getDecorView(), R.id.mTVSubjectName));
	}

	@Test
	public void chapterOpensCardScreenInReadMode() {
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.gv_chapter);
		// Position 1 is chapter 2, which the intent carries in read mode with its card count.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("read", next.getStringExtra("function"));
		assertEquals("2", next.getStringExtra("chapterId"));
		assertEquals("2", next.getStringExtra("cardNumber"));
	}

	@Test
	public void continueBannerReopensSavedCardAndCloses() {
		// Saved progress under level 1's keys: chapter 2, index 1, 2 cards. This makes the banner
		// visible, and its click passes chapterId and temp on to the card screen.
		prefs().edit().putString("1_chapterName", "动物").putString("1_chapterId", "2")
				.putString("1_cardNumber", "2").putInt("1_temp", 1).commit();
		MainActivity main = start();
		View banner = main.findViewById(R.id.continueExam);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("上次学到：动物", text(main.getWindow().getDecorView(), R.id.continueTextView));
		banner.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("chapterId"));
		assertEquals(1, next.getIntExtra("temp", 0));
		// The close button hides the banner.
		main.findViewById(R.id.btn_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void settingsButtonOpensSettingsForLevel() {
		MainActivity main = start();
		main.findViewById(R.id.setImg).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		// The settings screen receives the current level's id.
		assertEquals("1", next.getStringExtra("levelId"));
	}

	@Test
	public void redMarkOnlyForNewerServedVersion() throws Exception {
		// Background work runs inline, so the update check's answer is applied before start
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The default stubs folder serves a version that counts as newer, so the red mark shows.
		Process newer = Stub.start("stubs");
		try {
			assertEquals(View.VISIBLE, start().findViewById(R.id.iv_red).getVisibility());
		} finally {
			newer.destroy();
		}
		Path folder = Files.createTempDirectory("stub");
		// A folder serving versionCode 1 does not count as newer, so the mark stays hidden.
		Files.writeString(folder.resolve("flashcard_resource.xml"), "<resource><versionCode>1</versionCode></resource>");
		// Each Stub.start repoints the proxy, so this check talks only to the second server.
		Process same = Stub.start(folder.toString());
		try {
			assertEquals(View.GONE, start().findViewById(R.id.iv_red).getVisibility());
		} finally {
			same.destroy();
		}
	}
}
