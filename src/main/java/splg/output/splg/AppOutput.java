/*
 * Holds one case's grouping result as a flat record. It can be built from case data plus a grouper
 * result, or parsed from a semicolon-separated line, and getLine writes it back out as such a
 * line. from copies the fields and adds list contents from its two inputs. parse reads columns by
 * position and splits list columns further. getLine follows the column order of getHeader, but
 * when the error set contains e1001 it writes fixed placeholder values for the lactrl and MFZ
 * columns.
 */
package splg.output.splg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.Falltyp;
import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;
import splg.output.grouper.MfzOperateur;
import splg.util.Join;
import splg.util.Split;

public class AppOutput {
    private String burnr;
    private String plz;
    private String kurzzeichen;
    private String fallid;
    private String falltyp;
    private String splg;
    private int lactrl;
    private String lactrlCode;
    private List<String> mfzSpital = new ArrayList<>();
    private List<String> mfzOp = new ArrayList<>();
    private List<MfzOperateur> mfzOpPunkte = new ArrayList<>();
    private String mfzOpString;
    private ErrorCode errorcode;
    private String notes;
    private String zusatz;
    private List<String> quer = new ArrayList<>();
    private List<String> allSplg = new ArrayList<>();
    /**
     * Sorted and without duplicates. from fills it with every error code from the grouper, but
     * parse adds only the single error code column, so for parsed lines the e1001 check in getLine
     * sees only that code.
     */
    private Set<ErrorCode> allErrorcodes = new TreeSet<>();

    /**
     * List fields are filled with addAll into this object's own lists, so later changes to the
     * grouper's lists do not change this object's lists.
     */
    public static AppOutput from(Falldaten fallData, GrouperOutput grouperOutput) {
        AppOutput appOutput = new AppOutput();

        appOutput.burnr = fallData.burnr;
        appOutput.plz = fallData.plz;
        appOutput.kurzzeichen = fallData.skz;
        appOutput.fallid = fallData.fallid;
        appOutput.falltyp = Falltyp.get(fallData);
        appOutput.splg = grouperOutput.getSplg();
        appOutput.lactrl = grouperOutput.getLactrl();
        appOutput.lactrlCode = grouperOutput.getLactrlCode();
        appOutput.mfzSpital.addAll(grouperOutput.getMfz());
        appOutput.mfzOp.addAll(grouperOutput.getMfzo());
        appOutput.mfzOpPunkte.addAll(grouperOutput.getMfzoPunkte());
        appOutput.mfzOpString = grouperOutput.getMfzoString();
        appOutput.errorcode = grouperOutput.getErrorcode();
        appOutput.notes = grouperOutput.getNotes();
        appOutput.zusatz = grouperOutput.getZusatz();
        appOutput.quer.addAll(grouperOutput.getQuer());
        appOutput.allSplg.addAll(grouperOutput.getAllSplgs());
        appOutput.allErrorcodes.addAll(grouperOutput.getAllErrorcodes());

        return appOutput;
    }

    public static AppOutput parse(String line) {
        AppOutput appOutput = new AppOutput();
        // The limit of -1 keeps trailing empty fields, so a line ending in ";" still yields its
        // empty last columns. Columns 0 to 10 are required: fewer tokens throw
        // ArrayIndexOutOfBoundsException.
        String[] tokens = line.split(";", -1);

        appOutput.burnr = tokens[0];
        appOutput.plz = tokens[1];
        appOutput.kurzzeichen = tokens[2];
        appOutput.fallid = tokens[3];
        appOutput.falltyp = tokens[4];
        appOutput.splg = tokens[5];
        // Throws NumberFormatException when the column is empty or not an integer.
        appOutput.lactrl = Integer.parseInt(tokens[6]);
        appOutput.lactrlCode = tokens[7];
        appOutput.mfzSpital.addAll(Split.list(",", tokens[8]));
        // The raw MFZO text is kept as is, because getLine writes this string rather than
        // rebuilding it from mfzOp and mfzOpPunkte.
        appOutput.mfzOpString = tokens[9];
        List<String> mfzOp = Split.list(",", tokens[9]);
        // The last comma item holds the operation codes, split on ":". For items a, b, x:y, mfzOp
        // becomes x and y.
        appOutput.mfzOp = mfzOp.isEmpty() ? Collections.emptyList() : Split.list(":", mfzOp.get(mfzOp.size() - 1));
        // subList leaves out the last item, so each earlier item (a and b in the example) is
        // parsed as an MfzOperateur.
        for (String mfz : mfzOp.isEmpty() ? Collections.<String>emptyList() : mfzOp.subList(0, mfzOp.size() - 1)) {
            appOutput.mfzOpPunkte.add(MfzOperateur.parse(mfz));
        }
        appOutput.errorcode = ErrorCode.get(tokens[10]);
        appOutput.allErrorcodes.add(appOutput.errorcode);
        // Columns 11 to 13 are optional and default to empty.
        appOutput.notes = tokens.length >= 12 ? tokens[11] : "";
        appOutput.zusatz = tokens.length >= 13 ? tokens[12] : "";
        if (tokens.length >= 14) {
            appOutput.quer.addAll(Split.list(",", tokens[13]));
        }

        return appOutput;
    }

    public String getBurnr() {
        return burnr;
    }

    public String getPlz() {
        return plz;
    }

    public String getKurzzeichen() {
        return kurzzeichen;
    }

    public String getFallid() {
        return fallid;
    }

    public String getFalltyp() {
        return falltyp;
    }

    public String getSplg() {
        return splg;
    }

    public int getLactrl() {
        return lactrl;
    }

    public String getLactrlCode() {
        return lactrlCode;
    }

    /**
     * Returns a read-only view, so callers cannot add to or remove from the stored list.
     */
    public List<String> getMfzSpital() {
        return Collections.unmodifiableList(mfzSpital);
    }

    public List<String> getMfzOp() {
        return Collections.unmodifiableList(mfzOp);
    }

    public List<MfzOperateur> getMfzOpPunkte() {
        return Collections.unmodifiableList(mfzOpPunkte);
    }

    public ErrorCode getErrorcode() {
        return errorcode;
    }

    public String getNotes() {
        return notes;
    }

    public String getZusatz() {
        return zusatz;
    }

    public List<String> getQuer() {
        return Collections.unmodifiableList(quer);
    }

    /**
     * Column order must match both getLine's arguments and the positions parse reads.
     */
    public static String getHeader() {
        return "BURNR;PLZ;SKZ;FALLID;FALLTYPE;SPLG;LACTRL;LACTRLCODE;MFZ;MFZO;ERRORCODE;NOTES;ZUSATZ;QUER";
    }

    public String getLine() {
        // When e1001 is present, lactrl is written as 99, the code as empty, MFZ as "[]" and MFZO
        // as "[[]]", whatever values are stored.
        if (allErrorcodes.contains(ErrorCode.get("e1001"))) {
            return Join.semicolon(burnr, plz, kurzzeichen, fallid, falltyp, getSplg(), "99",
                    "", "[]", "[[]]", getErrorcode(), getNotes(), getZusatz(), getQuer());
        } else {
            return Join.semicolon(burnr, plz, kurzzeichen, fallid, falltyp, getSplg(), getLactrl(),
                    getLactrlCode(), getMfzSpital(), mfzOpString, getErrorcode(), getNotes(), getZusatz(), getQuer());
        }
    }
}
