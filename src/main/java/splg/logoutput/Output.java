/*
 * Contract for log sinks: append writes a complete line and append_ writes text with no line
 * break.
 */
package splg.logoutput;

import ch.checkerlang.OutputCallback;

import java.io.IOException;

public interface Output extends OutputCallback {
	void append(String s) throws IOException;
	void append_(String s) throws IOException;
}
