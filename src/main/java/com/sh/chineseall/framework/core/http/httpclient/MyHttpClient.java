package com.sh.chineseall.framework.core.http.httpclient;

import cn.sh.chineseall.framework.core.util.ArrayUtils;
import cn.sh.chineseall.framework.core.util.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.DefaultHttpResponseParser;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.HttpMessageParserFactory;
import org.apache.http.io.HttpMessageWriterFactory;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * 封装HttpClient组件，完成最常用的网络请求功能，用于依赖方的发包是简化对HttpClient的调用
 * 
 */
@SuppressWarnings("deprecation")
public class MyHttpClient implements Closeable {

	/** 日志 */
	protected static final Log LOG = LogFactory.getLog(MyHttpClient.class);

	/**
	 * Returns the same client that send uses, so requests executed on it draw from the same
	 * connection pool.
	 */
	public HttpClient getClient() {
		return client;
	}

	/** 内部使用的HttpClient */
	private HttpClient client;
	/**
	 * When true, send logs each request URL at info level; only the full constructor sets it.
	 */
	private boolean debug = false;
	/**
	 * Kept so that close can shut the pool, since the client does not do so itself.
	 */
	private PoolingHttpClientConnectionManager connectionManager;
	/**
	 * Passed to List.toArray so that it allocates a Header[] of the list's size; a zero-length
	 * array holds nothing, so one instance serves every call.
	 */
	public static final Header[] EMPTY_HEADERS = new Header[0];
	/**
	 * Lazily created singleton; volatile makes the double-checked read in getInstance see a fully
	 * built object.
	 */
	private static volatile MyHttpClient instance;

	public static MyHttpClient getInstance() {
		// The unsynchronized test skips the lock once the object exists, and the second test
		// inside the lock stops two threads that both saw null from each building a client.
		if (instance == null) {
			synchronized (MyHttpClient.class) {
				if (instance == null) {
					instance = new MyHttpClient();
				}
			}
		}
		return instance;
	}

	public MyHttpClient() {
		// Defaults: 1024 per route, 1,048,576 connections in total, 100 s
		// connection time-to-live on both builder and pool, no user agent, auto retry on, strict
		// redirects, debug off.
		this(1024, 1024 * 1024, 100, null, true, false, 100, false);
	}

	/**
	 * Takes per-route and total pool limits, the builder's connection time-to-live in seconds
	 * (connectTimeOut), an optional User-Agent, the retry and redirect choices, the pool's
	 * time-to-live in seconds (liveTime) and the debug flag.
	 */
	public MyHttpClient(int maxConnectPerHost, int maxConnection,
			int connectTimeOut, String userAgent, boolean isAutoRetry,
			boolean isLaxRedirect, int liveTime, boolean debug) {

		try {
			// Makes response parsing tolerant: a header line that fails to parse becomes a header
			// named by the whole raw line with a null value, instead of failing the response.
			HttpMessageParserFactory<HttpResponse> responseParserFactory = new DefaultHttpResponseParserFactory() {

				public HttpMessageParser<HttpResponse> create(
						SessionInputBuffer buffer, MessageConstraints constraints) {
					LineParser lineParser = new BasicLineParser() {

						public Header parseHeader(CharArrayBuffer buffer) {
							try {
								return super.parseHeader(buffer);
							} catch (ParseException ex) {
								return new BasicHeader(buffer.toString(), null);
							}
						}
					};
					// Combines the lenient line parser with the standard response factory and
					// passes the given message constraints through unchanged.
					return new DefaultHttpResponseParser(buffer, lineParser,
							DefaultHttpResponseFactory.INSTANCE, constraints) {

						protected boolean reject(CharArrayBuffer line,
								int count) {
							// try to ignore all garbage preceding a status line
							// infinitely
							return false;
						}
					};
				}
			};

			HttpMessageWriterFactory<HttpRequest> requestWriterFactory = new DefaultHttpRequestWriterFactory();
			// Every pooled connection is created with the default request writer and the lenient
			// response parser above.
			HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory = new ManagedHttpClientConnectionFactory(
					requestWriterFactory, responseParserFactory);
			// This one context backs both the https socket factory and the builder.
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslcontext.init(null, null, null);
			SSLConnectionSocketFactory sslConnectFactory = new SSLConnectionSocketFactory(
					sslcontext);
			// Only the http and https schemes are registered, so the pool has no socket factory
			// for a URL with any other scheme.
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
					.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.INSTANCE)
					.register("https", sslConnectFactory).build();
			DnsResolver dnsResolver = new SystemDefaultDnsResolver() {

				@Override
				public InetAddress[] resolve(final String host)
						throws UnknownHostException {
					if (host.equalsIgnoreCase("localhost")) {
						return new InetAddress[] { InetAddress
								.getByAddress(new byte[] { 127, 0, 0, 1 }) };
					} else {
						return super.resolve(host);
					}
				}
			};
			// liveTime, in seconds, caps how long a pooled connection may be kept for reuse.
			connectionManager = new PoolingHttpClientConnectionManager(
					socketFactoryRegistry, connFactory,
					DefaultSchemePortResolver.INSTANCE, dnsResolver, liveTime,
					TimeUnit.SECONDS);
			// With the default constructor, up to 1024 concurrent connections may go to one route
			// (host and port), within the overall maxConnection limit.
			connectionManager.setDefaultMaxPerRoute(maxConnectPerHost);
			connectionManager.setMaxTotal(maxConnection);
			// Cookies in responses are ignored, so no session state carries between calls; to send
			// cookies, a caller passes a Cookie header such as the one makeCookies2Header builds.
			RequestConfig reqConfig = RequestConfig.custom()
					.setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
			// 创建http client
			HttpClientBuilder builder = HttpClientBuilder.create()
					.setConnectionManager(connectionManager)
					.setSslcontext(sslcontext);
			builder.setConnectionTimeToLive(connectTimeOut, TimeUnit.SECONDS);
			// The isLaxRedirect branch below sets the strategy again, and that later call is the
			// one that takes effect.
			builder.setRedirectStrategy(DefaultRedirectStrategy.INSTANCE);
			builder.setDefaultSocketConfig(SocketConfig.DEFAULT);
			// A shared manager is not shut down when the client is closed; close in this class
			// shuts it instead.
			builder.setConnectionManagerShared(true);
			builder.setUserAgent(userAgent);
			builder.setDefaultRequestConfig(reqConfig);
			// A retry handler is set explicitly only when isAutoRetry is true. Otherwise the
			// client makes no automatic retries.
			if (isAutoRetry) {
				builder.setRetryHandler(DefaultHttpRequestRetryHandler.INSTANCE);
			} else {
				builder.disableAutomaticRetries();
			}
			// The lax strategy also follows redirects for POST and DELETE; the default strategy
			// follows them only for GET and HEAD.
			if (isLaxRedirect) {
				builder.setRedirectStrategy(LaxRedirectStrategy.INSTANCE);
			} else {
				builder.setRedirectStrategy(DefaultRedirectStrategy.INSTANCE);
			}
			// Built once; every send call shares this client and its pool.
			client = builder.build();
			this.debug = debug;
		} catch (Exception e) {
			// Setup failures, such as SSLContext errors, surface as unchecked exceptions; in
			// getInstance the assignment then never happens, so instance stays null.
			throw new RuntimeException(e);
		}
	}

	/**
	 * follow http方法
	 * 
	 */
	public enum METHOD {
		/**
		 * Each constant maps to one branch of send; GET, POST and PUT carry the entity and the
		 * others ignore it.
		 */
		GET, POST, HEAD, PUT, OPTIONS, DELETE
	}

	/**
	 * 发送http请求方法
	 * 
	 * @throws HttpClientException
	 * @throws IOException
	 */
	public HttpResponse send(HttpHost target, HttpRequest request)
			throws HttpClientException, IOException {
		// Executes a prepared request against an explicit host; the caller owns the response and
		// must consume its entity, for example with closeQuiet, or the pooled connection stays
		// leased.
		return client.execute(target, request);
	}

	/**
	 * 组装请求参数
	 * 
	 * @throws HttpClientException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse send(METHOD method, String url,
			List<NameValuePair> params, List<Header> headers, HttpEntity entity)
			throws HttpClientException, ClientProtocolException, IOException {
		// Query parameters are merged into the URL first, so the entity goes only into the body.
		url = composeUrl(url, params);
		return send(method, url, headers, entity);
	}

	/** 组装请求url */
	public String composeUrl(String url, List<NameValuePair> params)
			throws HttpClientException {
		// A blank URL is rejected; with no parameters the URL is returned unchanged, otherwise the
		// UTF-8 encoded name=value pairs, joined by &, are appended.
		if (StringUtils.isBlank(url)) {
			throw new HttpClientException("url is empty.");
		}

		if (null == params || params.size() == 0) {
			return url;
		}
		// 先用框架对URL的QueryString的参数进行编码
		String parameters = URLEncodedUtils.format(params,
				CharEncoding.UTF_8);

		// 然后按照URL原有内容的可能情况，将编码之后的参数串组装到URL中
		int queryIndex = url.indexOf(CharEncoding.QUESTION_MARK);
		if (queryIndex == -1) {
			return compose(new String[] { url, CharEncoding.QUESTION_MARK,
					parameters });
		} else if (queryIndex == url.length() - 1) {
			return compose(new String[] { url, parameters });
		} else {
			return compose(new String[] { url, CharEncoding.PARAM_LINK_MARK,
					parameters });
		}
	}

	/**
	 * Concatenates the strings in order with no separator; a null element appends the text null.
	 */
	public static String compose(String[] strings) {
		StringBuilder sb = new StringBuilder();
		for (String s : strings) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 统一发送请求方法（隐藏了不同方法的报文组装细节）
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws HttpClientException
	 */
	public HttpResponse send(METHOD method, String url, List<Header> headers,
			HttpEntity entity) throws ClientProtocolException, IOException,
			HttpClientException {
		// Chooses the request class by method, copies headers when given, and executes on the
		// pooled client; the caller must consume the returned response's entity. A null method
		// throws NullPointerException at the switch.
		if (debug) {
			LOG.info("send request url:" + url);
		}
		HttpResponse resp = null;

		switch (method) {
		case GET:
			// HttpGetWithEntity accepts setEntity, so a GET here can carry a body like POST and
			// PUT; the entity is set even when null.
			HttpGetWithEntity get = new HttpGetWithEntity(url);
			if (headers != null) {
				get.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			get.setEntity(entity);
			resp = client.execute(get);
			break;
		case POST:
			HttpPost post = new HttpPost(url);
			if (headers != null) {
				post.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			post.setEntity(entity);
			resp = client.execute(post);
			break;
		case PUT:
			HttpPut put = new HttpPut(url);
			if (headers != null) {
				put.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			put.setEntity(entity);
			resp = client.execute(put);
			break;
		// HEAD, OPTIONS and DELETE ignore the entity argument.
		case HEAD:
			HttpHead head = new HttpHead(url);
			if (headers != null) {
				head.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			resp = client.execute(head);
			break;
		case OPTIONS:
			HttpOptions options = new HttpOptions(url);
			if (headers != null) {
				options.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			resp = client.execute(options);
			break;
		case DELETE:
			HttpDelete delete = new HttpDelete(url);
			if (headers != null) {
				delete.setHeaders(headers.toArray(EMPTY_HEADERS));
			}
			resp = client.execute(delete);
			break;
		// Not reached by any of the six constants; a null method fails earlier, at the switch.
		default:
			throw new HttpClientException(
					"not support the method. method:" + method);
		}
		return resp;
	}

	// 配置Post方式参数
	public static UrlEncodedFormEntity createUrlEncodeFormEntiy(
			List<NameValuePair> params, String charset)
			throws HttpClientException {
		// Form-encodes params for a POST body; an unknown charset name is rethrown as
		// HttpClientException.
		try {
			return new UrlEncodedFormEntity(params, charset);
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException(
					"get reseponse charset URLEncoding error. charset:"
							+ charset, e);
		}
	}

	
	/**
	 * byte[], File and InputStream values become binary parts; any other value is cast to String,
	 * URL-encoded with bodyCharset and added as a text part.
	 */
	public static HttpEntity composeMultiPartEntity(Map<String, Object> postParam,
			String headerCharset, String bodyCharset) throws HttpClientException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// A non-blank headerCharset sets the charset of the part headers; an unknown name throws
		// Charset.forName's unchecked exception without wrapping.
		if (StringUtils.isNotBlank(headerCharset)) {
			builder.setCharset(Charset.forName(headerCharset));
		}
		// Parts are added in the map's iteration order.
		for (Map.Entry<String, Object> entry : postParam.entrySet()) {
			if (byte[].class.isInstance(entry.getValue())) {
				builder.addBinaryBody(entry.getKey(),
						(byte[]) entry.getValue());
			} else if (File.class.isInstance(entry.getValue())) {
				builder.addBinaryBody(entry.getKey(),
						(File) entry.getValue());
			} else if (InputStream.class.isInstance(entry.getValue())) {
				builder.addBinaryBody(entry.getKey(),
						(InputStream) entry.getValue());
			} else {
				// A non-String value fails the cast, a null value fails URLEncoder.encode, and an
				// unknown bodyCharset fails the encoding; each is wrapped in HttpClientException
				// naming the key.
				try {
					builder.addTextBody(entry.getKey(),
							URLEncoder.encode((String) entry.getValue(),
									bodyCharset));
				} catch (Exception e) {
					throw new HttpClientException(
							"Multipart request error. Key:"
									+ entry.getKey() + " value:"
									+ entry.getValue(), e);
				}
			}
		}
		return builder.build();
	}
	/** 将指定请求头复制成一个新的请求头，注意这里只能根据原请求头的key，保留原value并重新构造一个新的name字段 */
	public List<Header> getHeader(Header[] headers, String key, String name) {
		// Copies the value of each header whose name equals key exactly (case-sensitive) into a
		// new header called name, keeping order. For example, key Set-Cookie and name Cookie turn
		// two Set-Cookie headers into two Cookie headers; null headers give an empty list.
		List<Header> list = new ArrayList<Header>();
		if (headers != null) {
			for (Header header : headers) {
				if (header.getName().equals(key)) {
					list.add(new BasicHeader(name, header.getValue()));
				}
			}
		}
		return list;
	}
	
	/** 根据旧的请求头的key，创建一个新的key-value的请求头（只取第一个匹配项） */
	public List<Header> getOneHeader(Header[] headers, String key, String name) {
		// Same as getHeader, but it stops at the first match, so the list holds at most one
		// header.
		List<Header> list = new ArrayList<Header>();
		if (headers != null) {
			for (Header header : headers) {
				if (header.getName().equals(key)) {
					list.add(new BasicHeader(name, header.getValue()));
					return list;
				}
			}
		}
		return list;
	}
	
	/** 创建简单key-value的header */
	public static Header createHeader(final String name, final String value) {
		return new BasicHeader(name, value);
	}

	
	/** 定义Cookie的header key，以便其他使用者使用该值 */
	public static final String COOKIE_HEADER_NAME = "Cookie";

	/**
	 * 将Cookie转换成Header字段发送出去
	 */
	public static Header makeCookies2Header(Cookie[] cookies) {
		// Joins cookies as name=value pairs, each followed by a semicolon: a=1 and b=2 give
		// a=1;b=2; with a trailing semicolon. An empty array gives an empty value, and null gives
		// null rather than a header.
		if (cookies == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Cookie cookie : cookies) {
			sb.append(cookie.getName()).append("=").append(cookie.getValue())
					.append(";");
		}
		return new BasicHeader(COOKIE_HEADER_NAME, sb.toString());
	}

	
	public byte[] recvBytes(
			MyHttpClient.METHOD method, String url,
			List<NameValuePair> params, List<Header> headers,
			HttpEntity entity
			) throws HttpClientException, ClientProtocolException, IOException {
		// The handler reads the body and consumes the entity, so the connection returns to the
		// pool; it yields null when the response has no entity.
		return byteArrayHandler.handleResponse(
				send(method, url, params, headers, entity)
				);
	}

	
	public String recvString(
			MyHttpClient.METHOD method, String url,
			List<NameValuePair> params, List<Header> headers,
			HttpEntity entity, String charset) throws HttpClientException,
			ClientProtocolException, IOException {
		// charset decodes the body, and an unknown name throws UnsupportedEncodingException; an
		// empty string is returned unless ArrayUtils.isNotEmpty accepts the bytes.
		byte[] bytes = recvBytes(method, url, params, headers, entity);
		if (ArrayUtils.isNotEmpty(bytes)) {
			return new String(bytes, charset);
		}
		return "";
	}

	/**
	 * 获取请求数据并解析为JSON
	 * 
	 * @throws ClientProtocolException
	 * @throws HttpClientException
	 * @throws IOException
	 */
	public JSONObject recvJSON(MyHttpClient.METHOD method, String url,
			List<NameValuePair> params, List<Header> headers, HttpEntity entity,
			String charset) throws ClientProtocolException, HttpClientException, IOException {
		// A blank body returns null instead of a JSONObject; otherwise fastjson parses the text as
		// a JSON object.
		String jsonString = recvString(method, url, params, headers, entity,
				charset);
		if (StringUtils.isNotBlank(jsonString)) {
			return JSON.parseObject(jsonString);
		}
		return null;
	}

	/**
	 * 关闭请求htpp请求对象（不抛出异常，不关闭整个连接池）
	 */
	public static void closeQuiet(HttpResponse resp) {
		// Consumes the body to release the pooled connection without closing the pool; a null
		// response is ignored and errors while consuming are suppressed.
		if (resp != null) {
			EntityUtils.consumeQuietly(resp.getEntity());
		}
	}

	/**
	 * Holds no state, so the single instance in byteArrayHandler serves every call.
	 */
	private static class ByteArrayHandler implements
			ResponseHandler<byte[]> {
		@Override
		public byte[] handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					return EntityUtils.toByteArray(entity);
				} finally {
					// ensure whatever happen, the connection can be release,
					// otherwise, a non-closed connection may cause httpclient
					// thread block
					EntityUtils.consumeQuietly(entity);
				}
			} else {
				return null;
			}
		}
	}

	ByteArrayHandler byteArrayHandler = new ByteArrayHandler();

	/** 关闭内部连接池 */
	public void close() throws IOException {
		// Shuts the pool and its connections, after which this client cannot lease connections;
		// the singleton from getInstance is not reset, so closing it affects every user of that
		// instance.
		if (connectionManager != null) {
			connectionManager.close();
		}
	}
}
