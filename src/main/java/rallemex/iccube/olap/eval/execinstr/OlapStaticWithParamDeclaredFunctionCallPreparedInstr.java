/*
 * Prepared call to a static declared function that takes parameters. The protected buildGFTree
 * hook receives already built argument nodes and a node reference for the function body and wraps
 * them, with the inSelect flag and the optional cube name, in a
 * GFStaticWithParamDeclaredFunctionCallNode. Apart from the node type and the function type it
 * accepts, it is built the same way as the no-parameter variant.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeRef;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFStaticWithParamDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapStaticWithParamDeclaredFunctionCallPreparedInstr extends OlapDeclaredFunctionCallPreparedInstr {
    /**
     * Kept only to be handed on to the node built in buildGFTree, together with cubeName.
     */
    private final boolean inSelect;
    @Nullable
    private final String cubeName;

    public OlapStaticWithParamDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                                                OlapInstr[] functionCallArgInstrs,
                                                                OlapStaticWithParamDeclaredFunction function,
                                                                OlapPreparedInstr[] args,
                                                                OlapPreparedInstrRef bodyRef,
                                                                boolean inSelect,
                                                                @Nullable String cubeName) {
        // bodyRef links to the function body through a write-once reference, so the body can be
        // set after this call is prepared.
        super(functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
        this.inSelect = inSelect;
        this.cubeName = cubeName;
    }



    @Override
    protected GFNode buildGFTree(boolean markedForValueEvaluation,
                                 GFNode[] args,
                                 GFNodeRef bodyRef) {
        GFStaticWithParamDeclaredFunctionCallNode node = new GFStaticWithParamDeclaredFunctionCallNode(
                         markedForValueEvaluation
                        , functionCallInstr
                        , functionCallArgInstrs
                        , (OlapStaticWithParamDeclaredFunction) function
                        , args
                        , bodyRef
                        , inSelect
                        , cubeName);
        return node;
    }
}
