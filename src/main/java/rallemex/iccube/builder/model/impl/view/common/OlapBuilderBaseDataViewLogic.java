/*
 * Base for the per-view logic objects, each of which is also a table listener bound to one view.
 * setupSelectedColumns wraps the subclass result and numbers it. Post-order and fact-building
 * queries are delegated to the view, and a pre-init event is passed on to the view's own
 * listeners.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;

public abstract class OlapBuilderBaseDataViewLogic<VIEW extends OlapBuilderBaseDataView> implements IOlapBuilderTableListener {
	protected final VIEW view;

	public OlapBuilderBaseDataViewLogic(VIEW view) {
		this.view = view;
	}

	@Override
	public String debug() {
		return getClass().getSimpleName() + " [view:" + view.getName() + "]";
	}

	protected abstract List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager,
																	   		  OlapBuilderReferenceSolver referenceSolver);

	/**
	 * Numbers the returned columns by position, so the third column gets index 2. The subclass
	 * must return a non-null list.
	 */
	public List<IOlapBuilderDataColumnDef> setupSelectedColumns(OlapBuilderErrorManager errorManager,
																OlapBuilderReferenceSolver referenceSolver) {
		List<IOlapBuilderDataColumnDef> columns = doSetupSelectedColumns(errorManager, referenceSolver);

		for (int i = 0; i < columns.size(); i++) {
			IOlapBuilderDataColumnDef columnDef = columns.get(i);
			columnDef.setIndex(i);
		}

		return columns;
	}

	public void onReferenceSolved(OlapBuilderErrorManager errorManager) {
	}

	/**
	 * Reached from the view's clearAllListeners; the cache hook does nothing by default.
	 */
	public void onClearAllListenersCalled() {
		clearCache();
	}

	protected void clearCache() {
	}

	@Override
	public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
		return view.hasPostOrderListener(cycleDetector);
	}

	@Override
	public boolean isForFactBuilding() {
		return view.isForFactBuilding();
	}

	@Override
	public void onTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
		view.fireTableProcessingPreInit(context);
	}
}
