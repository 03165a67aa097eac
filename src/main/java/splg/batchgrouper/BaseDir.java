package splg.batchgrouper;

import java.io.File;

public class BaseDir {
	public static File get() {

		// Prüfe, ob der Name für das Basisverzeichnis per Java-Konfiguration übergeben wurde
		// zum Beispiel: java -DSPLG_HOME=/home/irgendwer -jar SPLG.jar
		String str = System.getProperty("SPLG_HOME");

		// Prüfe, ob der Name für das Basisverzeichnis als Umgebungsvariable übergeben wurde
		// zum Beispiel: export SPLG_HOME=/home/irgendwer
		//               java -jar SPLG.jar
		if (str == null) str = System.getenv("SPLG_HOME");

		// Nimm schliesslich das aktuelle Verzeichnis als Standard
		if (str == null) str = ".";

		return new File(str);
	}

}
