/*
 * Holds up to two operator records for one case, a primary and a secondary, along with status
 * fields for each slot. The constructor moves a lone secondary into the primary slot, so isEmpty
 * only needs to check the primary.
 */
package splg.grouper;

public class OpState {
    
    public OpStateOperateur primaryOp;
    public OpStateOperateur secondaryOp;
    
    public String r1 = "";
    public String r2 = "";
    public Boolean q1 = null;
    public Boolean q2 = null;
    public boolean z1 = false;
    public boolean z2 = false;
    
    public OpState(OpStateOperateur primaryOp, OpStateOperateur secondaryOp) {
        this.primaryOp = primaryOp;
        this.secondaryOp = secondaryOp;
        // If only a secondary is passed, it becomes the primary; if both are null, the state stays
        // empty.
        if (this.primaryOp == null) {
            this.primaryOp = this.secondaryOp;
            this.secondaryOp = null;
        }
    }
    
    public boolean isEmpty() {
        return primaryOp == null;
    }
    
    /**
     * If the secondary is null, the primary becomes null after the swap and isEmpty then returns
     * true.
     */
    public void switchOperateure() {
        OpStateOperateur previousPrimary = this.primaryOp;
        this.primaryOp = this.secondaryOp;
        this.secondaryOp = previousPrimary;
    }
    
    /**
     * Resets the slot-two fields to the same defaults their declarations use.
     */
    public void removeSecondaryOperateur() {
        this.secondaryOp = null;
        this.z2 = false;
        this.q2 = null;
        this.r2 = "";
    }
    
}
