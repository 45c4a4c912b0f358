/*
 * Build-time registry that maps each prepared instruction to the GFNodeRef that will hold its
 * node. It also records whether an instruction-execution listener is present.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>GFNodeBuildContext</code>
 */
public class GFNodeBuildContext {

    private final boolean listener;
    private final Map<OlapPreparedInstr, GFNodeRef> references = new HashMap<>();

    public GFNodeBuildContext( boolean listener ) {
        this.listener = listener;
    }

    public boolean hasInstrExecListener() {
        return listener;
    }

    public GFNodeRef getReference( OlapPreparedInstr body ) {
        // Null when the instruction has no registered reference.
        GFNodeRef ref = references.get( body );
        return ref;
    }

    public GFNodeRef setReference( OlapPreparedInstr body ) {
        GFNodeRef ref = new GFNodeRef();
        // Each instruction may be registered only once; a second registration throws. The returned
        // ref starts empty until setReferenced is called.
        if( references.put( body, ref ) != null ) {
            throw new RuntimeException( "internal error: duplicated referenced node" );
        }
        return ref;
    }

}
