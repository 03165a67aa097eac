/*
 * Turns one Falldaten case into SPLG XML as a list of text lines, one element per line, with no
 * indentation. Render builds the list; renderFall writes the opening fall tag and then delegates
 * to the diagnosis and treatment renderers in that order. Each attribute goes through addField,
 * and every value is escaped before it is written.
 */
package splg.data.falldaten.renderer;

import java.util.ArrayList;
import java.util.List;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Falltyp;

public class SplgXmlRenderer {

  public List<String> render(Falldaten f) {
    return render(f, true, true);
  }

  /**
   * With both flags false, only the fall element's lines are returned, without the XML declaration
   * or the root element.
   */
  public List<String> render(Falldaten f, boolean header, boolean footer) {
    List<String> l = new ArrayList<>();
    if (header) {
      l.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      l.add("<splg-xml>");
    }
    renderFall(f, l);
    if (footer) {
      l.add("</splg-xml>");
    }
    return l;
  }

  private void renderFall(Falldaten f, List<String> l) {
    StringBuilder b = new StringBuilder();
    b.append("<fall");
    addField(b, "burnr", f.burnr);
    addField(b, "plz", f.plz);
    addField(b, "standort", f.standort);
    addField(b, "wohnkanton", f.wohnkanton);
    addField(b, "standortkanton", f.standortkanton);
    addField(b, "erhebungsjahr", f.erhebungsjahr);
    addField(b, "fallid", f.fallid);
    // The case type is derived from the whole Falldaten by Falltyp.get rather than read from a
    // field.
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
    b.append(">");
    l.add(b.toString());
    // Entries with an empty code are skipped; diagnosen, behandlungen and each code must be
    // non-null, or the loops throw.
    for (FalldatenDiagnose d : f.diagnosen) {
      if (d.code.isEmpty()) continue;
      renderDiagnose(d, l);
    }
    for (FalldatenBehandlung behandlung : f.behandlungen) {
      if (behandlung.code.isEmpty()) continue;
      renderBehandlung(behandlung, l);
    }
    l.add("</fall>");
  }

  private void renderDiagnose(FalldatenDiagnose d, List<String> l) {
    StringBuilder b = new StringBuilder();
    b.append("<diagnose");
    addField(b, "code", d.code);
    addField(b, "seitigkeit", d.seitigkeit);
    addField(b, "zusatz", d.zusatz);
    // The rank is always written, because its string is never empty; a rank of 0 gives rang="0".
    addField(b, "rang", Integer.toString(d.rang));
    b.append("/>");
    l.add(b.toString());
  }

  private void renderBehandlung(FalldatenBehandlung d, List<String> l) {
    StringBuilder b = new StringBuilder();
    b.append("<behandlung");
    addField(b, "code", d.code);
    addField(b, "seitigkeit", d.seitigkeit);
    addField(b, "ambext", d.ambExt);
    addField(b, "beginn", d.beginn);
    addField(b, "rang", Integer.toString(d.rang));
    // The tag self-closes only when there are no operators; the later check must match it, or the
    // closing tag would be missing or duplicated.
    if (d.operateure == null || d.operateure.isEmpty()) {
      b.append("/>");
    } else {
      b.append(">");
    }
    l.add(b.toString());
    if (d.operateure!=null && !d.operateure.isEmpty()) {
      for (FalldatenOperateur o : d.operateure) {
        // Unlike addField, operator attributes are written even when their value is empty.
        l.add("<operateur gln=\"" + escape(o.gln) + "\" funktion=\"" + escape(o.funktion) + "\" zulassung=\"" + escape(o.zulassung) + "\"/>");
      }
      l.add("</behandlung>");
    }
  }

  private void addField(StringBuilder b, String f, String v) {
    // Null or empty values drop the attribute entirely instead of writing an empty one.
    if (v == null || v.isEmpty()) return;
    b.append(" ").append(f).append("=\"").append(escape(v)).append("\"");
  }

  private String escape(String v) {
    // The ampersand is replaced first so that the entities added afterwards are not escaped again;
    // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
    return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
