/*
 * Reads case records from a reader or a file in one of several formats and passes each finished
 * Falldaten to the callback. All reading happens inside the constructors, which pick a per-format
 * routine. Line-based formats turn each line into one case. SPLG text groups non-empty lines in
 * threes, and BFS MS groups lines into blocks that start with MB. The SQL formats run a query over
 * JDBC and build each case from consecutive rows that share a key. A failed record is reported to
 * output and log, and reading goes on, while an error escaping a routine ends reading and is
 * logged by the constructor.
 */
package splg.batchgrouper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import splg.configuration.Spitaeler;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Groupable;
import splg.data.falldaten.parser.BfsMsParser;
import splg.data.falldaten.parser.PrismaParser;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.parser.SplgXmlParser;
import splg.data.falldaten.parser.SwissDrgLegacyParser;
import splg.data.falldaten.parser.SwissDrgParser;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.logoutput.log.Log;

public class FalldatenReader {

  private Bereich bereich;
  private Output output;
  /**
   * Starts as "-"; only readBfsMs changes it, taking the third pipe-separated field of an MX
   * header line, and getPatchedSKZ falls back to it.
   */
  private String skz = "-";
  private FalldatenCallback callback;

  /**
   * With UNKNOWN it returns before the reader is wrapped, so nothing is read or reported. XML and
   * JSON errors name "-" as the file, and only PRISMA uses defaultErhebungsjahr.
   */
  public FalldatenReader(int defaultErhebungsjahr, Reader input, FileFormat format, Bereich bereich, Output output, FalldatenCallback callback) {
    this.callback = callback;
    this.output = output;
    this.bereich = bereich;

    try {
      if(format == FileFormat.UNKNOWN) {
        // nothing to do
        return;
      }
      // The try-with-resources closes the BufferedReader and with it the given input. Any
      // exception, including one from closing, lands in the catch below after earlier cases may
      // already have reached the callback.
      try(BufferedReader reader = new BufferedReader(input)) {
        switch(format) {
          case PRISMA: readPrisma(reader, defaultErhebungsjahr); break;
          case MS_BFS: readBfsMs(reader); break;
          case SWISS_DRG_LEGACY: readSwissDrgLegacy(reader); break;
          case SWISS_DRG: readSwissDrg(reader); break;
          case SQL_QUERY: readSQL(reader); break;
          case SQL_TEMPLATE: readSQLTemplate(reader); break;
          case SPLG_TEXT: readSplgText(reader); break;
          case SPLG_XML: readSplgXml(reader, "-"); break;
          case SPLG_JSON: readSplgJson(reader, "-"); break;
          default:
        }
      }
    } catch(Exception error) {
      Log.log("Fehler beim Einlesen der Daten", error);
    }
  }

  public FalldatenReader(File input, FileFormat format, Bereich bereich, Output output, FalldatenCallback callback) {
    this.callback = callback;
    this.output = output;
    this.bereich = bereich;

    try {
      if(format == FileFormat.UNKNOWN) {
        output.append("Input Datei " + input.getName() + " hat unbekanntes Format und wird nicht gelesen");
        Log.log("Input Datei " + input.getName() + " hat unbekanntes Format und wird nicht gelesen");
        return;
      }
      // mark(3) allows a reset after up to three bytes. Because || stops at the first mismatch,
      // reset restores the stream whole: a file starting with 0x41 is read once, fails the first
      // test and is rewound, so only a full EF BB BF prefix is consumed, whatever encoding
      // follows.
      InputStream in = new BufferedInputStream(new FileInputStream(input));
      in.mark(3);
      if(in.read() != 0xEF || in.read() != 0xBB || in.read() != 0xBF) in.reset(); // skips a UTF-8 byte-order mark
      // The encoding is applied only after the byte-order check, so the mark is taken on raw
      // bytes.
      try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, getFileEncoding(format)), 1000000)) {
        switch(format) {
          // The year comes from the file name; a name without the expected pattern gives
          // Integer.MAX_VALUE.
          case PRISMA: readPrisma(reader, getErhebungsjahr(input.getName())); break;
          case MS_BFS: readBfsMs(reader); break;
          case SWISS_DRG_LEGACY: readSwissDrgLegacy(reader); break;
          case SWISS_DRG: readSwissDrg(reader); break;
          case SQL_QUERY: readSQL(reader); break;
          case SQL_TEMPLATE: readSQLTemplate(reader); break;
          case SPLG_TEXT: readSplgText(reader); break;
          case SPLG_XML: readSplgXml(reader, input.getName()); break;
          case SPLG_JSON: readSplgJson(reader, input.getName()); break;
          default:
        }
      }
    } catch(Exception error) {
      Log.log("Fehler beim Einlesen der Datei " + input, error);
    }
  }

  /**
   * Each line is one case; row is the 1-based line number used in messages, and a bad line is
   * skipped without stopping the loop.
   */
  private void readPrisma(BufferedReader reader, int defaultErhebungsjahr) throws Exception {
    String line = reader.readLine();
    int row = 1;
    while(line != null) {
      try {
        Falldaten falldaten = PrismaParser.parse(line, defaultErhebungsjahr);
        // Keeps the parsed skz if non-empty, else the Spitaeler lookup if non-empty, else "-".
        falldaten.skz = or(or(falldaten.skz, Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort)), "-");
        callback.fall(falldaten);
      } catch(Exception error) {
        output.append("Failed to parse line " + row);
        Log.log("Failed to parse line " + row, error);
      }
      line = reader.readLine();
      row += 1;
    }
  }

  /**
   * One case per line, passed on as parsed with no skz adjustment; readSwissDrg works the same
   * way.
   */
  private void readSwissDrgLegacy(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int row = 1;
    while(line != null) {
      try {
        Falldaten falldaten = SwissDrgLegacyParser.parse(line);
        callback.fall(falldaten);
      } catch(Exception error) {
        output.append("Failed to parse line " + row);
        Log.log("Failed to parse line " + row, error);
      }
      line = reader.readLine();
      row += 1;
    }
  }

  private void readSwissDrg(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int row = 1;
    while(line != null) {
      try {
        Falldaten falldaten = SwissDrgParser.parse(line);
        callback.fall(falldaten);
      } catch(Exception error) {
        output.append("Failed to parse line " + row);
        Log.log("Failed to parse line " + row, error);
      }
      line = reader.readLine();
      row += 1;
    }
  }

  /**
   * Trimmed lines that are blank or equal "SPLG-INPUT" are dropped, and every three remaining
   * lines are parsed as one record with the header re-added. For "SPLG-INPUT", a, b, c, "", d, the
   * record a b c is parsed at row 4, and d is parsed after the loop.
   */
  private void readSplgText(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int row = 1;
    int rowCnt = 0;
    StringBuilder data = new StringBuilder();
    while(line != null) {
      line = line.trim();
      if(!line.equals("SPLG-INPUT") && !line.isEmpty()) {
        data.append(line).append("\r\n");
        rowCnt++;
        if(rowCnt == 3) {
          try {
            Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + data.toString());
            callback.fall(falldaten);
          } catch(Exception error) {
            output.append("Failed to parse line " + row);
            Log.log("Failed to parse line " + row, error);
          }
          data = new StringBuilder();
          rowCnt = 0;
        }
      }
      line = reader.readLine();
      row += 1;
    }
    // A trailing group of one or two lines is still parsed. Its row is one past the last line: 7
    // in the example above, since row grows after the final null read.
    if(data.length() > 0) {
      try {
        Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + data.toString());
        callback.fall(falldaten);
      } catch(Exception error) {
        output.append("Failed to parse line " + row);
        Log.log("Failed to parse line " + row, error);
      }
    }
  }

  /**
   * The whole stream and the callback go to the parser in one call, so one error abandons the rest
   * of the file; any cases delivered before it stay delivered.
   */
  private void readSplgXml(BufferedReader reader, String fileName) throws Exception {
    try {
      SplgXmlParser.parseAll(reader, callback);
    } catch(Exception error) {
      output.append("Failed to parse xml file " + fileName);
      Log.log("Failed to parse xml file " + fileName, error);
    }
  }

  private void readSplgJson(BufferedReader reader, String fileName) throws Exception {
    try {
      SplgJsonParser.parseAll(reader, callback);
    } catch(Exception error) {
      output.append("Failed to parse json file " + fileName);
      Log.log("Failed to parse json file " + fileName, error);
    }
  }

  /**
   * An MX first line supplies skz, and an MB line directly after it is dropped instead of being
   * parsed. Empty input leaves line null here, and the exception goes on to the constructor.
   */
  private void readBfsMs(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int row = 1;
    if(line.startsWith("MX")) {
      skz = line.split("\\|")[2];
      line = reader.readLine();
      row += 1;
      if(line.startsWith("MB")) {
        line = reader.readLine();
        row += 1;
      }
    }
    StringBuilder data = new StringBuilder();
    while(line != null) {
      // Each MB line closes the block gathered so far and starts a new one. The length check stops
      // an empty parse when the data begins with MB. The reported row is that of the MB line that
      // closed the failing block.
      if(line.startsWith("MB") && data.length() > 0) {
        try {
          Falldaten falldaten = BfsMsParser.parse(data.toString());
          falldaten.skz = getPatchedSKZ(skz, falldaten);
          callback.fall(falldaten);
        } catch(Exception error) {
          output.append("Failed to parse line " + row);
          Log.log("Failed to parse line " + row, error);
        }
        data = new StringBuilder();
      }
      data.append(line).append("\r\n");
      line = reader.readLine();
      row += 1;
    }
    // The last block has no following MB, so it is parsed here.
    if(data.length() > 0) {
      try {
        Falldaten falldaten = BfsMsParser.parse(data.toString());
        falldaten.skz = getPatchedSKZ(skz, falldaten);
        callback.fall(falldaten);
      } catch(Exception error) {
        output.append("Failed to parse line " + row);
        Log.log("Failed to parse line " + row, error);
      }
    }
  }

  /**
   * The Spitaeler lookup wins when the file value is "XYZ" or a mapping exists for the case. A
   * null or empty lookup keeps the file value, so a file value other than "XYZ" with no mapping
   * passes through unchanged.
   */
  private String getPatchedSKZ(String fileSKZ, Falldaten falldaten) {
    if(fileSKZ.equals("XYZ") || Spitaeler.hasKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort)) {
      // SKZ-Mapping bei XYZ Datei verwenden
      String patched = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
      if(patched != null && !patched.isEmpty()) {
        return patched;
      }
    }
    return fileSKZ; // SKZ No Patching
  }

  private void readSQLTemplate(BufferedReader reader) throws Exception {
    // The third space-separated token of the first line names the template: a first line "--
    // template faelle" selects 12_SQL_Templates/template-faelle.sql, relative to the working
    // directory.
    String template = reader.readLine().split(" ")[2].trim();
    File templateText = new File("12_SQL_Templates", "template-" + template + ".sql");
    if(!templateText.exists()) {
      throw new Exception("Template file " + templateText + " does not exist");
    }
    StringBuilder queryWhere = new StringBuilder();
    String line = reader.readLine();
    // All remaining input lines, joined with CRLF, form the text that replaces every
    // {WHERE-CLAUSE} in the template.
    while(line != null) {
      queryWhere.append(line).append("\r\n");
      line = reader.readLine();
    }
    StringBuilder queryTemplate = new StringBuilder();
    try(BufferedReader templateReader = new BufferedReader(new InputStreamReader(new FileInputStream(templateText), StandardCharsets.UTF_8))) {
      String templateLine = templateReader.readLine();
      while(templateLine != null) {
        queryTemplate.append(templateLine.replace("{WHERE-CLAUSE}", queryWhere.toString())).append("\r\n");
        templateLine = templateReader.readLine();
      }
    }
    // The filled template is read like a SQL_QUERY input, so it must itself start with a skipped
    // line followed by a "-- " JDBC URL line.
    try(BufferedReader queryReader = new BufferedReader(new StringReader(queryTemplate.toString()))) {
      readSQL(queryReader);
    }
  }

  private void readSQL(BufferedReader reader) throws Exception {
    reader.readLine(); // first line is skipped
    // The first three characters are cut off without being checked, so the URL line must carry
    // exactly a three-character prefix.
    String jdbcUrl = reader.readLine().substring("-- ".length()); // JDBC URL after the comment prefix
    String query = readQuery(reader);

    try(Connection connection = DriverManager.getConnection(jdbcUrl)) {
      try(Statement statement = connection.createStatement()) {
        ResultSet rs = statement.executeQuery(query);
        // The grouping values below are set only by type "0" rows and are applied when the case is
        // emitted.
        Falldaten falldaten = null;
        String oldFallPk = null;
        String drg = "";
        String drgCw = "";
        String drgMdc = "";
        String drgPccl = "";
        String drgAd = "";
        String rcg = "";
        String rcgCw = "";
        String rcgAd = "";
        String pcg = "";
        String pcgCw = "";
        String ecwt = "";
        String pcgAd = "";

        while(rs.next()) {
          // columns 1-11: case key and case attributes, 12: record type, 13: semicolon-separated record data
          String fallPk = or(rs.getString(1), "");
          String iErhebungsjahr = or(rs.getString(2), "");
          String iStandortskanton = or(rs.getString(3), "");
          String iBurNummer = or(rs.getString(4), "");
          String iPlz = or(rs.getString(5), "");
          String iStandort = or(rs.getString(6), "");
          String iFallId = or(rs.getString(7), "");
          String iWohnKanton = or(rs.getString(8), "");
          String iStatistikFall = or(rs.getString(9), "");
          String iBehandlungsArt = or(rs.getString(10), "");
          String iTarifSystem = or(rs.getString(11), "");
          String satzart = rs.getString(12);
          String daten = rs.getString(13);
          // A change of key emits the previous case, so rows of one case must arrive adjacent; the
          // same key split across the result yields two cases.
          if(falldaten == null || !oldFallPk.equals(fallPk)) {
            if(falldaten != null) {
              setGrouping(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rcg, rcgCw, rcgAd, pcg, pcgCw, ecwt, pcgAd);
              callback.fall(falldaten);
            }
            falldaten = new Falldaten();
            falldaten.erhebungsjahr = iErhebungsjahr;
            falldaten.standortkanton = iStandortskanton;
            falldaten.burnr = iBurNummer;
            falldaten.plz = iPlz;
            falldaten.standort = iStandort;
            falldaten.fallid = iFallId;
            falldaten.wohnkanton = iWohnKanton;
            falldaten.statistikfall = iStatistikFall;
            falldaten.behandlungsart = iBehandlungsArt;
            falldaten.tarifsystem = iTarifSystem;
            falldaten.skz = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
            oldFallPk = fallPk;
          }
          // A null lookup becomes "-" so later code sees a value.
          if(falldaten.skz == null) {
            falldaten.skz = "-"; // no patching
          }
          // The limit -1 keeps trailing empty fields, so "a;;" gives three entries and the indices
          // stay aligned. A type "0" row needs at least 29 fields.
          String[] data = daten.split(";", -1);
          switch(satzart) {
            case "0": {
              falldaten.ed = data[0]; // Eintrittsdatum
              falldaten.agey = data[1]; // Alter in Jahren
              // Days of age are derived only for age 0 in years, from the admission date and
              // data[2].
              falldaten.aged = getAgeD(data[1], data[0], data[2]); // Alter in Tagen
              falldaten.dmb = data[3]; // Dauer maschineller Beatmung
              falldaten.ggw = data[4];
              falldaten.ssw = data[5]; // Schwangerschaftswochen
              falldaten.mk = data[6];
              falldaten.ea = data[7];
              falldaten.ave = data[8];
              falldaten.ana = data[9];
              falldaten.ei = data[10];
              falldaten.weg = data[11];
              falldaten.gew = data[12];
              falldaten.freiwilligkeit = data[13];
              falldaten.hktr = data[14];
              drg = data[15]; // DRG
              drgCw = data[16]; // DRG CW
              drgMdc = data[17]; // DRG MDC
              drgPccl = data[18]; // DRG PCCL
              drgAd = data[19]; // DRG Additional Days
              rcg = data[20]; // RCG
              rcgCw = data[21]; // RCG CW
              rcgAd = data[22]; // RCG Additional Days
              pcg = data[23]; // PCG
              pcgCw = data[24]; // PCG CW
              ecwt = data[25];
              pcgAd = data[26]; // PCG Additional Days
              falldaten.austritt = data[27]; // Austrittsdatum
              falldaten.zusatz = data[28];
              break;
            }
            // rang is the insertion position, not data[0]. For rows (1,A), (2,B), (1,C), A becomes
            // rang 0 with zusatz C and B becomes rang 1.
            case "1": {
              // rang 1 after the first diagnosis is stored as its zusatz
              int rang = Integer.parseInt(data[0]);
              FalldatenDiagnose d = new FalldatenDiagnose();
              d.rang = falldaten.diagnosen.size();
              d.code = data[1];
              d.seitigkeit = data.length >= 3 ? data[2] : "";
              if(rang == 1 && falldaten.diagnosen.size() > 0) {
                falldaten.diagnosen.get(0).zusatz = d.code;
              } else {
                falldaten.diagnosen.add(d);
              }
              break;
            }
            // At least four fields are required; the start value is optional as a fifth.
            case "2": {
              FalldatenBehandlung b = new FalldatenBehandlung();
              b.rang = Integer.parseInt(data[0]);
              b.code = data[1];
              b.seitigkeit = data[2];
              b.ambExt = data[3];
              b.beginn = data.length >= 5 ? data[4] : "";
              falldaten.behandlungen.add(b);
              break;
            }
            // data[4] is a zero-based index into the procedures already added for this case, so a
            // procedure row must come before its operator rows. An index that is too high is
            // reported and the operator dropped; data[0] is not read.
            case "3": {
              FalldatenOperateur o = new FalldatenOperateur();
              o.gln = data[1];
              o.funktion = data[2];
              o.zulassung = data[3];
              int procedureIndex = Integer.parseInt(data[4]);
              if(procedureIndex < falldaten.behandlungen.size()) {
                FalldatenBehandlung behandlung = falldaten.behandlungen.get(procedureIndex);
                if(behandlung.operateure == null) {
                    behandlung.operateure = new ArrayList<>();
                }
                behandlung.operateure.add(o);
              } else {
                output.append("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
                Log.log("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
              }
              break;
            }
          } // case
        } // while
        // The last case has no following key change, so it is emitted here.
        if(falldaten != null) {
          setGrouping(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rcg, rcgCw, rcgAd, pcg, pcgCw, ecwt, pcgAd);
          callback.fall(falldaten);
        }
      } // Statement
    } catch(SQLException e) {
      output.append("Failed to query case " + e.getMessage());
      Log.log("Failed to query case", e);
    }
  }

  /**
   * Rehabilitation cases get the RCG set, psychiatry cases the PCG set and all others the DRG set.
   * cw and ad are shared targets, so only the chosen set lands in them.
   */
  private void setGrouping(Falldaten falldaten, String drg, String drgCw, String drgMdc, String drgPccl, String drgAd,
      String rcg, String rcgCw, String rcgAd, String pcg, String pcgCw, String ecwt, String pcgAd) {
    if(Groupable.isRehabilitation(falldaten)) {
      falldaten.rcg = rcg;
      falldaten.cw = rcgCw;
      falldaten.ad = rcgAd;
    } else if(Groupable.isPsychiatrie(falldaten)) {
      falldaten.pcg = pcg;
      falldaten.cw = pcgCw;
      falldaten.ecwt = ecwt;
      falldaten.ad = pcgAd;
    } else {
      falldaten.drg = drg;
      falldaten.cw = drgCw;
      falldaten.mdc = drgMdc;
      falldaten.pccl = drgPccl;
      falldaten.ad = drgAd;
    }
  }

  /**
   * Returns "0" unless ageY is "0". Otherwise it counts days between the yyyyMMdd birth and
   * admission dates: 20230101 to 20230111 gives 10. Rounding absorbs the one-hour shift of a
   * daylight saving change, and unparseable dates or a non-positive span give "0".
   */
  private String getAgeD(String ageY, String eintrittsdatum, String geburtsdatum) {
    if(!ageY.equals("0")) {
      return "0";
    }
    DateFormat format = new SimpleDateFormat("yyyyMMdd");
    try {
      Date eintritt = format.parse(eintrittsdatum);
      Date geburt = format.parse(geburtsdatum);
      int delta = (int) Math.round((eintritt.getTime() - geburt.getTime()) / 86400000.0);
      if(delta <= 0) return "0";
      return Integer.toString(delta);
    } catch(Exception e) {
      return "0";
    }
  }

  /**
   * A null or empty string counts as missing.
   */
  private String or(String test, String defaultValue) {
    return (test != null && !test.isEmpty()) ? test : defaultValue;
  }

  /**
   * Only SQL_QUERY reads as UTF-8; all other formats, including SQL_TEMPLATE, SPLG_XML and
   * SPLG_JSON, fall through to ISO-8859-1. The template file itself is read as UTF-8 separately.
   */
  private String getFileEncoding(FileFormat format) {
    switch(format) {
      case PRISMA: return "ISO-8859-1";
      case MS_BFS: return "ISO-8859-1";
      case SWISS_DRG_LEGACY: return "ISO-8859-1";
      case SWISS_DRG: return "ISO-8859-1";
      case SQL_QUERY: return "UTF-8";
      case SPLG_TEXT: return "ISO-8859-1";
      default: return "ISO-8859-1";
    }
  }

  /**
   * Joins all remaining lines with CRLF and returns an empty string when none remain.
   */
  private String readQuery(BufferedReader reader) throws IOException {
    StringBuilder query = new StringBuilder();
    String line = reader.readLine();
    while(line != null) {
      query.append(line).append("\r\n");
      line = reader.readLine();
    }
    return query.toString();
  }

  private int getErhebungsjahr(String inputFileName) {
    // The greedy leading .* makes the last "_ddF" in the name count: "X_23F.txt" gives "23", so
    // 2023. With no match replaceAll returns the whole name, which fails the two-digit check.
    String jahr = inputFileName.replaceAll("^.*_(\\d\\d)F.*$", "$1");
    return jahr.matches("^\\d\\d$") ? 2000 + Integer.parseInt(jahr) : Integer.MAX_VALUE;
  }

}
