/*
 * A GET request that can carry a body: it extends the entity-enclosing base class but reports GET
 * as its method name.
 */
package com.sh.chineseall.framework.core.http.httpclient;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;

/**
 * 可以携带请求体的GET请求
 */
public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {

	public HttpGetWithEntity(String url) {
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return HttpGet.METHOD_NAME;
	}
}
