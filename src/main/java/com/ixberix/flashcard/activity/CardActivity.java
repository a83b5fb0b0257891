/*
 * Shows a run of flashcards as ViewPager pages and lets the user flip a card between front and
 * back, reveal answers, change text size and star cards. The pages are either every card of one
 * chapter ("read") or a sorted list of collected card ids ("collection"). onCreate prepares
 * preferences, the one-time guide, the card list from the intent and then the views, in that
 * order, because each step reads fields the previous one filled. Only one card's content is parsed
 * at a time: getCardContent reads the asset for cardPosition and isback into list_item and
 * list_answer, which the shared CardAdapter and AnswerAdapter display. Starring calls the web
 * service in an AsyncTask and on success mirrors the change into the "user_collection" JSON in
 * SharedPreferences, which getCollection reads back to mark starred cards.
 */
package com.ixberix.flashcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.application.FlashCardApplication;
import com.ixberix.flashcard.util.BitmapUtil;
import com.ixberix.flashcard.view.MyToast;
import com.ixberix.flashcard.view.MyWatingDialog;
import com.ixberix.flashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends Activity {

	private ImageView btn_back;
	private ImageView iv_collect;

	private Button btn_big;
	private Button btn_middle;
	private Button btn_small;
	private Button btn_answer;
	private Button btn_login;
	private Button btn_cancel;

	private TextView tv_progress;
	private TextView bg_title;
	private ViewPager vp;

	private ViewPagerAdapter pageAdapter;
	private CardAdapter cardAdapter;
	private AnswerAdapter answerAdapter;
	/**
	 * One prebuilt page view per card, in the same order as list_card; the ViewPager adapter hands
	 * out these exact instances.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * One map per card with "cardId" (an Integer) and "status", where "0" shows the plain star and
	 * "1" the selected star; the index equals the page position.
	 */
	private List<HashMap<String, Object>> list_card = new ArrayList<HashMap<String, Object>>();
	/**
	 * Text and image segments of the current card's body, refilled by getCardContent whenever the
	 * card or side changes; CardAdapter renders this list.
	 */
	private List<HashMap<String, Object>> list_item = new ArrayList<HashMap<String, Object>>();
	/**
	 * Text and image segments cut from the current card's answer tags, rendered by AnswerAdapter.
	 */
	private List<HashMap<String, Object>> list_answer = new ArrayList<HashMap<String, Object>>();

	private ProgressAdapter progressAdapter;

	private BitmapUtil bu;

	private String levelId;
	private String userId;
	private String sessionId;

	private String function;
	private String chapterId;
	private String chapterName;
	private String cardNumber;
	/**
	 * Id of the card last parsed, copied from list_card by getCardContent and used both for the
	 * asset path and for starring.
	 */
	private String cardId;

	private ListView lv_progress;
	private ListView lv_answer;

	/**
	 * Answer panel of the current page; it stays null until the first flip, which is why
	 * onPageSelected checks it before use.
	 */
	private RelativeLayout rl_answer;
	private RelativeLayout rl_control;
	private RelativeLayout rl_guide;

	private LinearLayout ll;

	/**
	 * Zero-based index of the displayed card in both list_card and views.
	 */
	private int cardPosition;

	private ImageView iv;

	/**
	 * True while the back side is showing; it makes getFileContent read back.txt instead of
	 * positive.txt and is reset on every page change.
	 */
	private boolean isback = false;
	/**
	 * Set once the guide slide-out has started, so further left swipes do not start it again.
	 */
	private boolean isclick = false;

	private PopupWindow pop;
	private SharedPreferences sp;
	/**
	 * Must run first in onCreate because showGuide, getIntentData and initViews all read sp.
	 */
	private void init() {
		sp = this.getSharedPreferences("flahcard", Context.MODE_PRIVATE);
		bu = new BitmapUtil(this);
		FlashCardApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card);
		init();
		showGuide();
		getIntentData();
		initViews();
	}

	@Override
	protected void onPause() {

		// Only read mode saves progress, keyed by levelId so each level keeps its own chapter,
		// card count and zero-based card index.
		if (function.equals("read")) {
			Editor e = sp.edit();
			e.putString(levelId + "_chapterId", chapterId);
			e.putString(levelId + "_chapterName", chapterName);
			e.putInt(levelId + "_temp", cardPosition);
			e.putString(levelId + "_cardNumber", cardNumber);
			e.commit();
		}
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// userId and sessionId are re-read on every resume, so a login done in LoginActivity takes
		// effect when the user comes back here.
		userId = sp.getString("user_userid", "");
		sessionId = sp.getString("user_sessionid", "");
		if (function.equals("read")) {
			// Re-marks starred cards from preferences and refreshes the star for the current card;
			// getCollection only ever sets "1", so nothing is unstarred here.
			getCollection();
			if (list_card.get(cardPosition).get("status").equals("0")) {
				iv_collect.setBackgroundResource(R.drawable.title_star);
			} else {
				iv_collect.setBackgroundResource(R.drawable.title_star_selected);
			}
		}
	}
	@Override
	protected void onDestroy() {
		bu.destoryAll();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Calls finish directly instead of super so the right-push exit transition can be applied,
		// the same as btn_back.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;
	private View view_pop;
	private void getIntentData() {

		// levelId falls back to "1" when no level has been stored.
		levelId = sp.getString("levelId", "1");
		userId = sp.getString("user_userid", "");

		function = getIntent().getStringExtra("function");
		chapterId = getIntent().getStringExtra("chapterId");
		chapterName = getIntent().getStringExtra("chapterName");
		cardNumber = getIntent().getStringExtra("cardNumber");
		// "temp" is the zero-based card index to open on, 0 when absent.
		cardPosition = getIntent().getIntExtra("temp", 0);


		// Read mode builds ids 1..cardNumber, all unstarred, then marks starred ones; for example
		// cardNumber "3" gives ids 1, 2, 3, and a starred id n becomes status "1" at index n - 1.
		if (function.equals("read")) {
			int size = Integer.parseInt(cardNumber);
			for (int i = 1; i <= size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("cardId", i);
				map.put("status", "0");
				list_card.add(map);
			}
			getCollection();
		}

		else if (function.equals("collection")) {
			// "cards" is a comma-separated id list; wrapping it in brackets lets JSONArray parse
			// it, so "7,3,12" becomes [3, 7, 12] after sorting, three entries already starred. A
			// parse error is only logged and leaves list_card empty.
			String cards = getIntent().getStringExtra("cards");
			try {
				JSONArray jsonarray = new JSONArray("[" + cards + "]");
				int length = jsonarray.length();
				int[] array = new int[length];
				for (int i = 0; i < length; i++) {
					array[i] = Integer.parseInt(jsonarray.get(i).toString());
				}
				Arrays.sort(array);

				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("cardId", array[i]);
					map.put("status", "1");
					list_card.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void initViews() {
		mToastManager = new MyToast(this);
		
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		rl_control = (RelativeLayout) findViewById(R.id.rl_control);
		
		view_pop = LayoutInflater.from(this).inflate(R.layout.pop_login,null);
		// The login popup is four fifths of the stored width by a quarter of the stored height;
		// with the defaults 480 and 800 that is 480/5*4 = 384 by 200, with the integer division
		// done first. The final true makes it focusable.
		pop = new PopupWindow(view_pop, sp.getInt("width", 480)/5*4,sp.getInt("height", 800) / 4, true);
		
		btn_login = (Button) view_pop.findViewById(R.id.btn_login);
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CardActivity.this,LoginActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				pop.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});

		// ll is the progress overlay; a tap anywhere on it hides it.
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ll.setVisibility(View.GONE);
			}
		});

		lv_progress = (ListView) findViewById(R.id.lv_progress);

		bg_title = (TextView) findViewById(R.id.bg_title);
		bg_title.setText(chapterName);
		// The title toggles the overlay; the adapter is notified before showing because its
		// highlight follows cardPosition, and the list then scrolls to that row.
		bg_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ll.getVisibility() == View.VISIBLE) {
					ll.setVisibility(View.GONE);
				} else {
					ll.setVisibility(View.VISIBLE);
					progressAdapter.notifyDataSetChanged();
					lv_progress.setSelection(cardPosition);
				}
			}
		});

		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		iv_collect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a stored user id the login popup is shown instead of calling the
				// service; otherwise the card's current status is sent and the reply handling
				// flips it.
				if(userId.length() == 0){
					pop.showAtLocation(v, Gravity.CENTER, 0, 0); 
				} else {
					String status = list_card.get(cardPosition).get("status").toString();
					collect(cardId, status);
				}
			}
		});

		btn_big = (Button) findViewById(R.id.btn_big);
		btn_middle = (Button) findViewById(R.id.btn_middle);
		btn_small = (Button) findViewById(R.id.btn_small);

		// These indices are the ones saveTextSize understands: 0 big, 1 middle, 2 small.
		btn_big.setOnClickListener(new textSizeClickListener(0));
		btn_middle.setOnClickListener(new textSizeClickListener(1));
		btn_small.setOnClickListener(new textSizeClickListener(2));

		tv_progress = (TextView) findViewById(R.id.tv_progress);

		// cardAdapter must exist before saveTextSize runs below, which sets its size, and before
		// any AnswerAdapter is built, since that copies its size.
		cardAdapter = new CardAdapter();

		// 判断上一次字体大小的选择
		String textsize = sp.getString("textsize", "middle");
		// Any other stored value leaves the buttons and the adapter at their defaults.
		if (textsize.equals("big")) {
			saveTextSize(0);
		} else if (textsize.equals("middle")) {
			saveTextSize(1);
		} else if (textsize.equals("small")) {
			saveTextSize(2);
		}

		// 初始化ViewPager
		final int size = Integer.parseInt(cardNumber);

		// 把第一页单独拿出来
		View initview = LayoutInflater.from(this)
				.inflate(R.layout.item_card, null);
		// Parses the card at cardPosition into list_item before the first page's list is bound to
		// cardAdapter.
		getCardContent();
		cardAdapter.notifyDataSetChanged();
		lv_answer = (ListView) initview.findViewById(R.id.lv_answer);// 答案
		answerAdapter = new AnswerAdapter();
		lv_answer.setAdapter(answerAdapter);
		btn_answer = (Button) initview.findViewById(R.id.btn_answer);
		btn_answer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lv_answer.setVisibility(View.VISIBLE);
				btn_answer.setVisibility(View.INVISIBLE);
			}
		});
		final ListView lv = (ListView) initview.findViewById(R.id.lv);
		lv.setAdapter(cardAdapter);
		// On release, a drag of more than 50 px upward hides the control bar, more than 50 px
		// downward shows it, and a horizontal move under sens (5 px) counts as a tap and flips the
		// card; these cases consume the event. Any other gesture clears the coordinates and
		// returns false so the event is not consumed. Example: down at y=300, up at y=220 gives 80
		// > 50 and hides the bar.
		lv.setOnTouchListener(new OnTouchListener() {
			float oldX = 0, newX = 0, sens = 5, oldY = 0, newY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					oldY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					newX = event.getX();
					newY = event.getY();
					if (oldY - newY > 50) {
						rl_control.setVisibility(View.GONE);
						return true;
					} else if (oldY - newY < -50) {
						rl_control.setVisibility(View.VISIBLE);
						return true;
					} else if ((Math.abs(oldX - newX)) < sens) {
						turnpage(lv);
						return true;
					} else {
						oldX = 0;
						newX = 0;
						oldY = 0;
						newY = 0;
					}
					break;
				}
				return false;
			}
		});
		views.add(initview);

		// 从第二页开始
		for (int i = 2; i <= size; i++) {
			View view = LayoutInflater.from(this)
					.inflate(R.layout.item_card, null);
			views.add(view);
		}

		// Sets the star from the first entry; when the activity opens elsewhere, onPageSelected
		// corrects it.
		if (list_card.get(0).get("status").equals("0")) {
			iv_collect.setBackgroundResource(R.drawable.title_star);
		} else {
			iv_collect.setBackgroundResource(R.drawable.title_star_selected);
		}

		vp = (ViewPager) findViewById(R.id.vp);
		pageAdapter = new ViewPagerAdapter(views);
		vp.setAdapter(pageAdapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// A newly selected card always starts on its front, and the answer views of the
				// last flipped page are hidden again.
				isback = false;
				cardPosition = position;
				if (rl_answer != null) {
					rl_answer.setVisibility(View.GONE);
					btn_answer.setVisibility(View.VISIBLE);
					lv_answer.setVisibility(View.GONE);
				}

				// list_item is refilled for the new card and the single cardAdapter is rebound to
				// this page's list, with a fresh touch listener holding its own coordinates.
				getCardContent();
				cardAdapter.notifyDataSetChanged();
				final ListView lv = (ListView) views.get(position).findViewById(
						R.id.lv);
				lv.setAdapter(cardAdapter);
				lv.setOnTouchListener(new OnTouchListener() {
					float oldX = 0, newX = 0, sens = 5, oldY = 0, newY = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							oldX = event.getX();
							oldY = event.getY();
							break;
						case MotionEvent.ACTION_UP:

							newX = event.getX();
							newY = event.getY();
							if (oldY - newY > 50) {
								rl_control.setVisibility(View.GONE);
								return true;
							} else if (oldY - newY < -50) {
								rl_control.setVisibility(View.VISIBLE);
								return true;
							} else if ((Math.abs(oldX - newX)) < sens) {
								turnpage(lv);
								return true;
							} else {
								oldX = 0;
								newX = 0;
								oldY = 0;
								newY = 0;
							}
							break;
						}
						return false;
					}
				});

				// For example position 2 with cardNumber "10" gives "3/10  " followed by the front
				// label.
				tv_progress.setText((cardPosition + 1) + "/" + cardNumber + "  "
						+ getString(R.string.front));

				if (list_card.get(cardPosition).get("status").equals("0")) {
					iv_collect.setBackgroundResource(R.drawable.title_star);
				} else {
					iv_collect
							.setBackgroundResource(R.drawable.title_star_selected);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		progressAdapter = new ProgressAdapter();
		lv_progress.setAdapter(progressAdapter);
		// Row positions equal page positions, so a tap jumps straight to that card and closes the
		// overlay.
		lv_progress.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				vp.setCurrentItem(position);
				ll.setVisibility(View.GONE);
			}
		});

		// When cardPosition is not 0 this triggers onPageSelected, which loads that card and sets the
		// star. The progress text is set directly because position 0 gets no callback.
		vp.setCurrentItem(cardPosition);
		tv_progress.setText((cardPosition + 1) + "/" + cardNumber + "  "  + getString(R.string.front));
	}

	/**
	 * Runs the service call off the main thread with the card's status before the change;
	 * onPostExecute runs on the main thread, so the UI and preference updates happen there.
	 */
	private void collect(final String cardId, final String status) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return Webservice.Collect(userId, sessionId, levelId,
						chapterId, cardId, status);
			}

			@Override
			protected void onPostExecute(String result) {

				if (result != null) {
					try {
						JSONObject jsonobject = new JSONObject(result);
						String ret = jsonobject.getString("ret");
						// "100" and "103" both count as success and flip the local state; the
						// toast follows the status sent, so "0" reports a new star and "1" a
						// removed one. Any code not tested below gets no feedback.
						if (ret.equals("100") || ret.equals("103")) {

							saveCard(cardId, status);

							if (status.equals("0")) {
								mToastManager.show( getString(R.string.collect_success));
							} else if (status.equals("1")) {
								mToastManager.show(getString(R.string.uncollect_success));
							}

						} else if (ret.equals("102") || ret.equals("104")) {
							mToastManager.show(getString(R.string.no_net_exception));
						} else if (ret.equals("201")) {
							// "201" shows the login message and opens LoginActivity so the user
							// can sign in again.
							mToastManager.show(
									getString(R.string.login_exceed));
							startActivity(new Intent(CardActivity.this,
									LoginActivity.class));
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}

					} catch (Exception e) {
						// Any error while handling the reply, including a missing "ret", is only
						// logged.
						Log.d("collect", e.toString());
					}
				} else {
					// A null reply is reported as a network failure and nothing is changed.
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		};
		task.execute((Void) null);
	}

	/**
	 * 更新本地保存的收藏记录
	 */
	private void saveCard(final String cardId, final String status) {

		// Flips the entry with this id and updates the star; ids are Integers in the map, hence
		// the toString comparison with the string id.
		int size = list_card.size();
		for (int i = 0; i < size; i++) {
			if (list_card.get(i).get("cardId").toString().equals(cardId)) {
				if (status.equals("0")) {
					list_card.get(i).put("status", "1");
					iv_collect
							.setBackgroundResource(R.drawable.title_star_selected);
				} else if (status.equals("1")) {
					list_card.get(i).put("status", "0");
					iv_collect.setBackgroundResource(R.drawable.title_star);
				}
			}
		}

		// The stored collection is a JSON array with one object per level, each holding "levelId"
		// and a "content" list of {"chapterId", "cardId"} objects.
		String collection = sp.getString("user_collection", "");

		if (status.equals("0")) {// 进行收藏
			// With nothing stored yet, a new array is started that holds only this level and card.
			if (collection.equals("")) {
				try {
					JSONArray collectionArray = new JSONArray();
					JSONObject collectionObject = new JSONObject();

					collectionObject.put("levelId", levelId);
					JSONArray contentArray = new JSONArray();
					JSONObject contentObject = new JSONObject();
					contentObject.put("chapterId", chapterId);
					contentObject.put("cardId", cardId);
					contentArray.put(contentObject);
					collectionObject.put("content", contentArray);

					collectionArray.put(collectionObject);
					collection = collectionArray.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// 判断历史记录是否已经存在当前的关卡ID
				if (!collection.contains("\"levelId\":\"" + levelId + "\"")) {
					try {
						JSONArray collectionArray = new JSONArray(collection);
						JSONObject collectionObject = new JSONObject();

						collectionObject.put("levelId", levelId);
						JSONArray contentArray = new JSONArray();
						JSONObject contentObject = new JSONObject();
						contentObject.put("chapterId", chapterId);
						contentObject.put("cardId", cardId);
						contentArray.put(contentObject);
						collectionObject.put("content", contentArray);
						collectionArray.put(collectionObject);
						collection = collectionArray.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONArray collectionArray = new JSONArray(collection);

						int length_collection = collectionArray.length();
						for (int i = 0; i < length_collection; i++) {
							JSONObject collectionObject = collectionArray
									.getJSONObject(i);
							String collectionlevelId = collectionObject
									.getString("levelId");

							// The card is appended to the matching level's content, which is
							// written back as a JSON string rather than an array; getCollection
							// and the unstar branch read it with getString and reparse it, so both
							// forms work.
							if (levelId.equals(collectionlevelId)) {
								String content = collectionObject
										.getString("content");

								JSONArray contentArray = new JSONArray(content);

								JSONObject contentObject = new JSONObject();
								contentObject.put("chapterId", chapterId);
								contentObject.put("cardId", cardId);

								contentArray.put(contentObject);
								content = contentArray.toString();

								JSONObject jsonObject = new JSONObject();
								jsonObject.put("levelId", levelId);
								jsonObject.put("content", content);
								collectionArray.put(i, jsonObject);
								collection = collectionArray.toString();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (status.equals("1")) {// 取消收藏
			// Unstarring keeps only entries whose JSON text differs from a freshly built
			// {"chapterId","cardId"} object, so an entry is removed only when both produce
			// identical text.
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("chapterId", chapterId);
				jsonObject.put("cardId", cardId);
				String card = jsonObject.toString();
				JSONArray collectionArray = new JSONArray(collection);
				int length_collection = collectionArray.length();
				for (int i = 0; i < length_collection; i++) {
					JSONObject collectionObject = collectionArray
							.getJSONObject(i);
					String collecionLevelId = collectionObject
							.getString("levelId");

					if (levelId.equals(collecionLevelId)) {
						String content = collectionObject.getString("content");

						JSONArray contentArray = new JSONArray(content);

						JSONArray jsonArray = new JSONArray();
						int length_content = contentArray.length();
						for (int j = 0; j < length_content; j++) {
							JSONObject contentObject = contentArray
									.getJSONObject(j);
							if (!card.equals(contentObject.toString())) {
								jsonArray.put(contentObject);
							}
						}

						collectionObject.put("content", jsonArray.toString());
						collectionArray.put(i, collectionObject);
					}
				}

				collection = collectionArray.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The string is written back even after a JSON failure, holding whatever value it had
		// reached at that point.
		Editor e = sp.edit();
		e.putString("user_collection", collection);
		e.commit();
	}

	/**
	 * 读取本地收藏记录，标记本章节已收藏的卡
	 */
	private void getCollection() {
		// Marks cards of this chapter that appear in the stored collection; if several objects
		// share this levelId, the content of the last one is used.
		String collection = sp.getString("user_collection", "");
		String cards = "";
		if (!collection.equals("")) {
			try {
				String collectionContent = "";
				JSONArray collectionArray = new JSONArray(collection);
				int length_collection = collectionArray.length();
				for (int i = 0; i < length_collection; i++) {
					JSONObject itemObject = collectionArray.getJSONObject(i);
					String collectionLevelId = itemObject.getString("levelId");
					if (levelId.equals(collectionLevelId)) {
						collectionContent = itemObject.getString("content");
					}
				}

				JSONArray contentArray = new JSONArray(collectionContent);
				int length_content = contentArray.length();
				for (int i = 0; i < length_content; i++) {
					JSONObject contentObject = contentArray.getJSONObject(i);
					String cardId = contentObject.getString("cardId");
					String collectionChapterId = contentObject
							.getString("chapterId");
					if (chapterId.equals(collectionChapterId)) {
						// Example: chapterId "2" with content
						// [{"chapterId":"2","cardId":"5"},{"chapterId":"3","cardId":"1"}] collects
						// ",5", which becomes "[5]" and stars index 4.
						cards += "," + cardId;
					}
				}

				// 如果对于章节中未收藏的卡就不解析了
				if (cards.length() != 0) {
					cards = "[" + cards.substring(1) + "]";
				} else {
					return;
				}

				JSONArray jsonarray = new JSONArray(cards);

				int length = jsonarray.length();
				for (int i = 0; i < length; i++) {
					String cardId = jsonarray.get(i).toString();
					// Card ids are 1-based, so id n sits at index n - 1, matching read mode where
					// list_card holds ids 1..cardNumber in order.
					int pos = Integer.parseInt(cardId) - 1;
					list_card.get(pos).put("status", "1");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole asset for the current cardId, front or back by isback; on IOException it
	 * returns an empty string.
	 */
	private String getFileContent() {
		String result = "";
		String filename = "";
		if (isback) {
			filename = "back.txt";
		} else {
			filename = "positive.txt";
		}
		try {
			InputStream in = getAssets().open(
					"resource/" + levelId + "/" + chapterId + "/" + cardId
							+ "/" + filename);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = EncodingUtils.getString(buffer, "UTF-8");
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * 解析当前卡片内容，分出正文、答案和图片
	 */
	private void getCardContent() {
		list_answer.clear();
		if (answerAdapter != null) {
			answerAdapter.notifyDataSetChanged();
		}
		list_item.clear();
		// cardId has to be refreshed first because getFileContent builds the asset path from it.
		cardId = list_card.get(cardPosition).get("cardId").toString();
		// Three character substitutions are applied in this order before Base64 decoding;
		// reordering them changes the result, because later steps produce characters that earlier
		// ones replace.
		String result = getFileContent().replace("L", "=").replace("a", "L")
				.replace(",", "a");
		String cardText = new String(Base64.decode(result, Base64.DEFAULT));
		if (cardText != null) {
			int pos = 0;
			// Each pass takes the first <answer>...</answer> pair, removes it from cardText and
			// splits its content into answer segments; 8 is the length of "<answer>".
			while (cardText.indexOf("<answer>", pos) != -1) {
				int start = cardText.indexOf("<answer>");
				int end = cardText.indexOf("</answer>");
				String s = cardText.substring(start + 8, end);
				cardText = cardText.replace("<answer>" + s + "</answer>", "");

				// Text before each <image> tag becomes a segment paired with that image name; 7
				// and 8 are the lengths of "<image>" and "</image>". Whatever follows the last
				// image becomes a final text-only segment with an empty "img".
				while (s.indexOf("<image>") != -1) {
					HashMap<String, Object> map_answer = new HashMap<String, Object>();

					int start2 = s.indexOf("<image>");
					String text = s.substring(0, start2);
					map_answer.put("text", text);
					int end2 = s.indexOf("</image>");
					String img = s.substring(start2 + 7, end2);
					map_answer.put("img", img);
					list_answer.add(map_answer);
					s = s.substring(end2 + 8);
				}

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("text", s);
				map.put("img", "");
				list_answer.add(map);

				pos = start;
			}
			// The body left after the answers are removed is split the same way. Example:
			// "Q<image>a.png</image>rest<answer>A</answer>" gives answers [{A, ""}] and items [{Q,
			// a.png}, {rest, ""}].
			while (cardText.indexOf("<image>") != -1) {
				HashMap<String, Object> map_item = new HashMap<String, Object>();

				int start1 = cardText.indexOf("<image>");
				String text = cardText.substring(0, start1);
				map_item.put("text", text);
				int end1 = cardText.indexOf("</image>");
				String img = cardText.substring(start1 + 7, end1);
				map_item.put("img", img);
				list_item.add(map_item);
				cardText = cardText.substring(end1 + 8);
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", cardText);
			map.put("img", "");
			list_item.add(map);

		}
	}

	/**
	 * 修改正反面
	 */
	private void turnpage(final View view) {

		// Plays R.anim.back, then swaps the side and reloads the content only when it ends, then
		// plays R.anim.front, so the change happens while the card is turned away.
		Animation aniback = AnimationUtils.loadAnimation(this, R.anim.back);
		aniback.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Looked up on the page at cardPosition so these fields point at the current page;
				// onPageSelected later uses them to reset that page.
				rl_answer = (RelativeLayout) views.get(cardPosition).findViewById(
						R.id.rl_answer);
				btn_answer = (Button) views.get(cardPosition).findViewById(
						R.id.btn_answer);
				lv_answer = (ListView) views.get(cardPosition)
						.findViewById(R.id.lv_answer);

				// Back to front: the answer panel is hidden and the answer button shown again.
				if (isback) {
					isback = false;
					tv_progress.setText((cardPosition + 1) + "/" + cardNumber + "  "
							+ getString(R.string.front));
					getCardContent();
					cardAdapter.notifyDataSetChanged();
					rl_answer.setVisibility(View.GONE);
					btn_answer.setVisibility(View.VISIBLE);
					lv_answer.setVisibility(View.GONE);
				} else {
					// Front to back: the answer panel is shown and a fresh AnswerAdapter with the
					// current text size is bound to this page's answer list, kept hidden until the
					// button is pressed.
					isback = true;
					tv_progress.setText((cardPosition + 1) + "/" + cardNumber + "  "
							+ getString(R.string.back));
					getCardContent();
					cardAdapter.notifyDataSetChanged();
					rl_answer.setVisibility(View.VISIBLE);
					lv_answer = (ListView) views.get(cardPosition)
							.findViewById(R.id.lv_answer);
					answerAdapter = new AnswerAdapter();
					lv_answer.setAdapter(answerAdapter);
					btn_answer = (Button) views.get(cardPosition).findViewById(
							R.id.btn_answer);
					btn_answer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							lv_answer.setVisibility(View.VISIBLE);
							btn_answer.setVisibility(View.INVISIBLE);
						}
					});
				}

				view.startAnimation(AnimationUtils.loadAnimation(
						CardActivity.this, R.anim.front));

			}
		});
		view.startAnimation(aniback);
	}

	/**
	 * 新手引导
	 */
	private void showGuide() {
		// The flag is saved as soon as the guide is first shown, so it appears only once even if
		// it is never dismissed.
		boolean flag = sp.getBoolean("guide_exist", false);
		if (!flag) {
			rl_guide = (RelativeLayout) findViewById(R.id.rl_guide);
			rl_guide.setVisibility(View.VISIBLE);
			iv = (ImageView) findViewById(R.id.iv);
			rl_guide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first tap flips the guide and shows its second image.
					turnGuidePage(rl_guide);
					iv.setImageResource(R.drawable.guide_2);

				}
			});
			Editor e = sp.edit();
			e.putBoolean("guide_exist", true);
			e.commit();
		}
	}

	/**
	 * 引导动画
	 */
	private void turnGuidePage(final View view) {

		Animation aniback = AnimationUtils.loadAnimation(this, R.anim.back);
		aniback.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once flipped, taps do nothing; only the left swipe below can dismiss the guide.
				rl_guide.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				rl_guide.setOnTouchListener(new OnTouchListener() {
					float oldX = 0, newX = 0, oldY = 0, newY = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							oldX = event.getX();
							oldY = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							newX = event.getX();
							newY = event.getY();
							// A left swipe of more than 50 px slides the guide one full width to
							// the left over 800 ms, and the Handler hides it at 790 ms, just
							// before the slide ends.
							if (oldX - newX > 50) {
								// 向左滑动
								if (!isclick) {
									isclick = true;
									TranslateAnimation mTranslateAnimationRL = new TranslateAnimation(
											Animation.RELATIVE_TO_SELF, 0.0f,
											Animation.RELATIVE_TO_SELF, -1.0f,
											Animation.RELATIVE_TO_SELF, 0.0f,
											Animation.RELATIVE_TO_SELF, 0.0f);
									mTranslateAnimationRL.setDuration(800);
									rl_guide
											.startAnimation(mTranslateAnimationRL);

									new Handler().postDelayed(
											new Runnable() {
												public void run() {
													rl_guide
															.setVisibility(View.GONE);
												}
											}, 790);
								}
								return true;
							} else {
								oldX = 0;
								newX = 0;
								oldY = 0;
								newY = 0;
							}
							break;
						}
						return false;
					}
				});
				view.startAnimation(AnimationUtils.loadAnimation(
						CardActivity.this, R.anim.front));
			}
		});
		view.startAnimation(aniback);
	}

	/**
	 * Holds one button's size index; a click saves it and redraws both adapters so the new size
	 * shows at once.
	 */
	private class textSizeClickListener implements OnClickListener {
		private int pos;

		public textSizeClickListener(int i) {
			pos = i;
		}

		@Override
		public void onClick(View v) {
			saveTextSize(pos);
			cardAdapter.notifyDataSetChanged();
			if (answerAdapter != null)
				answerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands out the prebuilt page views; destroyItem only detaches a view, so the same instance
	 * returns when the page is recreated.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private ArrayList<View> list_views;

		private ViewPagerAdapter(ArrayList<View> views) {

			this.list_views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list_views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list_views.get(position));
			return list_views.get(position);
		}

		@Override
		public int getCount() {
			return list_views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check, since instantiateItem returns the page view itself as the key.
			return view == object;
		}
	}

	/**
	 * Maps the index to 18, 15 or 12 for the adapters, highlights the chosen button and persists
	 * "big", "middle" or "small"; callers must notify the adapters to redraw. The answer adapter
	 * is updated only once it exists.
	 */
	private void saveTextSize(int pos) {
		Editor e = sp.edit();
		switch (pos) {
		case 0:// 大
			btn_big.setBackgroundResource(R.drawable.btn_textsize_select);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize);
			btn_small.setBackgroundResource(R.drawable.btn_textsize);
			cardAdapter.setTextSize(18);
			e.putString("textsize", "big");
			break;

		case 1:// 中
			btn_big.setBackgroundResource(R.drawable.btn_textsize);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize_select);
			btn_small.setBackgroundResource(R.drawable.btn_textsize);
			cardAdapter.setTextSize(15);
			e.putString("textsize", "middle");
			break;

		case 2:// 小
			btn_big.setBackgroundResource(R.drawable.btn_textsize);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize);
			btn_small.setBackgroundResource(R.drawable.btn_textsize_select);
			cardAdapter.setTextSize(12);
			e.putString("textsize", "small");
			break;
		}
		if (answerAdapter != null)
			answerAdapter.setTextSize(cardAdapter.textsize);
		e.commit();
	}

	private class CardAdapter extends BaseAdapter {

		/**
		 * The default 15 is the "middle" size.
		 */
		private int textsize = 15;

		@Override
		public int getCount() {
			return list_item.size();
		}

		@Override
		public Object getItem(int position) {
			return list_item.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated afresh, ignoring convertView, and its text is rendered as HTML.
			View view = LayoutInflater.from(CardActivity.this).inflate(
					R.layout.item_item_card, null);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			tv.setText(Html.fromHtml(list_item.get(position).get("text")
					.toString()));
			tv.setTextSize(textsize);
			final String img = list_item.get(position).get("img").toString();
			if (img.length() != 0) {
				// Image names are resolved in the chapter folder, not the card's; tapping the
				// image opens PictureActivity with that asset path.
				final String path = "resource/" + levelId + "/" + chapterId
						+ "/" + img;
				Bitmap bitmap = bu.getBitmap(path);
				iv.setImageBitmap(bitmap);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(CardActivity.this,
								PictureActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					}
				});
			}
			return view;
		}

		private void setTextSize(int size) {
			this.textsize = size;
		}
	}

	private class AnswerAdapter extends BaseAdapter {

		/**
		 * Copies the card size when built, so each AnswerAdapter made in turnpage starts at the
		 * current size; cardAdapter must already exist.
		 */
		private int textsize = cardAdapter.textsize;

		@Override
		public int getCount() {
			return list_answer.size();
		}

		@Override
		public Object getItem(int position) {
			return list_answer.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same rendering as CardAdapter.getView, but over list_answer with the answer row
			// layout.
			View view = LayoutInflater.from(CardActivity.this).inflate(
					R.layout.item_item_answer, null);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			tv
					.setText(Html.fromHtml(list_answer.get(position).get("text")
							.toString()));
			tv.setTextSize(textsize);
			final String img = list_answer.get(position).get("img").toString();
			if (img.length() != 0) {
				final String path = "resource/" + levelId + "/" + chapterId
						+ "/" + img;
				Bitmap bitmap = bu.getBitmap(path);
				iv.setImageBitmap(bitmap);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(CardActivity.this,
								PictureActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					}
				});
			}
			return view;
		}

		private void setTextSize(int size) {
			this.textsize = size;
		}
	}

	/**
	 * Lists every card as a 1-based label and highlights the one at cardPosition. Callers notify it
	 * before showing, because cardPosition changes without a refresh.
	 */
	private class ProgressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_card.size();
		}

		@Override
		public Object getItem(int position) {
			return list_card.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(CardActivity.this).inflate(
					R.layout.item_progress, null);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			tv.setText("第" + (position + 1) + "张");
			// Only the row at cardPosition is highlighted; other rows are drawn white on black.
			if (cardPosition == position) {
				iv.setVisibility(View.VISIBLE);
				tv.setTextColor(Color.BLUE);
				view.setBackgroundColor(Color.LTGRAY);
			} else {
				iv.setVisibility(View.GONE);
				tv.setTextColor(Color.WHITE);
				view.setBackgroundColor(Color.BLACK);
			}
			return view;
		}
	}
}
