/*
 * Hierarchy node with an integer id, its level strings and a visibility flag.
 */
package rallemex.iccube.riskpro;

import java.util.List;

public class RPHierarchyNode {
    int id;
    List<String> levels;

    boolean visible;
}
