/*
 * Holds one member row of a cube hierarchy, and JAXB writes it as a "row" element. The constructor
 * derives several values: the caption falls back to the member name, the parent count is 0 or 1
 * depending on whether a parent unique name is given, and the placeholder flag, data-member flag
 * and ordinal start at false or 0. The properties and rank fields are kept out of XML by
 * @XmlTransient and @XmlaIgnore. Rank orders members through RANK_COMPARATOR and appears in
 * toString, while clearProperties can drop the properties.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.annotation.XmlaIgnore;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaMemberType;
import rallemex.xmla.model.types.XmlaScope;
import rallemex.xmla.model.types.XmlaTreeOp;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "row")
public class XmlaMDSchemaMemberBean implements IXmlaMDSchemaMember {

    /**
     * Orders members by getRank using raw Comparable, so both ranks must be non-null and of
     * mutually comparable types. For example, Integer ranks 3 and 7 give a negative result, which
     * puts rank 3 first. A null rank on o1 throws NullPointerException, and mixing types such as
     * Integer and String throws ClassCastException.
     */
    public static final Comparator<IXmlaMDSchemaMember> RANK_COMPARATOR = new Comparator<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public int compare(IXmlaMDSchemaMember o1, IXmlaMDSchemaMember o2) {
            Comparable thisVal = o1.getRank();
            Comparable anotherVal = o2.getRank();
            return thisVal.compareTo(anotherVal);
        }
    };

    @XmlElement(name = "CATALOG_NAME")
    private String catalogName;

    @XmlElement(name = "CUBE_NAME")
    private String cubeName;

    @XmlElement(name = "CUBE_SOURCE")
    @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
    private XmlaCubeSource cubeSource;

    @XmlElement(name = "DIMENSION_UNIQUE_NAME")
    private String dimensionUniqueName;

    @XmlElement(name = "HIERARCHY_UNIQUE_NAME")
    private String hierarchyUniqueName;

    @XmlElement(name = "LEVEL_UNIQUE_NAME")
    private String levelUniqueName;

    /**
     * Level number, children cardinality, parent level, parent count and ordinal are primitive
     * ints, so they default to 0 when JAXB fills a row that lacks these elements.
     */
    @XmlElement(name = "LEVEL_NUMBER")
    private int levelNumber;

    @XmlElement(name = "MEMBER_NAME")
    private String memberName;

    @XmlElement(name = "MEMBER_UNIQUE_NAME")
    private String memberUniqueName;

    @XmlElement(name = "MEMBER_TYPE")
    private XmlaMemberType memberType;

    /**
     * The public constructor never assigns this field, nor cubeSource, description, expression,
     * scope or treeOp, so they stay null unless JAXB unmarshalling fills them.
     */
    @XmlElement(name = "MEMBER_GUID")
    private String memberGuid;

    @XmlElement(name = "MEMBER_CAPTION")
    private String memberCaption;

    @XmlElement(name = "CHILDREN_CARDINALITY")
    private int childrenCardinality;

    @XmlElement(name = "PARENT_LEVEL")
    private int parentLevel;

    @XmlElement(name = "PARENT_UNIQUE_NAME")
    private String parentUniqueName;

    @XmlElement(name = "PARENT_COUNT")
    private int parentCount;

    @XmlElement(name = "DESCRIPTION")
    private String description;

    @XmlElement(name = "EXPRESSION")
    private String expression;

    @XmlElement(name = "MEMBER_KEY")
    private String memberKey;

    @XmlElement(name = "IS_PLACEHOLDERMEMBER")
    private boolean isPlaceholderMember;

    @XmlElement(name = "IS_DATAMEMBER")
    private boolean isDataMember;

    @XmlElement(name = "SCOPE")
    private XmlaScope scope;

    @XmlElement(name = "TREE_OP")
    @XmlJavaTypeAdapter(XmlaTreeOp.Adapter.class)
    private XmlaTreeOp treeOp;

    @XmlElement(name = "MEMBER_ORDINAL")
    private int memberOrdinal;

    /**
     * This field is held only in memory for the member's property definitions and values. It is
     * null when none were supplied, and it becomes null again after clearProperties.
     */
    @XmlTransient
    @XmlaIgnore
    @Nullable
    private XmlaMDSchemaMemberProperties properties;

    /**
     * A raw Comparable, because rank values of any comparable type are accepted; RANK_COMPARATOR
     * and toString are its only uses in this class.
     */
    @XmlTransient
    @XmlaIgnore
    private Comparable rank;

    private XmlaMDSchemaMemberBean() {
    }

    /**
     * The parameter order differs from the field order: memberCaption comes before
     * memberUniqueName, and memberType, properties and rank come last. Callers must match this
     * order, because the adjacent String parameters would compile in either order.
     */
    public XmlaMDSchemaMemberBean(String catalogName, String cubeName, String dimensionUniqueName, String hierarchyUniqueName, String levelUniqueName, int levelNumber, String memberName, @Nullable String memberCaption, String memberUniqueName, int childrenCardinality, int parentLevel, String parentUniqueName, String memberKey, XmlaMemberType memberType, @Nullable XmlaMDSchemaMemberProperties properties, Comparable rank) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelUniqueName = levelUniqueName;
        this.levelNumber = levelNumber;
        this.memberName = memberName;
        this.memberUniqueName = memberUniqueName;
        this.memberType = memberType;
        // A null or blank caption is replaced by the name. For example, a caption of null with the
        // name "Paris" yields the caption "Paris", while a non-blank caption is kept as given.
        this.memberCaption = CdStringUtils.isNullOrBlank(memberCaption) ? memberName : memberCaption;
        this.childrenCardinality = childrenCardinality;
        this.parentLevel = parentLevel;
        this.parentUniqueName = parentUniqueName;
        // A root member, passed with a null parent unique name, gets 0; any non-null parent name
        // gives 1, so a count above one never arises here.
        this.parentCount = ((parentUniqueName == null) ? 0 : 1);
        this.memberKey = memberKey;
        // These three start at false, false and 0 for every member built this way, whatever the
        // caller passes, because the constructor takes no parameters for them.
        this.isPlaceholderMember = false;
        this.isDataMember = false;
        this.memberOrdinal = 0;
        this.properties = properties;
        this.rank = rank;
    }

    @Override
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    @Override
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    @Override
    public int getLevelNumber() {
        return levelNumber;
    }

    @Override
    public int getMemberOrdinal() {
        return memberOrdinal;
    }

    @Override
    public String getMemberName() {
        return memberName;
    }

    @Override
    public String getMemberUniqueName() {
        return memberUniqueName;
    }

    @Override
    public XmlaMemberType getMemberType() {
        return memberType;
    }

    @Override
    public String getMemberGuid() {
        return memberGuid;
    }

    @Override
    public String getMemberCaption() {
        return memberCaption;
    }

    @Override
    public int getChildrenCardinality() {
        return childrenCardinality;
    }

    @Override
    public int getParentLevel() {
        return parentLevel;
    }

    @Override
    public String getParentUniqueName() {
        return parentUniqueName;
    }

    @Override
    public int getParentCount() {
        return parentCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public String getMemberKey() {
        return memberKey;
    }

    @Override
    public boolean getIsPlaceholderMember() {
        return isPlaceholderMember;
    }

    @Override
    public boolean getIsDataMember() {
        return isDataMember;
    }

    @Override
    public XmlaScope getScope() {
        return scope;
    }

    @Override
    public XmlaTreeOp getTreeOp() {
        return treeOp;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public String getSchemaName() {
        return null;
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }

    @Override
    public XmlaCubeSource getCubeSource() {
        return cubeSource;
    }

    @Override
    public Comparable getRank() {
        return rank;
    }

    @Override
    @Nullable
    public XmlaMDSchemaMemberProperties getProperties() {
        return properties;
    }

    /**
     * Drops the reference so that getProperties returns null from then on. Calling it again, or on
     * a member built without properties, changes nothing.
     */
    @Override
    public void clearProperties() {
        if (properties != null) {
            properties = null;
        }
    }

    /**
     * Prints the rank in parentheses before the unique name. For example, rank 3 and
     * "[Geo].[Paris]" give "(3) [Geo].[Paris]", and a null rank prints as "(null)".
     */
    @Override
    public String toString() {
        return "(" + rank + ") " + memberUniqueName;
    }
}
