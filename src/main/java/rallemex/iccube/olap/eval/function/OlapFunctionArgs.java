/*
 * Arity descriptor for a function: an inclusive [from, to] argument count range, with N as an open
 * upper bound, plus per-position hooks whose defaults treat each argument as ANY, named by its
 * position, and neither lambda nor option.
 */
package rallemex.iccube.olap.eval.function;

public class OlapFunctionArgs {

    public static final int N = Integer.MAX_VALUE;

    public final int from;
    public final int to;

    public OlapFunctionArgs(int n) {
        this(n, n);
    }

    public OlapFunctionArgs(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public String getName(int pos) {
        return String.valueOf(pos);
    }

    public OlapFunctionArgumentType getType(int pos) {
        return OlapFunctionArgumentType.ANY;
    }

    public boolean isLambda(int pos) {
        return false;
    }

    public boolean isOption(int pos) {
        return false;
    }

    public boolean inRange(int argsNumber) {
        return from <= argsNumber && argsNumber <= to;
    }

    public String getDescription() {
        // For example (2, 2) gives "2:2" and (1, N) gives "1:N".
        return from + ":" + (N == to ? "N" : to);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public String toStringForDebugger() {
        return "";
    }
}
