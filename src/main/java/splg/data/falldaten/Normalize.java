package splg.data.falldaten;

public class Normalize {

	/**
	 * Trims a number and drops the leading zeros of a whole number ("0042" gives "42", "000" gives "0").
	 * Anything else comes back trimmed and otherwise unchanged.
	 */
	public static String number(String value) {
		String trimmed = value.trim();
		if (!trimmed.matches("\\d+")) return trimmed;
		String stripped = trimmed.replaceFirst("^0+", "");
		return stripped.isEmpty() ? "0" : stripped;
	}

}
