/*
 * Command-line demo that requests the URL in args[0] once through MyHttpClient and once through
 * MyRestTemplate and prints each reply; with no argument it fails on the array access.
 */
package com.sh.chineseall.framework.core.http;

import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpMethod;

import com.sh.chineseall.framework.core.http.httpclient.CharEncoding;
import com.sh.chineseall.framework.core.http.httpclient.MyHttpClient;
import com.sh.chineseall.framework.core.http.resttemplate.MyRestTemplate;

/**
 * Fetches the URL given as the argument once through each helper and prints both replies.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		// Sends a GET with the query q=hello appended, no headers and no body, and decodes the
		// reply as UTF-8.
		System.out.println(MyHttpClient.getInstance().recvString(MyHttpClient.METHOD.GET, url,
				Collections.<NameValuePair> singletonList(new BasicNameValuePair("q", "hello")),
				null, null, CharEncoding.UTF_8));
		System.out.println(MyRestTemplate.exchange(HttpMethod.GET, url, null, null, String.class));
	}
}
