/*
 * Debug node for an axis position, given by pos and an optional tuple. It is titled with the given
 * title plus a bracketed list of the tuple's member names. That label is built once in the
 * constructor, and its time is the sum of its children.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellAxisNode extends OlapMdxDebugNode {

    private final String title;
    private final int pos;
    @Nullable
    private final OlapTuple tuple;
    @Nullable
    private final String columnInfo;

    public OlapMdxDebugCellAxisNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, String title, int pos, @Nullable OlapTuple tuple) {
        // Start and end times are zero; getExecTimeMillis sums the children instead.
        super(collector, parent, 0, 0);
        this.title = title;
        this.pos = pos;
        this.tuple = tuple;
        // Example: a tuple with members named A and B gives " ( A, B ) "; a null or empty tuple
        // leaves columnInfo null, so the title is the given title alone.
        if (tuple != null && tuple.getMemberCount() > 0) {
            StringBuilder ci = new StringBuilder();
            ci.append(" ( ");
            for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
                if (ii > 0) {
                    ci.append(", ");
                }
                OlapMember member = tuple.getMember(ii);
                ci.append(member.getNameX());
            }
            ci.append(" ) ");
            this.columnInfo = ci.toString();
        } else {
            this.columnInfo = null;
        }
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return title + (columnInfo != null ? columnInfo : "");
    }

    @Override
    public String getTuple(OlapNameContext nameContext) {
        // Without a tuple the base node's text is used; otherwise the tuple is rendered through
        // toMdxString with the arguments true and 512.
        if (tuple == null) {
            return super.getTuple(nameContext);
        }
        return tuple.toMdxString(nameContext, true, 512);
    }

    public int getPos() {
        return pos;
    }

    @Override
    public long getExecTimeMillis() {
        return getExecTimeMillisFromChildren();
    }
}
