/*
 * Turns one semicolon-separated record into a Falldaten. parse splits the line with a negative
 * limit so trailing empty fields are kept, and fills fixed defaults. It reads each optional
 * positional field only when the array is long enough, then passes the same array to
 * collectDiagnosen and collectBehandlungen, which append ranked entries to the case's lists.
 * Fields 0 to 2 are read without a length check, so the input needs at least three fields.
 */
package splg.data.falldaten.parser;

import java.util.regex.Pattern;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.Normalize;

public class SwissDrgParser {

  public static Falldaten parse(String raw) {
    Falldaten f = new Falldaten();
    String[] t = raw.split(";", -1);
    f.burnr = "";
    f.plz = "-";
    f.standort = "";
    f.wohnkanton = "";
    f.statistikfall = "";
    f.behandlungsart = "";
    f.tarifsystem = "";
    f.fallid = t[0];
    f.agey = t[1];
    f.aged = t[2];
    f.ssw = "";
    if (t.length > 3) {
      // Field 3 holds either one value or two separated by a pipe, e.g. "3200|38" gives ggw from
      // "3200" and ssw from "38". A pipe guarantees that weights has at least two entries.
      String[] weights = t[3].contains("|") ? t[3].split(Pattern.quote("|"), -1) : null;
      if (weights != null) {
        f.ggw = Normalize.number(weights[0]);
        f.ssw = Normalize.number(weights[1]);
      }
      else {
        f.ggw = Normalize.number(t[3]);
      }
    }
    if (t.length > 10) {
      f.dmb = Normalize.number(t[10]);
    }
    collectDiagnosen(f, t);
    collectBehandlungen(f, t);
    f.ave = "";
    f.weg = "";
    f.pccl = "";
    f.sn = "-";
    f.skz = "SWISSDRG";
    f.drg = "";
    f.cw = "";
    f.mdc = "";
    f.ea = "";
    if (t.length>6) {
      // Only "06" sets ea; any other value leaves it empty.
      switch(t[6]) {
        case "06": f.ea = "5"; break; 
      }
    }
    if (t.length>9) {
      f.ad = t[9];
    }
    f.ana = "";
    if (t.length>8) {
      // Only "06" and "07" set ana; any other value leaves it empty.
      switch(t[8]) {
        case "06": f.ana = "6"; break; 
        case "07": f.ana = "0"; break; 
      }
    }
    if (t.length>7) {
      f.ed = t[7];
    }
    f.mk = "";
    f.ei = "";
    f.gew = "";
    return f;
  }
  
  private static void collectDiagnosen(Falldaten f, String[] t) {
    if (t.length <= 11) return ;
    String[] parts = t[11].split(Pattern.quote("|"), -1);
    // Always adds exactly 99 entries with rang 0 to 98, padding past the input with empty codes
    // that the renderers skip; parts beyond the 99th are dropped. Padding entries get no zusatz.
    for (int i=0; i<99; i++) {
      if (i < parts.length) {
        FalldatenDiagnose d = new FalldatenDiagnose();
        d.rang = i;
        d.code = parts[i];
        d.zusatz = "";
        f.diagnosen.add(d);
      } else {
        FalldatenDiagnose d = new FalldatenDiagnose();
        d.rang = i;
        d.code = "";
        f.diagnosen.add(d);
      }
    }
  }

  private static void collectBehandlungen(Falldaten f, String[] t) {
    if (t.length <= 12) return ;
    String[] parts = t[12].split(Pattern.quote("|"), -1);
    // Pads like the diagnoses but with 100 slots. Each part is code:side:beginn, e.g. "AB12:L:x"
    // gives code AB12, seitigkeit "2" and beginn x. Missing trailing pieces become empty.
    for (int i=0; i<100; i++) {
      if (i < parts.length) {
        String[] fields = parts[i].split(":");
        FalldatenBehandlung b = new FalldatenBehandlung();
        b.rang = i;
        b.code = fields.length>0 ? fields[0] : "";
        b.seitigkeit = fields.length>1 ? decodeSeitigkeit(fields[1]) : "";
        b.beginn = fields.length>2 ? fields[2] : "";
        b.ambExt = "";
        f.behandlungen.add(b);
      } else {
        FalldatenBehandlung b = new FalldatenBehandlung();
        b.rang = i;
        b.code = "";
        f.behandlungen.add(b);
      }
    }
  }

  /**
   * @param v B, R, L -> seitigkeit 0, 1, 2
   */
  private static String decodeSeitigkeit(String v) {
    // Null or any other letter yields an empty string, which both renderers omit.
    if (v==null) return "";
    switch(v) {
      case "B": return "0";
      case "R": return "1";
      case "L": return "2";
      default: return "";
    }
  }

}
