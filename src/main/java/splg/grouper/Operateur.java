/*
 * Holds one operator's GLN, function code and admission code as public strings filled by the
 * constructor.
 */
package splg.grouper;

public class Operateur {
    
    public String gln;
    public String funktion;
    public String zulassung;
    
    public Operateur(String gln, String funktion, String zulassung) {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }
    
}
