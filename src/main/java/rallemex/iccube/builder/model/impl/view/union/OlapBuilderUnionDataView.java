/*
 * Defines a union data view, stored as the XML element unionDataView. Its optional
 * rowSchedulingPolicy decides how the underlying tables are ordered in the loading graph. By
 * default, when references are solved, every underlying table is made a parent of this view. Under
 * POST_ORDER the tables are instead chained in list order and the last one is tied to this view;
 * once solving finishes, each neighbouring pair must then show a strictly increasing depth. Row
 * merging is left to the logic object from createLogic, and validation to the union validator.
 */
package rallemex.iccube.builder.model.impl.view.union;

import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderMultiTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "unionDataView")
public class OlapBuilderUnionDataView
        extends OlapBuilderMultiTableDataView<OlapBuilderUnionDataView, OlapBuilderUnionDataViewLogic>
{

    /**
     * Property descriptor naming the rowSchedulingPolicy field.
     */
    public static final CdProperty SCHEDULING_POLICY = new CdReadWriteProperty(OlapBuilderUnionDataView.class, "rowSchedulingPolicy");

    /**
     * Optional; null, like any policy other than POST_ORDER, takes the default branch in
     * onReferenceSolved.
     */
    @XmlElement(name = "rowSchedulingPolicy", required = false)
    @Nullable
    private OlapBuilderSchedulingPolicy rowSchedulingPolicy;

    public OlapBuilderUnionDataView()
    {
    }

    @Nullable
    @Override
    public String getHelpUrl()
    {
        return "etl_union";
    }

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId()
    {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
    }


    @Override
    public void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph)
    {
        super.onReferenceSolved(errorManager, graph);
        if(rowSchedulingPolicy == OlapBuilderSchedulingPolicy.POST_ORDER)
        {
            List<IOlapBuilderTabularDataDef> tables = getInternalUnderlyings();

            // With no underlying tables no edges are added at all.
            if(tables.isEmpty()) return;

            // Just ensure that last table is born after this table
            IOlapBuilderTabularDataDef lastOneToBeLoaded = tables.get(tables.size() - 1);
            // Only the last table is linked to this view directly; earlier tables reach it through
            // the chain built below.
            graph.setOneOneRelation(lastOneToBeLoaded, this);
            // Just ensure post order inside this table
            for (int i = tables.size() - 1; i>0; i--)
            {
                IOlapBuilderTabularDataDef dataDef = tables.get(i);
                IOlapBuilderTabularDataDef prevDef = tables.get(i - 1);

                graph.setParentChild(getName(), prevDef, dataDef);
            }
        }
        else
        {
            // Default ordering: each underlying table becomes a parent of this view, with no order
            // among the tables.
            for(IOlapBuilderTabularDataDef dataDef : getInternalUnderlyings())
                graph.setParentChild(getName(), dataDef, this);
        }
    }

    @Override
    public void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager)
    {
        super.onReferenceSolvedFinished(errorManager);
        if(rowSchedulingPolicy == OlapBuilderSchedulingPolicy.POST_ORDER)
        {
            List<IOlapBuilderTabularDataDef> tables = getInternalUnderlyings();
            // Checks the same pairs that onReferenceSolved chained under POST_ORDER.
            for (int i = tables.size() - 1; i > 0; i--)
            {
                IOlapBuilderTabularDataDef dataDef = tables.get(i);
                IOlapBuilderTabularDataDef prevDef = tables.get(i - 1);

                // A predecessor without a depth is reported as an inconsistency. A successor
                // without a depth is skipped. Depths 3 then 3 fail because the depth must strictly
                // increase.
                if(prevDef.getDepth() == null)
                    errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_WRONG_DEPTH, prevDef.getName(), "inconsitency");
                else if(dataDef.getDepth() != null && dataDef.getDepth() <= prevDef.getDepth())
                    errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_WRONG_DEPTH, dataDef.getName(), prevDef.getName());
            }
        }
    }

    @Override
    protected OlapBuilderUnionDataViewLogic createLogic()
    {
        return new OlapBuilderUnionDataViewLogic(this);
    }

    @Override
    public OlapBuilderSchedulingPolicy schedulingPolicy()
    {
        // May be null when the policy was never set.
        return rowSchedulingPolicy;
    }

    @Override
    public String getInternalFriendlyTypeName()
    {
        // Builds the label from the underlyings field, e.g. "Union View ( A, B )" when the
        // friendly names join that way.
        StringBuilder sb = getFriendlyNames(this.underlyings);
        return "Union View ( " + sb.toString() + " )";
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderUnionDataView> getValidator()
    {
        return new OlapBuilderUnionDataViewValidator();
    }


}
