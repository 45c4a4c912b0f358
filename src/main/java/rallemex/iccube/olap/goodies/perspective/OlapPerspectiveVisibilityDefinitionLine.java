/*
 * Holds one perspective definition line that gives an entity a visibility flag, together with the
 * token where the line starts. forEachMember passes the flag to a Visitor, once per tuple when the
 * entity is iterable and once for the entity itself otherwise.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveVisibilityDefinitionLine extends OlapPerspectiveDefinitionLine {
    public interface Visitor {
        void visit(final OlapNonScalarAbstractEntity entity, final boolean visible) throws MdxParserException;
    }

    private final OlapNonScalarAbstractEntity entity;
    private final boolean visible;

    /**
     * firstToken may be null and is handed unchanged to the base class.
     */
    public OlapPerspectiveVisibilityDefinitionLine(@Nullable final CdMdxToken firstToken, final OlapNonScalarAbstractEntity entity, final boolean visible) {
        super(firstToken);
        this.entity = entity;
        this.visible = visible;
    }

    public OlapNonScalarAbstractEntity getEntity() {
        return this.entity;
    }

    /**
     * For an iterable entity the visitor sees each tuple the iterator yields, not the set as a
     * whole. A MdxParserException thrown by the visitor ends the walk and propagates.
     */
    public void forEachMember(final Visitor visitor) throws MdxParserException {
        if (this.entity instanceof OlapIterable) {
            OlapIterable iterable = (OlapIterable) this.entity;
            OlapIterator iter = iterable.getIterator(false);
            // Resetting first makes the walk start from the beginning of the iteration, and a null
            // from next() ends the loop.
            iter.reset();
            OlapTuple member;
            while ((member = (OlapTuple) iter.next()) != null) {
                visitor.visit(member, this.visible);
            }
        } else {
            visitor.visit(this.entity, this.visible);
        }
    }
}
