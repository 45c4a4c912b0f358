/*
 * Connects one fact page to an IOlapFactTableAggregator. The constructor captures the page's
 * columns, builds a context over the page's column lookup and the query's GFContext, and calls
 * init once. After that, onPoint moves a single reusable TableRow to the given row number and
 * passes it to onRow, so an aggregator must not keep the row beyond that call. asScalarEntity
 * turns a null result into the empty entity.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.cluster.node.facts.IFactTableContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageColumnLookup;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotationType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.IOlapMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.facts.column.aggregator.ISumAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleNeumaierAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapFactsTableAggregator
{
	/**
	 * Indexed by the same zero-based column index that the row getters receive, so index i reads
	 * columns[i] at the current row.
	 */
	private final OlapScalarEntityFactColumn[] columns;
	/**
	 * One row object is shared for the whole page; each onPoint only changes its rowNumber.
	 */
	private final TableRow row;
	private final IOlapFactTableAggregator aggregator;

	public OlapFactsTableAggregator(GFContext gfContext,
									N_FactPage factPage,
									OlapMeasureMember measure,
									OlapScalarEntityFactColumn column,
									IOlapFactTableAggregator aggregator)
	{
		this.aggregator = aggregator;
		this.row = new TableRow();
		N_FactPageColumnLookup lookup = factPage.getLookup();
		this.columns = lookup.getAllColumns();

		// The aggregator learns the measure name and the fact column name taken from the column
		// id, and can resolve other columns through the context.
		aggregator.init(new FactTableContext(gfContext, lookup), measure.getNameX(), column.getId().getFactColumnName());
	}

	public boolean onPoint(int rowNumber)
	{
		// Must be set before onRow, or the row's getters would read the previous row's values.
		row.rowNumber = rowNumber;

		return aggregator.onRow(rowNumber, row);
	}

	public OlapScalarEntity asScalarEntity()
	{
		OlapScalarEntity res = aggregator.asScalarEntity();
		// A null result becomes the empty entity, so callers never receive null.
		return res == null ? OlapEmptyEntity.INSTANCE : res;
	}

	public void aggregateFactPage(N_FactPage factPage)
	{
	}

	/**
	 * The context handed to the aggregator in init. It answers column and measure lookups from the
	 * page lookup, resolves hierarchies and members against the query's schema and permissions,
	 * and creates sum aggregators.
	 */
	private static class FactTableContext implements IFactTableContext
	{
		private final GFContext context;
		private final N_FactPageColumnLookup lookup;
		/**
		 * Caches hierarchy resolution per requested name. OlapNullEntity records a miss, because a
		 * ConcurrentHashMap cannot hold null values, so failed lookups are also not repeated.
		 */
		private final ConcurrentHashMap<String, OlapNonScalarEntity> toHierarchy = new ConcurrentHashMap<>();

		FactTableContext(GFContext context, N_FactPageColumnLookup lookup)
		{
			this.context = context;
			this.lookup = lookup;
		}

		@Override
		public boolean isDebug()
		{
			OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();

			MdxAnnotation[] annotations = sContext.getAnnotations();
			// Debug is on only when the statement carries at least one annotation of type
			// DebugTableAggregator; a null annotation array means off.
			if (annotations != null)
			{
				for (MdxAnnotation annotation : annotations)
				{
					if (annotation.getType() == MdxAnnotationType.DebugTableAggregator)
					{
						return true;
					}
				}
			}

			return false;
		}

		@Override
		@Nullable
		public OlapScalarEntity getFromCache(String key)
		{
			OlapSchema schema = context.getSchema();
			return schema.getCacheValue(key);
		}

		@Override
		@Nullable
		public IOlapMember getContextMember(String hierarchyName)
		{
			OlapHierarchy hier = getHierarchy(hierarchyName);

			if (hier == null)
			{
				// Blank names also land here, because getHierarchy returns null for them.
				throw new RuntimeException("Missing hierarchy [" + hierarchyName + "]");
			}

			List<OlapMember> list = context.getContextMembersList(hier);

			// A member is returned only when the context holds exactly one for the hierarchy; zero
			// or several members give null.
			return list.size() == 1
					? list.getFirst()
					: null;
		}

		@Override
		public void forEachMember(String dimensionName, String hierarchyName, String levelName, MemberAction action)
		{
			OlapSchema schema = context.getSchema();
			OlapDimension dim = schema.lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, dimensionName);

			// A missing dimension, hierarchy or level ends the method silently, without calling
			// the action and without any error.
			if (dim == null)
			{
				return;
			}

			// A null hierarchy name means the dimension's base hierarchy.
			OlapHierarchy hier = hierarchyName == null
					? dim.getBaseHierarchy()
					: dim.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, hierarchyName);

			if (hier == null)
			{
				return;
			}

			// A null level name means the hierarchy's last level; otherwise the first level whose
			// getNameX equals the name exactly, case included, is used.
			OlapLevel level = levelName == null
					? hier.getLastLevel()
					: hier.getLevels().stream()
					.filter(l -> l.getNameX().equals(levelName))
					.findFirst()
					.orElse(null);

			if (level == null)
			{
				return;
			}

			level.forEachMember(action::onMember);
		}

		@Override
		public boolean columnNameExists(String columnName)
		{
			return lookup.columnNameExists(columnName);
		}

		@Override
		public int getFromColumnName(String columnName)
		{
			return lookup.getFromColumnName(columnName);
		}

		@Override
		public boolean measureNameExists(String columnName)
		{
			return lookup.measureNameExists(columnName);
		}

		@Override
		public int getFromMeasureName(String measureName)
		{
			return lookup.getFromMeasureName(measureName);
		}

		@Override
		public OlapScalarEntityFactColumn[] getAllColumns()
		{
			return lookup.getAllColumns();
		}

		@Override
		public OlapScalarEntityFactColumn getColumn(Integer coldIdx)
		{
			return lookup.getColumn(coldIdx);
		}

		@Override
		public ISumAggregator hpAggregator()
		{
			// A new Neumaier compensated-sum aggregator is created on each call, so each caller
			// keeps its own running sum.
			return new OlapFactColumnSumDoubleNeumaierAggregator();
		}

		@Override
		public ISumAggregator defaultAggregator()
		{
			// Also new on each call, built from the default sum algorithm rather than the
			// compensated one.
			return OlapFactColumnSumDoubleAggregator.sumAlgo().createISum();
		}

		@Nullable
		private OlapHierarchy getHierarchy(String name)
		{
			if (CdStringUtils.isNullOrBlank(name))
			{
				return null;
			}

			// Two passes run over the authorized dimensions only. The first matches the name as
			// shown in the query's name context, the second matches getNameX; both ignore case,
			// and the first hit in dimension order wins. The cache key is the name exactly as
			// passed, so "Time" and "time" are cached separately.
			OlapNonScalarEntity hier = toHierarchy.computeIfAbsent(name, (hierarchyName) ->
			{
				for (int i = 0; i < context.getSchema().getDimensions().size(); i++)
				{
					OlapDimension dimension = context.getSchema().getDimensions().get(i);

					if (context.getDimensionsPermissions().isDimensionAuthorized(dimension))
					{
						for (int j = 0; j < dimension.getHierarchies(context.getDimensionsPermissions()).size(); j++)
						{
							OlapHierarchy hierarchy = dimension.getHierarchies(context.getDimensionsPermissions()).get(j);

							// case-insensitive number 1
							if (hierarchyName.equalsIgnoreCase(hierarchy.getName(context.getNameContext())))
							{
								return hierarchy;
							}
						}
					}
				}

				for (int i = 0; i < context.getSchema().getDimensions().size(); i++)
				{
					OlapDimension dimension = context.getSchema().getDimensions().get(i);

					if (context.getDimensionsPermissions().isDimensionAuthorized(dimension))
					{
						for (int j = 0; j < dimension.getHierarchies(context.getDimensionsPermissions()).size(); j++)
						{
							OlapHierarchy hierarchy = dimension.getHierarchies(context.getDimensionsPermissions()).get(j);

							// case-insensitive number 2
							if (hierarchyName.equalsIgnoreCase(hierarchy.getNameX()))
							{
								return hierarchy;
							}
						}
					}
				}

				// The sentinel marks a name that matched in neither pass; the line below turns it
				// back into null.
				return OlapNullEntity.INSTANCE;
			});

			return hier == OlapNullEntity.INSTANCE
					? null
					: (OlapHierarchy) hier;
		}

		@Override
		public int getQuickNullInteger()
		{
			// These markers are what the quick getters return for an empty cell of each type.
			return Integer.MIN_VALUE;
		}

		@Override
		public long getQuickNullLong()
		{
			return Long.MIN_VALUE;
		}

		@Override
		public double getQuickNullDouble()
		{
			// getDoubleOrZero => 0 for null value
			return Double.NEGATIVE_INFINITY;
		}

		@Override
		public float getQuickNullFloat()
		{
			// getDoubleOrZero => 0 for null value
			return Float.NEGATIVE_INFINITY;
		}
	}

	/**
	 * Reads the outer columns array at the current rowNumber. The value is -1 until the first
	 * onPoint call.
	 */
	private class TableRow implements IOlapFactsTableRow
	{
		int rowNumber = -1;

		@Override
		public Comparable getValue(int columnIdx)
		{
			// Returns a boxed value, which the typed getters of IOlapFactsTableRow check and
			// convert.
			return OlapFactsTableAggregator.this.columns[columnIdx].getValueAsObject(rowNumber);
		}

		@Override
		public String getAggregatorName()
		{
			return OlapFactsTableAggregator.this.aggregator.getName();
		}

		@Override
		public long getQuickLong(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickLong(rowNumber);
		}

		@Override
		public int getQuickInteger(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickInteger(rowNumber);
		}

		@Override
		public double getQuickDouble(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickDouble(rowNumber);
		}

		@Override
		public float getQuickFloat(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickFloat(rowNumber);
		}

		@Override
		public long getQuickDateTimeMillis(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickDateTimeMillis(rowNumber);
		}

		@Override
		public int getQuickDateMillis(int columnIdx)
		{
			return OlapFactsTableAggregator.this.columns[columnIdx].getQuickDateMillis(rowNumber);
		}
	}
}
