/*
 * Runs the app once under Robolectric from a plain main method. main hands this class to
 * JUnitCore, prints any failure traces, and exits with 0 or 1. start launches the stub server,
 * opens the activity named by the package's launch intent, and lets the main looper settle. It
 * then prints the level title, the level list, each chapter with its card count, and whether the
 * update mark is visible. The server process is destroyed in finally, whatever happens.
 */
package com.ixberix.flashcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start (README): Robolectric, as the host, creates FlashCardApplication and the
 * manifest's launcher activity, with the stub server standing in for the app's server, and this
 * prints what the main screen shows. Not a test: surefire runs only the *Test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Running through JUnitCore lets the Robolectric runner set up the Android environment
		// before start is called.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Process server = Stub.start("stubs");
		try {
			// The update check's background work runs at once, so its answer is shown below.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			Context app = RuntimeEnvironment.getApplication();
			// The launcher activity is taken from the manifest rather than named here, so this
			// follows whatever the app declares.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity main = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			// Runs the main-thread work posted so far, such as AsyncTask results and view updates,
			// before any view is read.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("Level: " + ((TextView) main.findViewById(R.id.mTVSubjectName)).getText());
			Adapter levels = ((android.widget.ListView) main.findViewById(R.id.subjectListView)).getAdapter();
			for (int i = 0; i < levels.getCount(); i++) {
				// Adapter items are read as maps, matching adapters built on HashMap rows.
				System.out.println("  level " + ((Map<?, ?>) levels.getItem(i)).get("levelName"));
			}
			Adapter chapters = ((android.widget.GridView) main.findViewById(R.id.gv_chapter)).getAdapter();
			for (int i = 0; i < chapters.getCount(); i++) {
				Map<?, ?> chapter = (Map<?, ?>) chapters.getItem(i);
				System.out.println("  chapter " + chapter.get("chapterName") + ": " + chapter.get("cardNumber") + " cards");
			}
			boolean update = main.findViewById(R.id.iv_red).getVisibility() == View.VISIBLE;
			System.out.println("Update mark: " + (update ? "shown" : "hidden"));
		} finally {
			server.destroy();
		}
	}
}
