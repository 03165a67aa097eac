package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.TestHome;

class SPLGBatchGrouperTest {

	@TempDir
	Path tmp;

	@AfterEach
	void clearHome() {
		System.clearProperty("SPLG_HOME");
	}

	private Path run(boolean licensed, String... args) throws Exception {
		Path home = TestHome.copy(tmp, licensed);
		System.setProperty("SPLG_HOME", home.toString());
		new SPLGBatchGrouper(args).run();
		return home.resolve("2_output");
	}

	// FALLID -> "SPLG;LACTRL;QUER" from 1_SPLG.txt
	private Map<String, String> results(Path out) throws Exception {
		Map<String, String> results = new TreeMap<>();
		List<String> lines = Files.readAllLines(out.resolve("1_SPLG.txt"), StandardCharsets.ISO_8859_1);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(";", -1);
			results.put(f[3], f[5] + ";" + f[6] + ";" + f[13]);
		}
		return results;
	}

	@Test
	void groupsEverySampleCase() throws Exception {
		Path out = run(true, "--en");

		Map<String, String> expected = new TreeMap<>();
		// HER1: bypass with extracorporeal circulation; KAR1: infarction as main diagnosis; GER: age 75 and older
		expected.put("T1", "HER1;0;[]");
		expected.put("T2", "KAR1;0;[GER]");
		expected.put("T3", "HER1;30;[]");   // Kantonsspital Winterthur has no mandate for HER1
		expected.put("X1", "KAR1;0;[]");    // palliative care stops HER1
		expected.put("X2", "BP;0;[]");
		expected.put("J1", "HER1;0;[]");
		expected.put("J2", "KAR1;0;[GER]");
		expected.put("P1", "HER1;0;[]");
		expected.put("P2", "BP;0;[]");
		expected.put("M1", "KAR1;0;[]");
		expected.put("M2", "HER1;30;[]");
		expected.put("S1", "KAR1;99;[GER]"); // SwissDRG cases name no site
		expected.put("S2", "HER1;99;[]");
		expected.put("L1", "HER1;99;[]");
		expected.put("L2", "BP;99;[]");
		assertEquals(expected, results(out));

		for (String file : new String[] { "2_SPLG_Klinik.csv", "3_MFZ_Klinik.csv", "4_MFZ_Operateur.csv", "5_GAF.csv" }) {
			assertTrue(Files.exists(out.resolve(file)), file);
		}
		// surgeons from the data, the OPERATEURE and the SDEP ZH addition
		String mfzo = Files.readString(out.resolve("4_MFZ_Operateur.csv"), StandardCharsets.ISO_8859_1);
		assertTrue(mfzo.contains("'7601000000002;1.0") && mfzo.contains("'7601000000004;1.0"), mfzo);
	}

	@Test
	void surgeonsWithUnknownTreatmentsAreSkipped() throws Exception {
		Files.createDirectories(tmp.resolve("1_input"));
		Files.writeString(tmp.resolve("1_input/operateure_2.txt"), "SPLG-OPERATEURE\n"
				+ "ZO|10000001|J1|7601000000005|1|1|9\n" // J1 has two treatments
				+ "ZO|10000002|T3|7601000000006|1|1|Z99.99.99\n" // T3 has no such treatment
				+ "J1;10000001;;7601000000007;1\n"); // no treatment named
		Path out = run(true, "--en");

		assertEquals("HER1;0;[]", results(out).get("J1"));
		String mfzo = Files.readString(out.resolve("4_MFZ_Operateur.csv"), StandardCharsets.ISO_8859_1);
		assertTrue(mfzo.contains("'7601000000002;1.0") && mfzo.contains("'7601000000004;1.0"), mfzo);
	}

	@Test
	void settingsLineWithoutValueAndOutputFolderBelowTheHome() throws Exception {
		Path home = TestHome.copy(tmp, true);
		Files.writeString(home.resolve("SPLG_settings.ini"), "DEFVERSION=2023.1\nSPLG\nDIR-OUT=results/run1\n");
		System.setProperty("SPLG_HOME", home.toString());
		new SPLGBatchGrouper().run();

		assertTrue(Files.exists(home.resolve("results/run1/1_SPLG.txt")));
	}

	@Test
	void crossGroupWithoutMandateNamesItsAgeInDaysAndVoluntarinessCodes() throws Exception {
		Path home = TestHome.copy(tmp, true);
		Path def = home.resolve("4_lib/Akut/2023.1/splg_2023.1.json");
		Files.writeString(def, Files.readString(def).replace("{\"catalog\": \"AD\", \"name\": \"Alter.75.200\"}",
				"{\"catalog\": \"AD\", \"name\": \"Tage.1.30\"}, {\"catalog\": \"AD\", \"name\": \"Freiwilligkeit.1.2\"}"));
		Path input = Files.writeString(tmp.resolve("quer.txt"), "SPLG-INPUT\n" // Kantonsspital Winterthur has no mandate for GER
				+ "bur=10000002;plz=8401;wkt=ZH;fallid=Q1;falltyp=A:3:1;agey=0;aged=10\nICD I219\nCHOP\n"
				+ "bur=10000002;plz=8401;wkt=ZH;fallid=Q2;falltyp=A:3:1;agey=50;freiwilligkeit=1\nICD I219\nCHOP\n");
		System.setProperty("SPLG_HOME", home.toString());
		new SPLGBatchGrouper("--infile", input.toString()).run();

		List<String> lines = Files.readAllLines(home.resolve("2_output/1_SPLG.txt"), StandardCharsets.ISO_8859_1);
		assertEquals("Q1;A:3:1;KAR1;31;[Tage.1.30]", lines.get(1).substring(lines.get(1).indexOf("Q1"), lines.get(1).indexOf("];") + 1));
		assertEquals("Q2;A:3:1;KAR1;31;[Freiwilligkeit.1.2]", lines.get(2).substring(lines.get(2).indexOf("Q2"), lines.get(2).indexOf("];") + 1));
	}

	@Test
	void resultFilesThatCannotBeWrittenAreReported() throws Exception {
		Path home = TestHome.copy(tmp, true);
		Files.createDirectories(home.resolve("2_output/1_SPLG.txt")); // folders where the files belong
		Files.createDirectories(home.resolve("2_output/2_SPLG_Klinik.csv"));
		System.setProperty("SPLG_HOME", home.toString());

		assertThrows(UncheckedIOException.class, () -> new SPLGBatchGrouper("--en").run());
		assertTrue(Files.readString(home.resolve("2_output/6_log.txt"), StandardCharsets.ISO_8859_1).contains("Error in case 10000001_T1"));
	}

	@Test
	void withoutLicenceNothingIsGrouped() throws Exception {
		Path out = run(false, "--en");

		assertTrue(Files.readString(out.resolve("6_log.txt"), StandardCharsets.ISO_8859_1).contains("No valid licence found"));
		assertFalse(Files.exists(out.resolve("1_SPLG.txt")));
	}

	@Test
	void infileGroupsOnlyThatFile() throws Exception {
		Path out = run(true, "--infile", tmp.resolve("1_input/swissdrg.csv").toString());

		assertEquals(List.of("S1", "S2"), List.copyOf(results(out).keySet()));
	}

}
