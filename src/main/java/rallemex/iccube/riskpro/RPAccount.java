/*
 * A node of an account tree: each account keeps its parent, name, order id, a mutable id and a
 * list of children. It counts as terminal when it has no children, and prints as name followed by
 * "." and id.
 */
package rallemex.iccube.riskpro;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RPAccount {
    final @Nullable RPAccount parent;
    final String name;
    final long orderId;

    long id;
    final List<RPAccount> children = new ArrayList<>();

    RPAccount(@Nullable RPAccount parent, String name, long orderId) {
        this.parent = parent;
        this.name = name;
        this.orderId = orderId;
    }

    boolean isTerminal() {
        return children.isEmpty();
    }

    @Override
    public String toString() {
        return name + "." + id;
    }

}
