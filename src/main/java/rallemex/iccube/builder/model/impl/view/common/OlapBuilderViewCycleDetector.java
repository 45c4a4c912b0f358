/*
 * Tracks views in the order they are walked and raises CycleError when a view is added a second
 * time, so a walk through view dependencies can stop on a loop. The error carries the walked path,
 * ending with the repeated view, and formats it as a comma-separated list of names.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderViewCycleDetector {

    private final List<IOlapBuilderDataViewDef> walkedViews = new ArrayList<IOlapBuilderDataViewDef>();

    public void add(IOlapBuilderDataViewDef view) throws CycleError {
        // List.contains compares with equals. The repeated view is appended before throwing so the
        // reported path closes the loop, for example A, B, C, A.
        if (walkedViews.contains(view)) {
            // a cycle !
            walkedViews.add(view);
            throw new CycleError(walkedViews);
        }
        walkedViews.add(view);
    }

    public static class CycleError extends Exception {

        private static final long    serialVersionUID = 3347181989747384497L;
        /**
         * The same list object as the detector's walkedViews, not a copy.
         */
        final List<IOlapBuilderDataViewDef> cycle;

        public CycleError(List<IOlapBuilderDataViewDef> cycle) {
            this.cycle = cycle;
        }

        /**
         * Joins the view names with a comma and a space and adds no trailing separator; an empty
         * list gives an empty string.
         */
        public String cycle() {
            StringBuilder sb = new StringBuilder();
            boolean needComma = false;
            for (IOlapBuilderDataViewDef table : cycle) {
                if (needComma) {
                    sb.append(", ");
                }
                needComma = true;
                sb.append(table.getName());
            }
            return sb.toString();
        }
    }
}
