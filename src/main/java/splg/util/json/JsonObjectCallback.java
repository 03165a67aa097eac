/*
 * Callback interface through which code is handed a JsonObject.
 */
package splg.util.json;

public interface JsonObjectCallback {

	public void jsonObject(JsonObject obj);
	
}
