/*
 * Recursive-descent JSON reader over a Reader with one character of lookahead held in next:
 * peekRaw fills it, read consumes it and advances the line and column used in error messages.
 * parseObject and parseList build complete trees, while parse walks the top-level object and hands
 * each object in the list under listid to a callback as soon as it is read. All methods share the
 * reader and position, so one instance reads one document front to back. Numbers always become
 * doubles.
 */
package splg.util.json;

import java.io.IOException;
import java.io.Reader;

public class JsonParser {

	private Reader in;
	/**
	 * -2 must differ from -1, which Reader.read returns at end of input.
	 */
	private int next = -2; // -2: noch nicht gelesen, -1: Ende der Eingabe
	private int line = 1;
	private int column = 0;
	private String listid;

	public JsonParser(Reader in) {
		this.in = in;
	}

	/**
	 * Objekte der Liste unter diesem Schlüssel werden mit {@link #parse(JsonObjectCallback)} einzeln weitergereicht.
	 */
	public JsonParser withListid(String id) {
		this.listid = id;
		return this;
	}

	public JsonObject parseObject() throws IOException {
		expect('{');
		JsonObject obj = new JsonObject();
		// An empty object closes here; otherwise the loop requires a key, so a trailing comma
		// fails in parseString.
		if (skip('}')) return obj;
		do {
			String key = parseString().value;
			expect(':');
			obj.entries.put(key, parseValue());
		} while (skip(','));
		expect('}');
		return obj;
	}

	public JsonList parseList() throws IOException {
		expect('[');
		JsonList list = new JsonList();
		if (skip(']')) return list;
		do {
			list.elements.add(parseValue());
		} while (skip(','));
		expect(']');
		return list;
	}

	/**
	 * Liest das Objekt der obersten Ebene und reicht jedes Objekt der Liste unter dem Schlüssel listid
	 * gleich nach dem Lesen an cb weiter, ohne die Liste aufzubauen. Andere Schlüssel werden überlesen.
	 */
	public void parse(JsonObjectCallback cb) throws IOException {
		expect('{');
		if (skip('}')) return;
		do {
			String key = parseString().value;
			expect(':');
			// With no listid set, equals(null) is false and every key is parsed and discarded.
			if (key.equals(listid)) {
				expect('[');
				if (!skip(']')) {
					do {
						JsonValue value = parseValue();
						// List elements that are not objects are parsed and dropped.
						if (value.isObject()) cb.jsonObject(value.asObject());
					} while (skip(','));
					expect(']');
				}
			} else {
				parseValue();
			}
		} while (skip(','));
		expect('}');
	}

	private JsonValue parseValue() throws IOException {
		int c = peek();
		switch (c) {
		case '{': return parseObject();
		case '[': return parseList();
		case '"': return parseString();
		case 't': word("true"); return new JsonTrue();
		case 'f': word("false"); return new JsonFalse();
		case 'n': word("null"); return new JsonNull();
		default:
			// A value starting with '+' or '.' falls through to the error.
			if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
			throw error("a value");
		}
	}

	private JsonString parseString() throws IOException {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			int c = read();
			// Raw control characters and end of input inside a string are rejected.
			if (c == -1 || c < 0x20) throw error("a closing quote");
			if (c == '"') return new JsonString(b.toString());
			if (c != '\\') {
				b.append((char) c);
				continue;
			}
			c = read();
			switch (c) {
			case '"': b.append('"'); break;
			case '\\': b.append('\\'); break;
			case '/': b.append('/'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'u':
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int digit = Character.digit(read(), 16);
					if (digit < 0) throw error("four hex digits after \\u");
					code = code * 16 + digit;
				}
				// Each escape yields one UTF-16 unit, so a surrogate pair written as two escapes
				// is appended as two chars.
				b.append((char) code);
				break;
			default:
				throw error("an escape character");
			}
		}
	}

	private JsonNumber parseNumber() throws IOException {
		StringBuilder b = new StringBuilder();
		// peekRaw rather than peek, so whitespace ends the number; "- 1" fails with "a digit".
		if (peekRaw() == '-') b.append((char) read());
		if (!digits(b)) throw error("a digit");
		if (peekRaw() == '.') {
			b.append((char) read());
			if (!digits(b)) throw error("a digit after the decimal point");
		}
		if (peekRaw() == 'e' || peekRaw() == 'E') {
			b.append((char) read());
			if (peekRaw() == '+' || peekRaw() == '-') b.append((char) read());
			if (!digits(b)) throw error("a digit in the exponent");
		}
		// The text is validated piece by piece first, so "-1.5e3" reaches parseDouble intact and
		// gives -1500.0.
		return new JsonNumber(Double.parseDouble(b.toString()));
	}

	private boolean digits(StringBuilder b) throws IOException {
		boolean any = false;
		while (peekRaw() >= '0' && peekRaw() <= '9') {
			b.append((char) read());
			any = true;
		}
		return any;
	}

	private void word(String word) throws IOException {
		for (char c : word.toCharArray()) {
			if (read() != c) throw error("'" + word + "'");
		}
	}

	private void expect(char c) throws IOException {
		if (peek() != c) throw error("'" + c + "'");
		read();
	}

	private boolean skip(char c) throws IOException {
		if (peek() != c) return false;
		read();
		return true;
	}

	// nächstes Zeichen nach Leerraum
	private int peek() throws IOException {
		while (peekRaw() == ' ' || peekRaw() == '\t' || peekRaw() == '\n' || peekRaw() == '\r') read();
		return peekRaw();
	}

	private int peekRaw() throws IOException {
		if (next == -2) next = in.read();
		return next;
	}

	private int read() throws IOException {
		int c = peekRaw();
		next = -2;
		if (c == '\n') {
			line++;
			column = 0;
		} else {
			column++;
		}
		return c;
	}

	private IOException error(String expected) throws IOException {
		int c = peekRaw();
		String found = c == -1 ? "end of input" : "'" + (char) c + "'";
		return new IOException("JSON: expected " + expected + " at line " + line + ", column " + (column + 1) + ", found " + found);
	}

}
