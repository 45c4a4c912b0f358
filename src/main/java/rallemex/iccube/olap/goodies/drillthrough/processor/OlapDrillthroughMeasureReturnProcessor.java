/*
 * Drillthrough return for one measure, whose column is titled with the measure's unique name.
 * Neither processIndexColumn method produces a value. The single-measure collector turns this
 * processor into a measure column and fills its values later from the fact columns.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughMeasureReturnProcessor extends OlapDrillthroughReturnProcessor {

    private final OlapMeasureMember measure;

    public OlapDrillthroughMeasureReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName,
            OlapMeasureMember measure
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
        this.measure = measure;
    }

    /**
     * Exposing the measure lets the single-measure collector check that the measure belongs to the
     * drilled column's measure group.
     */
    @Nullable
    @Override
    public OlapMeasureMember getAttachedMeasure() {
        return measure;
    }

    public OlapMeasureMember getMeasure() {
        return measure;
    }

    public String[] getColumnIdentifier() {
        return new String[]{measure.getUniqueName(nameContext)};
    }

    /**
     * Returns the empty entity because this column gets no value here; the collector writes
     * measure values into it separately.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }

}
