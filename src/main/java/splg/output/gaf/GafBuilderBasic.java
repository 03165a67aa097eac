/*
 * Turns one case into output lines: one for each diagnosis with a code, one more for its zusatz
 * code, one for each treatment with a code, and one for each AD code that matches the case. If no
 * diagnosis or treatment gave a line, a single line with HD=1 and empty code columns stands in.
 * Every line first gets the same case and grouper values from collectCommon, then the values of
 * its own row. The Bereich picks one of three column layouts, used for both the header and the
 * lines.
 */
package splg.output.gaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.grouper.ADCode;
import splg.output.grouper.GrouperOutput;
import splg.util.Join;

public class GafBuilderBasic extends GafBuilder {

  /**
   * Acute layout, the only one with MFZ, MFZO, OPERATEURE and AVS columns.
   */
  private final static String[] HEADER_AKUT = {
      "BURNR",
      "PLZ",
      "STANDORT",
      "SKZ",
      "FALLID",
      "FALLTYP",
      "SPLG",
      "LACTRL",
      "LACTRLCODE",
      "QUER",
      "MFZ",
      "MFZO",
      "ERRORCODE",
      "AGE",
      "SSW",
      "GGW",
      "DMB",
      "HD",
      "BEGINN",
      "SEITIGKEIT",
      "AMB-EXT",
      "OPERATEURE",
      "CATALOG",
      "LENGTH",
      "CODE",
      "CODABLE",
      "CODETEXT",
      "NNB",
      "CHILD",
      "AVS",
  "LG01",
  "LG02",
  "LG03",
  "LG04",
  "LG05",
  "LG06",
  "LG07",
  "LG08",
  "LG09",
  "LG10",
  "LG11",
  "LG12"
  };
  /**
   * Rehab layout: it has no SSW, GGW, DMB, FREIWILLIGKEIT, OPERATEURE or AVS columns, so those
   * values are dropped.
   */
  private static final String[] HEADER_REHA = {
      "BURNR","PLZ","STANDORT","SKZ","FALLID","FALLTYP","SPLG","LACTRL","LACTRLCODE","QUER","ERRORCODE","AGE","HD","BEGINN","SEITIGKEIT","AMB-EXT",
      "CATALOG","LENGTH","CODE","CODABLE","CODETEXT","NNB","CHILD",
      "LG01","LG02","LG03","LG04","LG05","LG06","LG07",
      "LG08","LG09","LG10","LG11","LG12"
  };
  /**
   * Psychiatry layout, the only one with FREIWILLIGKEIT; it has no MFZ, MFZO, OPERATEURE or AVS.
   */
  private static final String[] HEADER_PSY = {
      "BURNR",
      "PLZ",
      "STANDORT",
      "SKZ",
      "FALLID",
      "FALLTYP",
      "SPLG",
      "LACTRL",
      "LACTRLCODE",
      "QUER",
      "ERRORCODE",
      "AGE",
      "SSW",
      "GGW",
      "DMB",
      "HD",
      "BEGINN",
      "SEITIGKEIT",
      "AMB-EXT",
      "FREIWILLIGKEIT",
      "CATALOG",
      "LENGTH",
      "CODE",
      "CODABLE",
      "CODETEXT",
      "NNB",
      "CHILD",
      "LG01",
      "LG02",
      "LG03",
      "LG04",
      "LG05",
      "LG06",
      "LG07",
      "LG08",
      "LG09",
      "LG10",
      "LG11",
      "LG12"
  };

  /**
   * Field initializers run after the super constructor, so bereich is already set here. The layout
   * then stays fixed for the life of the builder.
   */
  private String[] fields = getHeaderFields();


  public GafBuilderBasic(SplgCatalog catalog) {
    super(catalog,Bereich.Akutsomatik);
  }
  public GafBuilderBasic(SplgCatalog catalog, Bereich bereich) {
    super(catalog,bereich);
  }

  public String[] getHeaderFields() {
    // Any other Bereich falls back to the acute layout.
    switch (bereich) {
      case Akutsomatik :
        return HEADER_AKUT;
      case Psychiatrie:
        return HEADER_PSY;
      case Rehabilitation:
        return HEADER_REHA;
      default : return HEADER_AKUT;
    }
  }
  @Override
  public String getHeader() {
    // Uses the same array as the lines, so the header columns line up with the data.
    return Join.semicolon((Object[]) getHeaderFields());
  }

  @Override
  public String[] getLines(String skz, Falldaten falldaten, GrouperOutput output) {
    List<String> lines = new ArrayList<String>();

    // Diagnose
    boolean hd = true;
    // A diagnosis with an empty code is skipped before hd is cleared, so HD=1 goes to the first
    // diagnosis that has a code.
    for (FalldatenDiagnose falldiag:falldaten.diagnosen) {
      if (falldiag.code.isEmpty()) continue;

      // Haupt-Diagnose
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values,skz,falldaten,output);
      collectDiagnose(values, falldiag, hd);
      collectCatalog(values, CatalogType.ICD, falldiag.code);
      lines.add(convertToLine(values, fields));

      // Zusatz-Diagnose
      if (!falldiag.zusatz.isEmpty()) {
        Map<String,Object> values1 = new HashMap<String,Object>();
        collectCommon(values1,skz,falldaten,output);
        // The zusatz line uses a fresh FalldatenDiagnose, so it gets HD=0 and does not take the
        // seitigkeit of the main diagnosis.
        collectDiagnose(values1, new FalldatenDiagnose(), false);
        collectCatalog(values1, CatalogType.ICD, falldiag.zusatz);
        lines.add(convertToLine(values1, fields));
      }
      hd = false;
    }

    // Behandlungen
    for (FalldatenBehandlung falldbeh:falldaten.behandlungen) {
      // Empty treatment codes give no line and do not stop the placeholder line.
      if (falldbeh.code.isEmpty()) continue;
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values, skz, falldaten, output);
      collectBehandlung(values, falldbeh);
      collectCatalog(values, CatalogType.CHOP, falldbeh.code);
      lines.add(convertToLine(values, fields));
    }

    // Falldaten ohne Codings.
    if (lines.isEmpty()) {
      // Runs before the AD loop, so matching AD codes alone never stop the placeholder line. The
      // null code leaves the catalog columns empty.
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values,skz,falldaten,output);
      collectEmpty(values);
      collectCatalog(values, CatalogType.ICD, null);
      lines.add(convertToLine(values, fields));
    }

    // AD-Codes, die auf die Falldaten zutreffen
    for (ADCode adcode:adcodes) {
      // Only AD codes that match the case get a line, with HD set to "0".
      if (!adcode.matches(falldaten)) continue;
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values,skz,falldaten,output);
      collectAD(values);
      collectCatalog(values, CatalogType.AD, adcode.getCode());
      lines.add(convertToLine(values, fields));
    }
    return lines.toArray(new String[lines.size()]);
  }


  /**
   * Fills every column of all layouts; convertToLine keeps only those in the active header.
   * falldaten.dmb must not be null.
   */
  private void collectCommon(Map<String,Object> values, String skz, Falldaten falldaten,GrouperOutput output) {

    // Allgemeine Falldaten
    values.put("BURNR", falldaten.burnr);
    values.put("PLZ", falldaten.plz);
    values.put("STANDORT", falldaten.standort);
    values.put("SKZ", skz);
    values.put("FALLID", falldaten.fallid);
    values.put("FALLTYP", getFalltyp(falldaten));

    // Splg Output Daten
    values.put("SPLG", output.getSplg());
    values.put("LACTRL", output.getLactrl());
    values.put("LACTRLCODE", output.getLactrlCode());
    values.put("QUER", output.getQuer());
    values.put("MFZ", output.getMfz());
    values.put("MFZO", output.getMfzoString());
    values.put("ERRORCODE", output.getErrorcode());
    
    // Daten aus der Fallzeile in der Datei
    values.put("AGE", falldaten.agey);
    values.put("SSW", falldaten.ssw);
    values.put("GGW", falldaten.ggw);
    // A DMB of "0" is written as an empty column.
    values.put("DMB", falldaten.dmb.equals("0") ? "" : falldaten.dmb);
    values.put("FREIWILLIGKEIT", falldaten.freiwilligkeit);
  }
  
  private void collectEmpty(Map<String,Object> values) {
    // The placeholder line counts as the main diagnosis.
    values.put("HD", "1");
  }
  
}
