/*
 * Builds the semicolon-separated output lines for a case: a subclass fills a map from column name
 * to value through the collect helpers, then convertToLine writes those values in the order of a
 * header array. Columns with no entry in the map come out empty. The constructor reads the AD
 * entries of the catalog once into adcodes, so subclasses can test each case against them. The
 * static factories pick the basic or verbose subclass, and Bereich defaults to Akutsomatik.
 */
package splg.output.gaf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Falltyp;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgcatalog.CatalogEntry;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.grouper.ADCode;
import splg.output.grouper.GrouperOutput;

public abstract class GafBuilder {

  protected Bereich       bereich;
  protected SplgCatalog   catalog;
  /**
   * Filled only by the constructor, in the catalog's iteration order, which decides the order of
   * AD lines in the output.
   */
  protected List<ADCode>  adcodes = new ArrayList<ADCode>();

  
  protected GafBuilder(SplgCatalog catalog, Bereich bereich) {
    this.bereich = bereich;
    this.catalog = catalog;
    for (CatalogEntry entry:catalog) {
      if (entry.type == CatalogType.AD) adcodes.add(new ADCode(entry.fullCode));
    }
  }
  public abstract String getHeader();
  public abstract String[] getLines(String skz, Falldaten falldaten, GrouperOutput output);
  
  
  public static GafBuilder getBasicBuilder(SplgCatalog catalog) {
    return new GafBuilderBasic(catalog, Bereich.Akutsomatik);
  }
  public static GafBuilder getVerboseBuilder(SplgCatalog catalog) {
    return new GafBuilderVerbose(catalog, Bereich.Akutsomatik);
  }
  
  public static GafBuilder getBasicBuilder(SplgCatalog catalog,Bereich bereich) {
    return new GafBuilderBasic(catalog, bereich);
  }
  public static GafBuilder getVerboseBuilder(SplgCatalog catalog,Bereich bereich) {
    return new GafBuilderVerbose(catalog, bereich);
  }
  
  
  /**
   * Formats each operateur as [gln:funktion:zulassung] and joins them with commas, for example
   * "[a:b:c],[d:e:f]"; a null or empty list gives "".
   */
  protected String getOperateure(FalldatenBehandlung behandlung) {
    StringBuilder bld = new StringBuilder();
    if (behandlung.operateure != null ) {
      for (FalldatenOperateur operateur:behandlung.operateure) {
        bld.append("[")
          .append(operateur.gln)
          .append(":")
          .append(operateur.funktion)
          .append(":")
          .append(operateur.zulassung)
          .append("]")
          .append(",");
      }
      // Only trims when something was appended, so an empty list does not call setLength(-1).
      if (bld.length() > 0) bld.setLength(bld.length()-1); // delete last comma
    }
    return bld.toString();
  }

  protected String getFalltyp(Falldaten falldaten) {
    return Falltyp.get(falldaten);
  }
  
  
  

  /**
   * The fields array alone fixes the column order and count; keys in the map that are not in
   * fields are dropped, and fields missing from the map become empty columns.
   */
  protected String convertToLine(Map<String,Object> values, String[] fields) {
    StringBuilder bld = new StringBuilder();
    for (String field:fields) {
      bld.append(values.getOrDefault(field, "")).append(";");
    }
    // Requires a non-empty fields array, otherwise setLength(-1) throws.
    bld.setLength(bld.length()-1); // delete last ";"
    return bld.toString();
  }
  
  
  
  
  /**
   * hd marks the main diagnosis: "1" for it, "0" for every other diagnosis line.
   */
  protected void collectDiagnose(Map<String, Object> values, FalldatenDiagnose diagnose, boolean hd) {
    values.put("HD", hd ? "1" : "0");
    values.put("SEITIGKEIT", diagnose.seitigkeit);
  }
  
  /**
   * Treatment lines never count as the main diagnosis, so HD is always "0".
   */
  protected void collectBehandlung(Map<String, Object> values, FalldatenBehandlung behandlung) {
    values.put("HD", "0");
    values.put("BEGINN", behandlung.beginn);
    values.put("SEITIGKEIT", behandlung.seitigkeit);
    values.put("AMB-EXT", behandlung.ambExt);
    values.put("OPERATEURE", getOperateure(behandlung));
  }
  
  protected void collectAD(Map<String, Object> values) {
    values.put("HD", "0");
  }

  
  
  /**
   * A null code sets nothing, so CATALOG, CODE and the other catalog columns stay empty. For any
   * other code the CATALOG digit is 0 for ICD, 1 for CHOP and 2 for AD. A code not found in the
   * catalog only fills LENGTH and a formatted CODE.
   */
  protected void collectCatalog(Map<String, Object> values, CatalogType type, String code) {
    if (code == null) return; // Keine Codes vorhanden
    CatalogEntry entry = catalog.getEntry(type, code);
    switch (type) {
      case ICD : values.put("CATALOG", "0"); break;
      case CHOP: values.put("CATALOG", "1"); break;
      case AD  : values.put("CATALOG", "2"); break;
    }
    if (entry == null) { // Code nicht in Korpus vorhanden
      values.put("LENGTH", code.length());
      values.put("CODE", formattedCode(code, type));
      return;
    }
    
    values.put("LENGTH", entry.length);
    values.put("CODE", entry.fullCode);
    values.put("CODABLE", entry.codable);
    values.put("CODETEXT", entry.textDE);
    values.put("NNB", entry.nnb);
    values.put("CHILD", entry.child);
    
    values.put("AVS", entry.avs);
    // Numbers the groups with two digits: the third becomes LG03 and the tenth LG10. Groups past
    // the columns in the header are dropped by convertToLine.
    int i = 1;
    for (String lg:entry.splg) {
      String lgind =  Integer.toString(i++);
      if (lgind.length() < 2) lgind = "0" + lgind;
      values.put("LG" + lgind, lg);
    }
  }
  /**
   * ICD and AD codes pass through unchanged. CHOP codes get a leading Z and a dot before every
   * second character: "123456" becomes "Z12.34.56" and "12345" becomes "Z12.34.5".
   */
  private String formattedCode(String code, CatalogType type) {
    if (type == CatalogType.ICD) return code;
    else if (type == CatalogType.CHOP) {
      String result = "Z";
      for (int i = 0; i < code.length(); i++) {
        if (i > 0 && i % 2 == 0) result += ".";
        result += code.charAt(i);
      }
      if (result.endsWith(".")) result =result.substring(0, result.length()-1);
      return result;
    } else return code; 
  }
 
}
