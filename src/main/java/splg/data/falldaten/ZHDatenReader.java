/*
 * Loads per-case freiwilligkeit values from a pipe-separated ISO-8859-1 file and copies them into
 * matching Falldaten records. readDaten must run before augmentFall, because augmentFall only
 * reads the map that readDaten fills. Keys are burnr and fallid joined by an underscore.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import splg.data.fileformat.FileFormat;

public class ZHDatenReader {

  private static class Daten {
    public String freiwilligkeit;
  }

  public ZHDatenReader() {
  }

  private Map<String, Daten> daten = new HashMap<>();

  public void readDaten(File file, FileFormat fileFormat) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
      // The first line is read and discarded as a header; an empty file returns with nothing
      // loaded.
      String line = reader.readLine();
      if (line == null) {
        return;
      }
      line = reader.readLine();
      while (line != null) {
        // Only lines starting with ZP are used; the limit of -1 keeps trailing empty fields.
        if (line.startsWith("ZP")) {
          // fields[0] holds the record type "ZP"
          String[] fields = line.split(Pattern.quote("|"), -1);
          String burnr = fields[1];
          String fallid = fields[2];
          // A ZP row with fewer than seven fields throws ArrayIndexOutOfBoundsException.
          String freiwilligkeit = fields[6];
          String key = burnr + "_" + fallid;
          if (!this.daten.containsKey(key)) {
            this.daten.put(key, new Daten());
          }
          // When a key repeats, the value from the last row is kept.
          this.daten.get(key).freiwilligkeit = freiwilligkeit;
        }
        line = reader.readLine();
      }
    }
  }

  public void augmentFall(Falldaten falldaten) {
    String key = falldaten.burnr + "_" + falldaten.fallid;
    // Cases without a matching row keep their existing freiwilligkeit.
    if (this.daten.containsKey(key)) {
      falldaten.freiwilligkeit = this.daten.get(key).freiwilligkeit;
    }
  }

}
