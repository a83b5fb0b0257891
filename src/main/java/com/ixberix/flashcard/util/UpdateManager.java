/*
 * Holds the context it is given. Nothing else is defined here.
 */
package com.ixberix.flashcard.util;

import android.content.Context;

/**
 * 资源更新管理，MainActivity 创建它并自行检查更新
 */
public class UpdateManager {
	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}
}
