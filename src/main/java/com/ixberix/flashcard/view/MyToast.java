/*
 * Wraps one Toast, created on first use and bound to the context given at construction.
 */
package com.ixberix.flashcard.view;

import android.content.Context;
import android.widget.Toast;

/**
 * 复用同一个 Toast，新消息替换旧消息
 */
public class MyToast {
	private Context mContext;
	private Toast mToast;

	public MyToast(Context context) {
		this.mContext = context;
	}

	public void show(String text) {
		if (mToast == null) {
			// LENGTH_SHORT is fixed when the toast is created and applies to every later message.
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}
}
