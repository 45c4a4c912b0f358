/*
 * Base for views that draw on several tables, where subclasses supply the list of underlying
 * tables and the list of their ids. The class uses these lists to answer underlying checks, build
 * friendly names, count tables, register listeners and rewrite ids. Connecting registers the
 * single logic object as a listener on each underlying table and disconnecting removes it, so both
 * calls read the same list. A null list is handled as if it were empty.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.math.CdSortingGraph;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class OlapBaseBuilderMultiTableDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>> extends OlapBuilderBaseDataView<VIEW, LOGIC> {
    public OlapBaseBuilderMultiTableDataView() {
    }

    public OlapBaseBuilderMultiTableDataView(String name) {
        super(name);
    }

    @Override
    public boolean hasDirectUnderlying(String id) {
        List<String> tabularDataIds = getInternalTabularDataIds();

        // A null id list means there are no underlying tables, so the result is false.
        return tabularDataIds != null && tabularDataIds.contains(id);
    }

    @Override
    public abstract List<String> getInternalTabularDataIds();

    @Override
    protected List<IOlapBuilderDataColumnDef> doCreateSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
        return logic.setupSelectedColumns(errorManager, referenceSolver);
    }

    @Override
    public void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph) {
        // The parent handles the graph first, and only then does the logic receive the solved
        // event.
        super.onReferenceSolved(errorManager, graph);
        logic.onReferenceSolved(errorManager);
    }

    @Override
    public void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager) {
        super.onReferenceSolvedFinished(errorManager);
    }

    @Override
    public List<IOlapBuilderTabularDataDef> getDirectUnderlyings() {
        // A new list is built on every call, so callers can change it without affecting the
        // subclass's own list.
        List<IOlapBuilderTabularDataDef> tables = new ArrayList<IOlapBuilderTabularDataDef>();

        List<IOlapBuilderTabularDataDef> internalUnderlyings = getInternalUnderlyings();

        if (internalUnderlyings != null) {
            tables.addAll(internalUnderlyings);
        }

        return tables;
    }

    @NotNull
    protected StringBuilder getFriendlyNames(List<IOlapBuilderTabularDataDef> underlyings) {
        StringBuilder sb = new StringBuilder();

        if (underlyings != null) {
            for (IOlapBuilderTabularDataDef underlying : underlyings) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(underlying.getName());
            }
        } else {
            sb.append("<null>");
        }
        return sb;
    }

    protected abstract List<IOlapBuilderTabularDataDef> getInternalUnderlyings();

    public int getDirectUnderlyingsCount() {
        List<IOlapBuilderTabularDataDef> underlyings = getInternalUnderlyings();
        return underlyings != null ? underlyings.size() : 0;
    }

    @Override
    protected void doConnectToUnderlyingTables() {
        List<IOlapBuilderTabularDataDef> underlyings = getInternalUnderlyings();

        if (underlyings != null) {
            for (IOlapBuilderTabularDataDef underlying : underlyings) {
                // The same logic instance listens to every underlying table, so it receives rows
                // from all of them.
                underlying.addListener(logic);
            }
        }
    }

    @Override
    protected void doDisconnectFromUnderlyingTables() {
        List<IOlapBuilderTabularDataDef> underlyings = getInternalUnderlyings();

        if (underlyings != null) {
            for (IOlapBuilderTabularDataDef underlying : underlyings) {
                underlying.removeListener(logic);
            }
        }
    }

    @Override
    public void undoSwitchTableIfColliding(String toId) {
        String viewId = getId();
        List<String> tabularDataIds = getInternalTabularDataIds();

        if (tabularDataIds == null) {
            return;
        }

        for (int i = 0; i < tabularDataIds.size(); i++) {
            String id = tabularDataIds.get(i);
            if (viewId.equals(id)) {
                tabularDataIds.set(i, toId);
            }
        }
    }

    @Override
    public void onReferenceStarted() {
        super.onReferenceStarted();

        // Passes the reference-start event on to each direct underlying table after this view has
        // handled its own start.
        List<IOlapBuilderTabularDataDef> internalUnderlyings = getInternalUnderlyings();

        if (internalUnderlyings != null) {
            for (IOlapBuilderTabularDataDef underlying : internalUnderlyings) {
                underlying.onReferenceStarted();
            }
        }
    }
}
