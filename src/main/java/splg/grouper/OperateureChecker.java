/*
 * Answers operator questions by delegating to a Medreg registry and an MFZO configuration, both
 * loaded once in the constructor, which throws IOException if loading fails. Lookups by GLN pass
 * the registry to the configuration, while isZugelassen and isKnown use the configuration alone.
 */
package splg.grouper;

import java.io.IOException;

import splg.medreg.Medreg;
import splg.mfzo.config.MFZOConfig;
import splg.mfzo.config.MFZOOperateur;

public class OperateureChecker {
    
    private Medreg medreg;
    private MFZOConfig mfzoconfig;
    
    public OperateureChecker() throws IOException {
        this.medreg = Medreg.load();
        this.mfzoconfig = MFZOConfig.load();
    }
    
    public boolean isAvailable() {
        return medreg.isMedregAvailable() && mfzoconfig.isRulesAvailable();
    }
    
    public boolean isZulassungAvailable() {
        return mfzoconfig.isOperateureAvailable();
    }
    
    /**
     * Uses the same lookup as getPerson.
     */
    public boolean isMedregPersonAvailable(String gln) {
        return mfzoconfig.getOperateur(gln, medreg) != null;
    }
    
    public MFZOOperateur getPerson(String gln) {
        return mfzoconfig.getOperateur(gln, medreg);
    }
    
    /**
     * A person who is missing, or whose qualification list is empty, counts as qualified; only
     * persons with at least one qualification reach the configuration check for the SPLG and year.
     */
    public boolean isQualified(String gln, String splg, int year) {
        MFZOOperateur p = this.getPerson(gln);
        if (p == null || p.qualifications.isEmpty()) {
            //unbekannte Operateure oder solche ohne Qualifikationen gelten als qualifiziert
            System.out.println("Operateur mit GLN " + gln + " nicht gefunden");
            return true;
        }
        return mfzoconfig.isQualified(gln, splg, year, medreg);
    }
    
    public boolean isZugelassen(String gln, String splg, int year) {
        return mfzoconfig.isZugelassen(gln, splg, year);
    }
    
    public boolean isKnown(String gln, String splg, int year) {
        return mfzoconfig.isKnown(gln, splg, year);
    }
    
}
