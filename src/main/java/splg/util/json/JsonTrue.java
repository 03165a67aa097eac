/*
 * Represents the JSON literal true: answers isTrue and prints "true".
 */
package splg.util.json;

public class JsonTrue extends JsonValue {
	
	@Override
	public boolean isTrue() {
		return true;
	}
	
	@Override
	public String toString() {
		return "true";
	}

}
