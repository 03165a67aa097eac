/*
 * Collects operator records per case, keyed by BUR number and case id, and later attaches them to
 * the matching treatments of a case. Each line's format is chosen by whether it contains a pipe,
 * not by the file format: pipe-separated lines use the seven-field layout, other lines are split
 * on semicolons. Both file readers skip the first line. The SDEP ZH reader keeps only lines
 * starting with ZO. Bad lines are reported to the output with their line number and then dropped.
 * augmentFall reads the map that addOperateure builds, so it must run after all reading is done.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.util.Texts;

public class OperateureReader {

  /**
   * One parsed operator line. rang is filled in later by augmentFall and is used as the index of
   * the treatment the operator belongs to.
   */
  private static class Operateur {
    public String fallid;
    public String burnr;
    public String behandlung;
    public String gln;
    public String funktion;
    public String zulassung;
    public int rang;

    public Operateur(String input) {
      if (input.contains("|")) {
        String[] fields = input.split(Pattern.quote("|"));
        if (fields.length < 7) {
          throw new IllegalStateException("Expected 7 fields, but got " + fields.length);
        }
        // In the pipe format, field 0 is not read. Fields 1 to 6 are burnr, fallid, gln, funktion,
        // zulassung and behandlung, and a zulassung of 2 is stored as 0.
        this.burnr = fields[1];
        this.fallid = fields[2];
        this.gln = fields[3];
        // A GLN must be exactly 13 characters long. The exception is caught in addOperateure and
        // reported as a bad line.
        if (this.gln.length() != 13) {
          throw new IllegalStateException("GLN malformed");
        }
        this.funktion = fields[4];
        this.zulassung = fields[5];
        if (this.zulassung.equals("2")) {
          this.zulassung = "0";
        }
        this.behandlung = fields[6];
      } else {
        String[] fields = input.split(";");
        if (fields.length < 5) {
          throw new IllegalStateException("Expected 5 fields, but got " + fields.length);
        }
        this.fallid = fields[0];
        this.burnr = fields[1];
        this.behandlung = fields[2];
        this.gln = fields[3];
        if (this.gln.length() != 13) {
          throw new IllegalStateException("GLN malformed");
        }
        // The semicolon format packs funktion and zulassung into one code. Code 1 gives 1/1, codes
        // 3 and 4 give 2/1, and code 2 or any other value gives 1/0.
        switch (fields[4]) {
          case "1":
            this.funktion = "1";
            this.zulassung = "1";
            break;
          case "2":
            this.funktion = "1";
            this.zulassung = "0";
            break;
          case "3":
          case "4":
            this.funktion = "2";
            this.zulassung = "1";
            break;
          default:
            this.funktion = "1";
            this.zulassung = "0";
        }
      }
    }
  }

  private Texts t = Texts.get();

  private Output out;

  /**
   * Operators per burnr_fallid key, in input order.
   */
  private Map<String, List<Operateur>> infos = new HashMap<>();

  /**
   * Set after the first bad line, so that the blank separator line is written only once.
   */
  private boolean error;

  public OperateureReader(Output out) {
    this.out = out;
  }

  /**
   * Any other file format reads nothing.
   */
  public void readOperateure(File file, FileFormat fileFormat) throws IOException {
    if (fileFormat == FileFormat.OPERATEURE) {
      this.readOperateureZusatzfile(file);
    } else if (fileFormat == FileFormat.SDEP_ZH) {
      this.readOperateureSdepZH(file);
    }
  }

  public void readOperateure(BufferedReader reader, FileFormat fileFormat) throws IOException {
    if (fileFormat == FileFormat.OPERATEURE) {
      this.readOperateureZusatzfile(reader);
    } else if (fileFormat == FileFormat.SDEP_ZH) {
      this.readOperateureSdepZH(reader);
    }
  }

  private void readOperateureZusatzfile(File file) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
      this.readOperateureZusatzfile(reader);
    }
  }

  private void readOperateureZusatzfile(BufferedReader reader) throws IOException {
    // The first line is treated as a header and skipped. li counts from 1 so that reported numbers
    // match file lines; the first data line is 2.
    String line = reader.readLine();
    int li = 1;
    if (line == null) {
      return;
    }
    line = reader.readLine();
    ++li;
    while (line != null) {
      this.addOperateure(line, li);
      line = reader.readLine();
      ++li;
    }
  }

  private void readOperateureSdepZH(File file) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
      this.readOperateureSdepZH(reader);
    }
  }

  private void readOperateureSdepZH(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    int li = 1;
    if (line == null) {
      return;
    }
    line = reader.readLine();
    ++li;
    while (line != null) {
      // In this format only ZO records carry operator data.
      if (line.startsWith("ZO")) {
        this.addOperateure(line, li);
      }
      line = reader.readLine();
      ++li;
    }
  }

  public void addOperateure(String line, int li) {
    try {
      Operateur info = new Operateur(line);
      String key = info.burnr + "_" + info.fallid;
      if (!this.infos.containsKey(key)) {
        this.infos.put(key, new ArrayList<>());
      }
      this.infos.get(key).add(info);
    } catch (Exception e) {
      try {
        if (!this.error) {
          out.append("");
          this.error = true;
        }
        out.append(String.format(t.text("batch_fehler_in_zo"), li) + " (" + e.getMessage() + ")");
      } catch (IOException ex) {
        e.printStackTrace();
      }
    }
  }

  public void augmentFall(Falldaten falldaten) {
    String key = falldaten.burnr + "_" + falldaten.fallid;
    if (!this.infos.containsKey(key)) {
      return;
    }
    List<Operateur> operateure = this.infos.get(key);
    // Groups operators by rank under key_rang, so the operators of one treatment keep their input
    // order. The order between ranks follows HashMap iteration.
    Map<String, List<Operateur>> operateureByRang = new HashMap<>();
    for (Operateur operateur : operateure) {
      // The rank is stored on the shared record, so a later call for the same case recomputes it.
      operateur.rang = getRang(operateur, falldaten);

      if (!operateureByRang.containsKey(key + "_" + operateur.rang)) {
        operateureByRang.put(key + "_" + operateur.rang, new ArrayList<>());
      }
      operateureByRang.get(key + "_" + operateur.rang).add(operateur);
    }
    for (Map.Entry<String, List<Operateur>> entry : operateureByRang.entrySet()) {
      for (Operateur operateur : entry.getValue()) {
        int rang = operateur.rang;
        if (rang == -1) {
          continue;
        }
        // rang is used as an index into the treatment list. Values outside 0..99, or beyond the
        // end of the list, are skipped.
        if (rang < 0 || rang >= 100 || rang >= falldaten.behandlungen.size()) {
          continue;
        }

        FalldatenBehandlung behandlung = falldaten.behandlungen.get(rang);

        FalldatenOperateur fo = new FalldatenOperateur();
        fo.gln = operateur.gln;
        fo.funktion = operateur.funktion;
        fo.zulassung = operateur.zulassung;

        if (behandlung.operateure == null) {
          behandlung.operateure = new ArrayList<>();
        }
        behandlung.operateure.add(fo);
      }
    }
  }

  /**
   * Handles three forms. 4.3.V followed by digits gives number/10 - 1, so 4.3.V20 gives 1. A plain
   * number below 6000 is the rank itself; from 6000 on the rank is (n - 6000)/10, so 6030 gives 3.
   * Otherwise the first character and all dots are removed and the result is compared with the
   * treatment codes, so X39.61 becomes 3961 and yields that treatment's rang. -1 means no usable
   * rank.
   */
  public int getRang(Operateur operateur, Falldaten falldaten) {
    if (operateur.behandlung.toUpperCase().startsWith("4.3.V")) {
      try {
        return Integer.parseInt(operateur.behandlung.substring("4.3.V".length()), 10) / 10 - 1;
      } catch (Exception ex) {
        return -1;
      }
    } else {
      try {
        int rang = Integer.parseInt(operateur.behandlung, 10);
        return (rang < 6000) ? rang : ((rang - 6000) / 10);
      } catch (Exception ex) {
        // not numeric: look up the treatment by its code
        if (operateur.behandlung.isEmpty()) return -1;
        String code = operateur.behandlung.substring(1).replace(".", "");
        for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
          if (behandlung.code.equals(code)) {
            return behandlung.rang;
          }
        }
        return -1;
      }
    }
  }

  /**
   * Number of distinct burnr_fallid cases, not of operator lines.
   */
  public int size() {
    return this.infos.size();
  }

  /**
   * Number of distinct GLNs across all cases.
   */
  public int glns() {
    Set<String> glns = new HashSet<>();
    for (List<Operateur> operateure : this.infos.values()) {
      for (Operateur info : operateure) {
        glns.add(info.gln);
      }
    }
    return glns.size();
  }

}
