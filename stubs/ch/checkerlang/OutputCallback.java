package ch.checkerlang;

/**
 * Stand-in for the OutputCallback of the maker's CheckerLang library, which is not used here:
 * only the member that splg.logoutput.Output and its callers use.
 */
public interface OutputCallback {

	void close() throws Exception;

}
