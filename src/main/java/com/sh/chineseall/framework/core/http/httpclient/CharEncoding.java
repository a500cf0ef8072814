/*
 * String constants for URL building: the UTF-8 charset name and the query separators.
 */
package com.sh.chineseall.framework.core.http.httpclient;

public interface CharEncoding {

	String UTF_8="utf-8";
	String QUESTION_MARK="?";
	String PARAM_LINK_MARK="&";
}
