/*
 * Lets evaluation find the fact manager of a measure, which may be null, and the measure groups
 * that link a dimension.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapCubeFactsForEval {
   @Nullable
   IOlapFactMeasureGroupManagerForEval getFactManager(OlapMeasureMember measure);

   List<String> getLinkingMeasureGroups(OlapDimension dimension);
}
