/*
 * Builds the JSON for one case as a list of text lines. render optionally wraps the case in a
 * splg-json array opener and closer. renderFall writes the scalar fields, then the diagnoses and
 * treatments arrays through renderDiagnose and renderBehandlung. Optional fields are written only
 * when isEmpty is false, while burnr, fallid and falltyp are always written. Every string value
 * passes through escape, and rang is written as a quoted number.
 */
package splg.data.falldaten.renderer;

import java.util.ArrayList;
import java.util.List;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Falltyp;

public class SplgJsonRenderer {

  public List<String> render(Falldaten f) {
    return render(f, true, true);
  }

  /**
   * The header and footer flags let a caller leave out the opening or closing wrapper line; the
   * case object itself is always emitted.
   */
  public List<String> render(Falldaten f, boolean header, boolean footer) {
    List<String> l = new ArrayList<>();
    if (header) {
      l.add("{\"splg-json\": [");
    }
    renderFall(f, l);
    if (footer) {
      l.add("]}");
    }
    return l;
  }

  private void renderFall(Falldaten f, List<String> l) {
    l.add("{");
    // Every scalar line ends with a comma because the diagnosen array always follows, so no field
    // needs to know whether it is last.
    l.add(" \"burnr\": \"" + escape(f.burnr) + "\", ");
    if (!isEmpty(f.plz)) {
      l.add(" \"plz\": \"" + escape(f.plz) + "\", ");
    }
    if (!isEmpty(f.standort)) {
      l.add(" \"standort\": \"" + escape(f.standort) + "\", ");
    }
    if (!isEmpty(f.wohnkanton)) {
      l.add(" \"wohnkanton\": \"" + escape(f.wohnkanton) + "\", ");
    }
    if (!isEmpty(f.standortkanton)) {
      l.add(" \"standortkanton\": \"" + escape(f.standortkanton) + "\", ");
    }
    if (!isEmpty(f.erhebungsjahr)) {
      l.add(" \"erhebungsjahr\": \"" + escape(f.erhebungsjahr) + "\", ");
    }
    l.add(" \"fallid\": \"" + escape(f.fallid) + "\", ");
    l.add(" \"falltyp\": \"" + escape(Falltyp.get(f)) + "\", ");
    if (!isEmpty(f.agey)) {
      l.add(" \"agey\": \"" + escape(f.agey) + "\", ");
    }
    if (!isEmpty(f.aged)) {
      l.add(" \"aged\": \"" + escape(f.aged) + "\", ");
    }
    if (!isEmpty(f.ssw)) {
      l.add(" \"ssw\": \"" + escape(f.ssw) + "\", ");
    }
    if (!isEmpty(f.ggw)) {
      l.add(" \"ggw\": \"" + escape(f.ggw) + "\", ");
    }
    if (!isEmpty(f.dmb)) {
      l.add(" \"dmb\": \"" + escape(f.dmb) + "\", ");
    }
    if (!isEmpty(f.ave)) {
      l.add(" \"ave\": \"" + escape(f.ave) + "\", ");
    }
    if (!isEmpty(f.weg)) {
      l.add(" \"weg\": \"" + escape(f.weg) + "\", ");
    }
    if (!isEmpty(f.pccl)) {
      l.add(" \"pccl\": \"" + escape(f.pccl) + "\", ");
    }
    if (!isEmpty(f.sn)) {
      l.add(" \"sn\": \"" + escape(f.sn) + "\", ");
    }
    if (!isEmpty(f.skz)) {
      l.add(" \"skz\": \"" + escape(f.skz) + "\", ");
    }
    if (!isEmpty(f.drg)) {
      l.add(" \"drg\": \"" + escape(f.drg) + "\", ");
    }
    if (!isEmpty(f.cw)) {
      l.add(" \"cw\": \"" + escape(f.cw) + "\", ");
    }
    if (!isEmpty(f.mdc)) {
      l.add(" \"mdc\": \"" + escape(f.mdc) + "\", ");
    }
    if (!isEmpty(f.ea)) {
      l.add(" \"ea\": \"" + escape(f.ea) + "\", ");
    }
    if (!isEmpty(f.ad)) {
      l.add(" \"ad\": \"" + escape(f.ad) + "\", ");
    }
    if (!isEmpty(f.ana)) {
      l.add(" \"ana\": \"" + escape(f.ana) + "\", ");
    }
    if (!isEmpty(f.ed)) {
      l.add(" \"ed\": \"" + escape(f.ed) + "\", ");
    }
    if (!isEmpty(f.mk)) {
      l.add(" \"mk\": \"" + escape(f.mk) + "\", ");
    }
    if (!isEmpty(f.ei)) {
      l.add(" \"ei\": \"" + escape(f.ei) + "\", ");
    }
    if (!isEmpty(f.gew)) {
      l.add(" \"gew\": \"" + escape(f.gew) + "\", ");
    }
    if (!isEmpty(f.freiwilligkeit)) {
      l.add(" \"freiwilligkeit\": \"" + escape(f.freiwilligkeit) + "\", ");
    }
    if (!isEmpty(f.austritt)) {
      l.add(" \"austritt\": \"" + escape(f.austritt) + "\", ");
    }
    if (!isEmpty(f.zusatz)) {
      l.add(" \"zusatz\": \"" + escape(f.zusatz) + "\", ");
    }
    l.add(" \"diagnosen\": [");
    for (FalldatenDiagnose d : f.diagnosen) {
      // Entries with an empty code, such as the parser's padding slots, are skipped. A comma is
      // appended to the previous line only when that line is itself an entry, recognized by its
      // two-space "  {" prefix. The array opener starts with one space, so the first entry gets no
      // comma: entries A and B yield "  {..A..}," then "  {..B..}".
      if (d.code.isEmpty()) continue;
      if (l.get(l.size() - 1).startsWith("  {")) {
        // add komma if needed to previous element
        l.set(l.size() - 1, l.get(l.size() - 1) + ",");
      }
      renderDiagnose(d, l);
    }
    // The diagnoses array closes with a comma because behandlungen follows; the behandlungen close
    // has none because it is the last member.
    l.add(" ],");
    l.add(" \"behandlungen\": [");
    for (FalldatenBehandlung b : f.behandlungen) {
      if (b.code.isEmpty()) continue;
      if (l.get(l.size() - 1).startsWith("  {")) {
        // add komma if needed to previous element
        l.set(l.size() - 1, l.get(l.size() - 1) + ",");
      }
      renderBehandlung(b, l);
    }
    l.add(" ]");
    l.add("}");
  }

  private void renderDiagnose(FalldatenDiagnose d, List<String> l) {
    StringBuilder b = new StringBuilder();
    b.append("  {");
    b.append("\"code\": \"" + escape(d.code) + "\", ");
    if (!isEmpty(d.seitigkeit)) {
      b.append("\"seitigkeit\": \"" + escape(d.seitigkeit) + "\", ");
    }
    if (!isEmpty(d.zusatz)) {
      b.append("\"zusatz\": \"" + escape(d.zusatz) + "\", ");
    }
    // rang goes last and has no trailing comma, which lets every optional key before it end in ",
    // ".
    b.append("\"rang\": \"" + d.rang + "\"");
    b.append("}");
    l.add(b.toString());
  }

  private void renderBehandlung(FalldatenBehandlung d, List<String> l) {
    StringBuilder b = new StringBuilder();
    b.append("  {");
    b.append("\"code\": \"" + escape(d.code) + "\", ");
    if (!isEmpty(d.seitigkeit)) {
      b.append("\"seitigkeit\": \"" + escape(d.seitigkeit) + "\", ");
    }
    if (!isEmpty(d.ambExt)) {
      b.append("\"ambext\": \"" + escape(d.ambExt) + "\", ");
    }
    if (!isEmpty(d.beginn)) {
      b.append("\"beginn\": \"" + escape(d.beginn) + "\", ");
    }
    // Without operators the object ends at rang; otherwise rang takes a comma and an operateure
    // array follows. All operators but the last get a trailing comma, and the non-empty check
    // guarantees that get(size - 1) exists.
    if (d.operateure == null || d.operateure.isEmpty()) {
      b.append("\"rang\": \"" + d.rang + "\"");
      b.append("}");
    } else {
      b.append("\"rang\": \"" + d.rang + "\", ");
      b.append("\"operateure\": [");
      for (int i = 0; i < d.operateure.size() - 1; i++) {
        FalldatenOperateur o = d.operateure.get(i);
        b.append("{\"gln\": \"" + escape(o.gln) + "\", \"funktion\": \"" + escape(o.funktion) + "\", \"zulassung\": \"" + escape(o.zulassung) + "\"},");
      }
      FalldatenOperateur o = d.operateure.get(d.operateure.size() - 1);
      b.append("{\"gln\": \"" + escape(o.gln) + "\", \"funktion\": \"" + escape(o.funktion) + "\", \"zulassung\": \"" + escape(o.zulassung) + "\"}");
      b.append("]");
      b.append("}");
    }
    l.add(b.toString());
  }

  private boolean isEmpty(String v) {
    return v == null || v.isEmpty();
  }

  private String escape(String v) {
    // Backslashes are doubled before quotes are escaped. In the other order the backslash added in
    // front of each quote would be doubled too, e.g. a"b would become a\\"b instead of a\"b.
    return v.replace("\\","\\\\").replace("\"", "\\\"");
  }

}
