/*
 * Loads images from assets by path, decoding each one once and caching it in a map keyed by that
 * path. destoryAll recycles every cached bitmap and empties the map, so bitmaps handed out earlier
 * must not be drawn after that.
 */
package com.ixberix.flashcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 从 assets 读取图片并缓存，页面关闭时回收
 */
public class BitmapUtil {
	private Context mContext;
	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public BitmapUtil(Context context) {
		this.mContext = context;
	}

	public Bitmap getBitmap(String path) {
		Bitmap bitmap = bitmaps.get(path);
		// A failed open stores nothing, and a null decode result is stored as null. Either way,
		// the next call for that path tries to decode again.
		if (bitmap == null) {
			try {
				InputStream in = mContext.getAssets().open(path);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				bitmaps.put(path, bitmap);
			} catch (IOException e) {
				Log.d("getBitmap", e.toString());
			}
		}
		return bitmap;
	}

	public void destoryAll() {
		for (Bitmap bitmap : bitmaps.values()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}
}
