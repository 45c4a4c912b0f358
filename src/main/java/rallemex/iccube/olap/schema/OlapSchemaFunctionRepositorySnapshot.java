/*
 * Narrow view over a schema function repository that delegates name checks and reports a
 * function's maximum parameter count. It keeps a reference rather than a copy, so its answers
 * follow later changes to the underlying repository.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.function.OlapFunction;

public class OlapSchemaFunctionRepositorySnapshot {

    private final OlapSchemaFunctionRepository underlying;

    public OlapSchemaFunctionRepositorySnapshot( OlapSchemaFunctionRepository underlying ) {
        this.underlying = underlying;
    }

    public boolean containsPostFixedFunction( String name ) {
        return this.underlying.containsPostFixedFunction( name );
    }

    public boolean containsFunction( String name ) {
        return this.underlying.containsFunction( name );
    }

    public int getFunctionMaxParamCount( String name ) {
        OlapFunction function = this.underlying.lookupFunction( name );
        // Callers must confirm the name first, e.g. with containsFunction; an unknown name is
        // treated as a programming error, not a user error.
        if ( function == null ) {
            throw new CdProgrammingException( "internal error : unknown function [" + name + "]" );
        }
        // The upper bound of the function's argument range is used as the maximum parameter count.
        return function.getArgsInfo().to;
    }
}
