/*
 * Converts one semicolon-separated legacy SwissDRG record into a Falldaten object. parse reads the
 * case id, ages, weight and a few coded fields from fixed column positions, and sets the remaining
 * fields to empty or placeholder values. It then calls collectDiagnosen and collectBehandlungen,
 * which append exactly 99 diagnoses and 100 treatments, so both lists have the same length however
 * short the line is. Treatment sides are translated through decodeSeitigkeit.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.Normalize;

public class SwissDrgLegacyParser 
{
    public static Falldaten parse(String line)
    {
        Falldaten falldaten = new Falldaten();
        
        // The -1 limit keeps trailing empty fields, so column indices stay aligned with the record
        // layout even when the line ends in empty values.
        final String cols[] = line.split(";", -1);

        falldaten.burnr = "";
        falldaten.plz = "-";
        falldaten.wohnkanton = "";
        falldaten.statistikfall = "";
        falldaten.behandlungsart = "";
        falldaten.tarifsystem = "";
        
        falldaten.fallid = cols[0];
        falldaten.agey = cols[1];
        falldaten.aged = cols[2];
        falldaten.ssw = ""; // cols[3] is the ggw value
        if (cols.length > 3)
            falldaten.ggw = Normalize.number(cols[3]);
        if (cols.length > 9)
            falldaten.dmb = Normalize.number(cols[9]);
        
        
        collectDiagnosen(falldaten, cols);
        collectBehandlungen(falldaten, cols);
        
        falldaten.ave = "";
        falldaten.weg = "";
        falldaten.pccl = "";
        falldaten.sn = "-";
        falldaten.skz = "SWISSDRG";
        falldaten.drg = "";
        falldaten.cw = "";
        falldaten.mdc = "";
                
        falldaten.ea = "";
        if (cols.length > 5)
        {
            // Only "06" is mapped, to "5"; any other value leaves ea empty.
            switch (cols[5])
            {
                case "06":
                    falldaten.ea = "5";
                    break;
            }
        }
        if (cols.length > 7)
            falldaten.ad = cols[7];
        falldaten.ana = "";
        if (cols.length > 6)
        {
            // "06" becomes "6" and "07" becomes "0"; any other value leaves ana empty.
            switch (cols[6])
            {
                case "06":
                    falldaten.ana = "6";
                    break;
                case "07":
                    falldaten.ana = "0";
                    break;
            }
        }
        // Column 211 lies after the treatment block, which ends at column 209.
        if (cols.length > 211)
            falldaten.ed = cols[211];
        falldaten.mk = "";
        falldaten.ei = "";
        falldaten.gew = ""; // geburtsgewicht

        return falldaten;
    }
    
    private static void collectDiagnosen(Falldaten falldaten, String[] s)
    {
        for (int i=0; i<99; i++)
        {
            // Column 11 holds the main diagnosis's supplement, so ranks after 0 shift by one: rank
            // 0 reads column 10, rank 1 reads 12, and rank 98 reads 109.
            int idx = 10+i;
            if (i > 0)
                idx++;
            
            // Columns past the end of the line still produce a diagnosis with an empty code,
            // keeping the list at 99 entries.
            if (idx >= s.length)
            {
                FalldatenDiagnose d = new FalldatenDiagnose();
                d.rang = i;
                d.code = "";
                falldaten.diagnosen.add(d);
            }
            else
            {
                FalldatenDiagnose d = new FalldatenDiagnose();
                d.rang = i;
                d.code = s[idx];
                // Only the main diagnosis gets a supplement, taken from column 11 when that column
                // is non-empty.
                if (i==0 && s.length > idx+1 && !s[idx+1].isEmpty())
                    d.zusatz = s[idx+1];
                else
                    d.zusatz = "";
                falldaten.diagnosen.add(d);
            }
        }
    }
    
    private static void collectBehandlungen(Falldaten falldaten, String[] s)
    {
        for (int i=0; i<100; i++)
        {
            // Treatments occupy columns 110 to 209, directly after the last diagnosis column.
            int idx = 110+i;
            if (idx >= s.length)
            {
                FalldatenBehandlung b = new FalldatenBehandlung();
                b.rang = i;
                b.code = "";
                falldaten.behandlungen.add(b);
            }
            else
            {
                // Each treatment column is colon-separated as code, side, start and ambExt, and
                // any missing part becomes empty; for example "X:R" gives code "X", seitigkeit "1"
                // and an empty beginn.
                String parts[] = s[idx].split(":");
                FalldatenBehandlung b = new FalldatenBehandlung();
                b.rang = i;
                b.code = parts.length > 0 ? parts[0] : "";
                b.seitigkeit = parts.length > 1 ? decodeSeitigkeit(parts[1]) : "";
                b.beginn = parts.length > 2 ? parts[2] : "";
                b.ambExt = parts.length > 3 ? parts[3] : "";

                falldaten.behandlungen.add(b);
            }
        }
    }

    /**
     * SwissDRG uses other Seitigkeit values than SPLG,
     * therefore they have to be decoded.
     */
    private static String decodeSeitigkeit(String value)
    {
        if (value == null)
            return "";

        // R, L and B map to 1, 2 and 0; any other value, including an empty one, yields an empty
        // string.
        switch (value)
        {
            case "R": return "1";
            case "L": return "2";
            case "B": return "0";

            default: return "";
        }
    }

}
