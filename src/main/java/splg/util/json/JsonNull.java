/*
 * JSON null literal: isNull answers true, and it prints as null.
 */
package splg.util.json;

public class JsonNull extends JsonValue {

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public String toString() {
		return "null";
	}

}
