/*
 * Turns a line-based SPLG text record into one Falldaten. The input is split into lines, and each
 * line is trimmed. The first line must be the SPLG-INPUT marker. After that, each line is sent by
 * its prefix: ICD lines fill the diagnoses, CHOP lines fill the treatments and any packed
 * operators, blank lines are skipped, and every other line is read as semicolon-separated
 * key=value fields. All helpers write into the one Falldaten that parse creates and returns.
 */
package splg.data.falldaten.parser;

import java.util.ArrayList;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Normalize;
import splg.util.Split;

public class SplgTextParser
{
    /**
     * Parses a Falldaten object from the text SPLG format.
     */
    public static Falldaten parse(String string)
    {
        // Trimming every line also strips a trailing carriage return, so input with CRLF line
        // endings reaches the prefix checks in the same form as input with LF.
        String line[] = string.split("\n");
        for (int i=0; i<line.length; i++)
            line[i] = line[i].trim();

        // An empty input still yields one empty line, so it fails here rather than returning an
        // empty case.
        if (!line[0].equals("SPLG-INPUT"))
            throw new IllegalStateException("Expected SPLG-INPUT line");

        Falldaten falldaten = new Falldaten();

        // The loop visits the marker line again, so the first branch must skip it.
        for (String l: line)
        {
            if (l.startsWith("SPLG-INPUT"))
            {
                // skip
            }
            else if (l.startsWith("ICD"))
            {
                // Each ICD line appends a further 100 diagnoses whose ranks start again at 0, so
                // two ICD lines give 200 entries.
                String codes[] = l.substring("ICD".length()).trim().split(";");
                collectDiagnosen(falldaten, codes);
            }
            else if (l.startsWith("CHOP"))
            {
                String chops[] = l.substring("CHOP".length()).trim().split(";");
                collectBehandlungen(falldaten, chops);
            }
            else if (l.trim().isEmpty())
            {
                // skip
            }
            else
            {
                // Any line that matches no prefix is parsed as fields, so a stray line with an
                // unknown key fails the whole parse in collectFields.
                collectFields(falldaten, l);
            }
        }

        return falldaten;
    }

    private static void collectFields(Falldaten falldaten, String line)
    {
        // String.split drops trailing empty strings, so "plz=8000;" works. An empty entry in the
        // middle, as in "plz=8000;;ej=2020", reaches the default branch with an empty key and
        // throws.
        String l[] = line.split(";");
        for (String ll: l)
        {
            // The limit of -1 keeps an empty value, so "plz=" gives kv = ["plz", ""] and stores
            // "". Each entry needs an '=' so that kv[1] exists.
            String kv[] = ll.split("=", -1);
            switch (kv[0].trim().toLowerCase())
            {
                // Short and long aliases write the same field. When a key repeats on the same line
                // or a later line, the last value wins.
                case "burnr":
                case "bur":
                    falldaten.burnr = kv[1].trim();
                    break;
                case "plz":
                    falldaten.plz = kv[1].trim();
                    break;
                case "standort":
                    falldaten.standort = kv[1].trim();
                    break;
                case "wkt":
                case "wohnkanton":
                    falldaten.wohnkanton = kv[1].trim();
                    break;
                case "skt":
                case "standortkanton":
                    falldaten.standortkanton = kv[1].trim();
                    break;
                case "ej":
                case "erhebungsjahr":
                    falldaten.erhebungsjahr = kv[1].trim();
                    break;
                case "fallid":
                    falldaten.fallid = kv[1].trim();
                    break;
                case "agey":
                    falldaten.agey = kv[1].trim();
                    break;
                case "aged":
                    falldaten.aged = kv[1].trim();
                    break;
                case "ssw":
                    // Only ssw, ggw and dmb pass through Normalize.number. Every other field keeps
                    // the trimmed text as given.
                    falldaten.ssw = Normalize.number(kv[1].trim());
                    break;
                case "ggw":
                    falldaten.ggw = Normalize.number(kv[1].trim());
                    break;
                case "dmb":
                    falldaten.dmb = Normalize.number(kv[1].trim());
                    break;
                case "ave":
                    falldaten.ave = kv[1].trim();
                    break;
                case "weg":
                    falldaten.weg = kv[1].trim();
                    break;
                case "pccl":
                    falldaten.pccl = kv[1].trim();
                    break;
                case "sn":
                    falldaten.sn = kv[1].trim();
                    break;
                case "skz":
                    falldaten.skz = kv[1].trim();
                    break;
                case "drg":
                    falldaten.drg = kv[1].trim();
                    break;
                case "cw":
                    falldaten.cw = kv[1].trim();
                    break;
                case "mdc":
                    falldaten.mdc = kv[1].trim();
                    break;
                case "ea":
                    falldaten.ea = kv[1].trim();
                    break;
                case "ad":
                    falldaten.ad = kv[1].trim();
                    break;
                case "ana":
                    falldaten.ana = kv[1].trim();
                    break;
                case "ed":
                    falldaten.ed = kv[1].trim();
                    break;
                case "mk":
                    falldaten.mk = kv[1].trim();
                    break;
                case "ei":
                    falldaten.ei = kv[1].trim();
                    break;
                case "gew":
                    falldaten.gew = kv[1].trim();
                    break;
                case "hktr":
                    falldaten.hktr = kv[1].trim();
                    break;
                case "pcg":
                    falldaten.pcg = kv[1].trim();
                    break;
                case "rcg":
                    falldaten.rcg = kv[1].trim();
                    break;
                case "ecwt":
                    falldaten.ecwt = kv[1].trim();
                    break;
                case "sfall":
                case "statistikfall":
                    falldaten.statistikfall = kv[1].trim();
                    break;
                case "behart":
                case "behandlungsart":
                    falldaten.behandlungsart = kv[1].trim();
                    break;
                case "soastat":
                case "tarifsystem":
                    falldaten.tarifsystem = kv[1].trim();
                    break;
                case "falltyp":
                    // falltyp writes the same three fields as sfall, behart and soastat, so the
                    // later of the two in the input wins. With fewer than three parts, as in
                    // "1:2", the missing fields keep their earlier values. The parts are not
                    // trimmed.
                    String fts[] = kv[1].trim().split(":",-1);
                    if (fts == null)
                        break;
                    if (fts.length > 0)
                        falldaten.statistikfall = fts[0];
                    if (fts.length > 1)
                        falldaten.behandlungsart = fts[1];
                    if (fts.length > 2)
                        falldaten.tarifsystem = fts[2];
                    break;
                case "freiwilligkeit":
                    falldaten.freiwilligkeit = kv[1].trim();
                    break;
                case "austritt":
                    falldaten.austritt = kv[1].trim();
                    break;
                case "zusatz":
                    falldaten.zusatz = kv[1].trim();
                    break;
                default:
                    // The message shows the key exactly as written, with its case and surrounding
                    // spaces.
                    throw new IllegalStateException("Unknown field "+kv[0]);
            }
        }
    }

    /**
     * Always adds exactly 100 diagnoses with ranks 0 to 99. Codes past the hundredth are ignored.
     */
    private static void collectDiagnosen(Falldaten falldaten, String codes[])
    {
        for (int i=0; i<100; i++)
        {
            if (i >= codes.length)
            {
                // Padding entries set only rang and an empty code. Seitigkeit and zusatz keep
                // whatever FalldatenDiagnose starts with.
                FalldatenDiagnose d = new FalldatenDiagnose();
                d.rang = i;
                d.code = "";
                falldaten.diagnosen.add(d);
                continue;
            }

            // Example: "A01:L" gives code "A01", seitigkeit "L" and an empty zusatz. A bare "ICD"
            // line yields [""], so rank 0 also gets an empty code.
            String parts[] = codes[i].trim().split(":");

            FalldatenDiagnose d = new FalldatenDiagnose();
            d.rang = i;
            d.code = parts[0].trim();
            d.seitigkeit = parts.length >= 2 ? parts[1].trim() : "";
            d.zusatz = parts.length >= 3 ? parts[2].trim() : "";
            falldaten.diagnosen.add(d);
        }
    }

    /**
     * Like collectDiagnosen, this always adds 100 treatments with ranks 0 to 99, padding with
     * empty codes.
     */
    private static void collectBehandlungen(Falldaten falldaten, String[] chops)
    {
        for (int i=0; i<100; i++)
        {
            if (i >= chops.length)
            {
                FalldatenBehandlung b = new FalldatenBehandlung();
                b.rang = i;
                b.code = "";
                falldaten.behandlungen.add(b);
                continue;
            }

            // first split off the packed Operateure, to avoid problems with the colon
            String opString = null;
            // Everything from the first "[[" to the end is the operator block. Example:
            // "X:L[[...]]" leaves "X:L" for the colon split and "[[...]]" in opString.
            int opStart = chops[i].indexOf("[[");
            if (opStart != -1)
            {
                opString = chops[i].substring(opStart).trim();
                // The trimmed code part is written back into the caller's array before it is
                // split.
                chops[i] = chops[i].substring(0, opStart).trim();
            }

            String parts[] = chops[i].split(":");

            FalldatenBehandlung b = new FalldatenBehandlung();
            b.rang = i;
            b.code = parts[0].trim();
            b.seitigkeit = parts.length >= 2 ? parts[1].trim() : "";
            b.ambExt = parts.length >= 3 ? parts[2].trim() : "";
            // Fields are positional: code, seitigkeit, ambExt, beginn. Any that are missing become
            // "".
            b.beginn = parts.length >= 4 ? parts[3].trim() : "";

            if (opString != null)
            {
                if (b.operateure == null)
                    b.operateure = new ArrayList<FalldatenOperateur>();

                for (String op: Split.list(",", opString))
                {
                    // Drops the first and last character of each element and turns colons into
                    // semicolons, so the operator's parts may be separated by either.
                    op = op.substring(1, op.length()-1).replace(":", ";");

                    FalldatenOperateur fdo = new FalldatenOperateur();
                    String opparts[] = op.split(";");
                    fdo.gln = opparts[0];

                    // Exactly three parts give gln, funktion and zulassung directly. With any
                    // other count, the second part, or "" when it is absent, is treated as a
                    // legacy rolle and converted by FalldatenOperateur.
                    if (opparts.length == 3)
                    {
                        fdo.funktion = opparts[1];
                        fdo.zulassung = opparts[2];
                    }
                    else
                    {
                        String rolle = opparts.length > 1 ? opparts[1] : "";
                        fdo.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
                        fdo.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
                    }

                    b.operateure.add(fdo);
                }
            }

            falldaten.behandlungen.add(b);
        }
    }
}
