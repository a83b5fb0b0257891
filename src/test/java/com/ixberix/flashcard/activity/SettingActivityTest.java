/*
 * Seeds the stored favourites, builds SettingActivity for level 1 under Robolectric, and checks
 * the chapter list it shows. It then clicks a row and feeds the started intent into CardActivity
 * to check what that screen shows. Last, it clears the favourites and checks that a new
 * SettingActivity shows its empty view.
 */
package com.ixberix.flashcard.activity;

import static com.ixberix.flashcard.activity.MainActivityTest.idle;
import static com.ixberix.flashcard.activity.MainActivityTest.prefs;
import static com.ixberix.flashcard.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixberix.flashcard.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * setup() runs the activity through creation to resume, so its views are filled once this
	 * returns.
	 */
	static SettingActivity settings(String levelId) {
		return Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("levelId", levelId)).setup().get();
	}

	@Test
	public void listsLevelsFavouriteChaptersAndOpensThem() throws Exception {
		// Level 1's content is text and level 2's an array: saveCard writes both forms.
		String level1 = "[{'chapterId':'2','cardId':'2'},{'chapterId':'1','cardId':'3'},{'chapterId':'1','cardId':'1'}]";
		// The quote swap turns level1 into valid JSON text, stored as a string rather than a
		// JSONArray.
		JSONArray collection = new JSONArray()
				.put(new JSONObject().put("levelId", "1").put("content", level1.replace('\'', '"')))
				.put(new JSONObject().put("levelId", "2").put("content", new JSONArray("[{\"chapterId\":\"1\",\"cardId\":\"2\"}]")));
		// The preferences are committed before the activity is built, because the checks right
		// after setup expect the list already filled.
		prefs().edit().putBoolean("guide_exist", true).putString("user_collection", collection.toString()).commit();

		SettingActivity settings = settings("1");
		ListView list = (ListView) settings.findViewById(R.id.lv_collection);
		// Level 1's three cards fall into chapters 1 and 2, giving two rows; level 2's card is not
		// counted.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("常识", text(first, android.R.id.text1));
		// Chapter 1 holds cards 3 and 1, so it shows 2 and is listed first, although chapter 2's
		// card is stored first.
		assertEquals("收藏2张", text(first, android.R.id.text2));
		assertEquals("动物", text(list.getAdapter().getView(1, null, list), android.R.id.text1));

		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals("collection", next.getStringExtra("function"));
		// The card ids keep their stored order, 3 then 1, rather than being sorted.
		assertEquals("3,1", next.getStringExtra("cards"));
		CardActivity card = Robolectric.buildActivity(CardActivity.class, next).setup().get();
		idle();
		// The progress reads "1/2": the first of the two cards passed in.
		assertEquals("1/2  正面", text(card.getWindow().getDecorView(), R.id.tv_progress));

		prefs().edit().remove("user_collection").commit();
		// A new activity is built because the first one filled its list when it was created.
		assertEquals(View.VISIBLE, settings("1").findViewById(R.id.tv_empty).getVisibility());
	}
}
