package splg.util.json;

public class JsonNumber extends JsonValue {

	public double value;

	public JsonNumber(double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Ganze Zahlen ohne Nachkommastellen
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

}
