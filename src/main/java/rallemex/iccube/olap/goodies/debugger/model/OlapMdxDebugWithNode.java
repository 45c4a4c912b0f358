/*
 * Stands for a WITH clause in the debugger tree: isWith answers true, and when the node ends its
 * children are reordered to follow their order in the MDX text.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugWithNode extends OlapMdxDebugNode {

    public OlapMdxDebugWithNode(OlapMdxDebugNodeCollector mc, @Nullable OlapMdxDebugNode parent) {
        super(mc, parent);
    }

    @Override
    public boolean isWith() {
        return true;
    }

    @Override
    public void onEnd() {
        // Inherited end handling runs first, and the children are sorted after it.
        super.onEnd();

        // Order children by their start position in the MDX text
        sortChildren(new Comparator<>() {
            @Override
            public int compare(OlapMdxDebugNode o1, OlapMdxDebugNode o2) {
                Range left = o1.getRange();
                Range right = o2.getRange();

                // When either range is null the pair compares as equal. Otherwise subtracting the
                // start offsets gives ascending order, so a child starting at offset 40 sorts
                // before one starting at 120.
                if (left != null && right != null) {
                    return left.from - right.from;
                }

                return 0;
            }
        });
    }

    @Override
    public String getTitle(OlapNameContext nc) {
        return "With";
    }
}
