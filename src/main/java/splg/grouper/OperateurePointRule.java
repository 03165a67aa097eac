/*
 * One row of the point table: a pair of flags and the points for each side, applied when both
 * flags equal the query.
 */
package splg.grouper;

public class OperateurePointRule {
    
    public boolean z1;
    public boolean z2;
    public double p1;
    public double p2;
    
    public OperateurePointRule(boolean z1, boolean z2, double p1, double p2) {
        this.z1 = z1;
        this.z2 = z2;
        this.p1 = p1;
        this.p2 = p2;
    }
    
    public boolean matches(boolean z1, boolean z2) {
        return this.z1 == z1 && this.z2 == z2;
    }
    
}
