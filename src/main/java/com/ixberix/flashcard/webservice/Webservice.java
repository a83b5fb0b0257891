/*
 * Login and Collect both call post. post form-encodes alternating name/value pairs, sends them to
 * HOST plus the path, and reads the whole reply as UTF-8 text. The call blocks on the network, so
 * callers run it off the main thread.
 */
package com.ixberix.flashcard.webservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 服务器接口：POST 表单参数，返回服务器的 JSON 文本；连不上服务器时返回 null
 */
public class Webservice {
	private static final String HOST = "http://api.flashcard.example";

	public static String Login(String userName, String password) {
		return post("/Login", "userName", userName, "password", password);
	}

	public static String Collect(String userId, String sessionId, String levelId,
			String chapterId, String cardId, String status) {
		return post("/Collect", "userId", userId, "sessionId", sessionId, "levelId", levelId,
				"chapterId", chapterId, "cardId", cardId, "status", status);
	}

	/**
	 * @param params 参数名和参数值交替排列
	 */
	private static String post(String path, String... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// The pairs must have an even count. For example, "userName","demo","password","x"
			// gives userName=demo&password=x. Only values are URL-encoded; names are written as
			// they are.
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) {
					form.append('&');
				}
				form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(HOST + path).openConnection();
			// Ten seconds is the limit for connecting and for each read. Exceeding it raises an
			// IOException, so the method returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for HTTP error status codes, so those also return null rather
			// than an error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return result.toString("UTF-8");
		} catch (IOException e) {
			Log.d("Webservice", e.toString());
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}
}
