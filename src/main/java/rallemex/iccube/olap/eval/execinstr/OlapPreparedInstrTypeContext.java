/*
 * Stack of references currently being followed in a scalar check, which OlapPreparedInstrRef uses
 * to detect cycles.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.collection.OlapStack;

public class OlapPreparedInstrTypeContext {
    private final OlapStack<OlapPreparedInstrRef> stack = new OlapStack<>();


    public boolean contains(OlapPreparedInstrRef ref) {
        boolean contained = stack.containsRef(ref);
        return contained;
    }


    public void push(OlapPreparedInstrRef ref) {
        stack.push(ref);
    }


    public void pop(OlapPreparedInstrRef ref) {
        // The argument is ignored and the top entry is removed, so pushes and pops must be
        // strictly paired.
        stack.pop();
    }
}
