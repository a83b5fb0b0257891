/*
 * Builds the flash-card home screen. At creation it reads a bundled JSON config of levels and
 * their chapters into list_level and map_level, then fills a slide-in level list and a chapter
 * grid from them. Picking a level saves its id to preferences, refills list_chapter through
 * getChapter and refreshes both adapters. Tapping a chapter or the continue banner opens
 * CardActivity in read mode. A background task fetches a remote XML descriptor and shows a red
 * marker when its versionCode is higher than the version stored from the config.
 */
package com.ixberix.flashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.application.FlashCardApplication;
import com.ixberix.flashcard.util.AnimationUtil;
import com.ixberix.flashcard.util.UpdateManager;
import com.ixberix.flashcard.view.MyToast;
import com.ixberix.flashcard.view.MyWatingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
	private ImageView mSetImg;	//进入设置页面按钮
	private ImageView mShowSubjectImg;	//显示左侧科目选择
	private View mProjectClassification; //移动布局
	private TextView mTVSubjectName;	//科目名称显示
	private MyToast mToastManager; //Toast
	private MyWatingDialog mProgressDialog;	//等待显示
	private GridView gv;
	private View mVContinueExam, mChooseQuestionTypeView;	//继续答题
	private ImageView iv_red;
	private TextView mContinueTextView;
	private Button mBtnClose;
	/**
	 * One map per level with "levelId" and "levelName" keys, in config order; it backs
	 * SubjectListAdapter, so a list row position is also an index here.
	 */
	private ArrayList<HashMap<String, Object>> list_level = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps each levelId to the raw JSON array text of that level's chapters, which getChapter
	 * parses on demand.
	 */
	private HashMap<String, Object> map_level = new HashMap<String, Object>();
	private ListView mSubjectListView;
	private SubjectListAdapter subjectAdapter;
	/**
	 * Chapters of the current level, each holding chapterId, chapterName and cardNumber strings;
	 * it is cleared and refilled in place, so ChapterAdapter keeps reading the same list object.
	 */
	private List<HashMap<String, Object>> list_chapter = new ArrayList<HashMap<String, Object>>();
	private String resource_size;
	private String resource_url;
	private UpdateManager um;
	/**
	 * Set by getResourceInfo on the background thread; it stays 0 when no versionCode tag was
	 * parsed, and checkResource reads 0 as no remote version.
	 */
	private int resource_code = 0;
	/**
	 * Side length in pixels of each chapter cell, a third of the stored "width"; with the default
	 * of 480, each cell is 160 by 160.
	 */
	private int width;
	/**
	 * Currently selected level, saved under "levelId"; it is also the prefix of the per-level
	 * progress keys that getContinue reads.
	 */
	private String levelId;
	private String levelName;
	private ChapterAdapter chapterAdapter;
	private SharedPreferences sp;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除程序的标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		FlashCardApplication.getInstance().addActivity(this);
		sp=getSharedPreferences("flahcard", MODE_PRIVATE);

		// Created before getConfigData, which uses it to report a failed config read.
		mToastManager = new MyToast(MainActivity.this);
		width=sp.getInt("width", 480);
		width=width/3;
		// Must run before initViews, because initViews looks up the saved level in list_level and
		// getChapter reads map_level.
		getConfigData();
		um = new UpdateManager(this);
		// The task's result is delivered on the main thread after onCreate returns, so iv_red has
		// already been set by initViews.
		checkUpdate();
		initViews();
	}
	
	protected void onPause() {
		MobclickAgent.onPause(MainActivity.this);
		super.onPause();
	}
	protected void onResume() {
		MobclickAgent.onResume(MainActivity.this);
		super.onResume();
		// Runs on every resume so the banner matches whatever progress keys are in preferences
		// when the screen returns.
		getContinue();
	}
	/**
	 * 初次化所有控件
	 */
	private void initViews()
	{
		//等待
		mProgressDialog = new MyWatingDialog(MainActivity.this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		iv_red=(ImageView) findViewById(R.id.iv_red);
		mVContinueExam=findViewById(R.id.continueExam);	//继续答题
		mVContinueExam.setVisibility(View.GONE);
		mContinueTextView=(TextView)findViewById(R.id.continueTextView);
		mBtnClose=(Button)findViewById(R.id.btn_close);
		
		// Falls back to "1" when no level has been saved; the loop takes the name of the last
		// matching level, and levelName stays null if none matches.
		levelId=sp.getString("levelId", "1");
		int size_level=list_level.size();
		for(int i=0;i<size_level;i++){
			if (list_level.get(i).get("levelId").equals(levelId)){
				levelName= list_level.get(i).get("levelName").toString();
			}
		}
		//科目选择层
		mProjectClassification=findViewById(R.id.projectClassification);
		mChooseQuestionTypeView=findViewById(R.id.chooseQuestionTypeView);
		mChooseQuestionTypeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//科目选择显示时将其隐藏
				if(mProjectClassification.getLeft()>=0){
					//隐藏科目选择
					AnimationUtil.LeftHorizontalHiddent(mProjectClassification);
					showThisView();
				}
			}
		});
		
		//设置按钮
		mSetImg = (ImageView) findViewById(R.id.setImg);
		mSetImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mintent = new Intent(MainActivity.this, SettingActivity.class);
				mintent.putExtra("levelId", levelId);
				startActivity(mintent);
				//动画效果
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		//显示科目选择按钮
		mShowSubjectImg = (ImageView) findViewById(R.id.showSubjectImg);
		mShowSubjectImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否显示科目选择
				if(mProjectClassification.getLeft()<0){
					//显示科目选择
					AnimationUtil.LeftHorizontalShow(mProjectClassification);
					hiddenThisView();
				}else{
					//隐藏科目选择
					AnimationUtil.LeftHorizontalHiddent(mProjectClassification);
					showThisView();
				}
			}
		});
		//显示科目名称
		mTVSubjectName = (TextView) findViewById(R.id.mTVSubjectName);
		mTVSubjectName.setText(levelName);
		//科目选择显示初始化
		subjectAdapter = new SubjectListAdapter();
		//显示科目选择
		mSubjectListView = (ListView) findViewById(R.id.subjectListView);
		mSubjectListView.setAdapter(subjectAdapter);

		mSubjectListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Indexing list_level by position works because SubjectListAdapter serves
				// list_level items in order.
				levelId=list_level.get(position).get("levelId").toString();
				levelName=list_level.get(position).get("levelName").toString();
				SharedPreferences.Editor edit= sp.edit();
				edit.putString("levelId", levelId);
				edit.commit();
				mTVSubjectName.setText(levelName);
				// getChapter refills list_chapter; the grid is then notified so it shows the new
				// chapters, and the list is notified so its highlight moves to the new levelId.
				getChapter(levelId);
				chapterAdapter.notifyDataSetChanged();
				subjectAdapter.notifyDataSetChanged();
				AnimationUtil.LeftHorizontalHiddent(mProjectClassification);
				showThisView();
				// Progress keys are prefixed with levelId, so the banner must be rebuilt for the
				// new level.
				getContinue();
			}
		});
		// Filled before the grid adapter is attached, so the first layout already has the
		// chapters.
		getChapter(levelId);
		//章节选择
		chapterAdapter=new ChapterAdapter();
		gv = (GridView) findViewById(R.id.gv_chapter);
		gv.setAdapter(chapterAdapter);
		gv.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String number= list_chapter.get(position).get("cardNumber").toString();
				//查看卡片
				Intent intent=new Intent(MainActivity.this,CardActivity.class);
				// The card position "temp" is 0, so reading starts at the first card; unlike the
				// continue banner, no levelId extra is sent.
				intent.putExtra("function", "read");
				intent.putExtra("chapterName", list_chapter.get(position).get("chapterName").toString());
				intent.putExtra("chapterId", list_chapter.get(position).get("chapterId").toString());
				intent.putExtra("cardNumber", number);
				intent.putExtra("temp", 0);
				startActivity(intent);
				overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * 获取上次章节数据
	 */
	private void getContinue(){
		// Progress is stored per level under levelId plus "_chapterName", "_chapterId",
		// "_cardNumber" and "_temp"; for level "1" this reads "1_chapterName". An empty name means
		// nothing is saved, and the banner is hidden.
		final String chapterName=sp.getString(levelId+"_chapterName", "");
		if(!chapterName.equals(""))
		{
			mVContinueExam.setVisibility(View.VISIBLE);
			mContinueTextView.setText(getString(R.string.your_progress)+  chapterName);
			mVContinueExam.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// These three values are read at click time, while chapterName was captured
					// when the banner was built.
					int cardPosition=sp.getInt(levelId+"_temp", 0);
					String  chapterId=sp.getString(levelId+"_chapterId", "");
					String cardNumber=sp.getString(levelId+"_cardNumber", "");
					Intent intent=new Intent(MainActivity.this,CardActivity.class);
					intent.putExtra("levelId", levelId);
					intent.putExtra("chapterName", chapterName);
					intent.putExtra("chapterId", chapterId);
					intent.putExtra("cardNumber", cardNumber);
					intent.putExtra("temp", cardPosition);
					intent.putExtra("function", "read");
					startActivity(intent);
					overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			mBtnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only hides the banner; the saved keys remain, so the next getContinue shows
					// it again.
					mVContinueExam.setVisibility(View.GONE);
				}
			});
		}else
		{
			mVContinueExam.setVisibility(View.GONE);
		}
	}
	/**
	 * 获取章节信息
	 * @param levelId
	 */
	private void getChapter(String levelId){
		// Cleared first so that switching levels replaces the chapters instead of appending to
		// them.
		list_chapter.clear();
		String levelContent=map_level.get(levelId).toString();
		// If an entry fails to parse, the loop stops and list_chapter keeps the chapters added
		// before that entry.
		try {
			JSONArray levelArray=new JSONArray(levelContent);
			int length_content=levelArray.length();
			for(int i=0;i<length_content;i++){
				HashMap<String, Object> map=new HashMap<String, Object>();
				// Each element is turned into text and parsed again as an object; getString
				// returns the fields as strings even when they are numbers in the JSON.
				String level= levelArray.get(i).toString();
				JSONObject jsonObject_level = new JSONObject(level);
				String chapterId = jsonObject_level.getString("chapterId");
				String chapterName = jsonObject_level.getString("chapterName");
				String cardNumber = jsonObject_level.getString("cardNumber");
				map.put("chapterId", chapterId);
				map.put("chapterName", chapterName);
				map.put("cardNumber", cardNumber);
				list_chapter.add(map);
			}
		} catch (JSONException e) {
			Log.d("getChapter", e.toString());
		}
	}
	
	/**
	 * 获取等级和章节信息
	 */
	private void getConfigData(){
		StringBuilder builder = null;
		try {
			builder = new StringBuilder();
			// Reads the whole asset into a buffer sized by available(), then decodes it as GBK and
			// trims it.
			InputStream fin = this.getAssets().open("resource/config.txt");
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			fin.close();

			builder.append(new String(buffer, "GBK").trim());
		} catch (Exception e) {
			Log.d("getConfigData", e.toString());
			// Any read failure leaves builder null, so configText stays null and the toast branch
			// below runs.
			builder = null;
		}
		String configText = null;
		if(builder!=null){
			configText=builder.toString();
		}
		
		if(configText!=null){
			try {
				JSONObject jsonObject = new JSONObject(configText);
				String version = jsonObject.getString("version");
				SharedPreferences.Editor edit= sp.edit();
				// Stored as a string; checkResource later parses it as an int to compare with the
				// remote versionCode.
				edit.putString("resource_code", version);
				edit.commit();
				
				String content = jsonObject.getString("content");
				JSONArray jsonArray_level = new JSONArray(content);
				int length_content=jsonArray_level.length();
				// A parse error partway through leaves the levels before it loaded; a repeated
				// levelId adds a second list entry, and the map keeps only the later content.
				for(int i=0;i<length_content;i++){
					String level= jsonArray_level.get(i).toString();
					JSONObject jsonObject_level = new JSONObject(level);

					String levelId = jsonObject_level.getString("levelId");
					String levelName = jsonObject_level.getString("levelName");
					String levelContent =jsonObject_level.getString("levelContent");
					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("levelId", levelId);
					map.put("levelName", levelName);
					list_level.add(map);
					map_level.put(levelId, levelContent);
				}
			} catch (JSONException e) {
				Log.d("getConfigData", e.toString());
			}
		}else{
			mToastManager.show(getString(R.string.error_no_sd2));
		}
	}
	
	private class ViewHolder{
		public TextView subjectName,chooseTextView;
	}
	
	private class ViewHolder2{
		public TextView tv_chapter;
		public TextView tv_number;
		public LinearLayout ll;
	}
	
	private class ChapterAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list_chapter.size();
		}

		@Override
		public Object getItem(int position) {
			return list_chapter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder2 = null;
			//卡片根据屏幕大小显示
			if (viewHolder2 == null) {
				viewHolder2 = new ViewHolder2();
				convertView = LayoutInflater.from(
						MainActivity.this).inflate(R.layout.grid_chapter,
						null);
				viewHolder2.tv_chapter = (TextView) convertView.findViewById(R.id.subjectName);
				viewHolder2.tv_number = (TextView) convertView.findViewById(R.id.questionNumber);
				viewHolder2.ll = (LinearLayout) convertView.findViewById(R.id.ll);
				convertView.setTag(viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) convertView.getTag();
			}
			viewHolder2.tv_chapter.setText(list_chapter.get(position).get("chapterName").toString());
			viewHolder2.tv_number.setText(list_chapter.get(position).get("cardNumber").toString());
			// Forces a square cell of width by width pixels, so a row holds three cells on a
			// screen of the stored width.
			LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(width, width);
			viewHolder2.ll.setLayoutParams(params2);
			return convertView;
		}
		
	}

	/**
	 * 科目选择显示适配器
	 */
	private class SubjectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_level.size();
		}

		@Override
		public Object getItem(int position) {
			return list_level.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.subject_list_item, null);
				viewHolder.subjectName = (TextView) convertView
						.findViewById(R.id.subjectName);
				viewHolder.chooseTextView = (TextView) convertView
						.findViewById(R.id.chooseTextView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.subjectName.setText(list_level.get(position).get("levelName").toString());
			// Both branches set the colour and the marker visibility, so a recycled row never
			// keeps the previous level's highlight.
			if (list_level.get(position).get("levelId").equals(levelId)) {
				viewHolder.subjectName.setTextColor(MainActivity.this.getResources().getColor(R.color.button_normal_blue));
				viewHolder.chooseTextView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.subjectName.setTextColor(MainActivity.this.getResources().getColor(R.color.gray));
				viewHolder.chooseTextView.setVisibility(View.GONE);
			}
            
			return convertView;
		}
		
	}
	
	
	/**
	 * 隐藏ChooseQuestionTypeView
	 */
	private void hiddenThisView() {
		// Shifts the question view right by the panel's width over 200 ms while the panel slides
		// in; fillAfter keeps the moved position after the animation, and
		// AnimationUtil.setLayoutParams receives the same offsets.
		int hiddenWidth = mProjectClassification.getWidth();
		// 设置父View为平移动画
		Animation transLateAnimation = new TranslateAnimation(0, hiddenWidth, 0,
				0);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true);
		mChooseQuestionTypeView.startAnimation(transLateAnimation);

		AnimationUtil.setLayoutParams(transLateAnimation, 0, hiddenWidth,
				mChooseQuestionTypeView);
	}

	/**
	 * showView
	 */
	private void showThisView() {
		// Reverses hiddenThisView: the question view moves left by the panel's width as the panel
		// slides out.
		int showWidth = mProjectClassification.getWidth();
		// 设置父View为平移动画
		Animation transLateAnimation = new TranslateAnimation(0, -showWidth, 0,
				0);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true);
		mChooseQuestionTypeView.startAnimation(transLateAnimation);

		AnimationUtil.setLayoutParams(transLateAnimation, 0, -showWidth,
				mChooseQuestionTypeView);
	}
	
	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		// The network work runs in doInBackground; onPostExecute runs on the UI thread and can
		// only show the marker, never hide it.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkResource();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					iv_red.setVisibility(View.VISIBLE);
				}
			}
		}.execute((Void)null);
	}
	
	/**
	 * 检查更新
	 * @return
	 */
	public boolean checkResource(){
		// Returns true only when a nonzero remote versionCode is higher than the stored config
		// version. A stored "3" with remote 4 gives true, and remote 3 gives false. A network or
		// parse failure leaves resource_code at 0, so the result is false.
		boolean hasUpdate=false;
		URL myUrl = null;
		try {
			myUrl = new URL("http://api.flashcard.example/AppConfig/flashcard_resource.xml");// 声明URL
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (myUrl != null) {
			try {
				HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection(); // 使用URL打开一个链接
				try {
					InputStream in = urlConn.getInputStream();
					getResourceInfo(in);
					in.close();
				} finally {
					// Runs in finally so the connection is released even when reading or parsing
					// throws.
					urlConn.disconnect();// 中断连接
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(resource_code!=0)
		{
			String version=sp.getString("resource_code", "0");
			int versionCode=Integer.parseInt(version);
			if(versionCode<resource_code){
				hasUpdate=true;
			}
		}
		return hasUpdate;
	}
	
	/**
	 * 解析资源更新信息
	 * @param stream
	 */
	private void getResourceInfo(InputStream stream) {
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory
					.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(stream, "UTF-8");
			// Walks the pull events to the end of the document and acts only on start tags;
			// nextText returns an element's text and moves to its end tag, and the updateTime text
			// is read and dropped.
			for (int i = parser.getEventType(); i != XmlPullParser.END_DOCUMENT; i = parser
					.next()) {
				switch (i) {
				case XmlPullParser.START_TAG:
					if ("size".equals(parser.getName())) {
						resource_size = parser.nextText();
					} else if ("updateTime".equals(parser.getName())) {
						parser.nextText();
					} else if ("downloadURL".equals(parser.getName())) {
						resource_url = parser.nextText();
					} else if ("versionCode".equals(parser.getName())) {
						// If versionCode appears more than once, the last value wins.
						resource_code = Integer.parseInt(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
