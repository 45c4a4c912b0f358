/*
 * Defines a data view whose rows come from user-written Java code implementing
 * IOlapBuilderViewLogic, bound to XML as javaDataView. Besides its main underlying table it can
 * name extra cached tables by id. solveDirectReferences turns those ids into table definitions,
 * the internal id and underlying lists expose them alongside the base ones, and onReferenceSolved
 * links them into the sorting graph. Row processing is handed to the OlapBuilderJavaDataViewLogic
 * built by createLogic.
 */
package rallemex.iccube.builder.model.impl.view.java;

import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifiers;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderBaseSimpleJavaDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.pub.view.IOlapBuilderViewLogic;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "javaDataView")
public class OlapBuilderJavaDataView
		extends
		OlapBuilderBaseSimpleJavaDataView<IOlapBuilderViewLogic, OlapBuilderJavaDataView, OlapBuilderJavaDataViewLogic>
{
	/**
	 * Descriptor for the cached table ids; it reports OlapBuilderTabularDataXmlIdentifiers as its
	 * value type rather than the raw list type.
	 */
	public static final CdProperty CACHED_TABULARDATA_IDS = new CdReadWriteProperty(OlapBuilderJavaDataView.class,
			"cachedTabularDataIds")
	{
		@Override
		public Class<?> getType()
		{
			return OlapBuilderTabularDataXmlIdentifiers.class;
		}

	};

	/**
	 * Null when the XML element is absent, which every use in this class checks before reading it.
	 */
	@XmlElement(name = "cachedTabularDataIds")
	protected List<String> cachedTabularDataIds;

	/**
	 * "Loaded" cached tables
	 */
	@XmlTransient
	protected List<IOlapBuilderTabularDataDef> cachedTables = Collections.emptyList();

	/**
	 * The default source is a complete class: package, imports, a class named by getJavaClassName
	 * and stub callbacks, with optional hooks left commented out. Because the name comes from
	 * getJavaClassName, template and expected class name stay in step.
	 */
	public OlapBuilderJavaDataView()
	{
		super();

		// Define default code
		this.javaCode = "package " + packageName() + ";" + "\nimport java.util.*;" + "\nimport java.lang.*;"
				+ "\nimport org.joda.time.*;" + "\nimport " + IOlapBuilderViewLogic.class.getPackage().getName()
				+ ".*;" + "\nimport rallemex.common.collection.CdIComparableList;" + "\n" + "\npublic class "
				+ getJavaClassName() + " implements " + IOlapBuilderViewLogic.class.getSimpleName() + "\n{" + "\n//"
				+ "\npublic " + getJavaClassName() + "(){}" + "\n"
				+ "\n// Initialize your code here if needed (cached tables are already available)"
				+ "\npublic void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable)"
				+ "\n{"
				+ "\n}"
				+ "\n"
				+ "\n// Called each time a row from the main table is read"
				+ "\n// row : should not be cached as after the call the row might not be longer accessible (you can copy it using the context)"
				+ "\npublic boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainTableRow)"
				+ "\n{" + "\n   final IOlapDataTableRow row = context.copyRow(mainTableRow);"
				+ "\n// or" + "\n// final IOlapDataTableRow row = context.newRow();"
				+ "\n// " + "\n// row.set( \"viewColName\", mainTableRow.getAsDouble(\"mainTableCol\") * 2.3 );"
				+ "\n" + "\n    context.fireRow(row);" + "\n    return true; // false to stop"
				+ "\n}" + "\n"
				+ "\n// Called when all reading is done, you can fire generated rows here"
				+ "\npublic void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables)"
				+ "\n{" + "\n}"
				+ "\n"
				+ "\n// Called for each row and cached table, return false to not send the row to the cache"
				+ "\n// public boolean onNewCachedRow(IOlapDataTableDef tableDef, IOlapReadOnlyDataRow row)"
				+ "\n//{ some internal caching; return false; }"
				+ "\n"
				+ "\n// uncomment this if you want to manage synchronization on your own (default is true)"
				+ "\n// public boolean synchronizeOnRow(){return false;}" + "\n}";
	}

	@Override
	public @Nullable String getHelpUrl()
	{
		// Returns a short help key rather than a full address.
		return "etl_java";
	}

	/**
	 * The stored code is used unchanged as the class source, so it must declare its own package
	 * and class, as the default template does.
	 */
	@Override
	protected String buildJavaClassCode(String javaCode)
	{
		return javaCode;
	}

	@Override
	protected String getJavaClassName()
	{
		return "CustomJavaView";
	}

	/**
	 * Cached ids are appended after the ids from the base class by extending the list it returns.
	 */
	@Override
	public List<String> getInternalTabularDataIds()
	{
		List<String> list = super.getInternalTabularDataIds();
		if (cachedTabularDataIds != null)
		{
			list.addAll(cachedTabularDataIds);
		}
		return list;
	}

	/**
	 * Cached tables are appended after the base underlyings; cachedTables starts as an empty list,
	 * so nothing is added before references are solved.
	 */
	@Override
	protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings()
	{
		List<IOlapBuilderTabularDataDef> list = super.getInternalUnderlyings();
		if (cachedTables != null)
		{
			list.addAll(cachedTables);
		}
		return list;
	}

	@Override
	protected OlapBuilderJavaDataViewLogic createLogic()
	{
		return new OlapBuilderJavaDataViewLogic(this);
	}

	/**
	 * Each cached id is resolved through the reference solver and ids resolving to null are
	 * dropped, so cachedTables can be shorter than cachedTabularDataIds.
	 */
	@Override
	public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver)
	{
		super.solveDirectReferences(referenceSolver);

		if (cachedTabularDataIds != null)
		{
			this.cachedTables = cachedTabularDataIds.stream().map(referenceSolver::getTabularData)
					.filter(Objects::nonNull).collect(Collectors.toList());
		}
	}

	@Override
	public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
	{
		// Adds nothing beyond the base column resolution.
		super.solveDirectReferencesColumns(referenceSolver);
	}

	/**
	 * Since cacheMainTable returns false, each cached table is linked in the sorting graph under
	 * this view's name together with the main underlying. A cached table that is also the main
	 * underlying is reported as a collision.
	 */
	@Override
	public void onReferenceSolved(OlapBuilderErrorManager errorManager,
			CdSortingGraph<IOlapBuilderTabularDataDef> graph)
	{
		super.onReferenceSolved(errorManager, graph);

		// Link the cached tables in the sorting graph unless the main table is cached
		if (!cacheMainTable())
		{
			cachedTables.forEach(dataDef -> graph.setParentChild(getName(), dataDef, underlying));
		}

		if (cachedTables != null && cachedTables.indexOf(underlying) != -1)
		{
			errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CACHED_TABLE_COLLISSION);
		}

	}

	/**
	 * Fixed at false, so the graph linking in onReferenceSolved always runs.
	 */
	private boolean cacheMainTable()
	{
		return false;
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		return "Java +" + getName();
	}

	/**
	 * Returns a new validator instance on each call.
	 */
	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderJavaDataView> getValidator()
	{
		return new OlapBuilderJavaDataViewValidator();
	}

}
