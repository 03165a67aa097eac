/*
 * Sends log text to standard output. append_ flushes at once so that partial lines show up before
 * any newline arrives.
 */
package splg.logoutput;

import java.io.IOException;

public class StdOutput implements Output {
	@Override
	public void append(String s) throws IOException {
		System.out.println(s);
	}	

	@Override
	public void append_(String s) throws IOException {
		System.out.print(s);
		System.out.flush();
	}	

	@Override
	public void close() throws Exception {}
}
