/*
 * Collects output lines in memory: text passed to append_ waits in a buffer that the next append
 * puts in front of its line, so partial writes become one stored line.
 */
package splg.logoutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListOutput implements Output {
	private List<String> lines = new ArrayList<>();
	private String buffer = "";

	@Override
	public void append(String s) throws IOException {
		if (!buffer.isEmpty()) { s = buffer + s; buffer = ""; }
		lines.add(s);
	}	

	@Override
	public void append_(String s) throws IOException {
		buffer += s;
	}	

	@Override
	public void close() throws Exception {}
	
	public List<String> getOutput() {
		return lines;
	}

	public String getOutputAsString() {
		StringBuilder ret = new StringBuilder();
		// Each line ends with CRLF, the last one included.
		for (String l : lines) ret.append(l).append("\r\n");
		return ret.toString();
	}
	
	public void clear() {
		lines.clear();
		buffer = "";
	}
	
}
