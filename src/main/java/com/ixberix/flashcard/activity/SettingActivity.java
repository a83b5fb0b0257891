/*
 * Lists each chapter of the level named by the "levelId" extra that has favourite cards in the
 * "user_collection" preference, showing the chapter name and a count line. getCollection fills
 * list_chapter once in onCreate, before the adapter is built, so the list is a snapshot.
 * Favourites changed later appear only when this screen is created again. Tapping a row opens
 * CardActivity in "collection" mode with that chapter's comma-joined card ids and their count.
 */
package com.ixberix.flashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.application.FlashCardApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本等级的收藏：每个有收藏卡片的章节一行，点击后以收藏模式查看这些卡片
 */
public class SettingActivity extends Activity {
	private String levelId;
	private SharedPreferences sp;
	/**
	 * Each row map holds chapterId, chapterName, cards (the comma-joined ids), cardNumber (the
	 * count as a string) and count (the formatted line shown in text2).
	 */
	private List<HashMap<String, Object>> list_chapter = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		FlashCardApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("flahcard", MODE_PRIVATE);
		levelId = getIntent().getStringExtra("levelId");
		// Must run before setAdapter, because the adapter wraps this same list and is never told
		// about later changes.
		getCollection();

		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv_collection);
		// When getCollection finds nothing or fails, the list is empty and tv_empty is shown
		// instead.
		lv.setEmptyView(findViewById(R.id.tv_empty));
		lv.setAdapter(new SimpleAdapter(this, list_chapter, android.R.layout.simple_list_item_2,
				new String[] { "chapterName", "count" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = list_chapter.get(position);
				Intent intent = new Intent(SettingActivity.this, CardActivity.class);
				intent.putExtra("function", "collection");
				// Every extra is passed as a string, cardNumber included.
				intent.putExtra("cards", map.get("cards").toString());
				intent.putExtra("chapterId", map.get("chapterId").toString());
				intent.putExtra("chapterName", map.get("chapterName").toString());
				intent.putExtra("cardNumber", map.get("cardNumber").toString());
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	/**
	 * Reads this level's favourites in the form CardActivity.saveCard writes them, then lists the
	 * chapters that have any, in config.txt's order and under its names.
	 */
	private void getCollection() {
		// Maps each chapterId to its favourite card ids joined by commas. For example, chapter 1
		// with cards 3 and then 1 becomes "3,1".
		HashMap<String, String> cards = new HashMap<String, String>();
		try {
			JSONArray collectionArray = new JSONArray(sp.getString("user_collection", "[]"));
			for (int i = 0; i < collectionArray.length(); i++) {
				JSONObject collectionObject = collectionArray.getJSONObject(i);
				if (levelId.equals(collectionObject.getString("levelId"))) {
					// content is read with getString and parsed again, so it works whether it is
					// stored as a JSON array or as a string holding one.
					JSONArray contentArray = new JSONArray(collectionObject.getString("content"));
					for (int j = 0; j < contentArray.length(); j++) {
						String chapterId = contentArray.getJSONObject(j).getString("chapterId");
						String cardId = contentArray.getJSONObject(j).getString("cardId");
						// Duplicate card ids are kept, so a card stored twice counts twice below.
						cards.put(chapterId, cards.containsKey(chapterId) ? cards.get(chapterId) + "," + cardId : cardId);
					}
				}
			}

			// config.txt decides chapter order and names. A chapter with favourites that is
			// missing from this level's levelContent gets no row.
			InputStream in = getAssets().open("resource/config.txt");
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			// The file is decoded as GBK and trimmed before parsing. Its content array holds
			// levels, each with a levelId and a levelContent list of chapters.
			JSONArray levelArray = new JSONObject(new String(buffer, "GBK").trim()).getJSONArray("content");
			for (int i = 0; i < levelArray.length(); i++) {
				if (levelId.equals(levelArray.getJSONObject(i).getString("levelId"))) {
					JSONArray chapterArray = new JSONArray(levelArray.getJSONObject(i).getString("levelContent"));
					for (int j = 0; j < chapterArray.length(); j++) {
						String chapterId = chapterArray.getJSONObject(j).getString("chapterId");
						if (cards.containsKey(chapterId)) {
							// Counts the ids by splitting the joined string, so "3,1" gives 2.
							int number = cards.get(chapterId).split(",").length;
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("chapterId", chapterId);
							map.put("chapterName", chapterArray.getJSONObject(j).getString("chapterName"));
							map.put("cards", cards.get(chapterId));
							map.put("cardNumber", String.valueOf(number));
							// card_count is a format string that takes the count as its argument.
							map.put("count", getString(R.string.card_count, number));
							list_chapter.add(map);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, in the preference JSON or in config.txt, is only logged. Rows added
			// before the failure stay, so the list can be partial.
			Log.d("getCollection", e.toString());
		}
	}
}
