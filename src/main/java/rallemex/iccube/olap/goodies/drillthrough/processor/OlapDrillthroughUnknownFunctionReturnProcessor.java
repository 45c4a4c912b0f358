/*
 * Represents a RETURN instruction that matched no known function. Requesting its column identifier
 * or extended identifier, or a row value through the row-index processIndexColumn, throws
 * CdProgrammingException. Only the member variant of processIndexColumn answers normally, with
 * EMPTY.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughUnknownFunctionReturnProcessor extends OlapDrillthroughReturnProcessor {
    public OlapDrillthroughUnknownFunctionReturnProcessor(OlapNameContext nameContext) {
        // Passing true and null fixes specifiedInRequest and userDefinedName, so callers supply
        // only the naming context.
        super(nameContext, true, null);
    }

    public String[] getColumnIdentifier() {
        throw new CdProgrammingException("internal error: usage of the unknown RETURN instruction!");
    }

    public String[] getColumnIdentifierEx() {
        throw new CdProgrammingException("internal error: usage of the unknown RETURN instruction!");
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        throw new CdProgrammingException("internal error: usage of the unknown RETURN instruction!");
    }

    /**
     * This is the one method that does not throw: any member, null included, gets EMPTY.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
