/*
 * Discards all output: both append variants and close do nothing, so nothing written through it is
 * kept.
 */
package splg.logoutput;

import java.io.IOException;

public class DevNullOutput implements Output {
	@Override
	public void append(String s) throws IOException {}	

	@Override
	public void append_(String s) throws IOException {}	

	@Override
	public void close() throws Exception {}
	
}
