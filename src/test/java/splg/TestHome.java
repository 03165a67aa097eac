package splg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import splg.license.GrouperLicense;
import splg.license.GrouperLicenseModule;
import splg.license.GrouperLicenseType;

/**
 * A copy of the sample home folder in a temporary folder, with a licence that the test makes for itself.
 */
public class TestHome {

	public static final Path HOME = Path.of("splg_home");

	public static Path copy(Path target, boolean licensed) throws IOException {
		try (Stream<Path> files = Files.walk(HOME)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (p.toString().contains("2_output")) continue; // results of an earlier run
				Path to = target.resolve(HOME.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		if (licensed) {
			GrouperLicense license = new GrouperLicense("Test", 2023, GrouperLicenseType.Interne_Lizenz,
					GrouperLicenseModule.Grouper_Akutsomatik);
			Files.writeString(target.resolve("4_lib/License_Test.txt"), license.toString());
		}
		return target;
	}

}
