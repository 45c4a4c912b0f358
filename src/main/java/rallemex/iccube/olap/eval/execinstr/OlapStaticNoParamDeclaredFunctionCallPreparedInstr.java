/*
 * Prepared call to a static declared function that takes no parameters. This class supplies the
 * protected buildGFTree hook, which receives already built argument nodes and a node reference for
 * the function body and wraps them in a GFStaticNoParamDeclaredFunctionCallNode. Besides what the
 * base class keeps, it stores only the inSelect flag and an optional cube name, both handed to
 * that node.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeRef;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFStaticNoParamDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapStaticNoParamDeclaredFunctionCallPreparedInstr extends OlapDeclaredFunctionCallPreparedInstr {
    /**
     * Both extra fields exist only to be passed to the node built in buildGFTree.
     */
    private final boolean inSelect;
    @Nullable
    private final String cubeName;

    public OlapStaticNoParamDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                                              OlapInstr[] functionCallArgInstrs,
                                                              OlapStaticNoParamDeclaredFunction function,
                                                              OlapPreparedInstr[] args,
                                                              OlapPreparedInstrRef bodyRef,
                                                              boolean inSelect,
                                                              @Nullable String cubeName) {
        // bodyRef is the write-once reference to the function body, so the body can be linked
        // after this call has been prepared.
        super(functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
        this.inSelect = inSelect;
        this.cubeName = cubeName;
    }


    @Override
    protected GFNode buildGFTree(boolean markedForValueEvaluation,
                                 GFNode[] args,
                                 GFNodeRef bodyRef) {
        GFStaticNoParamDeclaredFunctionCallNode node = new GFStaticNoParamDeclaredFunctionCallNode(
                         markedForValueEvaluation
                        , functionCallInstr
                        , functionCallArgInstrs
                        , (OlapStaticNoParamDeclaredFunction) function
                        , args
                        , bodyRef
                        , inSelect
                        , cubeName);
        return node;
    }
}
