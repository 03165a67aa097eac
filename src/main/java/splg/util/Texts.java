package splg.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An object to store multilingual texts.
 * 
 *
 */
public class Texts {

	private String language = null;
	private Map<String, Map<String, String>> texts = new HashMap<>();

	/**
	 * Create new multilingual text content with the given language.
	 * 
	 * @param language the language to use (en, de, fr)
	 */
	private Texts(String language) {
		this.language = language;
	}

	/**
	 * Returns the text for the given key in current language, or the key itself if language was not found.
	 * 
	 * @param key the key
	 * @return the text in correct language or the key itself if text was not found for the key or language
	 */
	public String text(String key) {
		return text(key, key);
	}

	/**
	 * Returns the text for the given key in current language, or given defaultText if language was not found.
	 * 
	 * @param key         the key
	 * @param defaultText a default text to use if the language or key was not found
	 * @return the text in correct language or defaultText if text was not found for the key or language
	 */
	public String text(String key, String defaultText) {
		Map<String, String> languageTexts = texts.get(language);
		if (languageTexts == null) {
			return defaultText;
		}
		String text = languageTexts.get(key);
		if (text == null) {
			return defaultText;
		} else {
			return text;
		}
	}

	/**
	 * Load the text resources for the given language.
	 * 
	 * @param language the language to load (en, de, fr)
	 * @return a Texts object with all loaded resources
	 */
	public static Texts get(String language) {
		Texts t = new Texts(language);
		t.load("texts.txt");
		t.load("texts-tools.txt");
		return t;
	}

	/**
	 * Returns the language as defined in system property SPLG_GROUPER_LANGUAGE or the default Locale as a fallback.
	 * 
	 * @return the current Locale
	 */
	public static Locale getLocale() {
		String lang_overwrite = System.getProperty("SPLG_GROUPER_LANGUAGE");
		if (lang_overwrite != null) {
			return new Locale(lang_overwrite);
		} else {
			return Locale.getDefault();
		}
	}

	/**
	 * Load the text resources for language as defined in system property SPLG_GROUPER_LANGUAGE or in the default Locale.
	 * Languages other than de, fr and en fall back to de.
	 * 
	 * @return a Texts object with all loaded resources
	 */
	public static Texts get() {
		String lang = getLocale().getLanguage();
		if (!lang.equals("de") && !lang.equals("fr") && !lang.equals("en")) {
			lang = "de";
		}
		return get(lang);
	}

	private void load(String filename) {
		InputStream is = Texts.class.getResourceAsStream("/" + filename);
		if (is == null) {
			return;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			// Zeile einlesen
			String line = r.readLine();
			// So lange keine Null (wir am Ende des Inputs)
			while (line != null) {

				// Zeile trimmen
				String trimmed = line.trim();

				// Kein Kommentar und nicht leer?
				if (!trimmed.startsWith("#") && !trimmed.isEmpty()) {

					int istgleich = trimmed.indexOf("=");
					if (istgleich != -1) {
						String key = trimmed.substring(0, istgleich).trim();
						String value = trimmed.substring(istgleich + 1).trim();

						String param = key.split("\\.")[0];
						String lang = key.split("\\.")[1];

						if (!texts.containsKey(lang)) {
							texts.put(lang, new HashMap<>());
						}
						texts.get(lang).put(param, value);
					}
				}

				// neue Zeile einlesen
				line = r.readLine();
			}

		} catch (IOException e) {
		}
	}

}
