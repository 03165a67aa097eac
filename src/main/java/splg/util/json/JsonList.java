/*
 * JSON array node holding its parsed elements in order and printing them as a bracketed,
 * comma-separated list.
 */
package splg.util.json;

import java.util.ArrayList;
import java.util.List;

public class JsonList extends JsonValue {

	public List<JsonValue> elements = new ArrayList<>();

	@Override
	public boolean isList() {
		return true;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (JsonValue element : elements) {
			// Length above 1 means an element already follows "[", so the separator goes before
			// every element except the first.
			if (b.length() > 1) b.append(", ");
			b.append(element);
		}
		b.append("]");
		return b.toString();
	}

}
