/*
 * Writes log text to a file that is opened on the first append, creating missing parent
 * directories and replacing any existing content. append ends the text with a line separator and
 * append_ does not; close only closes a writer that was opened.
 */
package splg.logoutput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileOutput implements Output {
	private File file;
	private String encoding;
	private PrintWriter out;
	
	public FileOutput(File file, String encoding) {
		this.file = file;
		this.encoding = encoding;
		// The writer stays null until the first append, so an output that is never written to
		// never creates or truncates its file.
		this.out = null;
	}

	@Override
	public void append(String s) throws IOException {
		if (out == null) {
			if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		}
		out.println(s);
	}	

	@Override
	public void append_(String s) throws IOException {
		if (out == null) {
			if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		}
		out.print(s);
	}	

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
	}
	
}
