/*
 * Generates the members of a time dimension instead of reading them from a source table. While the
 * fact table is scanned, onNewRow widens a start/end date range using the values of the configured
 * time-wizard column. onTableProcessingInit must run first, because it seeds that range from the
 * dimension's own from/to. When the scan ends, onTableProcessingCompleted builds multi-level
 * hierarchies and an in-memory table with one row per step of the smallest level type. It then
 * pushes that table through a regular OlapBuilderDimensionBuilder, and each generated column
 * derives its key or name from the row's date.
 */
package rallemex.iccube.builder.model.builders.dimension;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryConnection;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.special.time.OlapTimeDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapBuilderTimeWizardDimensionBuilder<T extends IOlapBuilderHierarchyDef> extends BaseDimensionBuilder {

	private final OlapTimeDimension olapDimension;
	private final OlapBuilderTimeWizardDimension dimension;
	/**
	 * start is an inclusive lower bound and end an exclusive upper bound; both stay null until
	 * they are seeded from the dimension or widened by a row, and a null end makes the generated
	 * table produce no rows.
	 */
	private       LocalDateTime               start;
	private       LocalDateTime               end;

	public OlapBuilderTimeWizardDimensionBuilder(final OlapBuilderContext context, final OlapDimension olapDimension,
			final OlapBuilderTimeWizardDimension dimension) {
		// The cast throws ClassCastException unless the given dimension is an OlapTimeDimension.
		this.olapDimension = (OlapTimeDimension) olapDimension;
		this.dimension = dimension;
	}

	@Override
	public void onTableProcessingInit(final OlapBuilderContext context, final IOlapBuilderTabularDataDef tabularData) {
		// Either bound may be null here; in that case the first date seen in onNewRow fills it.
		this.start = this.dimension.getFrom();
		this.end = this.dimension.getTo();
	}

	@Override
	public void onTableProcessingStarted(final OlapBuilderContext context, final IOlapBuilderTabularDataDef tabularData) {
	}

	@Override
	public void onTableProcessingCompleted(final OlapBuilderContext context, final IOlapBuilderTabularDataDef tabularData) {
		// Builder.init reads start and end as they are now, so the range has to be final before
		// this point, which is why the table is built only after the scan completes.
		final Builder builder = new Builder();
		builder.init();
		// The inner builder is driven through the same lifecycle as a real table scan: init,
		// started, one onNewRow per generated row, then completed.
		final OlapBuilderDimensionBuilder fakeBuilder = new OlapBuilderDimensionBuilder(context, this.olapDimension, builder.mlHierarchies,
				builder.defaultHierarchy);
		final TimeWizardTable table = builder.table;
		fakeBuilder.onTableProcessingInit(context, table);
		fakeBuilder.onTableProcessingStarted(context, table);
		final List<IOlapBuilderDataColumnDef> allColumns = table.getAllColumns();
		@SuppressWarnings("unchecked") final IOlapBuilderTableRowReader<OlapBuilderInMemoryConnection> reader =
				table.doCreateFullTableRowReader(context, new OlapBuilderConnectionPool(), -1);
		reader.init();
		IOlapBuilderTableRow row;
		while ((row = reader.nextRow()) != null) {
			// The generated table is passed as both the original and the current table, with no
			// partition key, because it is not backed by any source.
			fakeBuilder.onNewRow(context, table, table, allColumns, null, reader.rowNb(), row);
		}
		fakeBuilder.onTableProcessingCompleted(context, table);

		// startedMS comes from the base class; the elapsed time is recorded only when timing was
		// started and the load is not incremental.
		if (this.startedMS != -1 && !context.isIncrLoad()) {
			this.olapDimension.setProcessingElapsedMS(System.currentTimeMillis() - this.startedMS);
		}
	}

	@Override
	public boolean onNewRow(final OlapBuilderContext context, final IOlapBuilderTabularDataDef originalTable, final IOlapBuilderTabularDataDef tabularData, final List<IOlapBuilderDataColumnDef> columns, @Nullable
	                        final IOlapBuilderTablePartitionKey partition, final int rowNb, final IOlapBuilderTableRow data) {
		context.assertNotCancelling("add-member");

		final IOlapBuilderDataColumnDef timeWizardColumn = this.dimension.getTimeWizardColumn();
		// With the internal table or without a time-wizard column, the range stays exactly the
		// configured from/to.
		if (!this.dimension.useInternalTable() && timeWizardColumn != null) {
			this.forEach(data.getJavaNativeDataValue(timeWizardColumn), date -> {
				if (date == null) {
					return;
				}
				// Example: rows dated March 5 and then January 10 give start = January 10 and end
				// = max of toNextDate of both dates, so end stays just past the latest date and
				// remains exclusive.
				this.start = this.start == null ? date : CdJodaTimeUtil.min(this.start, date);
				final LocalDateTime endNextDate = this.toNextDate(date);
				this.end = this.end == null ? endNextDate : CdJodaTimeUtil.max(this.end, endNextDate);
			});
		}
		return true;
	}

	private LocalDateTime toNextDate(final LocalDateTime date) {
		// The step after a date is taken from the last (finest) level of the default hierarchy, so
		// end covers the whole last member at that level.
		final OlapLevelType levelType = CdCollections.<IOlapBuilderHierarchyLevelDef>last(this.dimension.getDefaultHierarchy().getLevels()).getLevelType();
		return levelType.toNextDate(date);
	}

	@Nullable
	private Locale getNullableLocale(final OlapBuilderTimeWizardHierarchy hierarchy) {
		final Locale hierLocal = hierarchy.getLocale();
		// The hierarchy's locale wins; otherwise the dimension's locale is used, which may also be
		// null.
		return hierLocal == null ? this.olapDimension.getLocale() : hierLocal;
	}

	@Nullable
	private void forEach(@Nullable final Object javaNativeDataValue, final Consumer<LocalDateTime> consumer) {
		if (javaNativeDataValue == null) {
			return;
		}
		if (javaNativeDataValue instanceof CdIComparableList) {
			final CdIComparableList nativeDataValue = (CdIComparableList) javaNativeDataValue;
			for (int i = 0; i < nativeDataValue.size(); i++) {
				this.forEach(nativeDataValue.get(i), consumer);
			}
		} else if (javaNativeDataValue instanceof LocalDateTime) {
			final LocalDateTime nativeDataValue = (LocalDateTime) javaNativeDataValue;
			consumer.accept(nativeDataValue);
		} else if (javaNativeDataValue instanceof LocalDate) {
			final LocalDate date = ((LocalDate) javaNativeDataValue);
			consumer.accept(date.toLocalDateTime(LocalTime.MIDNIGHT));
		} else {
			throw new CdShouldNotBeHereProgrammingException("Wrong data type " + javaNativeDataValue.getClass().getName());
		}
	}

	/**
	 * One column per level for the key and one for the name. The column name joins the hierarchy
	 * name, a dot, the level name and the suffix, so hierarchy "Calendar", level "Year" and ".key"
	 * give "Calendar.Year.key".
	 */
	class TimeWizardColumn extends OlapBuilderDataColumn {

		private final OlapBuilderTimeWizardHierarchy      hierarchy;
		private final OlapBuilderTimeWizardHierarchyLevel level;

		public TimeWizardColumn(final OlapBuilderTimeWizardHierarchy hierarchy, final OlapBuilderTimeWizardHierarchyLevel level, final String name, final OlapBuilderInputType type) {
			super(type, type.toString(), hierarchy.getName() + '.' + level.getName() + name);
			this.hierarchy = hierarchy;
			this.level = level;
		}

		@Override
		public IOlapBuilderDataColumnDef duplicateForView(final String newName) {
			// These columns exist only inside the generated table and must not be copied into
			// views.
			throw new RuntimeException("internal error: inconsistent time-wizard column usage");
		}

		@Nullable
		Comparable getValue(final LocalDateTime date, final boolean keyWithTimeInfo) {
			if (this.level.getFrom() != null && date.isBefore(this.level.getFrom())) {
				return null;
			}
			if (this.level.getTo() != null && date.isAfter(this.level.getTo())) {
				return null;
			}
			final OlapLevelType levelType = this.level.getType();
			final LocalDateTime dateTime = levelType.transformToValidDate(date, getNullableLocale(this.hierarchy));
			if (this.getType() == OlapBuilderInputType.STRING) {
				return levelType.getMemberNameFor(this.level.getNameFormat(), getNullableLocale(this.hierarchy), dateTime);
			} else {
				if (this.level.useRelativeKey()) {
					// The short cast matches the SHORT input type that Builder.init picks for
					// relative-key columns.
					return (short) levelType.getRelativeId(dateTime, getNullableLocale(this.hierarchy));
				}
				return keyWithTimeInfo ? dateTime : dateTime.toLocalDate();
			}
		}
	}

	/**
	 * An in-memory table whose rows are computed from the date range; it has no table cache, since
	 * the cache reader is null and the decorator returns the reader unchanged.
	 */
	class TimeWizardTable extends OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> {

		final OlapLevelType  smallestLevelType;
		final boolean        hasTimeLevel;
		final LocalDateTime  start;
		final LocalDateTime  end;

		public TimeWizardTable(final OlapLevelType smallestLevelType, final boolean hasTimeLevel, final LocalDateTime start, final LocalDateTime end) {
			this.smallestLevelType = smallestLevelType;
			this.hasTimeLevel = hasTimeLevel;
			this.start = start;
			this.end = end;
		}

		@Override
		public String getInternalFriendlyTypeName() {
			return "Time Wizard Table";
		}

		@Override
		protected IOlapBuilderTableRowReader<OlapBuilderInMemoryConnection> doCreateFullTableRowReader(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final int maxRowCount) {
			return new OlapBuilderAbstractTableRowReader<IOlapBuilderDataTableDef<OlapBuilderInMemoryConnection>, OlapBuilderInMemoryConnection>(context, connectionPool, maxRowCount, this, "TimeWizardTable-RowReader") {
				// Reader state: null before the first row, afterwards the date of the last row
				// returned.
				LocalDateTime currentDate;

				@Override
				public void doInit() {
					this.currentDate = null;
				}

				@Override
				public boolean isRowSafe() {
					return false;
				}

				@Override
				@Nullable
				public IOlapBuilderTableRow doNextRow() {
					// Without an end bound the range is unbounded, so no rows are generated at
					// all.
					if (TimeWizardTable.this.end == null) {
						return null;
					}
					// The previous date is captured before advancing so the returned row can
					// compare itself with its predecessor.
					final LocalDateTime formerDate = this.currentDate;
					final LocalDateTime rowDate;
					if (this.currentDate == null) {
						rowDate = this.currentDate = TimeWizardTable.this.start;
					} else {
						rowDate = this.currentDate = TimeWizardTable.this.smallestLevelType.getNextDate(this.currentDate);
					}
					// end is exclusive. Example: with start January 1, end January 4 and a
					// smallest level stepping one day, the rows are January 1, 2 and 3.
					if (!rowDate.isBefore(TimeWizardTable.this.end)) {
						return null;
					}
					return new IOlapBuilderTableRow() {
						@Override
						public boolean definesNewMember(final IOlapBuilderHierarchyLevelDef level) {
							final OlapLevelType type = level.getLevelType();
							// The first row and levels without a type always start a new member;
							// otherwise a new member starts only when the previous and current
							// dates fall into different members of that level, e.g. two days of
							// the same month share one month member.
							if (type == null || formerDate == null) {
								return true;
							}
							return !type.definesSameMember(formerDate, rowDate);
						}

						@Nullable
						@Override
						public Comparable getJavaNativeDataValue(final IOlapBuilderDataColumnDef columnDef) {
							// The cast holds because resetColumns receives only TimeWizardColumn
							// instances.
							return ((TimeWizardColumn) columnDef).getValue(rowDate, TimeWizardTable.this.hasTimeLevel);
						}
					};
				}
			};
		}

		@Nullable
		@Override
		protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(final OlapBuilderContext context) {
			return null;
		}

		@Override
		protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(final OlapBuilderContext context, final IOlapBuilderTableRowReader reader) {
			return reader;
		}
	}

	/**
	 * Converts the dimension's time-wizard hierarchies into multi-level hierarchies and the
	 * generated table; all three fields are filled by init.
	 */
	private class Builder {

		private OlapBuilderTimeWizardDimensionBuilder<T>.TimeWizardTable table;
		private ArrayList<OlapBuilderMultiLevelHierarchy>           mlHierarchies;
		private OlapBuilderMultiLevelHierarchy                      defaultHierarchy;

		public void init() {
			// optimizeHollow lets later hierarchies reuse the default hierarchy's columns. It
			// holds only when the first hierarchy is default without a WEEK level and no hierarchy
			// defines a level from/to window, because windows make values depend on the hierarchy.
			boolean optimizeHollow = true;
			OlapLevelType smallestLevelType = null;
			final List<OlapBuilderTimeWizardHierarchy> hierarchies = OlapBuilderTimeWizardDimensionBuilder.this.dimension.getHierarchies();
			final OlapBuilderTimeWizardHierarchy firstHierarchy = hierarchies.isEmpty() ? null : hierarchies.get(0);
			if (!hierarchies.isEmpty()) {
				optimizeHollow = this.checkBaseIsOptimizable(firstHierarchy);
			}
			for (final OlapBuilderTimeWizardHierarchy hierarchy : hierarchies) {
				optimizeHollow &= !this.definesStartEndDate(hierarchy);
				for (final IOlapBuilderHierarchyLevelDef levelDef : hierarchy.getLevels()) {
					final OlapLevelType levelType = levelDef.getLevelType();
					// Keeps the level type with the highest ordinal seen; a null type never
					// replaces a non-null one. The table steps through dates by this type.
					smallestLevelType = smallestLevelType != null && (levelType == null || smallestLevelType.ordinal() >= levelType.ordinal()) ? smallestLevelType : levelType;
				}
			}

			boolean hasTimeLevel = false;
			for (final OlapBuilderTimeWizardHierarchy hierarchy : hierarchies) {
				for (final OlapBuilderTimeWizardHierarchyLevel levelDef : hierarchy.getLevelDefinitions()) {
					// A single level with time information is enough to switch every non-relative
					// key to DATETIME and the dimension's key type.
					hasTimeLevel = hasTimeLevel || levelDef.getType() != null && levelDef.getType().hasTimeInformation();
				}
			}
			OlapBuilderTimeWizardDimensionBuilder.this.olapDimension.setKeyType(hasTimeLevel);
			final List<OlapBuilderDataColumn> columns = new ArrayList<>();
			this.mlHierarchies = new ArrayList<OlapBuilderMultiLevelHierarchy>();
			for (final OlapBuilderTimeWizardHierarchy hierarchy : hierarchies) {
				final OlapBuilderMultiLevelHierarchy mlHierarchy = this.createHierarchyDef(hierarchy);
				final OlapBuilderTimeWizardHierarchyLevel[] levelDefinitions = hierarchy.getLevelDefinitions();
				boolean hasAncestorRelativeKey = false;
				for (int i = 0; i < levelDefinitions.length; i++) {
					final OlapBuilderTimeWizardHierarchyLevel levelDef = levelDefinitions[i];
					TimeWizardColumn keyColumn = null;
					TimeWizardColumn nameColumn = null;
					// Reuse needs a default hierarchy already built and the same locale object,
					// since member names depend on the locale.
					if (optimizeHollow && this.defaultHierarchy != null && getNullableLocale(firstHierarchy) == getNullableLocale(hierarchy)) {
						// A match in the base hierarchy requires the same level type, relative-key
						// flag and name format, so the shared columns produce identical values.
						final IOlapBuilderHierarchyLevelDef baseLevel = this.lookupSameLevelInBase(firstHierarchy, this.defaultHierarchy, levelDef);
						if (baseLevel != null) {
							keyColumn = (TimeWizardColumn) baseLevel.getKeyColumns().get(0);
							nameColumn = (TimeWizardColumn) baseLevel.getNameColumn();
						}
					}
					if (nameColumn == null) {
						// Key type: SHORT for relative keys, else DATETIME when any level carries
						// time information, else DATE.
						keyColumn = new TimeWizardColumn(hierarchy, levelDef, ".key",
								levelDef.useRelativeKey() ? OlapBuilderInputType.SHORT : hasTimeLevel ? OlapBuilderInputType.DATETIME : OlapBuilderInputType.DATE);
						nameColumn = new TimeWizardColumn(hierarchy, levelDef, ".name", OlapBuilderInputType.STRING);
					}
					columns.add(keyColumn);
					columns.add(nameColumn);
					final OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel(levelDef, keyColumn, nameColumn, levelDef.getOrderKind(), hierarchy.isFactIndexing(i),
							!hasAncestorRelativeKey && levelDef.getType().keyUniqueInLevel());
					mlHierarchy.addLevel(level);
					hasAncestorRelativeKey |= levelDef.useRelativeKey();
				}
				// If several hierarchies are default, the last one processed becomes the base for
				// column reuse.
				this.defaultHierarchy = mlHierarchy.isDefault() ? mlHierarchy : this.defaultHierarchy;
				this.mlHierarchies.add(mlHierarchy);
			}

			// The table copies the range bounds as they stand once the scan is complete.
			this.table = new TimeWizardTable(smallestLevelType, hasTimeLevel, OlapBuilderTimeWizardDimensionBuilder.this.start, OlapBuilderTimeWizardDimensionBuilder.this.end);
			this.table.resetColumns(columns);
		}

		protected boolean checkBaseIsOptimizable(final OlapBuilderTimeWizardHierarchy firstHierarchy) {
			// Only a default first hierarchy can serve as the base, and any WEEK level rules it
			// out.
			if (firstHierarchy.isDefault()) {
				for (final IOlapBuilderHierarchyLevelDef levelDef : firstHierarchy.getLevels()) {
					if (levelDef.getLevelType() == OlapLevelType.WEEK) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		@Nullable
		private IOlapBuilderHierarchyLevelDef lookupSameLevelInBase(final OlapBuilderTimeWizardHierarchy defaultHierarchy, final OlapBuilderMultiLevelHierarchy hierarchy, final OlapBuilderTimeWizardHierarchyLevel levelDef) {
			for (int i = 0; i < defaultHierarchy.getLevelDefinitions().length; i++) {
				final OlapBuilderTimeWizardHierarchyLevel baseLevel = defaultHierarchy.getLevelDefinitions()[i];
				if (baseLevel.getType() == levelDef.getType() && baseLevel.useRelativeKey() == levelDef.useRelativeKey() && baseLevel.getNameFormat().equals(levelDef.getNameFormat())) {
					// The base level is returned by position, relying on the multi-level hierarchy
					// holding its levels in the same order as the definitions.
					return hierarchy.getLevels().get(i);
				}
			}
			return null;
		}

		private boolean definesStartEndDate(final OlapBuilderTimeWizardHierarchy defaultHierarchy) {
			// True as soon as any level of the given hierarchy limits its dates with from or to.
			for (final OlapBuilderTimeWizardHierarchyLevel level : defaultHierarchy.getLevelDefinitions()) {
				if (level.getFrom() != null || level.getTo() != null) {
					return true;
				}
			}
			return false;
		}

		private OlapBuilderMultiLevelHierarchy createHierarchyDef(final OlapBuilderTimeWizardHierarchy hierarchy) {
			final OlapBuilderAllLevelParsedDefinition allDef;
			// An all level is created only when the hierarchy asks for one; otherwise it is
			// UNDEFINED.
			if (hierarchy.hasAll()) {
				allDef = OlapBuilderAllLevelParsedDefinition.create(hierarchy.getAllLevelName(), hierarchy.getAllMemberName());
			} else {
				allDef = OlapBuilderAllLevelParsedDefinition.UNDEFINED;
			}
			final OlapBuilderMultiLevelHierarchy newHierarchyDef = new OlapBuilderMultiLevelHierarchy(hierarchy.getName(), hierarchy.isDefault(),
					hierarchy.getExcelTimeLineSupport(), allDef);
			newHierarchyDef.setTupleDimensionalityIndex(hierarchy.getTupleDimensionalityIndex());
			newHierarchyDef.setFolderName(hierarchy.getFolderName());
			newHierarchyDef.setLocale(hierarchy.getLocale());
			return newHierarchyDef;
		}
	}
}
