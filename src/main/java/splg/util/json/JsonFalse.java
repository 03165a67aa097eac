/*
 * Represents the JSON literal false: answers isFalse and prints "false".
 */
package splg.util.json;

public class JsonFalse extends JsonValue {

	@Override
	public boolean isFalse() {
		return true;
	}
	
	@Override
	public String toString() {
		return "false";
	}
	
}
