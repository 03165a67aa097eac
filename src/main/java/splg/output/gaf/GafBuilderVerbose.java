/*
 * Turns one case into semicolon-separated export lines. It writes a line for each non-empty
 * diagnosis, plus one for its additional code, a line for each non-empty treatment, a fallback
 * line when neither exists, and a line for each matching AD code. Each line fills a map keyed by
 * column name and is converted against one header array chosen by bereich. getHeader joins the
 * same array, so header and data columns line up.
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

public class GafBuilderVerbose extends GafBuilder {

  /**
   * Acute-care column order; only PCCL, GEW, SSW, GGW, DMB, OPERATEURE and AVS are exclusive to
   * this header among the three.
   */
  private static final String[] HEADER_AKUT = {
      // Allgemein
      "BURNR","PLZ","STANDORT","SKZ","FALLID","MKCODE","FALLZAHL",
      // Splg-Felder
      "SPLG","DRG","MDC", "CW","PCCL", "LACTRL","LACTRLCODE","QUER","MFZ","MFZO","HKTR","ERRORCODE",
      // Lageeinheiten
      "EA","AvE","AHD","AnA","ED","WE","EI","GEW","FALLTYP","WK",
      // Falldaten
      "AGE_Y","AGE_D","SSW","GGW","DMB",
      "BEGINN","SEITIGKEIT","AMB-EXT", "OPERATEURE",
      // Feld fuer Catalog
      "CATALOG","LENGTH","CODE","CODABLE","CODETEXT","NNB","CHILD","AVS",
      "LG01","LG02","LG03","LG04","LG05","LG06","LG07","LG08","LG09","LG10","LG11","LG12"
  };
  /**
   * Psychiatry columns drop DRG, MDC, PCCL, QUER and the MFZ fields, and add ECWT and
   * FREIWILLIGKEIT.
   */
  private static final String[] HEADER_PSY = {
      // Allgemein
      "BURNR","PLZ","STANDORT","SKZ","FALLID","FALLZAHL",
      // Splg-Felder
      "SPLG", "CW","ECWT","LACTRL","LACTRLCODE","HKTR","ERRORCODE",
      // Lageeinheiten
      "EA","AvE","AHD","AnA","ED","WE","EI","FALLTYP","WK",
      // Falldaten
      "AGE_Y","AGE_D",
      "BEGINN","SEITIGKEIT","AMB-EXT","FREIWILLIGKEIT",

      // Felder fuer Catalog
      "CATALOG","LENGTH","CODE","CODABLE","CODETEXT","NNB","CHILD",
      "LG01","LG02","LG03","LG04","LG05","LG06","LG07","LG08","LG09","LG10","LG11","LG12"
  };
  /**
   * Rehabilitation columns add RCG and keep QUER, but have no DRG, MDC or PCCL.
   */
  private static final String[] HEADER_REHA = {
      // Allgemein
      "BURNR","PLZ","STANDORT","SKZ","FALLID","FALLZAHL",
      // Splg-Felder
      "SPLG","RCG", "CW","LACTRL","LACTRLCODE","QUER","HKTR","ERRORCODE",
      // Lageeinheiten
      "EA","AvE","AHD","AnA","ED","WE","EI","FALLTYP","WK",
      // Falldaten
      "AGE_Y","AGE_D",
      "BEGINN","SEITIGKEIT","AMB-EXT",

      // Felder fuer Catalog
      "CATALOG","LENGTH","CODE","CODABLE","CODETEXT","NNB","CHILD",
      "LG01","LG02","LG03","LG04","LG05","LG06","LG07","LG08","LG09","LG10","LG11","LG12"
  };

  /**
   * Field initializers run after the super constructor returns, so bereich is already set here and
   * the column set is fixed for the builder's lifetime.
   */
  private String[] fields = getHeaderFields();


  public GafBuilderVerbose(SplgCatalog catalog) {
    super(catalog,Bereich.Akutsomatik);
  }
  public GafBuilderVerbose(SplgCatalog catalog, Bereich bereich) {
    super(catalog,bereich);
  }

  /**
   * Any bereich other than the three listed falls back to the acute header; a null bereich makes
   * the switch throw NullPointerException.
   */
  public String[] getHeaderFields() {
    switch (bereich) {
      case Akutsomatik : return HEADER_AKUT;
      case Psychiatrie: return HEADER_PSY;
      case Rehabilitation: return HEADER_REHA;
      default : return HEADER_AKUT;
    }
  }
  @Override
  public String getHeader() {
    return Join.semicolon((Object[]) fields);
  }


  @Override
  public String[] getLines(String skz, Falldaten falldaten, GrouperOutput output) {
    List<String> lines = new ArrayList<String>();

    // Diagnose
    boolean hd = true;
    // hd is cleared only after a non-empty code is handled, so the first non-empty diagnosis
    // counts as the main one even if empty entries come before it.
    for (FalldatenDiagnose falldiag:falldaten.diagnosen) {
      if (falldiag.code.isEmpty()) continue;

      // Haupt-Diagnose
      Map<String,Object> values = new HashMap<String,Object>();
      // FALLZAHL is "1" only on the main-diagnosis line; every later diagnosis line gets "0".
      collectCommon(values,skz,falldaten,output,hd?"1":"0");
      collectDiagnose(values, falldiag, hd);
      collectCatalog(values, CatalogType.ICD, falldiag.code);
      lines.add(convertToLine(values, fields));

      // Zusatz-Diagnose
      if (!falldiag.zusatz.isEmpty()) {
        Map<String,Object> values1 = new HashMap<String,Object>();
        collectCommon(values1,skz,falldaten,output,"0");
        collectDiagnose(values1, falldiag, false);
        collectCatalog(values1, CatalogType.ICD, falldiag.zusatz);
        lines.add(convertToLine(values1, fields));
      }
      hd = false;
    }

    // Behandlungen
    for (FalldatenBehandlung falldbeh:falldaten.behandlungen) {
      if (falldbeh.code.isEmpty()) continue;
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values, skz, falldaten, output,"0");
      collectBehandlung(values, falldbeh);
      collectCatalog(values, CatalogType.CHOP, falldbeh.code);
      lines.add(convertToLine(values, fields));
    }

    // Falldaten ohne Codings.
    if (lines.isEmpty()) {
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values,skz,falldaten,output,"1");
      collectCatalog(values, CatalogType.ICD, null);
      lines.add(convertToLine(values, fields));
    }

    // AD-Codes, die auf die Falldaten zutreffen
    for (ADCode adcode:adcodes) {
      if (!adcode.matches(falldaten)) continue;
      Map<String,Object> values = new HashMap<String,Object>();
      collectCommon(values,skz,falldaten,output,"0");
      collectAD(values);
      collectCatalog(values, CatalogType.AD, adcode.getCode());
      lines.add(convertToLine(values, fields));
    }
    // Lines come out in a fixed order: diagnoses (each followed by its additional code), then
    // treatments, then the fallback line, then AD codes.
    return lines.toArray(new String[lines.size()]);
  }


  /**
   * Fills the columns shared by every line type. Keys such as MK, MFZS, AVE, ANA, PCG and AUSTRITT
   * appear in none of the three header arrays.
   */
  private void collectCommon(Map<String,Object> values, String skz, Falldaten falldaten,GrouperOutput output, String fallzahl) {

    // Allgemeine Falldaten
    values.put("BURNR", falldaten.burnr);
    values.put("PLZ", falldaten.plz);
    values.put("STANDORT", falldaten.standort);
    values.put("SKZ", skz);
    values.put("FALLID", falldaten.fallid);
    values.put("MK"     , falldaten.mk);
    values.put("MKCODE" , falldaten.mk);
    values.put("FALLZAHL", fallzahl);

    // Splg Output Daten
    values.put("SPLG", output.getSplg());
    values.put("DRG", falldaten.drg);
    values.put("MDC", falldaten.mdc);
    values.put("CW", falldaten.cw);
    values.put("PCCL", falldaten.pccl);
    values.put("ECWT", falldaten.ecwt);
    
    values.put("PCG", falldaten.pcg);
    values.put("RCG", falldaten.rcg);
    
    values.put("LACTRL", output.getLactrl());
    values.put("LACTRLCODE", output.getLactrlCode());
    values.put("QUER", output.getQuer());
    values.put("MFZ", output.getMfz());
    values.put("MFZS", output.getMfz());
    values.put("MFZO", output.getMfzoString());
    values.put("ERRORCODE", output.getErrorcode());
    
    // Lageeinheiten
    values.put("EA",falldaten.ea);
    values.put("AvE",falldaten.ave);
    values.put("AVE",falldaten.ave);
    // The AHD column takes its value from falldaten.ad, and WE below takes it from weg.
    values.put("AHD",falldaten.ad);
    values.put("AnA",falldaten.ana);
    values.put("ANA",falldaten.ana);
    values.put("ED",falldaten.ed);
    values.put("WE",falldaten.weg);
    values.put("EI",falldaten.ei);
    values.put("GEW",falldaten.gew);
    values.put("FALLTYP", getFalltyp(falldaten));
    values.put("WK", falldaten.wohnkanton);
    
    // Daten aus der Fallzeile in der Datei
    values.put("AGE_Y", falldaten.agey);
    values.put("AGE_D", falldaten.aged);
    values.put("SSW", falldaten.ssw);
    values.put("GGW", falldaten.ggw);
    // A DMB of "0" is written as an empty cell. Calling equals here throws NullPointerException if
    // dmb is null.
    values.put("DMB", falldaten.dmb.equals("0") ? "" : falldaten.dmb);
    
    values.put("FREIWILLIGKEIT", falldaten.freiwilligkeit);
    values.put("AUSTRITT", falldaten.austritt);

    values.put("HKTR"       , falldaten.hktr);
  }

}
