/*
 * A calculated member declared in the schema rather than in a query. When it is built it takes its
 * declaration order from the owning schema. Caption and description lookups ask the schema
 * localization first and fall back to the inherited values when the localized text is null or
 * blank. A volatile flag lets callers mark the formula invalid after construction, and
 * isFormulaValid reports it.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaCalculatedMember extends OlapCalculatedMember {
    /**
     * Set once in the constructor; the false flag passed when it is built separates it from
     * SELECT-level members, which pass true.
     */
    private final OlapCalculatedMemberDeclarationOrder declarationOrder;
    /**
     * Volatile, so a call to invalidateFormula on one thread is seen by isFormulaValid on another;
     * it starts false, so the formula counts as valid until invalidated.
     */
    private volatile boolean                           invalid;

    protected OlapSchemaCalculatedMember(String name, OlapLevel anchor, OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
        super(name, anchor, idRange, formula, cellProperties, definedUniqueName);

        declarationOrder = setupDeclarationOrder(cellProperties);
    }

    protected OlapSchemaCalculatedMember(String name, OlapMember anchor, OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
        super(name, anchor, idRange, formula, cellProperties, definedUniqueName);

        declarationOrder = setupDeclarationOrder(cellProperties);
    }

    /**
     * Runs from both constructors after the super constructor, so getDimension and isMeasure
     * already answer for this member; the order number is whatever the schema returns as its next
     * calculated-member order.
     */
    private OlapCalculatedMemberDeclarationOrder setupDeclarationOrder(OlapCellProperties cellProperties) {
        OlapSchema schema = getDimension().getSchema();
        long nextCalcMemberDeclarationOrder = schema.getNextCalcMemberDeclarationOrder();
        return new OlapCalculatedMemberDeclarationOrder(this, false, isMeasure(), nextCalcMemberDeclarationOrder);
    }

    @Override
    public OlapCalculatedMemberDeclarationOrder getDeclarationOrder() {
        return declarationOrder;
    }

    @Override
    protected @Nullable String doGetCaption(Locale locale) {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();

        String myCaption = localization.getSchemaCalculatedMemberCaption(locale, this);
        // Falls back when the localized caption is null or blank, e.g. "  " gives the inherited
        // caption.
        if (!CdStringUtils.isNotNullAndNotBlank(myCaption)) {
            return super.doGetCaption(locale);
        }

        return myCaption;
    }

    @Override
    public @Nullable String getDescription(Locale locale) {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();

        String descriptionL = localization.getSchemaCalculatedMemberDescription(locale, this);
        // Same fallback rule as the caption: a null or blank localized description yields the
        // inherited one.
        if (!CdStringUtils.isNotNullAndNotBlank(descriptionL)) {
            return super.getDescription(locale);
        }

        return descriptionL;
    }

    @Override
    public boolean isDefinedAtSelectStatementLevel() {
        return false;
    }

    /**
     * Nothing shown sets the flag back, so invalidation lasts for the life of this object.
     */
    public void invalidateFormula() {
        invalid = true;
    }

    public boolean isFormulaValid() {
        return !invalid;
    }
}
