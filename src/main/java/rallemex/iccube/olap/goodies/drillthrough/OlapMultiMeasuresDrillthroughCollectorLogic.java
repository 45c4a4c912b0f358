/*
 * Collector logic used when several cells are evaluated or a calc member is involved, so the
 * collected rows may come from the fact columns of different measures. At evaluation start it
 * builds column processors, either from the requested RETURNs (rejecting any tied to measures) or
 * from a default set, and sorts them into partition columns and index columns. FactsColumnEx
 * records the fact column of each collected row. When evaluation ends, unneeded or unauthorized
 * index columns are removed and one column is appended per collected measure. At materialisation
 * each row fills only its own measure column and leaves the others empty.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.common.exception.programming.CdProgrammingException;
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
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCellReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMeasureReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughPartitionIdReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughRowIdReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.returns.OlapDrillthroughCalcMemberReturn;
import rallemex.iccube.olap.goodies.drillthrough.returns.OlapDrillthroughIdentifierReturn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapMultiMeasuresDrillthroughCollectorLogic extends OlapDrillthroughCollectorLogic
{
    public OlapMultiMeasuresDrillthroughCollectorLogic(final OlapSelectStatementExecutionContext executionContext, final int maxRowCount, final List<OlapDrillthroughReturn> requestedReturns)
    {
        // Passes a FactsColumnEx so the source fact column of each row is kept.
        // setupCollectedMeasures and setupMeasuresInfo cast collectedFactsColumn back to this
        // type.
        super(executionContext, maxRowCount, requestedReturns, new FactsColumnEx());
    }

    @Override
    protected void doOnCellsEvaluationStarted(final @Nullable GFContext context, final @Nullable IOlapFactPartitionForDrillthrough partition, final @Nullable OlapScalarEntityFactColumn column)
    {
        // The context, partition and column arguments are not read here; the processors depend
        // only on the requested returns, the name context, the cube and the permissions.
        List<OlapDrillthroughReturnProcessor> returnProcessors = new ArrayList<>();

        if (!requestedReturns.isEmpty()) {
            /*
             * Setup collectors
             */
            for (int i = 0; i < requestedReturns.size(); i++) {
                OlapDrillthroughReturn requestedReturn = requestedReturns.get(i);
                List<OlapDrillthroughReturnProcessor> processors = requestedReturn.createProcessors(nameContext);
                for (OlapDrillthroughReturnProcessor processor : processors) {
                    OlapDimension pDimension = processor.getAttachedDimension();
                    // A processor tied to the measures dimension or to a single measure is
                    // rejected with a multi-cell error. Measure columns are instead built in
                    // setupCollectedColumns from the measures actually collected.
                    if (pDimension != null && pDimension.isMeasures())
                        throw new OlapEvaluationException(requestedReturn.getLocationRange(), OlapErrorCode.DRILLTHROUGH_MULTI_CELL_WITH_MEASURES);

                    OlapMeasureMember pMeasure = processor.getAttachedMeasure();
                    if (pMeasure != null)
                        throw new OlapEvaluationException(requestedReturn.getLocationRange(), OlapErrorCode.DRILLTHROUGH_MULTI_CELL_WITH_MEASURE);
                }

                returnProcessors.addAll(processors);
            }
        }
        else {
            /*
             * Setup collectors : simple 'return all'
             *
             * - Special {@link OlapDrillthroughRowIdReturnProcessor}
             * - Special {@link OlapDrillthroughCellReturnProcessor}
             * - Special {@link OlapDrillthroughCalcMemberReturn} processors
             * - All fact-indexing cube dimensions, excepted {@link OlapMeasuresDimension}
             */
            returnProcessors.add(new OlapDrillthroughRowIdReturnProcessor(nameContext, false, null));
            // Default processors pass false for specifiedInRequest, so each survives only if
            // setupCollectedColumns finds another reason to keep it.
            returnProcessors.add(new OlapDrillthroughCellReturnProcessor(nameContext, false, null));
            returnProcessors.addAll(OlapDrillthroughCalcMemberReturn.createProcessors(nameContext, false, null));

            List<OlapDimension> cubeDimensions = cube.getOwnDimensions(permissions);
            for (OlapDimension dimension : cubeDimensions) {
                // Only fact-indexing dimensions are given default columns, and the measures
                // dimension is skipped because measure columns are added later.
                if (dimension.isMeasures() || !dimension.isFactIndexing())
                    continue;
                returnProcessors.addAll(OlapDrillthroughIdentifierReturn.createProcessors(nameContext, false, null, dimension));
            }
        }

        /*
         * Create the 'columns'
         *
         * Measures are not accepted in returnProcessors: measures columns are added once the evaluation is done.
         * PARTITION_ID processors are plain columns, all others are index columns too.
         */
        for (OlapDrillthroughReturnProcessor returnProcessor : returnProcessors) {
            // Partition-id columns go into collectedColumns only, so the end-of-evaluation filter
            // never removes them. Every other processor is added to both lists.
            if (returnProcessor instanceof OlapDrillthroughPartitionIdReturnProcessor) {
                PartitionColumn pColumn = new PartitionColumn((OlapDrillthroughPartitionIdReturnProcessor) returnProcessor);
                collectedColumns.add(pColumn);
            }
            else {
                IndexColumn iColumn = new IndexColumn(returnProcessor);
                collectedIndexColumns.add(iColumn);
                collectedColumns.add(iColumn);
            }
        }
    }
    @Override
    protected void doOnCellsEvaluationDone()
    {
        // This runs at evaluation end because only then are the collected measures, cell tuples
        // and calc members known.
        setupCollectedColumns();
    }
    private void setupCollectedColumns()
    {
        /*
         * Collect measures referred during evaluation
         */
        List<OlapMeasureMember> collectedMeasures = setupCollectedMeasures();

        /*
         * An index column is kept if requested, if ROW_ID, if for cell and several cells were collected,
         * if for calc member and a calc member was collected, or if for an indexing dimension of the collected measures.
         */
        Set<OlapDimension> indexingDimensions = setupIndexingDimensions(collectedMeasures);
        List<IndexColumn> columnToDelete = new ArrayList<>();
        for (IndexColumn collectedIndexColumn : collectedIndexColumns) {
            OlapDrillthroughReturnProcessor processor = collectedIndexColumn.processor;

            // Example: an unrequested cell column is dropped when only one cell tuple was
            // collected and kept when two were. An unrequested dimension column is kept only if
            // that dimension indexes at least one collected measure.
            boolean keep = processor.isSpecifiedInRequest()
                ||
                processor.isRowId()
                ||
                processor.isForCell() && cellTuples.size() > 1
                ||
                processor.isForCalcMember() && hasCollectedCalcMember
                ||
                processor.isForIndexingDimension(indexingDimensions);

            if (!keep) {
                columnToDelete.add(collectedIndexColumn);
                continue;
            }

            /*
             * Remove any processor for unauthorized dimension
             */
            OlapDimension dimension = processor.getAttachedDimension();
            // A column that passed the keep test is still dropped if its attached dimension is not
            // authorized, and this holds for requested columns too.
            if (dimension != null && !permissions.isDimensionAuthorized(dimension))
                columnToDelete.add(collectedIndexColumn);
        }
        // Removal waits until after the scan because collectedIndexColumns is being iterated
        // above. Each column is taken out of both lists.
        for (IndexColumn toDelete : columnToDelete) {
            collectedIndexColumns.remove(toDelete);
            collectedColumns.remove(toDelete);
        }

        /*
         * Measures columns, in collection order
         */
        for (OlapMeasureMember measure : collectedMeasures) {
            // Measure columns go after all the kept index and partition columns, in the order
            // their measures were first collected.
            MeasureColumn mColumn = new MeasureColumn(new OlapDrillthroughMeasureReturnProcessor(nameContext, false, null, measure));
            collectedMeasureColumns.add(mColumn);
            collectedColumns.add(mColumn);
        }
    }

    private List<OlapMeasureMember> setupCollectedMeasures()
    {
        // A LinkedHashSet keeps first-seen order and drops repeats. For example, rows from columns
        // A, B, A give the names A, B.
        Set<String> collectedMeasureNames = new LinkedHashSet<>();
        for (OlapScalarEntityFactColumn factColumn : ((FactsColumnEx) collectedFactsColumn).columns) {
            collectedMeasureNames.add(factColumn.getId().getColumnName());
        }

        OlapMeasuresDimension measuresDimension = cube.getMeasuresDimension();
        // Only measures that pass the member filter are matched. A collected column name with no
        // matching visible measure gets no measure column.
        List<OlapMeasureMember> measures = measuresDimension.getMeasureMembers(permissions.getMemberFilter());
        List<OlapMeasureMember> collectedMeasures = new ArrayList<>();
        for (String measureName : collectedMeasureNames) {
            for (OlapMeasureMember measure : measures) {
                if (measure.getName(OlapNameContext.DEFAULT_VALUES).equals(measureName))
                    collectedMeasures.add(measure);
            }
        }

        return collectedMeasures;
    }
    private Set<OlapDimension> setupIndexingDimensions(final List<OlapMeasureMember> measures)
    {
        Set<OlapDimension> indexingDimensions = new HashSet<>();

        for (OlapMeasureMember measure : measures) {
            Collection<OlapDimension> dimensions = cube.getIndexingDimensions(measure.getName(OlapNameContext.DEFAULT_VALUES));
            // A collected measure for which the cube returns null indexing dimensions is treated
            // as an internal error.
            if (dimensions == null)
                throw new CdProgrammingException("internal error: inconsistent cube/measure [" + ONames.name4Log(cube) + "/" + measure + "]!");

            indexingDimensions.addAll(dimensions);
        }

        return indexingDimensions;
    }

    @Override
    protected void setupMeasuresInfo(final List<CRow> collectedRows)
    {
        /*
         * The row's own measure column gets the fact value, the other measure columns are empty
         */
        for (CRow collectedRow : collectedRows) {
            // Each measure column's name is compared with the row's source fact column name. On a
            // match, the value is read at the row's row id; otherwise the empty entity is stored.
            // Example: a row from measure B with measure columns A and B gets empty in A and the
            // fact value in B.
            int collectedRowIndex = collectedRow.collectedRowIndex;
            OlapScalarEntityFactColumn column = ((FactsColumnEx) collectedFactsColumn).columns.get(collectedRowIndex);
            for (MeasureColumn collectedMeasureColumn : collectedMeasureColumns) {
                String measureName = collectedMeasureColumn.getMeasure().getName(OlapNameContext.DEFAULT_VALUES);
                String columnName = column.getId().getColumnName();
                if (measureName.equals(columnName)) {
                    int rowId = collectedFactsColumn.rowIds.getInt(collectedRowIndex);
                    OlapScalarEntity value = column.getValuedForDrillthrough(rowId);
                    collectedRow.entities[collectedMeasureColumn.getRowPos()] = value;
                }
                else {
                    collectedRow.entities[collectedMeasureColumn.getRowPos()] = OlapEmptyEntity.INSTANCE;
                }
            }
        }
    }

    /**
     * Also keeps the fact column of each collected row
     */
    static class FactsColumnEx extends FactsColumn
    {
        /**
         * This list runs in parallel with the base rowIds: index i holds the fact column of the
         * i-th collected row, and collectedRowIndex reads both lists at the same index.
         */
        final List<OlapScalarEntityFactColumn> columns = new ArrayList<>();

        @Override
        public void add(final IOlapFactPartitionForDrillthrough partition, final OlapScalarEntityFactColumn column, final int rowId)
        {
            // The column is appended right after the base add, so this list and rowIds grow
            // together; setupMeasuresInfo relies on them sharing the same index.
            super.add(partition, column, rowId);
            columns.add(column);
        }
    }
}
