package cn.sh.chineseall.framework.core.util;

/**
 * String checks used by the HTTP helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** null, empty and whitespace-only strings are blank */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
