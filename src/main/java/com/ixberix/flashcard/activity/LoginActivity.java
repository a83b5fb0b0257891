/*
 * Collects a user name and password, sends them to the server's login call on a background thread,
 * and on a reply whose ret is "100" stores the returned userId and sessionId in the shared
 * "flahcard" preferences, then closes the screen. Empty fields are refused before any request is
 * made. A null reply, or any other or unparsable reply, ends in a toast and leaves the screen
 * open. Both the title arrow and the system back key finish the screen with the right-slide
 * transition.
 */
package com.ixberix.flashcard.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixberix.flashcard.R;
import com.ixberix.flashcard.application.FlashCardApplication;
import com.ixberix.flashcard.view.MyToast;
import com.ixberix.flashcard.webservice.Webservice;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText et_username;
	private EditText et_password;
	private MyToast mToastManager;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		FlashCardApplication.getInstance().addActivity(this);
		// This is the same preferences file name that the other screens and the tests use. Under
		// any other name, the saved login would be invisible to them.
		sp = getSharedPreferences("flahcard", MODE_PRIVATE);
		mToastManager = new MyToast(this);

		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((Button) findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the user name is trimmed. The password is sent exactly as typed, so a
				// password made only of spaces counts as non-empty.
				String userName = et_username.getText().toString().trim();
				String password = et_password.getText().toString();
				if (userName.length() == 0 || password.length() == 0) {
					mToastManager.show(getString(R.string.login_empty));
				} else {
					login(userName, password);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	private void login(final String userName, final String password) {
		// doInBackground runs the blocking request off the main thread. onPostExecute runs back on
		// the main thread, where toasts and finish are called.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Webservice.Login(userName, password);
			}

			@Override
			protected void onPostExecute(String result) {
				// Webservice.post returns null only when connecting or transferring fails. That is
				// why this case shows the network message rather than the login-failure message.
				if (result == null) {
					mToastManager.show(getString(R.string.no_net_exception));
					return;
				}
				try {
					JSONObject jsonobject = new JSONObject(result);
					// If ret, userId or sessionId is missing, getString throws. The catch below
					// then treats it as a failed login.
					if (jsonobject.getString("ret").equals("100")) {
						// CardActivity reads these two on its next onResume.
						Editor e = sp.edit();
						e.putString("user_userid", jsonobject.getString("userId"));
						e.putString("user_sessionid", jsonobject.getString("sessionId"));
						// commit writes synchronously, so both values are stored before this
						// screen closes.
						e.commit();
						// Reuses the back handling, so a successful login leaves with the same
						// transition as the back button.
						onBackPressed();
					} else {
						mToastManager.show(getString(R.string.login_fail));
					}
				} catch (Exception e) {
					Log.d("login", e.toString());
					mToastManager.show(getString(R.string.login_fail));
				}
			}
		}.execute((Void) null);
	}
}
