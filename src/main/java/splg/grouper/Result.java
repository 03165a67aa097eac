/*
 * Collects the grouper outcome for one case and converts it into a GrouperOutput. The outcome
 * covers the service group, groups, MFZ entries, operator points, controlling data, error codes
 * and notes. Callers fill the public fields directly, and toGrouperOutput copies them across in
 * one pass.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;
import splg.output.grouper.LgPunkt;

public class Result
{
    public String fallid;
    public int stsl;
    public String splg;
    public List<String> lgs = new ArrayList<>();
    
    public List<String> mfzs = new ArrayList<>();
    public ResultMFZO mfzo = new ResultMFZO();
    public ResultControlling lc = new ResultControlling();
    
    /**
     * The TreeSet keeps codes in sorted order; toGrouperOutput passes the first one separately, or
     * null when there are none.
     */
    public Set<ErrorCode> errorcode = new TreeSet<>();
    
    /**
     * Starts empty rather than null, because checkKneeHip tests and appends to it.
     */
    public String notes = "";
    public String zusatz = "";
    
    public List<String> quer = new ArrayList<>();
    
    public Result(String fallid, int stsl)
    {
        this.fallid = fallid;
        this.stsl = stsl;
    }
    
    public GrouperOutput toGrouperOutput() {
        GrouperOutput out = new GrouperOutput(fallid, splg, lgs, stsl, lc.lctrl, lc.codes.toString(), notes, zusatz, errorcode.isEmpty() ? null : errorcode.iterator().next(), errorcode);
        
        //mfz
        for (String mfz: this.mfzs) {
            out.addMfz(mfz);
        }
        
        //mfzo
        for (String mfzo: this.mfzo.mfzo) {
            out.addMfzo(mfzo);
        }
        
        //mfzos
        Map<String, List<LgPunkt>> mfzos = new TreeMap<>();
        for (ResultMFZOPoints mfzp: this.mfzo.points) {
            if (!mfzos.containsKey(mfzp.gln)) {
                mfzos.put(mfzp.gln, new ArrayList<LgPunkt>());
            }
            mfzos.get(mfzp.gln).add(new LgPunkt(mfzp.lg, mfzp.points));
        }
        for (String gln: mfzos.keySet()) {
            List<LgPunkt> lgpunkte = mfzos.get(gln);
            out.addMfzOperateur(gln, lgpunkte.toArray(new LgPunkt[0]));
        }
        
        //quer
        for (String q: this.quer) {
            out.addQuer(q);
        }
        
        return out;
    }
}
