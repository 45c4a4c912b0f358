/*
 * Declares the view of one fact partition that drillthrough uses. It gives an optional partition
 * id, the indexing dimensions picked from a cube's dimensions, a measure's fact column and the
 * indexing members of given fact ids. For dimensions flagged by dt_isForManyToMany, each fact maps
 * to a list of members, and that lookup takes a cancelling context.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactPartitionForDrillthrough {
   @Nullable
   String dt_getPartitionId();

   boolean dt_isForManyToMany(OlapDimension dimension);

   List<OlapDimension> dt_getIndexingDimensions(List<OlapDimension> cubeDimensions);

   OlapScalarEntityFactColumn dt_getFactColumn(OlapMeasureMember measure);

   List<OlapMember> dt_getFactIndexingMembers(OlapDimension dimension, IntArrayList factIds);

   List<List<OlapMember>> dt_getFactIndexingMembersForManyToMany(IOlapCancellingContext context,
                                                                 OlapDimension dimension,
                                                                 IntArrayList factIds);
}
