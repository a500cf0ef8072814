/*
 * Test HTTP server that echoes each request body back under the same Content-Type and keeps the
 * last request's method, raw query, body and content type in static fields for assertions.
 */
package com.sh.chineseall.framework.core.http.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * A server on 127.0.0.1 that records each request and answers with its body and Content-Type.
 */
public class EchoServer {

	/**
	 * Volatile because the handler writes them on pool threads while tests read them on their own
	 * thread; each request overwrites them, so only the latest is kept.
	 */
	public static volatile String method, query, body, contentType;

	public static HttpServer start() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			byte[] in = StreamUtils.copyToByteArray(exchange.getRequestBody());
			body = new String(in, StandardCharsets.UTF_8);
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			// A length of -1 means no body follows, so an empty request gets an empty reply.
			exchange.sendResponseHeaders(200, in.length == 0 ? -1 : in.length);
			exchange.getResponseBody().write(in);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
