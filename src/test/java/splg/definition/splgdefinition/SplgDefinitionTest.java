package splg.definition.splgdefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import splg.definition.splgcatalog.CatalogType;
import splg.util.json.JsonParser;

class SplgDefinitionTest {

	@Test
	void allCodesMapHoldsTheCodesOfEachCategoryOnce() throws Exception {
		SplgDefinition definition = SplgDefinition.load(new File("splg_home/4_lib/Akut/2023.1/splg_2023.1.json"));
		SPLG y = SPLG.fromJSON(new JsonParser(new StringReader("{\"name\": \"YKAR1\", \"rules\": [{\"name\": \"R1\", \"groups\": "
				+ "[{\"name\": \"G1\", \"codes\": [{\"catalog\": \"ICD\", \"name\": \"I251\"}]}]}]}")).parseObject(), null);
		definition.splgs.put(y.name, y);

		assertEquals(1, definition.getAllCodesMap(CatalogType.ICD).get("I251").size());
	}

}
