package cn.sh.chineseall.framework.core.util;

/**
 * Array checks used by the HTTP helpers.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isNotEmpty(byte[] array) {
		return array != null && array.length > 0;
	}
}
