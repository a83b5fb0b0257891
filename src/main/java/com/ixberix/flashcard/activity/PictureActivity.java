/*
 * Shows one image full-screen. The intent's "path" extra names an asset file, BitmapUtil decodes
 * it, and a plain ImageView built in code becomes the whole content view. The bitmap is recycled
 * when the activity is destroyed.
 */
package com.ixberix.flashcard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.ixberix.flashcard.application.FlashCardApplication;
import com.ixberix.flashcard.util.BitmapUtil;

/**
 * 查看卡片图片，path 为 assets 中的图片路径
 */
public class PictureActivity extends Activity {
	private BitmapUtil bu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FlashCardApplication.getInstance().addActivity(this);
		bu = new BitmapUtil(this);
		ImageView iv = new ImageView(this);
		// If the asset cannot be opened, getBitmap logs the error and returns null, and the view
		// stays empty.
		iv.setImageBitmap(bu.getBitmap(getIntent().getStringExtra("path")));
		setContentView(iv);
	}

	@Override
	protected void onDestroy() {
		// After this recycle the bitmap can no longer be drawn, so it happens only as the screen
		// goes away.
		bu.destoryAll();
		super.onDestroy();
	}
}
