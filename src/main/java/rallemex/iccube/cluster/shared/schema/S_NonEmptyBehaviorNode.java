/*
 * Pairs a measure group with the measures it covers, the unit that non-empty behaviors are built
 * from. Measures are kept sorted by name. The node can report whether any of its measures
 * aggregates in a way that needs a rollup hierarchy.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class S_NonEmptyBehaviorNode {
    private final OlapFactMeasureGroupBaseManager measureGroupRef;
    private final List<OlapMeasureMember> measures;

    public S_NonEmptyBehaviorNode(
            OlapFactMeasureGroupBaseManager measureGroupRef) {
        this(measureGroupRef, (OlapMeasureMember) null);
    }

    public S_NonEmptyBehaviorNode(
            OlapFactMeasureGroupBaseManager measureGroupRef,
            @Nullable OlapMeasureMember measure) {
        this.measureGroupRef = measureGroupRef;

        if (measure != null) {
            // The single-measure list has a fixed size, and sorting one element leaves it
            // unchanged.
            measures = Arrays.asList(measure);
        } else {
            measures = Collections.emptyList();
        }

        measures.sort(Comparator.comparing(OlapMember::getNameX));
    }

    /**
     * The given list is sorted in place and stored as is, so the caller's list is reordered and
     * shared with the node.
     */
    public S_NonEmptyBehaviorNode(
            OlapFactMeasureGroupBaseManager measureGroupRef,
            @Nullable List<OlapMeasureMember> measures) {
        this.measureGroupRef = measureGroupRef;
        this.measures = measures;
        this.measures.sort(Comparator.comparing(OlapMember::getNameX));
    }

    public OlapFactMeasureGroupBaseManager getMeasureGroupRef() {
        return measureGroupRef;
    }

    public List<OlapMeasureMember> getMeasures() {
        return measures;
    }

    /**
     * Stops at the first measure whose hierarchy aggregation requires a rollup hierarchy and logs
     * only that measure when a logger is given; with no measures the result is false.
     */
    public boolean hasAggregationWithRollupHierarchy(@Nullable Logger logger, @Nullable String prefix) {
        for (OlapMeasureMember measure : measures) {
            OlapAggregationType aggregation = measure.getHierarchyAggregationType();
            if (aggregation.isRollupHierarchyRequired()) {
                if (logger != null) {
                    logger.info(prefix + "measure [" + measure.getNameX() + "] w/ aggregation w/ rollup hierarchy [" +
                            aggregation.getFriendlyName() + "]");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The text shows only the measure group name, not the measures.
     */
    @Override
    public String toString() {
        return measureGroupRef.getMeasureGroupName();
    }
}
