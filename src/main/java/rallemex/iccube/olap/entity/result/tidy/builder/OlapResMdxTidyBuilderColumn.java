/*
 * Base for tidy-table builder columns: it keeps the column's axis and a row count that stays -1
 * until onEvaluateCellValuesDone stores it and calls the subclass hook. rowCount() and
 * assertConsistency check that this step happened with the expected count.
 * postProcessForDimensionProperties does nothing here and is left to subclasses.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapDimensionPropertiesTidyPostProcessorArg;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResMdxTidyBuilderColumn {

    protected final OlapResAxisName axis;

    private final AtomicInteger rowCount = new AtomicInteger(-1);

    OlapResMdxTidyBuilderColumn(OlapResAxisName axis) {
        this.axis = axis;
    }

    public OlapResAxisName getAxis() {
        return axis;
    }

    /**
     * Final, so the count is always stored before the subclass hook runs.
     */
    public final void onEvaluateCellValuesDone(int rowCount, @Nullable OlapResMdxTidyTable table) {
        this.rowCount.set(rowCount);
        onEvaluateCellValuesDoneEx(rowCount, table);
    }

    abstract void onEvaluateCellValuesDoneEx(int rowCount, @Nullable OlapResMdxTidyTable table);

    /**
     * Throws if called before onEvaluateCellValuesDone has stored a count.
     */
    int rowCount() {
        int rc = rowCount.get();
        if (rc == -1) {
            throw new RuntimeException("internal error: inconsistent rowCount usage");
        }
        return rc;
    }

    void assertConsistency(int rowCount) {
        if (this.rowCount.get() != rowCount) {
            throw new RuntimeException("internal error: inconsistent column [" + getAssertName() + "] rowCount ["
                    + this.rowCount.get() + "][" + rowCount + "]");
        }
    }

    abstract String getAssertName();

    public void postProcessForDimensionProperties(
            OlapResMdxTidyTable table,
            List<OlapDimensionPropertiesTidyPostProcessorArg> propertiesR) {
    }

}
