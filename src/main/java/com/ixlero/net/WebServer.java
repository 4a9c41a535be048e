package com.ixlero.net;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Single shared instance. Every request runs on one pool of 8 threads, so at most 8 calls are in
 * flight and the rest wait in a queue.
 */
public class WebServer {
	static final String COOKIES_HEADER = "Set-Cookie";
	private static WebServer instance = new WebServer();
	ExecutorService ex = Executors.newFixedThreadPool(8);
	boolean bUseLoginCookice = false;
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static final MediaType TEXT = MediaType.parse("application/text; charset=utf-8");

	String loginCookie = "";
	String loginCMD = "";

	private WebServer() {
	}

	// SingleTon Instance
	public static WebServer GetInstance() {
		return instance;
	}

	// 로그인 쿠키를 사용한다.
	public void UseLoginCookice(boolean bUse) {
		bUseLoginCookice = bUse;
	}

	// 로그인 쿠키를 만들어 내기 위한 CMD
	public void LoginCMD(String cmd) {
		// A null command is stored as an empty string.
		if (cmd != null)
			loginCMD = cmd;
		else
			loginCMD = "";
	}

	// 로그인 쿠키를 만들어 내기 위한 CMD - ShortFuction
	public void UseLoginCookice(boolean bUse, String cmd) {
		UseLoginCookice(bUse);
		LoginCMD(cmd);
	}

	public void Connect(final String url, final WebServerListener listener) {
		Connect(url, listener, "");
	}

	// 실젯 구현은 이 함수를 사용한다.
	public void Connect(final String url, final WebServerListener listener, final String json) {
		// Returns at once. The listener is called later on a pool thread.
		ex.execute(new Runnable() {
			public void run() {
				// Network Call!!
				try {

					OkHttpClient client = new OkHttpClient();
					Request.Builder urlBuilder = new Request.Builder();
					urlBuilder.url(url);
					// While the login cookie is in use, every request carries the kept cookie.
					if (bUseLoginCookice && !loginCookie.isEmpty())
						urlBuilder.addHeader("Cookie", loginCookie);
					Log.d("DEV3", "WebServer_run: " + "98");
					// Null or empty json sends a GET; otherwise the body is POSTed as JSON.
					if (json != null && !json.isEmpty()) {
						Log.d("DEV3", "WebServer_run: " + "100");
						RequestBody body = RequestBody.create(JSON, json);
						urlBuilder.post(body);
					}

					Log.d("DEV3", "WebServer_run: " + "104");
					Log.d("DEV3urlBuilder", "url " + url);
					Request request = urlBuilder.build();
					Log.d("DEV3", "WebServer_run: " + "106");
					Log.d("DEV3", "WebServer_run: " + "108");
					Log.d("DEV3", "WebServer_run: " + "110");
					try {
						Response response = client.newCall(request).execute();

						Log.d("DEV3", "WebServer_run: " + "113");
						// The login request keeps the name=value part of the cookie its response sets.
						String cookie = response.header(COOKIES_HEADER);
						if (bUseLoginCookice && !loginCMD.isEmpty() && url.contains(loginCMD) && cookie != null)
							loginCookie = cookie.split(";", 2)[0];
						// Any HTTP status, including error codes, reaches Success with the body
						// text.
						String result = response.body().string();
						Log.d("DEV3", "response.body().string() " + result);
						// the raw data was a string; return it
						listener.Success(result);

						Log.d("DEV3", "WebServer_run: " + "143");
					} catch (IOException e) {
						// Error
						listener.Error(e);
					}

				} catch (Exception e) {
					// Error
					listener.Error(e);
				}
			}
		});
	}
}
