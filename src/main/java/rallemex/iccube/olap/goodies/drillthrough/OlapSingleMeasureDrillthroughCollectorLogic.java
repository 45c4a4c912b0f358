/*
 * Builds the output columns for a drillthrough on a single stored measure, then fills each
 * collected row with measure values. When cell evaluation starts for a fact column, it finds the
 * authorized indexing dimensions and the permitted measures of that column's measure group. It
 * checks every requested return against them and turns the resulting processors into partition,
 * measure or index columns, which it adds to the inherited collections. With no requested returns
 * it uses a row id, each indexing dimension and each measure of the group. Afterwards,
 * setupMeasuresInfo reads each measure's value for every collected row, using the partition and
 * row id recorded in the facts column.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMeasureReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughPartitionIdReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughRowIdReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.returns.OlapDrillthroughIdentifierReturn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"RedundantIfStatement"})
public class OlapSingleMeasureDrillthroughCollectorLogic extends OlapDrillthroughCollectorLogic {

    // The FactsColumn passed to the parent is what setupMeasuresInfo later reads through its
    // partitions and rowIds lists, so rows must be recorded there for measure values to be found.
    public OlapSingleMeasureDrillthroughCollectorLogic(
            OlapSelectStatementExecutionContext executionContext,
            int maxRowCount,
            List<OlapDrillthroughReturn> requested
    ) {
        super(executionContext, maxRowCount, requested, new OlapDrillthroughCollectorLogic.FactsColumn());
    }

    public void doOnCellsEvaluationStarted(
            @Nullable GFContext context,
            @Nullable IOlapFactPartitionForDrillthrough partition,
            @Nullable OlapScalarEntityFactColumn column
    ) {
        // Without a fact column there is no measure name to resolve dimensions and measures
        // against, so processing stops here.
        if (column == null) {
            throw new RuntimeException("internal error: inconsistent drillthrough processing");
        }

        // The column name serves as the measure name: getMeasures matches it against measure
        // names, and the validation errors below report it.
        String measureName = column.getId().getColumnName();

        List<OlapDimension> indexingDimensions = getIndexingDimensions(column);
        List<OlapMeasureMember> measures = getMeasures(column);

        List<OlapDrillthroughReturnProcessor> returnProcessors = new ArrayList<>();
        if (!requestedReturns.isEmpty()) {
            for (OlapDrillthroughReturn requestedReturn : requestedReturns) {
                // One requested return can expand into several processors, and each one is checked
                // separately below.
                final List<OlapDrillthroughReturnProcessor> processors = requestedReturn.createProcessors(nameContext);
                List<OlapDrillthroughReturnProcessor> mProcessors = null;

                for (OlapDrillthroughReturnProcessor processor : processors) {
                    OlapDimension pDimension = processor.getAttachedDimension();
                    // Processors attached to no dimension, or to a non-measures dimension, are
                    // only validated and kept as they are. The first processor attached to the
                    // measures dimension instead replaces this return's whole processor list.
                    if (pDimension == null || !pDimension.isMeasures()) {

                        // For example, asking for a dimension that does not index this column's
                        // measure group fails with DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE, and the
                        // error carries the measure name.
                        if (pDimension != null && !indexingDimensions.contains(pDimension)) {
                            throw new OlapEvaluationException(
                                    requestedReturn.getLocationRange(),
                                    OlapErrorCode.DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE,
                                    ONames.name4Log(pDimension), measureName
                            );
                        }

                        OlapMeasureMember pMeasure = processor.getAttachedMeasure();
                        if (pMeasure != null && !measures.contains(pMeasure)) {
                            throw new OlapEvaluationException(
                                    requestedReturn.getLocationRange(),
                                    OlapErrorCode.DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE,
                                    pMeasure.getName(OlapNameContext.DEFAULT_VALUES), measureName
                            );
                        }

                        // Calculated-member returns and cell returns are rejected outright for a
                        // single-measure drillthrough, even when their dimension and measure
                        // checks pass.
                        if (processor.isForCalcMember()) {
                            throw new OlapEvaluationException(
                                    requestedReturn.getLocationRange(),
                                    OlapErrorCode.DRILLTHROUGH_SINGLE_CELL_WITH_CALC_MEMBER
                            );
                        }
                        if (processor.isForCell()) {
                            throw new OlapEvaluationException(
                                    requestedReturn.getLocationRange(),
                                    OlapErrorCode.DRILLTHROUGH_SINGLE_CELL_WITH_CELL
                            );
                        }

                    } else {
                        // The processors are rebuilt as one identifier return for each measure of
                        // the group. The break skips the remaining processors of this return, so
                        // the rebuilt list is used in their place.
                        mProcessors = new ArrayList<>();
                        for (OlapMeasureMember measure : measures) {
                            mProcessors.addAll(OlapDrillthroughIdentifierReturn.createProcessors(nameContext, true, null, measure));
                        }
                        break;
                    }
                }
                if (mProcessors != null) {
                    returnProcessors.addAll(mProcessors);
                } else {
                    returnProcessors.addAll(processors);
                }
            }
        } else {
            // This is the default layout when nothing is requested: the row id first, then the
            // identifier columns of each indexing dimension, then one column per measure of the
            // group.
            returnProcessors.add(new OlapDrillthroughRowIdReturnProcessor(nameContext, false, null));
            for (OlapDimension dimension : indexingDimensions) {
                returnProcessors.addAll(OlapDrillthroughIdentifierReturn.createProcessors(nameContext, false, null, dimension));
            }
            for (OlapMeasureMember measure : measures) {
                returnProcessors.add(new OlapDrillthroughMeasureReturnProcessor(nameContext, false, null, measure));
            }
        }

        // Each processor becomes exactly one column, and collectedColumns keeps the order of
        // returnProcessors. Measure columns are also listed in collectedMeasureColumns for
        // setupMeasuresInfo. Everything that is neither a partition id nor a measure, including
        // calculated-member processors, becomes an index column.
        for (OlapDrillthroughReturnProcessor returnProcessor : returnProcessors) {
            if (returnProcessor instanceof OlapDrillthroughPartitionIdReturnProcessor) {
                PartitionColumn pColumn = new PartitionColumn((OlapDrillthroughPartitionIdReturnProcessor) returnProcessor);
                collectedColumns.add(pColumn);

            } else if (returnProcessor instanceof OlapDrillthroughMeasureReturnProcessor) {
                MeasureColumn mColumn = new MeasureColumn((OlapDrillthroughMeasureReturnProcessor) returnProcessor);
                collectedMeasureColumns.add(mColumn);
                collectedColumns.add(mColumn);

            } else {
                IndexColumn iColumn = new IndexColumn(returnProcessor);
                collectedIndexColumns.add(iColumn);
                collectedColumns.add(iColumn);
            }
        }
    }

    // No per-evaluation state is kept here, so there is nothing to release when cell evaluation
    // ends.
    protected void doOnCellsEvaluationDone() {
    }

    // Keeps only the non-measures, fact-indexing dimensions that the permissions authorize. It
    // returns an empty list when the cube reports no dimensions for the measure.
    private List<OlapDimension> getIndexingDimensions(OlapScalarEntityFactColumn measureColumn) {
        String measure = measureColumn.getId().getColumnName();
        Collection<OlapDimension> measureGroupDimensions = cube.getIndexingDimensions(measure);

        final List<OlapDimension> indexingDimensions = new ArrayList<>();
        if (measureGroupDimensions != null) {
            for (OlapDimension dimension : measureGroupDimensions) {
                if (!dimension.isMeasures() && dimension.isFactIndexing()) {
                    if (permissions.isDimensionAuthorized(dimension)) {
                        indexingDimensions.add(dimension);
                    }
                }
            }
        }

        return indexingDimensions;
    }

    // Finds the permitted measure whose default name equals the column name; if several match, the
    // last one wins. It then returns every permitted measure in the same measure group, that
    // measure included. It returns an empty list when no measure matches, for example when
    // permissions filter the measure out.
    private List<OlapMeasureMember> getMeasures(OlapScalarEntityFactColumn measureColumn) {
        String columnName = measureColumn.getId().getColumnName();

        OlapMeasuresDimension measuresDimension = cube.getMeasuresDimension();
        List<OlapMeasureMember> measures = measuresDimension.getMeasureMembers(permissions.getMemberFilter());

        OlapMeasureMember columnMeasure = null;
        for (OlapMeasureMember measure : measures) {
            if (measure.getName(OlapNameContext.DEFAULT_VALUES).equals(columnName)) {
                columnMeasure = measure;
            }
        }

        List<OlapMeasureMember> requestedMeasures = new ArrayList<>();
        if (columnMeasure != null) {
            for (OlapMeasureMember measure : measures) {
                if (measure.getMeasureGroup().equals(columnMeasure.getMeasureGroup())) {
                    requestedMeasures.add(measure);
                }
            }
        }
        return requestedMeasures;
    }

    // Runs one pass over all collected rows for each measure column.
    protected void setupMeasuresInfo(List<CRow> collectedRows) {
        for (MeasureColumn collectedMeasureColumn : collectedMeasureColumns) {
            setupMeasuresInfo(collectedRows, collectedMeasureColumn);
        }
    }

    // Fills the measure's slot, at getRowPos, in every row. A row whose partition has no fact
    // column for this measure gets the empty entity instead of a value.
    private void setupMeasuresInfo(List<CRow> collectedRows, MeasureColumn headerMeasureColumn) {
        OlapMeasureMember measure = headerMeasureColumn.getMeasure();

        for (CRow collectedRow : collectedRows) {
            int collectedRowIndex = collectedRow.collectedRowIndex;
            IOlapFactPartitionForDrillthrough partition = collectedFactsColumn.partitions.get(collectedRowIndex);
            OlapScalarEntityFactColumn column = partition.dt_getFactColumn(measure);

            if (column != null) {
                // The row id is read at the same index as the partition, so the value is looked up
                // within that row's own partition.
                int rowId = collectedFactsColumn.rowIds.getInt(collectedRowIndex);
                OlapScalarEntity value = column.getValuedForDrillthrough(rowId);
                collectedRow.entities[headerMeasureColumn.getRowPos()] = value;
            } else {
                collectedRow.entities[headerMeasureColumn.getRowPos()] = OlapEmptyEntity.INSTANCE;
            }
        }
    }

}
