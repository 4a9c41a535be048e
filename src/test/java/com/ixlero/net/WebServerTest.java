/*
 * Tests send requests through the WebServer singleton to a local HttpServer that echoes each
 * request back, and check what arrived. call hands Connect a listener that puts either the split
 * reply lines or the exception into a one-slot queue, so the test thread waits up to 20 seconds
 * for the asynchronous answer. WebServer's cookie settings live on the singleton and carry over
 * between tests, so setUp resets them before each one.
 */
package com.ixlero.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WebServer against a small HTTP server on 127.0.0.1 that answers each request with what it
 * received: method, query, Content-Type, Cookie and body, one a line. A url whose path holds
 * "login" also gets a cookie set.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free loopback port, which is read back into base once
		// the server starts.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().contains("login"))
				exchange.getResponseHeaders().add("Set-Cookie", "SID=user7; Path=/; HttpOnly");
			// Reply line indexes: 0 method, 1 query, 2 Content-Type, 3 Cookie, 4 body, and an
			// absent header or query prints as "null".
			String answer = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getQuery() + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ exchange.getRequestHeaders().getFirst("Cookie") + "\n" + body;
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Turns cookie reuse off and empties the stored cookie, so no earlier test's login reaches
		// this one.
		WebServer.GetInstance().UseLoginCookice(false, "");
		WebServer.GetInstance().loginCookie = "";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** What the listener got: the server's lines on Success, or the Exception on Error. */
	private static Object call(String url, String json) throws InterruptedException {
		final BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
		WebServer.GetInstance().Connect(url, new WebServerListener() {
			public void Success(String result) {
				// The -1 limit keeps trailing empty strings, so index 4 exists even for an empty
				// body.
				got.add(result.split("\n", -1));
			}

			public void Error(Exception e) {
				got.add(e);
			}
		}, json);
		// On timeout poll returns null, and the assertion fails instead of the test hanging.
		Object result = got.poll(20, TimeUnit.SECONDS);
		assertTrue("listener not called", result != null);
		return result;
	}

	@Test
	public void get() throws Exception {
		// The format fills in the serial and the MAC, and they reach the server as the query shown
		// below.
		String url = base + String.format(WebServerUrls.DEF_ADD_LOG_GET_URL, "SN123456", "00:11:22:AA:BB:CC");
		String[] got = (String[]) call(url, null);
		assertEquals("GET", got[0]);
		assertEquals("serial=SN123456&btmac=00:11:22:AA:BB:CC", got[1]);
	}

	@Test
	public void post() throws Exception {
		String json = "{\"serial\":\"SN123456\"}";
		String[] got = (String[]) call(base + WebServerUrls.DEF_USERS_POST_URL, json);
		assertEquals("POST", got[0]);
		assertEquals("application/json; charset=utf-8", got[2]);
		assertEquals(json, got[4]);

		// An empty JSON string is sent as a GET, the same as null.
		assertEquals("GET", ((String[]) call(base + WebServerUrls.DEF_USERS_POST_URL, ""))[0]);
	}

	@Test
	public void error() throws Exception {
		int port;
		// The socket is bound only to learn a free port, then closed, so nothing listens there and
		// Connect reports an Error.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		assertTrue(call("http://127.0.0.1:" + port + "/", null) instanceof Exception);
	}

	@Test
	public void loginCookie() throws Exception {
		// While cookie reuse is off, the cookie set by login.php is not sent back.
		call(base + "/login.php", null);
		assertEquals("null", ((String[]) call(base + "/data.php", null))[3]);

		WebServer.GetInstance().UseLoginCookice(true, "login");
		// Turning reuse on does not help until a url containing "login" has been called, and after
		// that only "SID=user7" is sent, without Path or HttpOnly.
		assertEquals("null", ((String[]) call(base + "/data.php", null))[3]);
		call(base + "/login.php", null);
		assertEquals("SID=user7", ((String[]) call(base + "/data.php", null))[3]);
	}
}
