package splg.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.falldaten.renderer.SplgJsonRenderer;
import splg.definition.splgdefinition.Code;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;

class JsonParserTest {

	@Test
	void definitionKeepsItsRulesThroughJson() throws Exception {
		SplgDefinition def = SplgDefinition.load(new java.io.File("splg_home/4_lib/Akut/2023.1/splg_2023.1.json"));
		SplgDefinition copy = SplgDefinition.fromJSON(new JsonParser(new StringReader(def.toJSON())).parseObject());

		assertEquals(def.toJSON(), copy.toJSON());
		SPLG her1 = copy.getSPLG("HER1");
		assertEquals(10, her1.priority);
		assertEquals(1, her1.mfz_operateur);
		assertTrue(her1.getRule("R1").getGroup("G1").mustGroup);
		assertTrue(her1.getRule("R1").getGroup("G3").stop);
		Code alter = copy.getSPLG("GER").getRule("R1").getGroup("G1").codes.get("Alter.75.200");
		assertEquals(75, alter.min_value);
		assertEquals(200, alter.max_value);
		assertTrue(copy.getSPLG("GER").quer);
	}

	@Test
	void casesComeBackFromSplgJson() throws Exception {
		Falldaten a = new Falldaten();
		a.burnr = "10000001";
		a.plz = "8091";
		a.fallid = "A \"1\"";
		a.statistikfall = "A";
		a.behandlungsart = "3";
		a.tarifsystem = "1";
		a.agey = "67";
		a.ggw = "3200";
		a.austritt = "20230110";
		FalldatenDiagnose d = new FalldatenDiagnose();
		d.code = "I219";
		d.seitigkeit = "1";
		d.zusatz = "Z515";
		a.diagnosen.add(d);
		FalldatenBehandlung b = new FalldatenBehandlung();
		b.code = "361011";
		b.ambExt = "0";
		b.beginn = "20230105";
		FalldatenOperateur o = new FalldatenOperateur();
		o.gln = "7601000000001";
		o.funktion = "1";
		o.zulassung = "1";
		b.operateure = new ArrayList<>(List.of(o));
		a.behandlungen.add(b);
		Falldaten c = new Falldaten();
		c.burnr = "10000002";
		c.fallid = "C\\2";
		c.wohnkanton = "ZH";

		SplgJsonRenderer renderer = new SplgJsonRenderer();
		List<String> lines = new ArrayList<>(renderer.render(a, true, false));
		lines.add(",");
		lines.addAll(renderer.render(c, false, true));
		// other keys than the list are read and skipped
		String json = String.join("\n", lines).replace("{\"splg-json\": [", "{\"meta\": {\"x\": [1, 2.5e3, null]}, \"splg-json\": [");

		List<Falldaten> read = new ArrayList<>();
		SplgJsonParser.parseAll(new StringReader(json), read::add);

		assertEquals(2, read.size());
		assertEquals(renderer.render(a), renderer.render(read.get(0)));
		assertEquals(renderer.render(c), renderer.render(read.get(1)));
	}

	@Test
	void valuesAndEscapes() throws Exception {
		JsonObject obj = new JsonParser(new StringReader(
				" {\"s\": \"q\\\"b\\\\s\\/b\\bf\\fn\\nr\\rt\\t\\u00e4\", \"n\": -1.5E2, \"i\": 42, \"l\": [true, false, null, {}]} ")).parseObject();

		assertEquals("q\"b\\s/b\bf\fn\nr\rt\t\u00e4", obj.getString("s"));
		assertEquals(-150.0, obj.getNumber("n", 0), 0.0);
		assertEquals("42", obj.entries.get("i").toString());
		assertEquals("[true, false, null, {}]", obj.entries.get("l").toString());
		assertEquals(obj.toString(), new JsonParser(new StringReader(obj.toString())).parseObject().toString());
	}

	@Test
	void malformedInputIsRefused() {
		for (String bad : new String[] { "", "{", "{\"a\" 1}", "{\"a\": tru}", "{\"a\": 1,}", "{\"a\": \"x}", "{\"a\": \"\\x\"}",
				"{\"a\": 1.}", "{\"a\": -}", "{\"a\": [1 2]}", "[1]" }) {
			IOException e = assertThrows(IOException.class, () -> new JsonParser(new StringReader(bad)).parseObject(), bad);
			assertTrue(e.getMessage().contains("expected"), e.getMessage());
		}
		assertThrows(IOException.class, () -> new JsonParser(new StringReader("{\"a\": 1}")).parseList());
	}

}
