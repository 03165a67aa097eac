/*
 * Value holder pairing a GLN and an lg value with points; ResultMFZO.toString groups these by GLN.
 */
package splg.grouper;

public class ResultMFZOPoints {
    public String gln;
    public String lg;
    public double points;
    
    public ResultMFZOPoints(String gln, String lg, double points) {
        this.gln = gln;
        this.lg = lg;
        this.points = points;
    }
}
