/*
 * Renders one case as plain text lines: an optional SPLG-INPUT header, one line of key=value pairs
 * joined by semicolons, one line of diagnoses after "ICD " and one line of treatments after "CHOP
 * ". Null and empty values are skipped everywhere. Each entry is written as colon-separated
 * subfields with trailing empty subfields trimmed.
 */
package splg.data.falldaten.renderer;

import java.util.ArrayList;
import java.util.List;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Falltyp;

public class SplgTextRenderer {

  public List<String> render(Falldaten f) {
    return render(f, true);
  }

  public List<String> render(Falldaten f, boolean header) {
    List<String> l = new ArrayList<>();
    if (header) {
      l.add("SPLG-INPUT");
    }
    l.add(getFields(f));
    l.add(getDiagnosen(f));
    l.add(getBehandlungen(f));
    return l;
  }

  /**
   * Some keys are shorter than their JSON names (bur, wkt, skt, ej). With the parser's defaults
   * the line contains e.g. "plz=-;...;sn=-;skz=SWISSDRG" once the final semicolon is cut.
   */
  private String getFields(Falldaten f) {
    StringBuilder b = new StringBuilder();
    addField(b, "bur", f.burnr);
    addField(b, "plz", f.plz);
    addField(b, "standort", f.standort);
    addField(b, "wkt", f.wohnkanton);
    addField(b, "skt", f.standortkanton);
    addField(b, "ej", f.erhebungsjahr);
    addField(b, "fallid", f.fallid);
    addField(b, "falltyp", Falltyp.get(f));
    addField(b, "agey", f.agey);
    addField(b, "aged", f.aged);
    addField(b, "ssw", f.ssw);
    addField(b, "ggw", f.ggw);
    addField(b, "dmb",  f.dmb);
    addField(b, "ave", f.ave);
    addField(b, "weg", f.weg);
    addField(b, "pccl", f.pccl);
    addField(b, "sn", f.sn);
    addField(b, "skz", f.skz);
    addField(b, "drg", f.drg);
    addField(b, "cw", f.cw);
    addField(b, "mdc", f.mdc);
    addField(b, "ea", f.ea);
    addField(b, "ad", f.ad);
    addField(b, "ana", f.ana);
    addField(b, "ed", f.ed);
    addField(b, "mk", f.mk);
    addField(b, "ei", f.ei);
    addField(b, "gew", f.gew);
    addField(b, "freiwilligkeit", f.freiwilligkeit);
    addField(b, "austritt", f.austritt);
    addField(b, "zusatz", f.zusatz);
    if (b.length()>0) b.setLength(b.length()-1); // remove trailing ;
    return b.toString();
  }
  
  private void addField(StringBuilder b, String f, String v) {
    if (v==null || v.isEmpty()) return;
    b.append(f).append("=").append(v).append(";");
  }

  private String getDiagnosen(Falldaten f) {
    StringBuilder b = new StringBuilder();
    b.append("ICD ");
    for (FalldatenDiagnose d : f.diagnosen) {
      if (d.code==null || d.code.isEmpty()) continue;
      // Builds code:seitigkeit:zusatz: and then strips trailing colons. Code A with no side and an
      // empty zusatz gives "A", side "1" gives "A:1", and an empty side with zusatz Z gives
      // "A::Z", because inner empty subfields keep their colons.
      StringBuilder r = new StringBuilder();
      r.append(d.code).append(":");
      if (d.seitigkeit!=null) {
        r.append(d.seitigkeit);
      }
      r.append(":");
      if (d.zusatz!=null) {
        r.append(d.zusatz);
      }
      String e = r.append(":").toString();
      // remove all used : at the end
      while (e.endsWith(":")) {
        e = e.substring(0, e.length()-1);
      }
      b.append(e).append(";");
    }
    // With no entries the line stays "ICD ", since it does not end in a semicolon.
    if (b.toString().endsWith(";")) b.setLength(b.length()-1);
    return b.toString();
  }

  private String getBehandlungen(Falldaten f) {
    StringBuilder b = new StringBuilder();
    b.append("CHOP ");
    for (FalldatenBehandlung d : f.behandlungen) {
      if (d.code==null || d.code.isEmpty()) continue;
      StringBuilder r = new StringBuilder();
      r.append(d.code).append(":");
      if (d.seitigkeit!=null) {
        r.append(d.seitigkeit);
      }
      r.append(":");
      if (d.ambExt!=null) {
        r.append(d.ambExt);
      }
      r.append(":");
      if (d.beginn!=null) {
        r.append(d.beginn);
      }
      // Operators are appended as [[gln:funktion:zulassung],[...]] directly after beginn, with no
      // colon between them. The final comma is cut and replaced by the closing bracket.
      if (d.operateure!=null && !d.operateure.isEmpty()) {
        r.append("[");
        for (FalldatenOperateur o : d.operateure) {
          r.append("[").append(o.gln).append(":").append(o.funktion).append(":").append(o.zulassung).append("]");
          r.append(",");
        }
        r.setLength(r.length()-1);
        r.append("]");
      }
      // Trimming strips colons only when no operator list follows. For example, code B with
      // nothing else becomes "B", while "B:::[[...]]" keeps its colons.
      String e = r.toString();
      // remove all used : at the end
      while (e.endsWith(":")) {
        e = e.substring(0, e.length()-1);
      }
      b.append(e).append(";");
    }
    if (b.toString().endsWith(";")) b.setLength(b.length()-1);
    return b.toString();
  }

}
