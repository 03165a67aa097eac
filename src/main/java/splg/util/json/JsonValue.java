/*
 * Base of the JSON node types: every isX answers false unless a subclass overrides it, and each
 * asX is a plain cast that throws ClassCastException on a different node type.
 */
package splg.util.json;

public abstract class JsonValue {

	public boolean isObject() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isNull() {
		return false;
	}

	public boolean isTrue() {
		return false;
	}

	public boolean isFalse() {
		return false;
	}

	public JsonObject asObject() {
		return (JsonObject) this;
	}

	public JsonList asList() {
		return (JsonList) this;
	}

	public JsonString asString() {
		return (JsonString) this;
	}

	public JsonNumber asNumber() {
		return (JsonNumber) this;
	}

}
