package splg.data.fileformat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFormatTest {

	@TempDir
	Path tmp;

	@Test
	void detectsEachFormat() throws Exception {
		Map<String, FileFormat> expected = new TreeMap<>();
		expected.put("splg_text.txt", FileFormat.SPLG_TEXT);
		expected.put("splg_xml.xml", FileFormat.SPLG_XML);
		expected.put("splg_json.json", FileFormat.SPLG_JSON);
		expected.put("bfs_ms.txt", FileFormat.MS_BFS);
		expected.put("prisma_23F.txt", FileFormat.PRISMA);
		expected.put("swissdrg.csv", FileFormat.SWISS_DRG);
		expected.put("swissdrg_legacy.csv", FileFormat.SWISS_DRG_LEGACY);
		expected.put("operateure.txt", FileFormat.OPERATEURE);
		expected.put("sdep_zh.txt", FileFormat.SDEP_ZH);
		Map<String, FileFormat> detected = new TreeMap<>();
		for (String name : expected.keySet()) {
			detected.put(name, FileFormat.detect(new File("splg_home/1_input", name)));
		}
		assertEquals(expected, detected);

		assertEquals(FileFormat.SQL_QUERY, FileFormat.detect(write("q.sql", "-- SPLG-SQL\n-- jdbc:h2:mem:x\nSELECT 1\n")));
		assertEquals(FileFormat.SQL_TEMPLATE, FileFormat.detect(write("t.sql", "-- SPLG-SQL-TEMPLATE zh\nWHERE 1 = 1\n")));
		assertEquals(FileFormat.SPLG_JSON, FileFormat.detect(write("j.json", "{\n  \"splg-json\": [\n")));
		assertEquals(FileFormat.SPLG_TEXT, FileFormat.detect("SPLG-INPUT"));
	}

	@Test
	void unknownFormats() throws Exception {
		assertEquals(FileFormat.UNKNOWN, FileFormat.detect(write("empty.txt", "")));
		assertEquals(FileFormat.UNKNOWN, FileFormat.detect(write("notes.txt", "some notes;not cases\n")));
		assertEquals(FileFormat.UNKNOWN, FileFormat.detect(write("other.json", "{\"id\": \"splg-catalog\"}")));
		assertEquals(FileFormat.UNKNOWN, FileFormat.detect(tmp.resolve("missing.txt").toFile()));
	}

	private File write(String name, String content) throws Exception {
		return Files.writeString(tmp.resolve(name), content).toFile();
	}

}
