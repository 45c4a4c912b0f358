/*
 * Defines the shared behaviour of a data view: a named tabular item whose columns are derived from
 * underlying tables or other views. Column setup runs once per reference pass. onReferenceStarted
 * clears the columnsSetup flag, and setupSelectedColumns then sets up underlying views depth-first
 * under a cycle detector, builds this view's columns through the subclass, marks them ready and
 * registers the view with the reference solver. The listener registry drives wiring: the first
 * added listener connects the view to its underlying tables, and removing the last one disconnects
 * it. The fire methods forward processing events and rows to the listeners while counting the rows
 * fired.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.collection.CdSetList;
import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTypeUIXmlIdentifier;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAction;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseTabularDataTable;
import rallemex.iccube.builder.model.impl.table.OlapBuilderDataTableListeners;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewType;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroup;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataView")
public abstract class OlapBuilderBaseDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>>
			 extends OlapBuilderBaseTabularDataTable
			 implements IOlapBuilderDataViewDef<VIEW> {
	/**
	 * The getType override makes this property report OlapBuilderTypeUIXmlIdentifier as its type,
	 * while the backing field typeUI is a String.
	 */
	public static final CdProperty TYPE_UI = new CdReadWriteProperty(OlapBuilderBaseDataView.class, "typeUI") {
		public Class<?> getType() {
			return OlapBuilderTypeUIXmlIdentifier.class;
		}
	};
	public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataView.class, "name");
	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataView.class, "description");
	public static final CdProperty COLUMNS = new CdReadWriteProperty(OlapBuilderBaseDataView.class, "columns");
	/**
	 * Read-only, and read through the getActions method rather than a field.
	 */
	public static final CdProperty ACTIONS = new CdReadProperty(OlapBuilderBaseDataView.class, "actions", CdProperty.Access.METHOD);

	/**
	 * Whether this registry is empty decides when addListener connects to the underlying tables
	 * and when removeListener disconnects from them.
	 */
	private final @XmlTransient OlapBuilderDataTableListeners listeners = new OlapBuilderDataTableListeners();

	/**
	 * Set by createLogic in every constructor. Because that call runs inside this superclass
	 * constructor, subclass field initializers have not yet run when createLogic executes.
	 */
	protected @XmlTransient LOGIC logic;

	/**
	 * Stays null until setupSelectedColumns runs, and is still null after a cycle aborts setup;
	 * columnsSetup tells getSelectedColumns whether the list may be read.
	 */
	protected @XmlTransient List<IOlapBuilderDataColumnDef> columns;
	protected @XmlTransient boolean columnsSetup;

	private @XmlTransient String typeUI;

	private @XmlAttribute(required = true) String name;
	private @XmlTransient Integer depth;

	/**
	 * Reset to zero by the pre-init, init and started events and incremented once per fired row,
	 * so the completion log reports the rows fired since the latest of those events.
	 */
	private @XmlTransient final AtomicInteger firedRowCount = new AtomicInteger();
	
	/**
	 * No-argument constructor used by JAXB unmarshalling, which fills name from the required XML
	 * attribute afterwards.
	 */
	protected OlapBuilderBaseDataView() {
		logic = createLogic();
	}

	public OlapBuilderBaseDataView(String name) {
		this.name = name;

		logic = createLogic();
	}

	protected OlapBuilderBaseDataView(String name,
									  List<IOlapBuilderDataColumnDef> columns) {
		this.name = name;
		this.columns = columns;

		logic = createLogic();
	}

	/**
	 * Copies only the name beyond what the superclass copies. Columns, columnsSetup, listeners and
	 * depth start fresh, so the copy must go through setupSelectedColumns before its columns can
	 * be read.
	 */
	protected OlapBuilderBaseDataView(OlapBuilderBaseDataView<VIEW, LOGIC> dataView) {
		super(dataView);
		
		this.name = dataView.name;

		logic = createLogic();
	}

	/**
	 * Uses the runtime subclass's simple name, so a subclass named Foo yields "Foo".
	 */
	public @Nullable String getTypeId() {
		return getClass().getSimpleName();
	}

	/*
		ui builder
	 */
	public abstract UxBuilderDataViewTypeGroupId getUxGroupId();

	/**
	 * Adds one UxBuilderDataViewType, built from the runtime class, to the given group.
	 */
	public void setupUxType(UxBuilderDataViewTypeGroup group) {
		String name = getTypeId();
		UxBuilderDataViewType type = new UxBuilderDataViewType(getClass());

		group.add(type);
	}

	public List<OlapBuilderAction> getActions() {
		return Collections.emptyList();
	}

	protected abstract LOGIC createLogic();
	
	public LOGIC getLogic() {
		return logic;
	}

	@Override
	public String getContextVisualId() {
		return getName();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The base view has no scheduling policy of its own, so hasPostOrderListener can only return
	 * true through a listener unless a subclass returns POST_ORDER.
	 */
	@Override
	public OlapBuilderSchedulingPolicy schedulingPolicy() {
		return null;
	}
	
	@Override
	public boolean isColumnsSetup() {
		return columnsSetup;
	}
	
	/**
	 * Same as the selected columns, so it throws under the same conditions before setup.
	 */
	@Override
	public List<IOlapBuilderDataColumnDef> getAllColumns() {
		return getSelectedColumns();
	}

	@Override
	public List<IOlapBuilderDataColumnDef> getSelectedColumns() {
		// Fails when setup has not run in the current pass, including after a cycle made
		// setupSelectedColumns return early.
		if (!columnsSetup) {
			throw new OlapBuilderDataViewColumnsError("internal error: inconsistent usage of view (columns not setup) : " + getName());
		}

		if (columns == null) {
			throw new OlapBuilderDataViewColumnsError("internal error: inconsistent usage of view (no columns) : " + getName());
		}
		
		return columns;
	}

	@Override
	public void onReferenceStarted() {
		// Only the flag is cleared; the old columns stay referenced but getSelectedColumns refuses
		// them until setup runs again.
		columnsSetup = false;
	}

	@Override
	public void setupSelectedColumns(OlapBuilderErrorManager errorManager,
									 OlapBuilderReferenceSolver referenceSolver,
									 OlapBuilderViewCycleDetector cycleDetector) {
		// This check comes before cycleDetector.add, so a view reached by two paths (A over B and
		// C, both over D) is set up once and not added to the shared detector a second time.
		if (columnsSetup) {
			return;
		}

		// Cleared so that a cycle detected just below leaves no stale columns behind; columnsSetup
		// also stays false on that path.
		columns = null;

		// cycle detector
		{
			try {
				cycleDetector.add(this);
			}
			catch (OlapBuilderViewCycleDetector.CycleError error) {
				// The cycle is recorded under this view's name and setup stops, leaving this view
				// without columns.
				errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CYCLE, getName(), error.cycle());
				return;
			}
		}

		List<IOlapBuilderTabularDataDef> underlyings = getDirectUnderlyings();

		// first setup direct dependencies columns
		{
			// Underlying views are set up first so that their getSelectedColumns calls succeed,
			// both inside doCreateSelectedColumns and in the touch loop below.
			for (IOlapBuilderTabularDataDef underlying : underlyings) {
				if (underlying instanceof OlapBuilderBaseDataView) {
					((OlapBuilderBaseDataView) underlying).setupSelectedColumns(errorManager,
																				referenceSolver,
																				cycleDetector);
				}
			}
		}

		// then process columns of this item
		{
			solveDirectReferencesColumns(referenceSolver);

			// create selected columns
			if (!errorManager.hasErrors()) {
				columns = createSelectedColumns(errorManager, referenceSolver);
			}

			// safety measure if errors
			if (columns == null) {
				columns = new ArrayList<>();
			}

			// error manager has now propagated errors
			columnsSetup = true;

			// using its own underlyings columns: touch them
			{
				for (IOlapBuilderTabularDataDef underlying : underlyings) {
					// Every selected column of each direct underlying is reported to the solver as
					// used by this view.
					for (IOlapBuilderDataColumnDef col : underlying.getSelectedColumns()) {
						referenceSolver.touchColumn(underlying, col);
					}
				}
			}
		}
		
		// Registration happens only after columns are ready; the cycle path above returns before
		// reaching it.
		referenceSolver.addWithColumnsSetup(this);
	}
	
	/**
	 * Turns an OlapBuilderErrorException from the subclass into a recorded error plus an empty
	 * column list, so setup continues.
	 */
	private List<IOlapBuilderDataColumnDef> createSelectedColumns(OlapBuilderErrorManager errorManager,
																  OlapBuilderReferenceSolver referenceSolver) {
		try {
			return doCreateSelectedColumns(errorManager, referenceSolver);
		}
		catch (OlapBuilderErrorException ex) {
			errorManager.addError(ex.getError());
			
			return Collections.emptyList();
		}
	}
	
	protected abstract List<IOlapBuilderDataColumnDef> doCreateSelectedColumns(OlapBuilderErrorManager errorManager,
																				OlapBuilderReferenceSolver referenceSolver);

	/**
	 * Final. After the superclass step, walks this view and every view reachable through
	 * view-to-view links, calling solveDirectReferences on each. A cycle abandons the rest of the
	 * walk and is recorded as DATA_VIEW_CYCLE under this view's name.
	 */
	@Override
	public final void solveReferences(OlapBuilderReferenceSolver referenceSolver,
									  OlapBuilderViewCycleDetector cycleDetector) {
		super.solveReferences(referenceSolver, cycleDetector);

		try {
			solveReferencesEx(referenceSolver, cycleDetector, this);
		}
		catch (OlapBuilderViewCycleDetector.CycleError error) {
			OlapBuilderErrorManager errorManager = referenceSolver.getErrorManager();
			String cycle = error.cycle();

			errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CYCLE, getName(), cycle);
		}
	}

	private void solveReferencesEx(OlapBuilderReferenceSolver referenceSolver,
								   OlapBuilderViewCycleDetector cycleDetector,
								   IOlapBuilderTabularDataDef item) throws OlapBuilderViewCycleDetector.CycleError {
		// Non-view items, such as tables, end the walk. For a view, solveDirectReferences runs
		// before its getDirectUnderlyings list is read.
		if (item instanceof IOlapBuilderDataViewDef) {
			cycleDetector.add((IOlapBuilderDataViewDef) item);

			item.solveDirectReferences(referenceSolver);

			List<IOlapBuilderTabularDataDef> itemDirectUnderlyings = item.getDirectUnderlyings();

			for (IOlapBuilderTabularDataDef itemDirectUnderlying : itemDirectUnderlyings) {
				solveReferencesEx(referenceSolver, cycleDetector, itemDirectUnderlying);
			}
		}
	}

	@Override
	public abstract void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver);

	@Override
	public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver) {
	}

	/**
	 * A view may use a partitioned table only if that table is its sole direct underlying. For
	 * example, a view over partitioned T alone passes, while a view over partitioned T and another
	 * table U gets DATA_VIEW_PARTITION_TABLES with count 2. Views among the underlyings also count
	 * toward the size.
	 */
	@Override
	public void onReferenceSolved(OlapBuilderErrorManager errorManager,
								  CdSortingGraph<IOlapBuilderTabularDataDef> graph) {
		// not allowing view with table partition
		{
			boolean withTablePartition = false;
			List<IOlapBuilderTabularDataDef> underlyings = getDirectUnderlyings();

			for (IOlapBuilderTabularDataDef underlying : underlyings) {
				if (!(underlying instanceof IOlapBuilderDataTableDef)) {
					continue;
				}

				IOlapBuilderDataTableDef table = (IOlapBuilderDataTableDef) underlying;
				String partition = table.getPartitioningColumnNameX();

				if (CdStringUtils.isNotNullAndNotBlank(partition)) {
					withTablePartition = true;
					break;
				}
			}

			if (withTablePartition && underlyings.size() > 1) {
				errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_PARTITION_TABLES,
									  getName(),
									  underlyings.size());
			}
		}
	}

	@Override
	public void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager) {
	}

	/**
	 * Collects every table reached through any chain of underlyings. A cycle is logged and
	 * rethrown as OlapBuilderErrorException, whereas getAllViews returns an empty set in that
	 * case.
	 */
	@Override
	public CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables() {
		try {
			OlapBuilderViewCycleDetector cycleDetector = new OlapBuilderViewCycleDetector();
			CdSetList<IOlapBuilderDataTableDef> underlyingTables = new CdSetList<>();

			getUnderlyingTablesEx(cycleDetector, underlyingTables, this);

			return underlyingTables;
		}
		catch (OlapBuilderViewCycleDetector.CycleError error) {
			OlapLoggers.BUILDER.error("getUnderlyingTables() : cycle in view : " + error.cycle(), error);
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_CYCLE,
												getName(),
												error.cycle());
		}
	}

	private static void getUnderlyingTablesEx(OlapBuilderViewCycleDetector cycleDetector,
											  CdSetList<IOlapBuilderDataTableDef> allUnderlyingTables,
											  IOlapBuilderTabularDataDef item) throws OlapBuilderViewCycleDetector.CycleError {
		if (item instanceof IOlapBuilderDataViewDef) {
			cycleDetector.add((IOlapBuilderDataViewDef) item);
		}

		// A table is a leaf: it is collected and not descended into. Any other item, view or not,
		// is descended into through its direct underlyings.
		if (item instanceof IOlapBuilderDataTableDef) {
			allUnderlyingTables.add((IOlapBuilderDataTableDef) item);
			return;
		}

		List<IOlapBuilderTabularDataDef> itemDirectUnderlyings = item.getDirectUnderlyings();

		for (IOlapBuilderTabularDataDef itemDirectUnderlying : itemDirectUnderlyings) {
			getUnderlyingTablesEx(cycleDetector, allUnderlyingTables, itemDirectUnderlying);
		}
	}

	/**
	 * Returns this view plus every view reachable through view-to-view links. A cycle yields an
	 * empty set without logging or throwing.
	 */
	@Override
	public Set<IOlapBuilderDataViewDef> getAllViews() {
		try {
			OlapBuilderViewCycleDetector cycleDetector = new OlapBuilderViewCycleDetector();
			Set<IOlapBuilderDataViewDef> views = new HashSet<>();

			getAllViewsEx(cycleDetector, views, this);

			return views;
		}
		catch (OlapBuilderViewCycleDetector.CycleError error) {
			return new HashSet<>();
		}
	}

	private void getAllViewsEx(OlapBuilderViewCycleDetector cycleDetector,
							   Set<IOlapBuilderDataViewDef> views,
							   IOlapBuilderTabularDataDef item) throws OlapBuilderViewCycleDetector.CycleError {
		if (item instanceof IOlapBuilderDataViewDef) {
			cycleDetector.add((IOlapBuilderDataViewDef) item);
		}

		// Every IOlapBuilderDataViewDef is traversed and cycle-checked, but only
		// OlapBuilderBaseDataView instances are collected.
		if (item instanceof OlapBuilderBaseDataView) {
			views.add((IOlapBuilderDataViewDef) item);
		}

		List<IOlapBuilderTabularDataDef> itemDirectUnderlyings = item.getDirectUnderlyings();

		for (IOlapBuilderTabularDataDef itemDirectUnderlying : itemDirectUnderlyings) {
			if (itemDirectUnderlying instanceof IOlapBuilderDataViewDef) {
				getAllViewsEx(cycleDetector, views, itemDirectUnderlying);
			}
		}
	}
	
	/**
	 * Views never let unused columns be dropped, whatever the column.
	 */
	@Override
	public boolean canCleanupNotUsedColumns() {
		return false;
	}
	
	@Override
	public boolean canCleanupNotUsedColumn(IOlapBuilderDataColumnDef column) {
		return false;
	}

	public boolean isForFactBuilding() {
		return listeners.isForFactBuilding();
	}
	
	/**
	 * True when this view is itself post-order or when any listener reports a post-order listener.
	 * A view logic listener asks its own view in turn, so the recursion can run through chains of
	 * views; the shared detector turns a loop into an OlapBuilderErrorException.
	 */
	public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
		try {
			cycleDetector.add(this);
		}
		catch (OlapBuilderViewCycleDetector.CycleError error) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_CYCLE,
												getName(),
												error.cycle());
		}
		
		// if post-order return, we are leaf
		if (schedulingPolicy() == OlapBuilderSchedulingPolicy.POST_ORDER) {
			return true;
		}
		
		for (IOlapBuilderTableListener listener : listeners.listeners()) {
			if (listener.hasPostOrderListener(cycleDetector)) {
				return true;
			}
		}

		
		return false;
	}

	@Override
	public final void addListener(IOlapBuilderTableListener listener) {
		// The connection is made before the first listener is registered, so the view is wired to
		// its tables only while it has listeners.
		if (!listeners.hasListeners()) {
			doConnectToUnderlyingTables();
		}
		
		if (OlapLoggers.BUILDER_LISTENERS.isDebugEnabled()) {
			OlapLoggers.BUILDER_LISTENERS.debug("[view] [" + getName() + "] add-listener " + listener.debug());
		}

		listeners.addListener(listener);
	}

	@Override
	public final void removeListener(IOlapBuilderTableListener listener) {
		listeners.removeListener(listener);

		// Disconnects only when the last listener has been removed.
		if (!listeners.hasListeners()) {
			doDisconnectFromUnderlyingTables();
		}
	}

	@Override
	public final void clearAllListeners() {
		if (OlapLoggers.BUILDER_LISTENERS.isDebugEnabled()) {
			OlapLoggers.BUILDER_LISTENERS.debug("[view] [" + getName() + "] clear-all-listeners");
		}

		listeners.clearAllListeners();

		// Disconnects even when there were no listeners, then lets the logic clear its cache.
		doDisconnectFromUnderlyingTables();

		logic.onClearAllListenersCalled();
	}
	
	protected abstract void doConnectToUnderlyingTables();
	
	protected abstract void doDisconnectFromUnderlyingTables();
	
	/**
	 * Numbers the selected columns by position, so three columns get indices 0, 1 and 2. It throws
	 * if columns are not set up.
	 */
	protected void setColumnsIndex() {
		List<IOlapBuilderDataColumnDef> columns = getSelectedColumns();
		
		for (int idx = 0; idx < columns.size(); idx++) {
			IOlapBuilderDataColumnDef columnDef = columns.get(idx);
			columnDef.setIndex(idx);
		}
	}

	public void fireTableProcessingPreInit(OlapBuilderContext context) {
		firedRowCount.set(0);

		listeners.fireTableProcessingPreInit(context, this);
	}

	public void fireTableProcessingInit(OlapBuilderContext context) {
		// Indices are assigned before the counter reset and before listeners hear init, so
		// listeners see numbered columns.
		setColumnsIndex();

		firedRowCount.set(0);

		listeners.fireTableProcessingInit(context, this);
	}

	public void fireTableProcessingStarted(OlapBuilderContext context) {
		firedRowCount.set(0);

		listeners.fireTableProcessingStarted(context, this);
	}

	/**
	 * The caller supplies the view and its column mapping. Note that tabularData is passed to the
	 * listeners before originalTable, the reverse of this method's parameter order. The return
	 * value is whatever the listener registry returns.
	 */
	public boolean fireTableNewRow(OlapBuilderContext context,
								   IOlapBuilderTabularDataDef originalTable,
								   IOlapBuilderTabularDataDef tabularData, // view
								   List<IOlapBuilderDataColumnDef> columns, // view => table columns
								   @Nullable IOlapBuilderTablePartitionKey key,
								   int rowNb,
								   IOlapBuilderTableRow data) {
		firedRowCount.incrementAndGet();

		return listeners.fireTableNewRow(context, tabularData, originalTable, columns, key, rowNb, data);
	}

	/**
	 * Uses this view and its selected columns, so it throws if setup has not completed.
	 */
	public boolean fireTableNewRow(OlapBuilderContext context,
								   IOlapBuilderTabularDataDef originalTable,
								   @Nullable IOlapBuilderTablePartitionKey key,
								   int rowNb,
								   IOlapBuilderTableRow data) {
		firedRowCount.incrementAndGet();

		return listeners.fireTableNewRow(context, this, originalTable, getSelectedColumns(), key, rowNb, data);
	}

	public void fireTableProcessingCompleted(OlapBuilderContext context) {
		OlapLoggers.BUILDER.info(String.format("[view] [%s] processing completed : %s total rows", getName(), CdStringUtils.formatNice(firedRowCount.intValue())));

		listeners.fireTableProcessingCompleted(context, this);
	}

	public void fireTableRowsProcessingCompleted(OlapBuilderContext context) {
		listeners.fireTableRowsProcessingCompleted(context, this);
	}

	public void fireTableProcessingFinally(OlapBuilderContext context) {
		listeners.fireTableProcessingFinally(context, this);
	}

	@Override
	public String toString() {
		return getName();
	}

	public abstract void undoSwitchTableIfColliding(String tableName);
	
	/*
	
		Actions
	
	 */
	@Override
	public IOlapBuilderDataViewDef<VIEW> executeAction(OlapEngineRequestContext context,
													   IOlapBuilderSchemaDef schemaDef,
													   String clazz,
													   String name) {
		try {
			Class<?> actionClazz = Class.forName(clazz);
			OlapBuilderAction action = (OlapBuilderAction) actionClazz.getDeclaredConstructor().newInstance();

			return executeAction(context, schemaDef, action);
		}
		catch (IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException |
				InvocationTargetException ex) {
			throw new RuntimeException("internal error : action [" + name + "] class unexpected error", ex);
		}
	}
	
	/**
	 * The base view ignores the action and returns itself unchanged.
	 */
	protected IOlapBuilderDataViewDef<VIEW> executeAction(OlapEngineRequestContext context,
														  IOlapBuilderSchemaDef schemaDef,
														  OlapBuilderAction action) {
		return this;
	}

	/**
	 * Parses one column per line as name:type[:decoration] and hands the resulting list to setter.
	 * Blank lines and lines starting with # or // are skipped, and parts after the third are
	 * ignored. A null or blank text hands over an empty list. For example, " qty : integer "
	 * yields name "qty" and an enum lookup of INTEGER.
	 */
	public static void synchronizeColumns(Consumer<List<IOlapBuilderDataColumnDef>> setter, String columnDefs) throws IOException {
		List<IOlapBuilderDataColumnDef> colDefs = new ArrayList<>();

		if (CdStringUtils.isNotNullAndNotBlank(columnDefs)) {
			List<String> lines = IOUtils.readLines(new StringReader(columnDefs));

			for (String line : lines) {
				line = line.trim();

				if (CdStringUtils.isNullOrBlank(line)) {
					continue;
				}
				if (line.startsWith("#") || line.startsWith("//")) {
					continue;
				}

				String[] parts = line.split(":");
				String name = null;
				String type = null;
				String decoration = null;

				if (parts.length > 0) {
					name = parts[0].trim();
				}
				if (CdStringUtils.isNullOrBlank(name)) {
					// A line such as ":integer" has an empty first part and fails here; "qty"
					// alone fails on the missing type below.
					throw new RuntimeException("missing name");
				}

				if (parts.length > 1) {
					type = parts[1].trim();
				}
				if (CdStringUtils.isNullOrBlank(type)) {
					throw new RuntimeException("missing type for " + name);
				}

				if (parts.length > 2) {
					decoration = parts[2].trim();
				}

				// Type and decoration are upper-cased before valueOf, so matching ignores case,
				// but an unknown value makes valueOf throw IllegalArgumentException.
				OlapBuilderInputType cType = OlapBuilderInputType.valueOf(type.toUpperCase());
				OlapBuilderColumnDecorationType dType = CdStringUtils.isNotNullAndNotBlank(decoration)
						? OlapBuilderColumnDecorationType.valueOf(decoration.toUpperCase())
						: null;

				colDefs.add(new OlapBuilderDataColumn(cType, "js", name, dType));
			}
		}

		setter.accept(colDefs);
	}
	
	/**
	 * Depth is only stored here and is never computed by this class.
	 */
	@Override
	public final @Nullable Integer getDepth() {
		return depth;
	}
	
	@Override
	public final void setDepth(@Nullable Integer depth) {
		this.depth = depth;
	}
}
