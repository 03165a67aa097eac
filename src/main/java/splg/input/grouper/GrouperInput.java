/*
 * Collects one Falldaten record through chained calls that each return this builder. add sets
 * single-value fields by a loosely matched key. addICD and addCHOP append diagnoses and
 * treatments, ranked by insertion order. addOperateur attaches a surgeon to the most recently
 * added treatment, so it must follow an addCHOP call. build hands back the held record itself, so
 * later calls on the builder still change it.
 */
package splg.input.grouper;

import java.util.ArrayList;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;

public class GrouperInput {

    /**
     * The single record that every add method writes into and build returns.
     */
    private Falldaten falldaten;

    public GrouperInput() {
        falldaten = new Falldaten();
    }

    public static GrouperInput create() {
        return new GrouperInput();
    }

    /**
     * Adds a basic field. Possible keys: fallid, bur, plz, wkt, ggw, agey, aged, ssw, dmb
     */
    public GrouperInput add(String fieldname, Object value) {
        // Hyphens and underscores are removed and keys are matched ignoring case, so "Alter_J"
        // becomes "AlterJ" and matches alterj; a null fieldname throws a NullPointerException
        // here.
        fieldname = fieldname.replace("-", "").replaceAll("_", "");
        if (fieldname.equalsIgnoreCase("fallid")) {
            falldaten.fallid = asString(value);
        } else if (fieldname.equalsIgnoreCase("bur") || fieldname.equalsIgnoreCase("burnr")) {
            falldaten.burnr = asString(value);
        } else if (fieldname.equalsIgnoreCase("splz") || fieldname.equalsIgnoreCase("plz")) {
            falldaten.plz = asString(value);
        }  else if (fieldname.equalsIgnoreCase("wkt")) {
            falldaten.wohnkanton = asString(value);
        }  else if (fieldname.equalsIgnoreCase("alterj") || fieldname.equalsIgnoreCase("agey") || fieldname.equalsIgnoreCase("age")) {
            falldaten.agey = asString(value);
        } else if (fieldname.equalsIgnoreCase("altert") || fieldname.equalsIgnoreCase("aged")) {
            falldaten.aged = asString(value);
        } else  if (fieldname.equalsIgnoreCase("ggw")) {
            falldaten.ggw = asString(value);
        } else  if (fieldname.equalsIgnoreCase("ssw")) {
            falldaten.ssw = asString(value);
        }  else if (fieldname.equalsIgnoreCase("dmb")) {
            falldaten.dmb = asString(value);
        } else {
            // Any key not listed above is rejected rather than ignored.
            throw new RuntimeException("Unknown field " + fieldname);
        }
        return this;
    }

    private String asString(Object value) {
        // A null value is stored as an empty string, never as null.
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    public GrouperInput addICDs(String... icds) {
        for (String icd : icds) {
            addICD(icd);
        }
        return this;
    }

    public GrouperInput addICD(String icdstring) {
        // The string has the form code[:seitigkeit[:zusatz]], so "S72.0:R" sets code S72.0 and
        // seitigkeit R and leaves zusatz unset; split drops trailing empty parts, so "S72.0:"
        // behaves like "S72.0".
        String[] parts = icdstring.split(":");
        FalldatenDiagnose icd = new FalldatenDiagnose();
        // The rank is the list size before adding, so the first diagnosis gets 0, the second 1,
        // and so on.
        icd.rang = falldaten.diagnosen.size();
        icd.code = parts[0];
        if (parts.length >= 2) icd.seitigkeit = parts[1];
        if (parts.length >= 3) icd.zusatz = parts[2];
        falldaten.diagnosen.add(icd);
        return this;
    }

    public GrouperInput addICD(String icd, Object seitigkeit) {
        FalldatenDiagnose icdObject = new FalldatenDiagnose();
        icdObject.rang = falldaten.diagnosen.size();
        icdObject.code = icd;
        // A null side becomes an empty string; any other object is stored through its toString.
        icdObject.seitigkeit = seitigkeit != null ? seitigkeit.toString() : "";
        falldaten.diagnosen.add(icdObject);
        return this;
    }

    public GrouperInput addICD(String icd, Object seitigkeit, String zusatz) {
        FalldatenDiagnose icdObject = new FalldatenDiagnose();
        icdObject.rang = falldaten.diagnosen.size();
        icdObject.code = icd;
        icdObject.seitigkeit = seitigkeit != null ? seitigkeit.toString() : "";
        // Unlike the side, zusatz is stored as given, including null.
        icdObject.zusatz = zusatz;
        falldaten.diagnosen.add(icdObject);
        return this;
    }

    public GrouperInput addCHOP(String chop) {
        FalldatenBehandlung chopObject = new FalldatenBehandlung();
        // Treatments are ranked separately from diagnoses, again starting at 0 in insertion order.
        chopObject.rang = falldaten.behandlungen.size();
        chopObject.code = chop;
        falldaten.behandlungen.add(chopObject);
        return this;
    }

    public GrouperInput addCHOP(String chop, Object seitigkeit) {
        FalldatenBehandlung chopObject = new FalldatenBehandlung();
        chopObject.rang = falldaten.behandlungen.size();
        chopObject.code = chop;
        chopObject.seitigkeit = seitigkeit != null ? seitigkeit.toString() : "";
        falldaten.behandlungen.add(chopObject);
        return this;
    }

    public GrouperInput addCHOP(String chop, Object seitigkeit, Object ambext) {
        FalldatenBehandlung chopObject = new FalldatenBehandlung();
        chopObject.rang = falldaten.behandlungen.size();
        chopObject.code = chop;
        chopObject.seitigkeit = seitigkeit != null ? seitigkeit.toString() : "";
        // The ambulant-external flag and, in the next overload, the start value are converted with
        // toString, and null becomes an empty string.
        chopObject.ambExt = ambext != null ? ambext.toString() : "";
        falldaten.behandlungen.add(chopObject);
        return this;
    }

    public GrouperInput addCHOP(String chop, Object seitigkeit, Object ambext, Object startdate) {
        FalldatenBehandlung chopObject = new FalldatenBehandlung();
        chopObject.rang = falldaten.behandlungen.size();
        chopObject.code = chop;
        chopObject.seitigkeit = seitigkeit != null ? seitigkeit.toString() : "";
        chopObject.ambExt = ambext != null ? ambext.toString() : "";
        chopObject.beginn = startdate != null ? startdate.toString() : "";
        falldaten.behandlungen.add(chopObject);
        return this;
    }

    public GrouperInput addOperateur(Object gln, Object funktion, Object zulassung) {
        // Attaches to the last treatment added, so at least one addCHOP call must come first,
        // since otherwise the index is -1.
        FalldatenBehandlung chopObject = falldaten.behandlungen.get(falldaten.behandlungen.size() - 1);
        FalldatenOperateur op = new FalldatenOperateur();
        // All three arguments must be non-null, because toString is called on each.
        op.gln = gln.toString();
        op.funktion = funktion.toString();
        op.zulassung = zulassung.toString();
        // The operator list is created on first use, so a treatment without operators keeps
        // whatever value it had before.
        if (chopObject.operateure == null) chopObject.operateure = new ArrayList<>();
        chopObject.operateure.add(op);
        return this;
    }

    public GrouperInput addOperateur(Object gln, Object rolle) {
        // A single legacy role is split into the function and the approval value by
        // FalldatenOperateur helpers, then handled by the three-argument overload.
        return addOperateur(gln, FalldatenOperateur.getFunctionFromLegacyRolle(rolle.toString()),
                FalldatenOperateur.getZulassungFromLegacyRolle(rolle.toString()));
    }

    public Falldaten build() {
        return falldaten;
    }

}
