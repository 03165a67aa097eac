/*
 * Computes points for each operator of one case and one service group (the splg argument) and
 * appends them to a shared Result. calculate first builds a fresh state from the primary and
 * secondary operator. It then drops a duplicate GLN, puts the operator marked "1" first and
 * decides for each operator whether it is listed for the group. Next it checks qualifications
 * through the OperateureChecker, which may raise both operators' specialty factor to 2.0, and asks
 * OperateurePointRules for base points. Most steps write a line to the optional OperateureNachweis
 * log, keyed by GLN and case data, and for BEW7.3 the result's notes are extended with hip or knee
 * markers.
 */
package splg.grouper;

import java.util.Collection;
import java.util.Locale;

import splg.data.falldaten.Falldaten;
import splg.logoutput.operateure.OperateureNachweis;

public class MFZOCalculator {
    
    private OperateureChecker opcheck;
    /**
     * May be null; addOpLog and addUnknown then do nothing.
     */
    private OperateureNachweis oplog;
    private Result result;
    /**
     * Rules scanned by checkKneeHip for hip and knee procedure codes, not the point rules used at
     * the end of calculate.
     */
    private Collection<GRule> rules;
    /**
     * Year passed to every listing and qualification lookup on the checker.
     */
    private int defyear;
    
    /**
     * state and fall are replaced on each calculate call and read by the helper methods, so one
     * instance works on one case at a time.
     */
    private OpState state;
    private Falldaten fall;
    
    public MFZOCalculator(Result result, OperateureChecker opcheck, OperateureNachweis oplog, Collection<GRule> rules, int defyear) {
        this.result = result;
        this.opcheck = opcheck;
        this.oplog = oplog;
        this.rules = rules;
        this.defyear = defyear;
    }
    
    public void calculate(String splg, OpStateOperateur primary, OpStateOperateur secondary, Falldaten fall)
    {
        // A new state for each call, so roles, listing outcomes and factors from an earlier case
        // never carry over.
        this.state = new OpState(primary, secondary);
        
        // With neither operator present, nothing is logged and no points are added.
        if (state.isEmpty()) {
            return;
        }
        
        // Must be set before the first addOpLog call below, because each log line reads the case
        // number, postcode and case id from it.
        this.fall = fall;
        
        // The same GLN in both slots is logged and the second entry removed, so that operator is
        // neither checked nor paid twice.
        if (this.state.secondaryOp != null && state.secondaryOp.getGLN().equals(state.primaryOp.getGLN())) {
            addOpLog(state.secondaryOp.getGLN(), "GLN zweimal eingetragen. Zweiten Eintrag gelöscht.");
            this.state.secondaryOp = null;
        }
        
        // For GEFA, GEF3 and ANG3 with checker data at hand, both factors start at 1.0. The
        // pairing rules further down may raise them to 2.0, so this reset has to come first.
        if (opcheck.isAvailable() && (splg.equals("GEFA") || splg.equals("GEF3") || splg.equals("ANG3"))) {
            //medreg vorhanden
            if (this.state.primaryOp != null) {
                this.state.primaryOp.setFachgebietsFaktor(1.0);
            }
            if (this.state.secondaryOp != null) {
                this.state.secondaryOp.setFachgebietsFaktor(1.0);
            }
        }
        
        if (this.state.primaryOp != null && this.state.secondaryOp != null) {
            //beide Operateure sind vorhanden
            if (this.state.primaryOp.funktion.equals("2") && this.state.secondaryOp.funktion.equals("1")) {
                // Only the exact pair of primary "2" and secondary "1" is swapped, which puts the
                // operator marked "1" in the primary slot for all later role and pairing checks;
                // any other combination stays as given.
                this.state.switchOperateure();
            }
        }
        
        //prüfe OPs
        if (this.state.primaryOp != null) {
            String gln = this.state.primaryOp.getGLN();
            addOpLog(gln, "SPLG:          " + splg);
            // The role and the listing outcome are kept in the state; the listing outcomes are
            // later passed to getPunkte1 and getPunkte2.
            this.state.r1 = this.state.primaryOp.getFunktion();
            
            // With the admission list available, a listed operator passes. An operator the list
            // does not know yet still passes if qualified, and is logged as new. A known but
            // unlisted operator fails. Without the list, the operator's own admission value
            // decides, and only "1" counts.
            if (opcheck.isZulassungAvailable()) {
                if (opcheck.isZugelassen(gln, splg, defyear)) {
                    this.state.z1 = true;
                } else if (!opcheck.isKnown(gln, splg, defyear) && opcheck.isQualified(gln, splg, defyear)) {
                    this.state.z1 = true;
                    addOpLog(gln, "Liste:         Erstoperateur ist neu für SPLG " + splg);
                } else {
                    this.state.z1 = false;
                }
            } else {
                this.state.z1 = this.state.primaryOp.getZulassung().equals("1");
            }
            if (this.state.z1) {
                addOpLog(gln, "Liste:         Erstoperateur ist auf Liste für SPLG " + splg);
            } else {
                addOpLog(gln, "Liste:         Erstoperateur ist nicht auf Liste für SPLG " + splg);
            }
            
        }
        // Same listing decision as for the primary operator, logged with the wording for the
        // second operator.
        if (this.state.secondaryOp != null) {
            String gln = this.state.secondaryOp.getGLN();
            addOpLog(gln, "SPLG:          " + splg);
            this.state.r2 = this.state.secondaryOp.getFunktion();
            
            if (opcheck.isZulassungAvailable()) {
                if (opcheck.isZugelassen(gln, splg, defyear)) {
                    this.state.z2 = true;
                } else if (!opcheck.isKnown(gln, splg, defyear) && opcheck.isQualified(gln, splg, defyear)) {
                    this.state.z2 = true;
                    addOpLog(gln, "Liste:         Zweitoperateur ist neu für SPLG " + splg);
                } else {
                    this.state.z2 = false;
                }
            } else {
                this.state.z2 = this.state.secondaryOp.getZulassung().equals("1");
            }
            if (this.state.z2) {
                addOpLog(gln, "Liste:         Zweitoperateur ist auf Liste für SPLG " + splg);
            } else {
                addOpLog(gln, "Liste:         Zweitoperateur ist nicht auf Liste für SPLG " + splg);
            }
        }
        
        
        // Qualification checks run only for a listed operator; an unlisted one still gets base
        // points below, just without these log lines.
        if (this.state.primaryOp != null) {
            if (this.state.z1) {
                String gln = this.state.primaryOp.getGLN();
                
                //Anmerkung für BEW7.3
                if (splg.equals("BEW7.3")) {
                    checkKneeHip(gln);
                }
                
                //Qualifikationen prüfen
                if (opcheck.isAvailable()) {
                    addOpLog(gln, "Rolle:         Ist Erstoperateur");
                    
                    // Three pairings give both operators factor 2.0 when the secondary is listed,
                    // has medreg data and is marked "2" while the primary is marked "1". For ANG3
                    // the secondary must qualify for ANG3 and the primary for GEF3. For GEF3 it is
                    // the other way round. For GEFA, one operator must qualify for GEFA_1 and the
                    // other for GEFA_2. Otherwise the primary is checked plainly against splg,
                    // which only logs.
                    if (opcheck.isMedregPersonAvailable(gln)) {
                        
                        // nur wenn GEF3 oder ANG3 geprüft wird, muss geschaut werden, ob der 
                        // Erstoperateur sowohl auf GEF3 als auch auf ANG3 qualifiziert ist
                        
                        if (splg.equals("ANG3") && this.state.secondaryOp != null && this.state.z2
                            && opcheck.isMedregPersonAvailable(this.state.secondaryOp.getGLN())
                            && opcheck.isQualified(this.state.secondaryOp.getGLN(), splg, defyear) //Zweitoperateur ist für ANG3 qualifiziert
                            && opcheck.isQualified(gln, "GEF3", defyear) //Erstoperateur ist für GEF3 qualifiziert
                            && this.state.r1.equals("1") && this.state.secondaryOp.getFunktion().equals("2")) { 
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erstoperateur ist qualifiziert für gef3 und dem zweitoperateur
                            // zweitoperateur ist qualifiziert für ang3
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG GEF3");
                            addOpLog(gln, "Qualifikation: Zweitoperateur ist qualifiziert für SPLG ANG3");
                            // Both factors are set here, so the secondary operator's factor
                            // changes even though this block handles the primary.
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                            
                        } else if (splg.equals("GEF3") && this.state.secondaryOp != null && this.state.z2
                            && opcheck.isMedregPersonAvailable(this.state.secondaryOp.getGLN())
                            && opcheck.isQualified(this.state.secondaryOp.getGLN(), splg, defyear) //Zweitoperateur ist für GEF3 qualifiziert
                            && opcheck.isQualified(gln, "ANG3", defyear) //Erstoperateur ist für ANG3 qualifiziert
                            && this.state.r1.equals("1") && this.state.secondaryOp.getFunktion().equals("2")) { 
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erstoperateur ist qualifiziert für ang3 und dem zweitoperateur
                            // zweitoperateur ist qualifiziert für gef3
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG ANG3");
                            addOpLog(gln, "Qualifikation: Zweitoperateur ist qualifiziert für GEF3");
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                        } 
                        else if (splg.equals("GEFA") && this.state.secondaryOp != null && this.state.z2
                            && opcheck.isMedregPersonAvailable(this.state.secondaryOp.getGLN())
                            && ((opcheck.isQualified(this.state.secondaryOp.getGLN(), "GEFA_1", defyear) && opcheck.isQualified(gln, "GEFA_2", defyear)) // Zweitoperateur ist für GEFA_1 und Erstoperateur ist für GEFA_2 qualifiziert
                            || (opcheck.isQualified(this.state.secondaryOp.getGLN(), "GEFA_2", defyear) && opcheck.isQualified(gln, "GEFA_1", defyear))) // Zweitoperateur ist für GEFA_2 und Erstoperateur ist für GEFA_1 qualifiziert
                            && this.state.r1.equals("1") && this.state.secondaryOp.getFunktion().equals("2")) { 
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erstoperateur ist qualifiziert für GEFA_2 und der Zweitoperateur für GEFA_1 oder umgekehrt
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG GEFA");
                            addOpLog(gln, "Qualifikation: Zweitoperateur aus unterschiedlichem Fachbereich");
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                        } else {
                            //regulär prüfen
                            if (opcheck.isQualified(gln, splg, defyear)) {
                                addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG " + splg);
                            } else {
                                addOpLog(gln, "Qualifikation: Ist nicht qualifiziert für SPLG " + splg);
                            }
                        }
                    } else {
                        // Without medreg data for this GLN no qualification can be checked; the
                        // GLN is reported as unknown and its factor stays as set above.
                        addOpLog(gln, "Qualifikation: Medreg-Daten nicht vorhanden, keine Checks möglich");
                        addUnknown(gln);
                    }
                }
            }
        }
        
        
        if (this.state.secondaryOp != null) {
            // Mirror of the primary block, seen from the secondary operator. The ANG3 and GEF3
            // pairings are reversed here (secondary GEF3 with primary ANG3, and the other way
            // round), so either split of the two specialties earns factor 2.0. Setting 2.0 again
            // after the primary block already did so changes nothing.
            if (this.state.z2) {
                
                String gln = state.secondaryOp.getGLN();
                //Anmerkung für BEW7.3
                if (splg.equals("BEW7.3")) {
                    checkKneeHip(gln);
                }
                
                //Qualifikation beider Operateure prüfen
                if (opcheck.isAvailable()) {
                    addOpLog(gln, "Rolle:         Ist Zweitoperateur");
                    
                    if (opcheck.isMedregPersonAvailable(gln)) {
                        
                        if (splg.equals("ANG3") && this.state.primaryOp != null && this.state.z1 
                            && opcheck.isMedregPersonAvailable(this.state.primaryOp.getGLN())
                            && opcheck.isQualified(this.state.primaryOp.getGLN(), splg, defyear) //Erstoperateur ist für ANG3 qualifiziert
                            && opcheck.isQualified(gln, "GEF3", defyear) //Zweitoperateur ist für GEF3 qualifiziert
                            && this.state.primaryOp.getFunktion().equals("1") && this.state.r2.equals("2")) {
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erstoperateur ist qualifiziert für ang3 und dem zweitoperateur
                            // zweitoperateur ist qualifiziert für gef3
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG GEF3");
                            addOpLog(gln, "Qualifikation: Erstoperateur ist qualifiziert für SPLG ANG3");
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                        } else if (splg.equals("GEF3") && this.state.primaryOp != null && this.state.z1 
                            && opcheck.isMedregPersonAvailable(this.state.primaryOp.getGLN())
                            && opcheck.isQualified(this.state.primaryOp.getGLN(), splg, defyear) //Erstoperateur ist für GEF3 qualifiziert
                            && opcheck.isQualified(gln, "ANG3", defyear) //Zweitoperateur ist für ANG3 qualifiziert
                            && this.state.primaryOp.getFunktion().equals("1") && this.state.r2.equals("2")) {
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erstoperateur ist qualifiziert für gef3 und dem zweitoperateur
                            // zweitoperateur ist qualifiziert für ang3
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG ANG3");
                            addOpLog(gln, "Qualifikation: Erstoperateur ist qualifiziert für SPLG GEF3");
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                        } 
                        else if (splg.equals("GEFA") && this.state.primaryOp != null && this.state.z1 
                            && opcheck.isMedregPersonAvailable(this.state.primaryOp.getGLN())
                            && ((opcheck.isQualified(this.state.primaryOp.getGLN(), "GEFA_1", defyear) && opcheck.isQualified(gln, "GEFA_2", defyear)) // Erstoperateur ist für GEFA_1 und Zweitoperateur ist für GEFA_2 qualifiziert
                            || (opcheck.isQualified(this.state.primaryOp.getGLN(), "GEFA_2", defyear) && opcheck.isQualified(gln, "GEFA_1", defyear))) // Erstoperateur ist für GEFA_2 und Zweitoperateur ist für GEFA_1 qualifiziert
                            && this.state.primaryOp.getFunktion().equals("1") && this.state.r2.equals("2")) { 
                            
                            //wenn folgende Bedingungen zutreffen, können beide Operateure Faktor 2 bekommen
                            // Erst- und Zweitoperateur sind für unterschiedliche GEFA-Fachbereiche qualifiziert
                            // der zweitoperateur ist als zweitoperateur markiert
                            addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG GEFA");
                            addOpLog(gln, "Qualifikation: Erstoperateur aus unterschiedlichem Fachbereich");
                            this.state.primaryOp.setFachgebietsFaktor(2.0);
                            this.state.secondaryOp.setFachgebietsFaktor(2.0);
                        } else {
                            //reguläre Prüfung
                            if (opcheck.isQualified(gln, splg, defyear)) {
                                addOpLog(gln, "Qualifikation: Ist qualifiziert für SPLG " + splg);
                            } else {
                                addOpLog(gln, "Qualifikation: Ist nicht qualifiziert für SPLG " + splg);
                            }
                        }
                    } else {
                        addOpLog(gln, "Qualifikation: Medreg-Daten nicht vorhanden, keine Checks möglich");
                        addUnknown(gln);
                    }
                }
            }
        }
        
        // Local point rules; this name hides the rules field for the rest of the method.
        OperateurePointRules rules = new OperateurePointRules();
        
        if (this.state.primaryOp == null && this.state.secondaryOp == null) {
            return;
        }
        
        // A lone primary operator is scored with false for the second listing outcome. Otherwise
        // both base values come from the pair of listing outcomes.
        if (this.state.primaryOp != null && this.state.secondaryOp == null) {
            double punkte1 = rules.getPunkte1(this.state.z1, false);
            
            // The logged value is base points times the operator's factor, printed with one
            // decimal. Locale.ENGLISH keeps a dot as separator, so 1.5 points with factor 2.0 log
            // as "3.0 Punkte".
            addOpLog(this.state.primaryOp.getGLN(), String.format(Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", punkte1 * this.state.primaryOp.getFaktor()));
            // Only the base value is stored; the factor is applied again when the result entry is
            // built.
            this.state.primaryOp.setPunkte(punkte1);
        } else {
            double punkte1 = rules.getPunkte1(this.state.z1, this.state.z2);
            double punkte2 = rules.getPunkte2(this.state.z1, this.state.z2);
            
            addOpLog(this.state.primaryOp.getGLN(), String.format(Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", punkte1 * this.state.primaryOp.getFaktor()));
            addOpLog(this.state.secondaryOp.getGLN(), String.format(Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", punkte2 * this.state.secondaryOp.getFaktor()));
            
            this.state.primaryOp.setPunkte(punkte1);
            this.state.secondaryOp.setPunkte(punkte2);
        }
        
        // One result entry for each operator present, tagged with splg and holding base points
        // times factor, the same figure as logged.
        if (this.state.primaryOp != null) {
            result.mfzo.points.add(new ResultMFZOPoints(this.state.primaryOp.gln, splg, this.state.primaryOp.getPunkte() * this.state.primaryOp.getFaktor()));
        }
        if (this.state.secondaryOp != null) {
            result.mfzo.points.add(new ResultMFZOPoints(this.state.secondaryOp.gln, splg, this.state.secondaryOp.getPunkte() * this.state.secondaryOp.getFaktor()));
        }
    }
    
    /**
     * Scans every code of every group in every rule. Codes starting with 8005, 8151 or 8152 add
     * the marker "hip", and codes starting with 8006 or 8154 add "knee". A marker is appended only
     * when notes does not already contain it, e.g. "" becomes "hip" and then "hip,knee". It is
     * logged only when appended, so a second operator in the same case triggers no repeat log
     * line.
     */
    private void checkKneeHip(final String gln) {    
        for (GRule rule : rules) {
            for (GGroup group: rule.groups.values()) {
                for(GCode code: group.codes.values()) {
                    if (code.code.name.startsWith("8005") || code.code.name.startsWith("8151") || code.code.name.startsWith("8152")) {
                        
                        if (!this.result.notes.contains("hip")) {
                            addOpLog(gln, "Anmerkung:     BEW7.3 betrifft Hüfte");
                            if (this.result.notes.isEmpty()) {
                                this.result.notes = "hip";
                            } else {
                                this.result.notes = this.result.notes + "," + "hip";
                            }
                        }
                    } else if (code.code.name.startsWith("8006") || code.code.name.startsWith("8154")) {
                        if (!this.result.notes.contains("knee")) {
                            addOpLog(gln, "Anmerkung:     BEW7.3 betrifft Knie");
                            if (this.result.notes.isEmpty()) {
                                this.result.notes = "knee";
                            } else {
                                this.result.notes = this.result.notes + "," + "knee";
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing without a log. Otherwise it tags the text with the GLN and the current case's
     * number, postcode and id, so fall must already be set.
     */
    private void addOpLog(String gln, String text)
    {
        if (oplog == null) {
            return;
        }
        oplog.log(gln, fall.burnr, fall.plz, fall.fallid, text);
    }
    
    /**
     * Reports a GLN whose medreg data was missing; does nothing without a log.
     */
    private void addUnknown(String gln)
    {
        if (oplog == null) {
            return;
        }
        oplog.addUnknown(gln);
    }
}
