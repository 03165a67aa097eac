package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.Falldaten;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.DevNullOutput;

class FalldatenReaderTest {

	private static final String URL = "jdbc:h2:mem:splg;DB_CLOSE_DELAY=-1";
	private static final String SELECT = "SELECT fall_pk, jahr, skt, burnr, plz, standort, fallid, wkt, sfall, behart, tarif, satzart, daten FROM faelle";

	@TempDir
	Path tmp;

	private List<Falldaten> read(File file) {
		List<Falldaten> faelle = new ArrayList<>();
		new FalldatenReader(file, FileFormat.detect(file), Bereich.Akutsomatik, new DevNullOutput(), faelle::add);
		return faelle;
	}

	@Test
	void readsCasesFromADatabase() throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE faelle (nr INT, fall_pk VARCHAR, jahr VARCHAR, skt VARCHAR, burnr VARCHAR, plz VARCHAR, standort VARCHAR,"
					+ " fallid VARCHAR, wkt VARCHAR, sfall VARCHAR, behart VARCHAR, tarif VARCHAR, satzart VARCHAR, daten VARCHAR)");
			String fall = "'ZH', '10000001', '8091', '', 'F%s', 'ZH', 'A', '3', '1'";
			st.execute("INSERT INTO faelle VALUES"
					+ " (1, '1', '2023', " + String.format(fall, 1) + ", '0', '20230101;67;20230101;;;;;;;;;;;;;F24A;1.2;05;3;0;;;;;;;;20230110;'),"
					+ " (2, '1', '2023', " + String.format(fall, 1) + ", '1', '0;I219;'),"
					+ " (3, '1', '2023', " + String.format(fall, 1) + ", '2', '0;361011;;0;20230105'),"
					+ " (4, '1', '2023', " + String.format(fall, 1) + ", '3', ';7601000000001;1;1;0'),"
					+ " (5, '2', '2023', " + String.format(fall, 2) + ", '0', '20230327;0;20230325;;;;;;;;;;;;;I20A;0.8;05;0;0;;;;;;;;20230410;'),"
					+ " (6, '2', '2023', " + String.format(fall, 2) + ", '1', '0;I200;')");
		}

		File query = Files.writeString(tmp.resolve("query.sql"), "-- SPLG-SQL\n-- " + URL + "\n" + SELECT + " ORDER BY nr\n").toFile();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich")); // the infant's two days span the change to summer time
		List<Falldaten> faelle;
		try {
			faelle = read(query);
		} finally {
			TimeZone.setDefault(zone);
		}

		assertEquals(2, faelle.size());
		Falldaten f1 = faelle.get(0);
		assertEquals("F1", f1.fallid);
		assertEquals("USZ", f1.skz);
		assertEquals("67", f1.agey);
		assertEquals("20230110", f1.austritt);
		assertEquals("F24A", f1.drg);
		assertEquals("I219", f1.diagnosen.get(0).code);
		assertEquals("361011", f1.behandlungen.get(0).code);
		assertEquals("7601000000001", f1.behandlungen.get(0).operateure.get(0).gln);
		assertEquals("I200", faelle.get(1).diagnosen.get(0).code);
		assertEquals("I20A", faelle.get(1).drg); // the last case gets its DRG too
		assertEquals("2", faelle.get(1).aged);

		// the template is looked up from the folder the program runs in
		File templates = new File("12_SQL_Templates");
		File template = new File(templates, "template-test.sql");
		templates.mkdirs();
		try {
			Files.writeString(template.toPath(), "-- SPLG-SQL\n-- " + URL + "\n" + SELECT + " {WHERE-CLAUSE} ORDER BY nr\n");
			File input = Files.writeString(tmp.resolve("template.sql"), "-- SPLG-SQL-TEMPLATE test\nWHERE fall_pk = '2'\n").toFile();

			List<Falldaten> selected = read(input);
			assertEquals(1, selected.size());
			assertEquals("F2", selected.get(0).fallid);
		} finally {
			template.delete();
			templates.delete();
		}
	}

	@Test
	void readsSplgTextWithByteOrderMarkEmptyFieldSpacesAndSurgeonWithoutRole() throws Exception {
		byte[] text = "SPLG-INPUT\nbur=10000001; plz=8091;standort=;fallid =E1;agey=67\nICD I219\nCHOP 361011[[7601000000002]]\n".getBytes(StandardCharsets.UTF_8);
		File file = tmp.resolve("bom.txt").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			out.write(text);
		}
		List<Falldaten> faelle = read(file);

		assertEquals(1, faelle.size());
		assertEquals("10000001", faelle.get(0).burnr);
		assertEquals("361011", faelle.get(0).behandlungen.get(0).code);
		assertEquals("8091", faelle.get(0).plz);
		assertEquals("E1", faelle.get(0).fallid);
		assertEquals("7601000000002", faelle.get(0).behandlungen.get(0).operateure.get(0).gln);
	}

}
