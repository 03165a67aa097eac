/*
 * Parses a dotted code such as "Alter.18.65" into a field name and a half-open integer range, then
 * tests the matching Falldaten field against it; unknown names and blank or non-numeric values
 * never match.
 */
package splg.grouper;

import splg.data.falldaten.Falldaten;

public class ADCode {
	private String code;
	private String name;
	private int min_value;
	private int max_value;
	
	public ADCode(String code) {
		this.code = code;
		String[] parts = code.split("\\.");
		this.name = parts[0];
		this.min_value = Integer.parseInt(parts[1]);
		// With only one number the range holds just that value: "Alter.5" gives 5 to 6, so only 5
		// matches.
		if (parts.length > 2)
			this.max_value = Integer.parseInt(parts[2]);
		else
			this.max_value = this.min_value + 1;

		// SSW are saved in tenths without .
		if (name.equals("SSW")) {
			// For example, "SSW.30.32" becomes 300 to 320, so a stored 315 matches.
			this.min_value *= 10;
			this.max_value *= 10;
		}
	}

	public String getCode() {
		return code;
	}

	public boolean matches(Falldaten caseData) {
		switch (name) {
		case "Alter":
			return valueInRange(caseData.agey);
			
		case "Tage":
			// Day ranges only count when the age in years parses to exactly 0.
			return valueInRange(caseData.aged) && isZero(caseData.agey);
			
		case "SSW":
			return valueInRange(caseData.ssw);
			
		case "GGW":
			return valueInRange(caseData.ggw);
			
		case "DMB":
			return valueInRange(caseData.dmb);
			
		case "Freiwilligkeit":
			return valueInRange(caseData.freiwilligkeit);
		}
		return false;
	}

	private boolean isZero(String value) {
		if (value == null)
			return false;
		if (value.isEmpty())
			return false;
		try {
			int i = Integer.parseInt(value);
			return i == 0;
		} catch (NumberFormatException ex) {
			return false;
		}
	}



	private boolean valueInRange(String value) {
		if (value == null)
			return false;
		if (value.isEmpty())
			return false;
		try {
			int i = Integer.parseInt(value);
			return min_value <= i && i < max_value;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
}
