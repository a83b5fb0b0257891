/*
 * A ProgressDialog with only the context constructor, adding nothing else.
 */
package com.ixberix.flashcard.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框
 */
public class MyWatingDialog extends ProgressDialog {

	public MyWatingDialog(Context context) {
		super(context);
	}
}
