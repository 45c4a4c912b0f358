/*
 * A calculated member defined inside a SELECT statement. The caller supplies its declaration
 * order, and it is built with the select-level flag set to true. Both constructors set the unique
 * hierarchy index to -1. setLocalUniqueHierarchyMemberIndex then accepts one assignment and throws
 * on a second.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class OlapSelectCalculatedMember extends OlapCalculatedMember {
    private final OlapCalculatedMemberDeclarationOrder declarationOrder;

    protected OlapSelectCalculatedMember(long declarationOrder, String name, OlapLevel anchor, OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties,
            @Nullable String definedUniqueName) {
        super(name, anchor, idRange, formula, cellProperties, definedUniqueName);

        // -1 is the value the check in setLocalUniqueHierarchyMemberIndex treats as not yet
        // assigned.
        setUniqueHierarchyIndex(-1);

        this.declarationOrder = setupDeclarationOrder(declarationOrder);
    }

    protected OlapSelectCalculatedMember(long declarationOrder, String name, OlapMember anchor, OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties,
            @Nullable String definedUniqueName) {
        super(name, anchor, idRange, formula, cellProperties, definedUniqueName);

        setUniqueHierarchyIndex(-1);

        this.declarationOrder = setupDeclarationOrder(declarationOrder);
    }

    private OlapCalculatedMemberDeclarationOrder setupDeclarationOrder(long declarationOrder) {
        // Called after the super constructor, so isMeasure already reflects the anchor; true marks
        // the order as belonging to a SELECT statement.
        return new OlapCalculatedMemberDeclarationOrder(this, true, isMeasure(), declarationOrder);
    }

    @Override
    public OlapCalculatedMemberDeclarationOrder getDeclarationOrder() {
        return declarationOrder;
    }

    @Override
    public boolean isDefinedAtSelectStatementLevel() {
        return true;
    }

    @Override
    public void setLocalUniqueHierarchyMemberIndex(int localUniqueHierarchyMemberIndex) {
        // The first call passes while the index is still -1, and a later call throws. If the first
        // call itself passes -1, the next call is still accepted.
        if (-1 != uniqueHierarchyMemberIndex) {
            throw new RuntimeException("internal error: SELECT calc. member : duplicated unique hierarchy index!");
        }

        setUniqueHierarchyIndex(localUniqueHierarchyMemberIndex);
    }
}
