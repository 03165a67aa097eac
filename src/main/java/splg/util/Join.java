/*
 * Joins values with a separator, writing null values as empty slots between separators.
 */
package splg.util;

public class Join {

	public static String values(String sep, Object... values) {
		StringBuilder b = new StringBuilder();
		for (Object val : values) {
			if (val != null) {
				b.append(val.toString());
			}
			b.append(sep);
		}
		// Each value added a trailing separator, so the last one is cut off; e.g. comma("a", null)
		// gives "a,".
		if (b.length() > 0) {
			b.setLength(b.length() - sep.length());
		}
		return b.toString();
	}

	public static String semicolon(Object... values) {
		return values(";", values);
	}

	public static String colon(Object... values) {
		return values(":", values);
	}
	
	public static String comma(Object... values) {
		return values(",", values);
	}
	
	
}
