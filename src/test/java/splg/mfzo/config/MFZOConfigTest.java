package splg.mfzo.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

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

}
