/*
 * An Application subclass that stores itself in a static field when created, so activities can
 * reach it through getInstance. It also records every activity that registers from its own
 * onCreate.
 */
package com.ixberix.flashcard.application;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class FlashCardApplication extends Application {
	private static FlashCardApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();	//打开的页面

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static FlashCardApplication getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	/**
	 * 记录打开的页面
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
