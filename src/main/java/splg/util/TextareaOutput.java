/*
 * Sends log lines to a Swing text area, queuing each update on the event dispatch thread so
 * callers on any thread can append.
 */
package splg.util;

import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import splg.logoutput.Output;

public class TextareaOutput implements Output {

	private JTextArea output = null;
	
	public TextareaOutput(JTextArea output) {
		this.output = output;
	}

	@Override
	public void append(String line) throws IOException {
		SwingUtilities.invokeLater(() -> {
			// Rewrites the whole text with the line plus CRLF appended; append_ adds the line
			// without a break.
			output.setText(output.getText() + line + "\r\n");
		});
	}

	@Override
	public void append_(String line) throws IOException {
		SwingUtilities.invokeLater(() -> {
			output.setText(output.getText() + line);
		});
	}

	/**
	 * Nothing to release here.
	 */
	@Override
	public void close() throws Exception {
	}

}
