/*
 * Describes a join of two tables, held in the base class as underlyingLeft and underlyingRight.
 * Its settings are bound to XML as column references: the join columns for each side, the columns
 * to ignore or include, the join type and the right-as-array flag. solveDirectReferencesColumns
 * turns those references into column definitions, which the getters expose. onReferenceSolved
 * records both tables in the sorting graph, and isEmpty reports whether the table ids and join
 * columns needed for the join are all present.
 */
package rallemex.iccube.builder.model.impl.view.join;

import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderTwoTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "joinDataView")
public class OlapBuilderJoinDataView
    extends OlapBuilderTwoTableDataView<OlapBuilderJoinDataView,OlapBuilderJoinDataViewLogic>
{
    /**
     * Property keys for the editable fields. Each string matches the Java field name rather than
     * the XML element name, e.g. leftJoinColRefs versus leftJoinColumns.
     */
    public static final CdProperty LEFT_JOIN_COLUMNS_REFS=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"leftJoinColRefs");
    public static final CdProperty RIGHT_JOIN_COLUMNS_REFS=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"rightJoinColRefs");
    public static final CdProperty IGNORE_LEFT_COLUMNS=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"ignoreLeftColumns");
    public static final CdProperty IGNORE_RIGHT_COLUMNS=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"ignoreRightColumns");
    public static final CdProperty INCLUDED_RIGHT_COLUMNS=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"includedRightColumns");
    public static final CdProperty JOIN_TYPE=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"joinType");
    public static final CdProperty RIGHT_TABLE_AS_ARRAY=new CdReadWriteProperty(OlapBuilderJoinDataView.class,"rightTableAsArray");

    /**
     * Column references as stored in XML. The left join and ignore-left lists are resolved against
     * the left table, and the other three against the right table.
     */
    @XmlElement(name = "leftJoinColumns",required = true)
    private List<OlapBuilderDataColumnRef> leftJoinColRefs;
    @XmlElement(name = "rightJoinColumns",required = true)
    private List<OlapBuilderDataColumnRef> rightJoinColRefs;
    @XmlElement(name = "ignoreLeftColumns",required = true)
    private List<OlapBuilderDataColumnRef> ignoreLeftColumns;
    @XmlElement(name = "ignoreRightColumns",required = true)
    private List<OlapBuilderDataColumnRef> ignoreRightColumns;
    @XmlElement(name = "includedRightColumns",required = true)
    private List<OlapBuilderDataColumnRef> includedRightColumns;
    @XmlElement(name = "joinType",required = true)
    private OlapBuilderJoinType joinType;
    /**
     * Because this is a primitive, it holds false whenever the element is absent from the XML.
     */
    @XmlElement(name = "rightTableAsArray",required = true)
    private boolean rightTableAsArray;


    /**
     * Resolved definitions that are not serialized; they stay null until
     * solveDirectReferencesColumns runs.
     */
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> leftJoinColumnsDef;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> rightJoinColumnsDefs;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> ignoreLeftColumnsDefs;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> ignoreRightColumnsDefs;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> includedRightColumnsDefs;

    @Override
    @Nullable
    public String getHelpUrl()
    {
        return "etl_join";
    }

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId()
    {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
    }

    @Override
    protected OlapBuilderJoinDataViewLogic createLogic()
    {
        return new OlapBuilderJoinDataViewLogic(this);
    }

    @Override
    public OlapBuilderSchedulingPolicy schedulingPolicy() {
        return OlapBuilderSchedulingPolicy.POST_ORDER;
    }

    /**
     * The base call comes first, then each reference list is resolved against its own side: the
     * left join and ignore-left lists against underlyingLeft, the other three against
     * underlyingRight.
     */
    @Override
    public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
    {
        super.solveDirectReferencesColumns(referenceSolver);

        this.leftJoinColumnsDef=referenceSolver.getColumns(underlyingLeft,leftJoinColRefs);
        this.rightJoinColumnsDefs=referenceSolver.getColumns(underlyingRight,rightJoinColRefs);
        this.ignoreLeftColumnsDefs=referenceSolver.getColumns(underlyingLeft,ignoreLeftColumns);
        this.ignoreRightColumnsDefs=referenceSolver.getColumns(underlyingRight,ignoreRightColumns);
        this.includedRightColumnsDefs=referenceSolver.getColumns(underlyingRight,includedRightColumns);
    }

    @Override
    public void onReferenceSolved(
        OlapBuilderErrorManager errorManager,
        CdSortingGraph<IOlapBuilderTabularDataDef> graph)
    {
        super.onReferenceSolved(errorManager, graph);

        // The one-to-one link from the left table to this view is added whenever the left table
        // resolved. The parent-child link between the right and left tables, labelled with this
        // view's name, is added only when both sides resolved.
        if (underlyingLeft!=null)
            graph.setOneOneRelation(underlyingLeft,this);

        /*  If not in error */
        if (!(underlyingLeft==null || underlyingRight==null))
            graph.setParentChild(
                getName(),
                underlyingRight,
                underlyingLeft);
    }

    @Override
    public String getInternalFriendlyTypeName()
    {
        // The label is built from the friendly names of the direct underlying tables and wrapped
        // as "Join View ( names )".
        StringBuilder sb=getFriendlyNames(getDirectUnderlyings());

        return "Join View ( "+sb.toString()+" )";
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext,IOlapBuilderSchemaDef,OlapBuilderJoinDataView> getValidator()
    {
        return new OlapBuilderJoinDataViewValidator();
    }

    /**
     * Returns null until references are solved, unlike the ignore and include getters below.
     */
    public List<IOlapBuilderDataColumnDef> getLeftJoinColumnsDef() {
        return leftJoinColumnsDef;
    }

    public List<IOlapBuilderDataColumnDef> getRightJoinColumnsDefs() {
        return rightJoinColumnsDefs;
    }

    /**
     * Falls back to an empty list, so callers can iterate before resolution or when nothing is
     * ignored; the two getters below follow the same rule.
     */
    public List<IOlapBuilderDataColumnDef> getIgnoreLeftColumnsDefs() {
        return ignoreLeftColumnsDefs==null?
            Collections.emptyList():
            ignoreLeftColumnsDefs;
    }

    public List<IOlapBuilderDataColumnDef> getIgnoreRightColumnsDefs() {
        return ignoreRightColumnsDefs==null?
            Collections.emptyList():
            ignoreRightColumnsDefs;
    }

    public List<IOlapBuilderDataColumnDef> getIncludedRightColumnsDefs() {
        return includedRightColumnsDefs==null?
            Collections.emptyList():
            includedRightColumnsDefs;
    }

    /**
     * True when either table id is missing or either side's join columns are unresolved. The
     * ignore and include lists play no part, so a join with nothing ignored still counts as
     * non-empty.
     */
    public boolean isEmpty()
    {
        return tableLeftId==null || tableRightId==null || leftJoinColumnsDef==null || rightJoinColumnsDefs==null;
    }

    public OlapBuilderJoinType getJoinType() {
        return joinType;
    }

    public boolean isRightTableAsArray() {
        return rightTableAsArray;
    }
}
