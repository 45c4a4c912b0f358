/*
 * Hierarchy with a name, depth, optional level names and its nodes.
 */
package rallemex.iccube.riskpro;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RPHierarchy {
    String name;
    int depth;
    @Nullable List<String> levelNames;
    List<RPHierarchyNode> nodes;
}
