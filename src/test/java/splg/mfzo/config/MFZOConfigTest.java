package splg.mfzo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import splg.util.json.JsonParser;

class MFZOConfigTest {

	@Test
	void ruleIsLookedUpInTheLatestRuleSetUpToTheYear() throws Exception {
		MFZOConfig config = MFZOConfig.fromJSON(new JsonParser(new StringReader(
				"{\"id\": \"mfzo-config\", \"operateure\": {}, \"rules\": {\"2020\": {\"KAR1\": []}}}")).parseObject());

		assertNotNull(config.getRule("KAR1", 2023));
		assertNull(config.getRule("HER1", 2023)); // no rule down to 2017, and no rule set for 2017
	}

	@Test
	void configIsReadBackAsWrittenWithAnyDateAndLocale() throws Exception {
		MFZOConfig config = MFZOConfig.fromJSON(new JsonParser(new StringReader("{\"id\": \"mfzo-config\", \"rules\": {}, \"operateure\": {\"7601000000002\": {"
				+ "\"qualifications\": {\"Herzchirurgie\": {\"year\": 2010, \"date\": \"2010-05-01\"}},"
				+ " \"splg\": {\"HER1\": {\"2023\": {\"pts\": 12.5, \"listed\": 1}}}}}}")).parseObject());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // decimal comma
		String json;
		try {
			json = config.toJSON();
		} finally {
			Locale.setDefault(locale);
		}

		MFZOInfos infos = MFZOConfig.fromJSON(new JsonParser(new StringReader(json)).parseObject())
				.getOperateur("7601000000002").splgs.get("HER1").infos.get(2023);
		assertEquals(12.5, infos.pts, json);
		assertTrue(infos.listed, json);
	}

}
