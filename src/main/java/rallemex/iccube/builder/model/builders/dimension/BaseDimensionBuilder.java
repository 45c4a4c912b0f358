/*
 * Extends the table-listener base with a start time in milliseconds, which is -1 until set.
 */
package rallemex.iccube.builder.model.builders.dimension;

import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;

public abstract class BaseDimensionBuilder extends OlapBuilderAbstractTableListener {
    protected volatile long startedMS = -1;
}
