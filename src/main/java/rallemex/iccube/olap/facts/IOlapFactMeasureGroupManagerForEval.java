/*
 * Declares what evaluation needs from one measure group's facts. That covers a surrogate view, its
 * indexing dimensions, a fast non-empty member filter for a key tuple, and factories for cluster
 * aggregators over one tuple or over a set of tuples with key indices. It also covers a check for
 * nulls in a measure's fact columns and size figures. OlapFactCubeManager hands these out through
 * getFactManager, whose return type implements this interface.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.iccube.cluster.master.facts.M_ClusterTupleAggregator;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

public interface IOlapFactMeasureGroupManagerForEval {
   OlapFactMeasureGroupSurrogate asSurrogate();

   List<OlapDimension> getIndexingDimensions();

   IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(GFContext gfContext, OlapTuple keyTuple);

   M_ClusterTupleAggregator createClusterTupleAggregator(GFContext gfContext,
                                                         GFFactsEvalTuple gfEvalTuple);

   M_ClusterSetTupleAggregator createClusterSetTupleAggregator(GFContext gfContext,
                                                               OlapTuple keyTuple,
                                                               GFFactsEvalTuple gfEvalTuple,
                                                               OlapBitSet keyIndices);

   boolean measureHasNullsInFactColumns(OlapMeasureMember measure);

   /**
    * Row count in two forms: sizeInRows gives a String, sizeInRowsEx an int.
    */
   String sizeInRows();

   int sizeInRowsEx();

   int partitionCount();
}
