/*
 * Holds a write-once link to a prepared instruction that is set after the reference is created, so
 * a reference can exist before its target and can lead back into an instruction that contains it.
 */
package rallemex.iccube.olap.eval.execinstr;

public class OlapPreparedInstrRef {
    /**
     * Volatile so a value set in one thread is visible to reads made later in another.
     */
    private volatile OlapPreparedInstr referenced;


    public OlapPreparedInstr getReferenced() {
        if(referenced == null) {
            // not expected
            throw new RuntimeException("internal error: missing referenced instr.");
        }
        return referenced;
    }


    public void setReferenced(OlapPreparedInstr referenced) {
        if(this.referenced != null) {
            // not expected
            throw new RuntimeException("internal error: duplicated referenced instr.");
        }
        this.referenced = referenced;
    }


    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        if(referenced != null) {
            // A reference already on the stack means a cycle, so it is reported as not scalar
            // instead of being followed again endlessly.
            if(ctxt.contains(this)) {
                return false;
            } else {
                ctxt.push(this);
                boolean scalar = referenced.isScalar(ctxt);
                ctxt.pop(this);
                return scalar;
            }
        } else {
            // A reference that has not been set yet is treated as not scalar.
            return false;
        }
    }
}
