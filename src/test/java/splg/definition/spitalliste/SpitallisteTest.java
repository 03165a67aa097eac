package splg.definition.spitalliste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SplgDefinition;
import splg.grouper.Grouper;
import splg.grouper.GrouperStateCallbackDummy;
import splg.grouper.ListState;
import splg.license.GrouperLicense;
import splg.license.GrouperLicenseModule;
import splg.license.GrouperLicenseType;

class SpitallisteTest {

	private static final String HEADER = "KANTON;BURNR;PLZ;STANDORT;SPLG;GUELTIG_AB;GUELTIG_BIS\n";

	@TempDir
	Path tmp;

	private Spitalliste load(String lines) throws Exception {
		Path file = Files.writeString(tmp.resolve("spitalliste.csv"), HEADER + lines);
		return Spitalliste.load(List.of(file.toFile()), 2023);
	}

	@Test
	void listStatus() throws Exception {
		Spitalliste liste = load("ZH;100;8000;;HER1;;\nBE;200;3000;;HER1;;\n");

		assertEquals(ListState.LOCAL_LIST_EXISTS, liste.getStatus("100", "8000", "ZH"));
		assertEquals(ListState.FOREIGN_LIST_EXISTS, liste.getStatus("200", "3000", "ZH"));
		assertEquals(ListState.NO_LIST_EXISTS, liste.getStatus("100", "8001", "ZH"));
		assertEquals(ListState.NO_LIST_EXISTS, new Spitalliste().getStatus("100", "8000", "ZH"));
		assertEquals(List.of("100_8000", "200_3000"), liste.getStandorte());
	}

	@Test
	void mandatesWithValidityAndOtherCantons() throws Exception {
		Spitalliste liste = load("ZH;100;8000;;KAR1;20230101;20230630\nZH;100;8000;;BP;;\nBE;100;8000;;HER1;;\nBE;200;3000;;HER1;;\n");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

		assertTrue(liste.hasLA("100", "8000", "", "ZH", "KAR1"));
		assertTrue(liste.hasLA("100", "8000", "", "ZH", "KAR1", fmt.parse("20230630")));
		assertFalse(liste.hasLA("100", "8000", "", "ZH", "KAR1", fmt.parse("20230701")));
		assertTrue(liste.hasLA("100", "8000", "", "ZH", "BP", fmt.parse("20231231")));
		// on its own canton's list only that list counts
		assertFalse(liste.hasLA("100", "8000", "", "ZH", "HER1"));
		// a site only on other cantons' lists takes theirs
		assertTrue(liste.hasLA("200", "3000", "", "ZH", "HER1"));
		assertFalse(liste.hasLA("300", "8000", "", "ZH", "BP"));
	}

	@Test
	void standorte() throws Exception {
		Spitalliste liste = load("ZH;100;8000;01;HER1;;\nZH;100;8000;;BP;;\n");

		assertTrue(liste.hasLA("100", "8000", "01", "ZH", "HER1"));
		assertFalse(liste.hasLA("100", "8000", "02", "ZH", "HER1"));
		assertTrue(liste.hasLA("100", "8000", "", "ZH", "HER1"));   // the case names no site
		assertTrue(liste.hasLA("100", "8000", "02", "ZH", "BP"));   // the line names no site
		assertEquals(ListState.LOCAL_LIST_EXISTS, liste.getStatus("100", "8000", "02", "ZH"));
	}

	@Test
	void whitelistedSiteHoldsEveryMandate() throws Exception {
		Spitalliste liste = load("ZH;100;8000;;BP;;\n");
		File whitelist = Files.writeString(tmp.resolve("whitelist.csv"), "100;8000\n300;8000\n").toFile();
		liste.setWhitelist(whitelist);

		assertTrue(liste.hasLA("100", "8000", "", "ZH", "HER1"));
		assertFalse(liste.hasLA("300", "8000", "", "ZH", "HER1")); // not on a list
		assertFalse(load("ZH;100;8000;;BP;;\n").setWhitelist(null).hasLA("100", "8000", "", "ZH", "HER1"));
	}

	@Test
	void controllingFollowsTheMandate() throws Exception {
		SplgDefinition def = SplgDefinition.load(new File("splg_home/4_lib/Akut/2023.1/splg_2023.1.json"));
		GrouperLicense lic = new GrouperLicense("Test", 2023, GrouperLicenseType.Interne_Lizenz, GrouperLicenseModule.Grouper_Akutsomatik);
		Falldaten fall = SplgTextParser.parse("SPLG-INPUT\nbur=100;plz=8000;wkt=ZH;fallid=1;falltyp=A:3:1;agey=60\nICD I219\nCHOP 361011;3961\n");

		String with = "ZH;100;8000;;HER1;;\nZH;100;8000;;KAR1;;\n";
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, def, lic, load(with), "", new GrouperStateCallbackDummy())) {
			assertEquals(0, grouper.group(fall).getLactrl());
		}
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, def, lic, load("ZH;100;8000;;KAR1;;\n"), "", new GrouperStateCallbackDummy())) {
			assertEquals("HER1", grouper.group(fall).getSplg());
			assertEquals(30, grouper.group(fall).getLactrl());
			assertEquals("[361011, 3961]", grouper.group(fall).getLactrlCode());
		}
	}

}
