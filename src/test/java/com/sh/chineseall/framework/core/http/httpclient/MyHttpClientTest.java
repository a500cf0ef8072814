/*
 * Tests MyHttpClient against the echo server, shared by the class, and against raw socket servers
 * that send hand-written replies. Echo tests check what reaches the server and what the client
 * returns, while the header and cookie helpers run without a server. Two tests build and close
 * their own clients: one checks that simultaneous requests to one host run one at a time, and the
 * other that a failed request is sent once.
 */
package com.sh.chineseall.framework.core.http.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sh.chineseall.framework.core.http.httpclient.MyHttpClient.METHOD;
import com.sun.net.httpserver.HttpServer;

class MyHttpClientTest {

	private static HttpServer server;
	private static String url;
	private final MyHttpClient client = MyHttpClient.getInstance();

	@BeforeAll
	static void start() throws IOException {
		server = EchoServer.start();
		url = EchoServer.url(server);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static List<NameValuePair> params(String name, String value) {
		return Collections.<NameValuePair> singletonList(new BasicNameValuePair(name, value));
	}

	@Test
	void eachMethodSendsQueryAndOnlyGetPostPutSendABody() throws Exception {
		for (METHOD method : METHOD.values()) {
			// The value "a b" is expected to arrive form-encoded as a+b, and every method gets the
			// same body so the test can see which ones send it.
			String reply = client.recvString(method, url, params("q", "a b"), null,
					new StringEntity("payload"), CharEncoding.UTF_8);
			boolean withBody = method == METHOD.GET || method == METHOD.POST || method == METHOD.PUT;
			assertEquals(method.name(), EchoServer.method);
			assertEquals("q=a+b", EchoServer.query);
			// Methods that send no body leave the server with zero bytes, recorded as "", and the
			// echo then has no body, which recvString is expected to return as "".
			assertEquals(withBody ? "payload" : "", EchoServer.body, method.name());
			assertEquals(withBody ? "payload" : "", reply, method.name());
		}
	}

	@Test
	void composeUrlJoinsParametersToAnyUrl() throws Exception {
		List<NameValuePair> params = params("k", "v&w");
		// Traced cases: the ampersand in the value becomes %26, a trailing "?" is not doubled, an
		// existing query gets the new pair after "&", null parameters leave the URL as is, and a
		// blank URL is rejected.
		assertEquals("http://h/p?k=v%26w", client.composeUrl("http://h/p", params));
		assertEquals("http://h/p?k=v%26w", client.composeUrl("http://h/p?", params));
		assertEquals("http://h/p?a=1&k=v%26w", client.composeUrl("http://h/p?a=1", params));
		assertEquals("http://h/p", client.composeUrl("http://h/p", null));
		assertThrows(HttpClientException.class, () -> client.composeUrl(" ", params));
	}

	@Test
	void formAndMultipartBodiesReachTheServer() throws Exception {
		client.recvString(METHOD.POST, url, null, null,
				MyHttpClient.createUrlEncodeFormEntiy(params("a", "b c"), CharEncoding.UTF_8), CharEncoding.UTF_8);
		assertEquals("a=b+c", EchoServer.body);
		assertTrue(EchoServer.contentType.startsWith("application/x-www-form-urlencoded"));

		Map<String, Object> parts = new LinkedHashMap<String, Object>();
		parts.put("text", "a b");
		parts.put("file", "raw bytes".getBytes(StandardCharsets.UTF_8));
		client.recvString(METHOD.POST, url, null, null,
				MyHttpClient.composeMultiPartEntity(parts, CharEncoding.UTF_8, CharEncoding.UTF_8), CharEncoding.UTF_8);
		assertTrue(EchoServer.contentType.startsWith("multipart/form-data"));
		// The text part's space is expected as "+", and the byte array is expected as raw bytes
		// under its field name.
		assertTrue(EchoServer.body.contains("name=\"text\"") && EchoServer.body.contains("a+b"), EchoServer.body);
		assertTrue(EchoServer.body.contains("name=\"file\"") && EchoServer.body.contains("raw bytes"), EchoServer.body);

		parts.put("number", 1);
		assertThrows(HttpClientException.class,
				() -> MyHttpClient.composeMultiPartEntity(parts, null, CharEncoding.UTF_8));
	}

	@Test
	void recvJsonParsesAReplyAndGivesNullForAnEmptyOne() throws Exception {
		assertEquals(1, client.recvJSON(METHOD.POST, url, null, null,
				new StringEntity("{\"a\":1}"), CharEncoding.UTF_8).getIntValue("a"));
		// A GET with no body gets an empty echo, which recvJSON is expected to turn into null
		// rather than a parse error.
		assertNull(client.recvJSON(METHOD.GET, url, null, null, null, CharEncoding.UTF_8));
	}

	@Test
	void headersAreCopiedUnderANewNameAndCookiesJoined() {
		Header[] headers = { new BasicHeader("A", "1"), new BasicHeader("B", "2"), new BasicHeader("A", "3") };
		// Both "A" headers come back renamed to X in array order, so the second carries the value
		// 3; getOneHeader keeps only the first match.
		List<Header> all = client.getHeader(headers, "A", "X");
		assertEquals(2, all.size());
		assertEquals("X", all.get(1).getName());
		assertEquals("3", all.get(1).getValue());
		List<Header> one = client.getOneHeader(headers, "A", "X");
		assertEquals(1, one.size());
		assertEquals("1", one.get(0).getValue());

		Cookie[] cookies = { new BasicClientCookie("a", "1"), new BasicClientCookie("b", "2") };
		Header cookie = MyHttpClient.makeCookies2Header(cookies);
		assertEquals(MyHttpClient.COOKIE_HEADER_NAME, cookie.getName());
		// Each cookie is written as name=value followed by ";", including the last one; a null
		// array gives no header.
		assertEquals("a=1;b=2;", cookie.getValue());
		assertNull(MyHttpClient.makeCookies2Header(null));
	}

	@Test
	void junkBeforeTheStatusLineAndAHeaderWithoutColonAreTolerated() throws Exception {
		AtomicInteger arrivals = new AtomicInteger();
		// The reply has a junk line before the status line and a header line without a colon;
		// Content-Length 2 matches the body "ok".
		int port = rawServer("junk\r\nHTTP/1.1 200 OK\r\nNoColon\r\nContent-Length: 2\r\n\r\nok", arrivals);
		HttpResponse resp = client.send(METHOD.GET, "http://127.0.0.1:" + port + "/", null, null);
		try {
			assertNotNull(resp.getFirstHeader("NoColon"));
			assertEquals("ok", EntityUtils.toString(resp.getEntity()));
		} finally {
			MyHttpClient.closeQuiet(resp);
		}
	}

	@Test
	void maxConnectPerHostLimitsRequestsAtOnce() throws Exception {
		AtomicInteger now = new AtomicInteger(), peak = new AtomicInteger();
		server.createContext("/slow", exchange -> {
			peak.accumulateAndGet(now.incrementAndGet(), Math::max);
			try {
				// The sleep keeps one request in flight long enough for the other to overlap it if
				// the client allowed two connections.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			now.decrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// Try-with-resources closes this client; it differs from the client in
		// noAutoRetrySendsARequestOnce only in its first and fifth arguments.
		try (MyHttpClient one = new MyHttpClient(1, 10, 100, null, true, false, 100, false)) {
			FutureTask<byte[]> other = new FutureTask<byte[]>(
					() -> one.recvBytes(METHOD.GET, url + "slow", null, null, null));
			new Thread(other).start();
			one.recvBytes(METHOD.GET, url + "slow", null, null, null);
			other.get();
		}
		// A peak of 1 means the second request waited for the first to finish instead of running
		// beside it.
		assertEquals(1, peak.get());
	}

	@Test
	void noAutoRetrySendsARequestOnce() throws Exception {
		AtomicInteger arrivals = new AtomicInteger();
		// An empty answer makes the server close the connection after reading the request head, so
		// no response ever arrives.
		int port = rawServer("", arrivals);
		try (MyHttpClient noRetry = new MyHttpClient(10, 10, 100, null, false, false, 100, false)) {
			assertThrows(IOException.class,
					() -> noRetry.send(METHOD.DELETE, "http://127.0.0.1:" + port + "/", null, null));
		}
		// One counted connection shows that the DELETE was not resent after the failure.
		assertEquals(1, arrivals.get());
	}

	/**
	 * A raw server on 127.0.0.1: counts each connection, reads the request head, writes the answer
	 * as it is and closes.
	 */
	static int rawServer(String answer, AtomicInteger arrivals) throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (true) {
				// Connections are served one at a time; try-with-resources closes each one after
				// the answer is written, which ends the reply.
				try (Socket s = socket.accept()) {
					arrivals.incrementAndGet();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String line;
					// Reads up to the blank line that ends the request head, or to the end of the
					// stream; any request body is left unread.
					while ((line = in.readLine()) != null && !line.isEmpty()) {
					}
					// ISO-8859-1 maps each char to one byte, so the answer is written exactly as
					// given.
					s.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return socket.getLocalPort();
	}
}
