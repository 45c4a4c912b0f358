/*
 * Base for data views fed by exactly one tabular source, whose id is read from a tableId XML
 * attribute. solveDirectReferences turns that id into the underlying definition. After that, the
 * view links itself one-to-one to the source in the sorting graph and reports it as its only
 * direct underlying. Connecting registers the view's logic object as a listener on the source, and
 * disconnecting removes it. The id is kept even when resolution fails, and the methods that use
 * the resolved table check for null, so an unknown id leaves the view with no underlying instead
 * of failing.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.math.CdSortingGraph;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseSingleTableDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>> extends OlapBuilderBaseDataView<VIEW, LOGIC> {

    @XmlAttribute(name = "tableId")
    protected String tabularDataId;

    /**
     * Set from tabularDataId by solveDirectReferences and never serialized; it stays null until
     * then, or when the solver does not know the id.
     */
    @XmlTransient
    protected IOlapBuilderTabularDataDef underlying;

    public OlapBuilderBaseSingleTableDataView() {
    }

    protected OlapBuilderBaseSingleTableDataView(String name, List<IOlapBuilderDataColumnDef> columns) {
        super(name, columns);
    }

    /**
     * Copies only the id, not the resolved underlying, so solveDirectReferences must run again on
     * the copy before the source is usable.
     */
    protected OlapBuilderBaseSingleTableDataView(OlapBuilderSingleTableDataView dataView) {
        super(dataView);
        tabularDataId = dataView.tabularDataId;
    }

    public String getTabularDataId() {
        return tabularDataId;
    }

    @Override
    public boolean hasDirectUnderlying(String id) {
        return tabularDataId != null && tabularDataId.equals(id);
    }

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
        underlying = referenceSolver.getTabularData(tabularDataId);
    }

    @Override
    protected List<IOlapBuilderDataColumnDef> doCreateSelectedColumns(OlapBuilderErrorManager errorManager,
            OlapBuilderReferenceSolver referenceSolver) {
        return logic.setupSelectedColumns(errorManager, referenceSolver);
    }

    @Override
    public void onReferenceSolved(OlapBuilderErrorManager errorManager,
            CdSortingGraph<IOlapBuilderTabularDataDef> graph) {
        super.onReferenceSolved(errorManager, graph);
        // Records a one-to-one edge between the resolved source and this view, and only when the
        // id resolved.
        if (underlying != null)
            graph.setOneOneRelation(underlying, this);
        logic.onReferenceSolved(errorManager);
    }

    @Override
    public List<String> getInternalTabularDataIds() {
        // Always a one-element list, even when tabularDataId is null.
        return Collections.singletonList(tabularDataId);
    }

    @Override
    public List<IOlapBuilderTabularDataDef> getDirectUnderlyings() {
        // Builds a new list on each call, holding zero or one table.
        List<IOlapBuilderTabularDataDef> tables = new ArrayList<IOlapBuilderTabularDataDef>();
        if (underlying != null) {
            tables.add(underlying);
        }

        return tables;
    }

    @Nullable
    public IOlapBuilderTabularDataDef getDirectUnderlying() {
        return underlying;
    }

    @Override
    protected void doConnectToUnderlyingTables() {
        // Adding the logic as a listener routes the source's processing events into this view;
        // disconnect must remove the same logic object.
        if (underlying != null) {
            underlying.addListener(logic);
        }
    }

    @Override
    protected void doDisconnectFromUnderlyingTables() {
        if (underlying != null) {
            underlying.removeListener(logic);
        }
    }

    @Override
    public void undoSwitchTableIfColliding(String fromId) {
        // If the view's own id has become its source id, which would make the view read itself,
        // the previous id fromId is put back.
        if (getId().equals(tabularDataId)) {
            tabularDataId = fromId;
        }
    }

    @Override
    public void onReferenceStarted() {
        super.onReferenceStarted();

        // Passes the reference start on to the source after this view's own handling, and only
        // when a source was resolved.
        if (underlying != null) {
            underlying.onReferenceStarted();
        }
    }

}
