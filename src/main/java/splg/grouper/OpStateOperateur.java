/*
 * Mutable record of one operator, with identifiers set in the constructor plus a points value and
 * two multiplicative factors. Points start at 0.0, and dropPunkte sets them back to that. Both
 * factors default to 1.0, so getFaktor returns 1.0 until a setter changes one of them.
 */
package splg.grouper;

public class OpStateOperateur {

    public String gln;
    public String funktion;
    public String zulassung;
    public double points;
    public double lateralityFactor = 1.0;
    public double fachgebietsFactor = 1.0;
    
    public OpStateOperateur(String gln, String funktion, String zulassung) {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }
    
    public void setPunkte(double points) {
        this.points = points;
    }
    
    public double getPunkte() {
        return points;
    }
    
    public void dropPunkte() {
        this.points = 0.0;
    }
    
    public void setSeitigkeitsFaktor(double factor) {
        this.lateralityFactor = factor;
    }
    
    public void setFachgebietsFaktor(double factor) {
        this.fachgebietsFactor = factor;
    }
    
    public double getSeitigkeitsFaktor() {
        return this.lateralityFactor;
    }
    
    public double getFachgebietsFaktor() {
        return this.fachgebietsFactor;
    }
    
    /**
     * The combined factor is the product of both factors; for example, a laterality of 0.5 and a
     * field factor of 2.0 give 1.0.
     */
    public double getFaktor() {
        return this.getSeitigkeitsFaktor() * this.getFachgebietsFaktor();
    }
    
    
    public String getGLN() {
        return gln;
    }
    
    public void setGLN(String gln) {
        this.gln = gln;
    }
    
    public String getFunktion() {
        return funktion;
    }
    
    public void setFunktion(String funktion) {
        this.funktion = funktion;
    }
    
    public String getZulassung() {
        return zulassung;
    }
    
    public void setZulassung(String zulassung) {
        this.zulassung = zulassung;
    }
    
    @Override
    public String toString() {
        // Null identifiers are printed as the text null, because that is how string concatenation
        // handles them.
        return "<OP " + gln + ", " + funktion + ", " + zulassung + ">";
    }
}
