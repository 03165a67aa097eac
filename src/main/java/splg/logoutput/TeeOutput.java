/*
 * Passes every write and close on to two outputs, first a and then b. b may be null or replaced
 * through setB; while it is null, only a receives calls.
 */
package splg.logoutput;

import java.io.IOException;

public class TeeOutput implements Output {
	private Output a;
	private Output b;
	
	public TeeOutput(Output a, Output b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * Passing null detaches the second output without closing it.
	 */
	public void setB(Output b) {
		this.b = b;
	}

	@Override
	public void append(String s) throws IOException {
		a.append(s);
		if (b != null) b.append(s);
	}

	@Override
	public void append_(String s) throws IOException {
		a.append_(s);
		if (b != null) b.append_(s);
	}

	@Override
	public void close() throws Exception {
		a.close();
		if (b != null) b.close();
	}
}
