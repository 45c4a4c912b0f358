/*
 * Base for views that join exactly two tabular sources, a left one and a right one, whose ids are
 * read from XML attributes. solveDirectReferences looks up both ids. The multi-table base sees
 * them through getInternalTabularDataIds and getInternalUnderlyings. Both lists are all or
 * nothing: if either side is missing, the view reports no ids or no underlyings at all, never just
 * one side.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderTwoTableDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>>
        extends OlapBaseBuilderMultiTableDataView<VIEW, LOGIC> {

    /**
     * Editable properties bound to the two id fields, each typed as a single table identifier.
     */
    public static final CdProperty TABLE_LEFT_ID  = new CdReadWriteProperty(OlapBuilderTwoTableDataView.class,
            "tableLeftId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    public static final CdProperty TABLE_RIGHT_ID = new CdReadWriteProperty(OlapBuilderTwoTableDataView.class,
            "tableRightId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    @XmlAttribute(name = "tableLeftId")
    protected String               tableLeftId;

    @XmlAttribute(name = "tableRightId")
    protected String               tableRightId;

    /**
     * The resolved tables are not serialized; each is null until it is resolved, or when its id is
     * unknown.
     */
    @XmlTransient
    protected IOlapBuilderTabularDataDef underlyingLeft;

    @XmlTransient
    protected IOlapBuilderTabularDataDef underlyingRight;

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
        // Each side is looked up on its own, so one side can resolve while the other stays null.
        underlyingLeft = referenceSolver.getTabularData(tableLeftId);
        underlyingRight = referenceSolver.getTabularData(tableRightId);
    }

    public String getTableLeftId() {
        return tableLeftId;
    }

    public String getTableRightId() {
        return tableRightId;
    }

    @Override
    public List<String> getInternalTabularDataIds() {
        // The order is left, then right; for example, left a with right null gives an empty list.
        return tableLeftId == null || tableRightId == null ? Collections.<String> emptyList()
                : Arrays.asList(tableLeftId, tableRightId);
    }

    @Override
    protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return underlyingLeft == null || underlyingRight == null ? Collections.<IOlapBuilderTabularDataDef> emptyList()
                : Arrays.asList(underlyingLeft, underlyingRight);
    }

    public IOlapBuilderTabularDataDef getUnderlyingLeft() {
        return underlyingLeft;
    }

    public IOlapBuilderTabularDataDef getUnderlyingRight() {
        return underlyingRight;
    }

}
