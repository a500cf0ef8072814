/*
 * Checked exception raised when a request cannot be assembled or sent, optionally carrying the
 * underlying cause.
 */
package com.sh.chineseall.framework.core.http.httpclient;

/**
 * 请求组装或发送失败时抛出的异常
 */
public class HttpClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpClientException(String message) {
		super(message);
	}

	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
