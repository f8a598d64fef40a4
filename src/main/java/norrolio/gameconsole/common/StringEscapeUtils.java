package norrolio.gameconsole.common;

public class StringEscapeUtils {

	/**
	 * The text as a Java string literal would write it: quotes, backslashes and control characters
	 * escaped, characters beyond ASCII as \\uXXXX. Null stays null.
	 */
	public static String escapeJava(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"': result.append("\\\""); break;
			case '\\': result.append("\\\\"); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '\t': result.append("\\t"); break;
			case '\b': result.append("\\b"); break;
			case '\f': result.append("\\f"); break;
			default:
				if (c < 0x20 || c > 0x7e) {
					result.append(String.format("\\u%04X", (int) c));
				} else {
					result.append(c);
				}
			}
		}
		return result.toString();
	}
}
