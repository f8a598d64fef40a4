/*
 * Small null-tolerant string helpers: emptiness checks, joining values with a separator, and an
 * equality test that treats two nulls as equal.
 */
package norrolio.gameconsole.common;

import java.util.Arrays;
import java.util.Collection;

public class StringUtils {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(String text) {
		return !isNullOrEmpty(text);
	}

	/**
	 * The items' string values with the separator between them, e.g. [a, b] and "," give "a,b".
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			// The separator is added whenever something has already been written. So a first item
			// with an empty string is not followed by it: ["", "b"] with "," gives "b", not ",b".
			if (result.length() > 0) {
				result.append(separator);
			}
			// A null item is written as the text "null".
			result.append(String.valueOf(item));
		}
		return result.toString();
	}

	public static String join(Object[] items, String separator) {
		// Joins the array's elements through the collection overload.
		return join(Arrays.asList(items), separator);
	}

	/**
	 * True when both are null or they are equal.
	 */
	public static boolean nullOrEquals(Object first, Object second) {
		// Uses the first object's `equals`, so equality follows its class.
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Gives the same result as `nullOrEquals`.
	 */
	public static boolean isNullOrEquals(Object first, Object second) {
		return nullOrEquals(first, second);
	}
}
