/*
 * Splits one CSV line into fields with a two-state scanner: separators end a field only outside
 * double quotes, and inside quotes a doubled quote adds one literal quote.
 */
package splg.util.csv;

import java.util.ArrayList;
import java.util.List;

public class CSVLine {
	
	public static List<String> parse(String line) {
		return parse(line, ',');
	}
	
	public static List<String> parse(final String line, char separator) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int state = 0; // 0=normal, 1=double quoted
		for (int pos = 0; pos < line.length(); pos++) {
			char c = line.charAt(pos);
			if ((c == separator) && (state == 0)) { 
				tokens.add(current.toString());
				current = new StringBuilder();
			} else if ((c == '\"') && (state == 0)) {
				// An opening quote drops whitespace gathered before it in the field.
				current = new StringBuilder(current.toString().trim());
				state = 1;
			} else if ((state == 0) || ((state != 0) && (c != '\"'))) {
				current.append(c);
			} else if ((state != 0) && (c == '\"')) {
				if ((pos + 1 < line.length()) && (line.charAt(pos + 1) == '\"')) {
					current.append(c); // "" stands for one quote
					pos++;
				} else {
					state = 0;
				}
			}
		}
		// The last field is added after the loop, so an empty line gives one empty field and "a,"
		// gives two.
		tokens.add(current.toString());
		return tokens;
	}

}
