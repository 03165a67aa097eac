/*
 * Writes grouping results as semicolon-separated ISO-8859-1 files into the configured output
 * directory. Per case, writeFall appends one line to 1_SPLG.txt and, when GAF output is enabled,
 * builder lines to 5_GAF.csv. Both streams open on the first case and stay open until close. After
 * all cases, write(Summary) builds the per-site and per-operator tables in one pass each, using
 * the row lists from setLGs and the site order from setListenSpitalstandorte, so both setters must
 * run before write. Each finished output is reported through log.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import splg.data.falldaten.Falltyp;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgcatalog.SplgCatalog;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.logoutput.Output;
import splg.logoutput.log.Log;
import splg.output.gaf.GafBuilder;
import splg.util.Join;
import splg.util.Texts;

public class GrouperWriter implements AutoCloseable {
    
    private Output out;
    private boolean writeSplg;
    private boolean writeMfzSpital;
    private boolean writeMfzOp;
    private boolean writeGaf;
    private boolean verboseGAF;
    private File outdir;
    /**
     * Names of SPLGs flagged quer; their plain rows are left out of the site table.
     */
    private Set<String> quer = new TreeSet<>();
    /**
     * Quer SPLGs with a non-empty rule list; each gets an extra row labelled with ";quer" in the
     * site table.
     */
    private Set<String> quer_with_rule = new TreeSet<>();
    /**
     * Holds display values, while lookups compare them against the first field of each row entry;
     * a match suppresses that row in the site table.
     */
    private Set<String> avs = new TreeSet<>();
    /**
     * Row entries whose first semicolon-separated field is the lookup key; the whole entry becomes
     * the row label. Null until setLGs runs.
     */
    private String[] lgs;
    private String[] mfzSpital;
    private String[] mfzOp;
    private List<String> listenspitalstandorte;
    private SplgCatalog catalog;
    private String headerSPLG1;
    private String footerSPLG1;
    private String headerMFZ1;
    private String footerMFZ1;
    private String headerMFZO;
    private String footerMFZO;

    /**
     * Counters reported by write: SPLG lines, GAF cases, and GAF lines. A case adds to the GAF
     * case count even if it yields no lines.
     */
    private int anzFaelle;
    private int anzGafFaelle;
    private int anzGafZeilen;
    private PrintWriter outSplg  = null;
    private PrintWriter outGaf  = null;

    private Bereich bereich;
    
    private GafBuilder gaf = null;

    private Texts t = Texts.get();
    
    public GrouperWriter(Config config, SplgCatalog catalog, SplgDefinition def, Output out) {
        this.out = out;
        outdir = config.getDirOut();
        this.catalog = catalog;
        this.bereich = config.bereich;
        
        for (SPLG lg : def.getAllSPLGs()) {
            if (lg.quer) quer.add(lg.name);
            if (lg.quer &&  !lg.rules.isEmpty()) quer_with_rule.add(lg.name);
            if (lg.avs) avs.add(lg.display);
        }

        writeSplg = config.includeSPLG();
        writeMfzSpital = config.includeMFZSpital();
        writeMfzOp = config.includeMFZOp();
        // Requesting only the verbose GAF still turns GAF output on; verboseGAF then decides which
        // builder writeGAF picks.
        writeGaf = config.includeGAF() || config.includeVerboseGAF();
        verboseGAF = config.includeVerboseGAF();
        
        // Each configured header and footer has its %SPLG% placeholder replaced by the definition
        // version.
        headerSPLG1 = config.getHeader1().replace("%SPLG%", def.defVersion);
        footerSPLG1 = config.getFooter1().replace("%SPLG%", def.defVersion);
        headerMFZ1 = config.getHeader2().replace("%SPLG%", def.defVersion);
        footerMFZ1 = config.getFooter2().replace("%SPLG%", def.defVersion);
        headerMFZO = config.getHeader3().replace("%SPLG%", def.defVersion);
        footerMFZO = config.getFooter3().replace("%SPLG%", def.defVersion);
    }

    public void setTexts(Texts t) {
        this.t = t;
    }
    
    public void writeFall(Fall f) {
        writeSPLG(f);
        if (writeGaf) writeGAF(f);
    }

    public void write(Summary summary) {
        // outSplg is only non-null once writeFall has run, so the count message is skipped when no
        // case was written.
        if (outSplg != null) {
            log(String.format(t.text("output_1_splg"), anzFaelle));
        }
        if (writeSplg) {
            writeSPLGSpital(summary, new File(outdir, "2_SPLG_Klinik.csv"), lgs);
        }
        if (writeMfzSpital) {
            writeMfzSpital(summary, new File(outdir, "3_MFZ_Klinik.csv"), mfzSpital);
        }
        if (writeMfzOp) {
            writeMfzOp(summary, new File(outdir, "4_MFZ_Operateur.csv"), mfzOp);
        }
        if (writeGaf && outGaf != null) {
            log(String.format(t.text("output_5_gaf"), anzGafFaelle, anzGafZeilen));
        }
    }
    
    /**
     * The site key is split on "_": part 0 is BUR, part 1 PLZ, part 2 SKZ. For example,
     * "123_8000_A" gives 123, 8000 and A. A bare "123" gives "-" for PLZ here (the MFZ table uses
     * "") and "" for SKZ.
     */
    private void writeSPLGSpital(Summary summary, File file, String[] lgs) {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ensurePath(file)), StandardCharsets.ISO_8859_1))) {
            out.println(headerSPLG1);
            List<String> listeSpitaler = sortedStandorte(new ArrayList<>(summary.getStandorte()));
            // Header labels carry an extra empty column, so values line up with data rows, whose
            // labels fill two columns.
            out.print("BUR;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + ss[0]);
            }
            out.println();
            out.print("PLZ;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + (ss.length>1? ss[1]: "-"));
            }
            out.println();
            out.print("SKZ;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + (ss.length>2? ss[2]: ""));
            }
            out.println();
            for (String lg : lgs) {
                String fieldName = lg.split(";")[0];
                if (!avs.contains(fieldName) && !quer.contains(fieldName)) {
                    // The full entry follows the apostrophe as a label. A site with no value for
                    // the key prints 0.
                    out.print("'"+lg);
                    for (String spital : listeSpitaler) {
                        out.print(";" + or(summary.getSPLG(spital, fieldName), "0"));
                    }
                    out.println();
                }
            }
            {
                // The total row reads the key "total" directly, with no default value.
                out.print("Total;");
                for (String spital : listeSpitaler) {
                    out.print(";" + summary.getSPLG(spital, "total"));
                }
                out.println();
            }
            for (String lg : lgs) {
                String fieldName = lg.split(";")[0];
                if (quer_with_rule.contains(fieldName)) {
                    // The label is built from the key plus ";quer", so it also takes two columns.
                    out.print("'"+fieldName+";quer");
                    for (String spital : listeSpitaler) {
                        out.print(";" + or(summary.getSPLG(spital, fieldName), "0"));
                    }
                    out.println();
                }
            }
            out.println(footerSPLG1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Logged after the try block, so the message appears only once the file has been written
        // and closed.
        log(String.format(t.text("output_2_splg_klinik"), summary.getStandorte().size(), summary.getPatients()));

    }

    /**
     * Same header layout as the site SPLG table. Every entry becomes a row, and missing counts
     * print 0.
     */
    private void writeMfzSpital(Summary summary, File file, String[] mfzs){
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ensurePath(file)), StandardCharsets.ISO_8859_1))) {
            out.println(headerMFZ1);
            List<String> listeSpitaler = sortedStandorte(new ArrayList<>(summary.getStandorte()));
            out.print("BUR;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + ss[0]);
            }
            out.println();
            out.print("PLZ;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + (ss.length>1? ss[1]: ""));
            }
            out.println();
            out.print("SKZ;");
            for (String s : listeSpitaler) {
                String[] ss = s.split("_");
                out.print(";" + (ss.length>2? ss[2]: ""));
            }
            out.println();
            for (String mfz : mfzs) {
                out.print("'"+mfz);
                for (String spital : listeSpitaler) {
                    out.print(";" + or(summary.getMFZS(spital, mfz.split(";")[0]), 0));
                }
                out.println();
            }
            out.println(footerMFZ1);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log(String.format(t.text("output_3_mfz_klinik"), summary.getStandorte().size(), summary.getBehandlungen()));
    }

    /**
     * Transposed layout: each entry is split into a code and an optional name (empty when absent).
     * The codes and names form two header rows, then one row per operator from getGlns. A missing
     * value leaves an empty cell.
     */
    private void writeMfzOp(Summary summary, File file, String[] mfzs) {
        List<String> mfz = new ArrayList<>();
        List<String> name = new ArrayList<>();
        for (String s : mfzs) {
            String[] ss = s.split(";");
            mfz.add(ss[0]);
            if (ss.length >= 2) name.add(ss[1]);
            else name.add("");
        }
        int anz = 0;
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ensurePath(file)), StandardCharsets.ISO_8859_1))) {
            out.println(headerMFZO);
            out.print("SPLG");
            for (String s : mfz) {
                out.print(";\"" + s + "\"");
            }
            out.println();
            out.print("MFZ");
            for (String s : name) {
                out.print(";" + s + "");
            }
            out.println();
            for (String op : summary.getGlns()) {
                out.print("'"+op);
                for (String s : mfz) {
                    out.print(";" + or(summary.getMFZO(op, s), ""));
                }
                out.println();
                // anz counts operator rows for the log message.
                anz++;
            }
            out.println(footerMFZO);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log(String.format(t.text("output_4_mfz_operateur"), anz));
    }
    
    /**
     * Opens 1_SPLG.txt and writes the header on the first case. The order of the joined values
     * must match the header columns.
     */
    private void writeSPLG(Fall f) {
        try {
            if (outSplg == null) {
                File file = new File(outdir, "1_SPLG.txt");
                outSplg = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ensurePath(file)), StandardCharsets.ISO_8859_1));
                outSplg.println("BURNR;PLZ;SKZ;FALLID;FALLTYP;SPLG;LACTRL;LACTRLCODE;MFZ;MFZO;ERRORCODE;NOTES;ZUSATZ;QUER;STANDORT");
            }
            outSplg.println(Join.semicolon(
                    f.fall.burnr, f.fall.plz, f.fall.skz, f.fall.fallid, Falltyp.get(f.fall),
                    f.output.getSplg(), f.output.getLactrl(), f.output.getLactrlCode(),
                    f.output.getMfz(), f.output.getMfzoString(),
                    f.output.getErrorcode(), f.output.getNotes(), f.output.getZusatz(),
                    f.output.getQuer(),
                    f.fall.standort
                    ));
            anzFaelle++;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeGAF(Fall f) {
        try {
            // The builder is chosen once, when the file is first opened; basic or verbose follows
            // the flag, and it supplies the header line.
            if (outGaf == null) {
                File file = new File(outdir, "5_GAF.csv");
                outGaf = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ensurePath(file)), StandardCharsets.ISO_8859_1));
                if (verboseGAF) {
                    gaf = GafBuilder.getVerboseBuilder(catalog, bereich);
                }
                else {
                    gaf = GafBuilder.getBasicBuilder(catalog, bereich);
                }
                outGaf.println(gaf.getHeader());
            }
            anzGafFaelle++;
            // A case may produce several lines, each counted in anzGafZeilen.
            for (String zeile : gaf.getLines(f.fall.skz, f.fall, f.output)) {
                outGaf.println(zeile);
                anzGafZeilen++;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    
    /**
     * The lists are copied into arrays. Calling this again replaces the rows used by the next
     * write.
     */
    public void setLGs(List<String> all, List<String> mfzs, List<String> mfzo) {
        this.lgs = all.toArray(new String[all.size()]);
        this.mfzSpital = mfzs.toArray(new String[mfzs.size()]);
        this.mfzOp = mfzo.toArray(new String[mfzo.size()]);
    }

    public void setListenSpitalstandorte(List<String> listenspitalstandorte) {
        this.listenspitalstandorte = listenspitalstandorte;
    }
    
    // Sites matching the configured list come first in list order, the rest follow sorted
    private List<String> sortedStandorte(List<String> spitaler) {
        // Each configured prefix claims at most the first site starting with it, in input order.
        // Removing that site right before break avoids a ConcurrentModificationException. Example:
        // list [A], sites [B, A1, A2] gives [A1, A2, B], where A1 is claimed and the rest are
        // sorted.
        List<String> l = new ArrayList<>();
        for (String s : listenspitalstandorte) {
            for (String ss : spitaler) {
                if (ss.startsWith(s)) {
                    l.add(ss);
                    spitaler.remove(ss);
                    break;
                }
            }
        }
        Collections.sort(spitaler);
        l.addAll(spitaler);
        return l;
    }
    
    /**
     * Returns a unless it is null, otherwise the default b.
     */
    private Object or(Object a, Object b) {
        return a!=null? a : b;
    }
    
    /**
     * Creates any missing parent directories before the file stream opens. The file must have a
     * parent, which holds here because every path is built under outdir.
     */
    private File ensurePath(File file) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }
    
    @Override
    public void close() throws Exception {
        // Only the two streaming writers need closing; each table file is closed inside its own
        // method.
        if (outSplg != null) outSplg.close();
        if (outGaf != null) outGaf.close();
    }

    /**
     * The message always goes to Log. If appending to Output fails, that failure is logged instead
     * of thrown, so writing continues.
     */
    private void log(String msg) {
        Log.log(msg);
        try {
            out.append(msg);
        } catch (IOException e) {
            Log.log("Logging failed", e);
        }
    }
}
