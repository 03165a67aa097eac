/*
 * Reads CSV text one line at a time, hands each line to CSVLine.parse and collects the rows in
 * file order. File input defaults to UTF-8.
 */
package splg.util.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSV {

	public static List<List<String>> parse(File file) throws IOException {
		return parse(file, "UTF-8");
	}
	
	public static List<List<String>> parse(File file, String encoding) throws IOException {
		// The file stream is closed even when parsing throws.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), encoding)) {
			return parse(reader);
		}
	}

	public static List<List<String>> parse(Reader reader) throws IOException {
		List<List<String>> result = new ArrayList<>();
		// Closing the BufferedReader also closes the caller's reader, so it cannot be reused after
		// parsing.
		try (BufferedReader br = new BufferedReader(reader)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				result.add(CSVLine.parse(line));
			}
		}
		return result;
	}

}
