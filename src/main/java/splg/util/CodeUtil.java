/*
 * Classifies a code as CHOP or ICD from its first character and whether it holds a dot, and
 * converts each kind between a short undotted form and a long dotted form, the long CHOP form also
 * starting with Z. Long forms come from the private helpers inserting dots; short forms strip
 * them.
 */
package splg.util;

public class CodeUtil {

	public static boolean isCHOP(String c) {
		// undotted codes are CHOP if they start with a digit, dotted codes if they start with 'Z'
		if (c.indexOf('.') == -1) {
			// The code must be non-empty, as charAt(0) is read.
			return Character.isDigit(c.charAt(0));
		} else {
			return c.charAt(0) == 'Z';
		}
	}

	public static boolean isICD(String c) {
		return !isCHOP(c);
	}
	
	public static String getLongCHOP(String c) {
		if (c.startsWith("Z")) {
			return c;
		} else {
			return "Z" + dottedCHOP(c);
		}
	}
	
	public static String getShortCHOP(String c) {
		if (!c.startsWith("Z")) {
			return c;
		} else {
			return c.substring(1).replace(".", "");
		}
	}
	
	
	
	public static String getLongICD(String c) {
		if (c.indexOf('.') != -1) {
			return c;
		} else {
			return dottedICD(c);
		}
	}
	
	public static String getShortICD(String c) {
		if (c.indexOf('.') == -1) {
			return c;
		} else {
			return c.replace(".", "");
		}
	}
	

	// 7777 -> 77.77
	private static String dottedCHOP(String v) {
		StringBuilder n = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			n.append(v.charAt(i));
			// Dots follow the second and fourth characters but never end the string, so "777777"
			// gives "77.77.77" and "77" stays "77".
			if ((i == 1 || i == 3) && i < v.length() - 1) {
				n.append('.');
			}
		}
		return n.toString();
	}
	
	private static String dottedICD(String v) {
		StringBuilder n = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			n.append(v.charAt(i));
			// One dot follows the third character when more follow: "A001" gives "A00.1", while
			// "A00" stays unchanged.
			if (i == 2 && i < v.length() - 1) {
				n.append('.');
			}
		}
		return n.toString();
	}

}
