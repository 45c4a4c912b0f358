/*
 * Builds the tree node for reading an intrinsic member property from the result of a member
 * expression. The constructor records the property and links the member child so that its parent
 * points back to this call. Visitors descend into the member only when they accept this node.
 * Preparing prepares the member first and then builds the prepared property call from the property
 * and that prepared child.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberProperty;
import rallemex.iccube.olap.eval.execinstr.OlapIntrinsicMemberPropertyCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapIntrinsicMemberPropertyCallInstr
        extends OlapCallInstr
{
    //--------------------------------------------------------------------------//
    //  fields
    //--------------------------------------------------------------------------//

    private final OlapIntrinsicMemberProperty property;

    /**
     * This field is assigned only through setupMember, which keeps the child's parent link in step
     * with it.
     */
    private OlapInstr member;

    //--------------------------------------------------------------------------//
    //  constructor
    //--------------------------------------------------------------------------//

    public OlapIntrinsicMemberPropertyCallInstr(
            OlapInstrLocationRange loc,
            OlapIntrinsicMemberProperty property,
            OlapInstr member)
    {
        super(loc);

        this.property = property;
        // Going through setupMember, and not a plain assignment, sets the member's parent to this
        // call.
        setupMember(member);
    }

    //--------------------------------------------------------------------------//
    //  instr
    //--------------------------------------------------------------------------//

    @Override
    public String toStringForDebugger() {
        // Only the property is shown, with a leading dot. A property named Name displays as
        // ".Name", without the member's text.
        return "." + property.getName();
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // If the visitor returns false, the member subtree is skipped.
        if (v.visit(this)) {
            member.accept(v);
        }
    }

    @Override
    public String typeForError() {
        return "PROPERTY CALL";
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context)
    {
        // The child is prepared with the same context before the prepared call is built, because
        // the prepared call takes the child's prepared form.
        OlapPreparedInstr pMember = member.prepare(context);
        return new OlapIntrinsicMemberPropertyCallPreparedInstr(
                this, property, pMember);
    }

    //--------------------------------------------------------------------------//
    //  update
    //--------------------------------------------------------------------------//

    private void setupMember(OlapInstr instr) {
        this.member = instr;
        this.member.setParent(this);
    }

    //--------------------------------------------------------------------------//
    //  accessors
    //--------------------------------------------------------------------------//

    public OlapMemberProperty getProperty() {
        // The intrinsic property is returned through the wider member-property type.
        return property;
    }

    public OlapInstr getMember() {
        return member;
    }
}
