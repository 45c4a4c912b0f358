/*
 * A checked exception that pairs a user-facing builder error with the dimension whose row value
 * failed to resolve. It is created with no message or cause of its own.
 */
package rallemex.iccube.builder.model.builders.facts;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

public class OlapBuilderFactSolveRowError extends Exception {
    OlapBuilderErrorException userError;
    private final OlapDimension dimension;

    public OlapBuilderFactSolveRowError(final OlapBuilderErrorException userError, final OlapDimension dimension) {
        this.userError = userError;
        this.dimension = dimension;
    }

    public OlapBuilderErrorException getError() {
        return userError;
    }

    public OlapDimension getDimension() {
        return dimension;
    }
}
