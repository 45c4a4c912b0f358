/*
 * Describes a statistical dimension bound to the statisticalDimension XML element, configured only
 * by a default member name, a list of hierarchy names, an optional folder and an optional members
 * behavior. It reads no real data. After the base class resolves references, solveReference builds
 * an empty data table named after the dimension and one OlapBuilderStatsHierarchy per configured
 * name, with the first as default. Until that call, hierarchies is empty and the data table and
 * its ID are null. Most other definition queries return fixed false, null or empty answers.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyConnection;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.type.MembersBehavior;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "statisticalDimension")
public class OlapBuilderStatisticalDimension
		extends OlapBuilderBaseDimension<OlapBuilderStatsHierarchy> {
	public static final CdProperty DEFAULT_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderStatisticalDimension.class,
			"statsDefaultMemberName");
	public static final CdProperty HIERARCHY_NAMES = new CdReadWriteProperty(OlapBuilderStatisticalDimension.class,
			"hierarchyNames");
	public static final CdProperty FOLDER_NAME = new CdReadWriteProperty(OlapBuilderStatisticalDimension.class,
			"folderName");

	public static final CdProperty MEMBERS_BEHAVIOR = new CdReadWriteProperty(OlapBuilderStatisticalDimension.class,
		"membersBehavior");


	/**
	 * Not serialized; rebuilt by each solveReference call, and getHierarchies returns this same
	 * live list.
	 */
	@XmlTransient
	protected final List<OlapBuilderStatsHierarchy> hierarchies = new ArrayList<>();

	@XmlAttribute(name = "defaultMemberName", required = true)
	private String statsDefaultMemberName;
	/**
	 * May hold blank entries: getHierarchyNames hides them, but solveReference creates a hierarchy
	 * for every entry as stored.
	 */
	@XmlElement(required = true)
	private List<String> hierarchyNames;
	@XmlAttribute(required = false)
	private String folderName;
	@XmlAttribute(required = false)
	@Nullable
	private MembersBehavior membersBehavior;

	/**
	 * Set by solveReference only when hierarchyNames is non-null; otherwise it keeps its previous
	 * value, which is null for a new instance.
	 */
	@XmlTransient
	private OlapBuilderBaseDataTable<OlapBuilderEmptyConnection> datable;


	public OlapBuilderStatisticalDimension() {
	}

	public OlapBuilderStatisticalDimension(String name, String defaultMemberName, String ... hierarchyNames) {
		// The dimension name is passed as both arguments to the base constructor.
		super(name, name);
		this.statsDefaultMemberName = defaultMemberName;
		this.hierarchyNames = new ArrayList<>();
		// Null varargs leave an empty list rather than null, so solveReference still builds the
		// empty data table, with no hierarchies.
		if (hierarchyNames != null) {
			for (String value : hierarchyNames) {
				this.hierarchyNames.add(value);
			}
		}
	}


	public void setDefaultMemberName(String defaultMemberName) {
		this.statsDefaultMemberName = defaultMemberName;
	}

	@Override
	@Nullable
	public String getUnknownMemberName() {
		return null;
	}

	@Override
	public boolean isFactIndexing() {
		return false;
	}

	@Override
	public boolean isIndexingByRange() {
		return false;
	}

	@Override
	public boolean isTimeDimension() {
		return false;
	}

	@Override
	public boolean isDefaultTimeDimension() {
		return false;
	}

	@Override
	public boolean withCreateHierarchy() {
		return false;
	}

	@Override
	public List<OlapBuilderStatsHierarchy> getHierarchies() {
		return hierarchies;
	}

	@Override
	public List<String> getHierarchyNames() {
		// Returns a new filtered list on each call: for Mean, a blank entry, null and Max it
		// returns Mean and Max.
		List<String> names = new ArrayList<>();
		if (hierarchyNames != null) {
			for (String hierarchyName : hierarchyNames) {
				if (CdStringUtils.isNotNullAndNotBlank(hierarchyName)) {
					names.add(hierarchyName);
				}
			}
		}
		return names;
	}

	public void setHierarchyNames(List<String> hierarchyNames) {
		// Stores the given list itself, so later changes to it are seen by the next
		// solveReference.
		this.hierarchyNames = hierarchyNames;
	}

	@Override
	@Nullable
	public IOlapBuilderHierarchyDef getHierarchy(String name) {
		// Always null, even after solveReference has built hierarchies; this class offers them
		// only through getHierarchies.
		return null;
	}

	@Override
	@Nullable
	public String getDataTableId() {
		return datable != null ? datable.getId() : null;
	}

	@Override
	public IOlapBuilderTabularDataDef getDataView() {
		return datable;
	}

	@Override
	public IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables) {
		return datable;
	}

	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
		return Collections.emptyList();
	}

	@Override
	public boolean changesOnIncrementalLoad() {
		return false;
	}

	@Override
	public void solveReference(OlapBuilderReferenceSolver referenceSolver,
		@Nullable IOlapBuilderTabularDataDef dataView) {
		super.solveReference(referenceSolver, dataView);
		// Clearing first keeps repeated calls from appending duplicate hierarchies.
		this.hierarchies.clear();
		if (hierarchyNames == null) {
			return;
		}
		this.datable = OlapBuilderEmptyDataTable.buildEmpty(getName());
		// the first hierarchy is the default one
		boolean isDefault = true;
		int size = hierarchyNames.size();
		// For names Mean and Max this adds Mean as the default and Max as non-default, each with
		// the same folder and default member name.
		for (int i = 0; i < size; i++) {
			String hierarchyName = hierarchyNames.get(i);
			this.hierarchies.add(
				new OlapBuilderStatsHierarchy(folderName, hierarchyName, statsDefaultMemberName, isDefault));
			isDefault = false;
		}
	}

	@Override
	public boolean orderHierarchies(List<String> orderedNames) {
		// Returns false and leaves the hierarchy order unchanged.
		return false;
	}

	@Override
	@Nullable
	public MembersBehavior getMembersBehavior() {
		// Null when the XML omits the attribute.
		return membersBehavior;
	}
}
