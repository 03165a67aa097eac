/*
 * Unchecked exception carrying a message and an optional underlying cause.
 */
package splg.exception;

public class GrouperException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public GrouperException(String message) { super(message); }
	public GrouperException(String message, Throwable cause) { super(message, cause); }
}
