/*
 * Supplies ClosingPeriod by asking the resolved member for its closingPeriod at the requested
 * level, honoring the member filter.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public class OlapClosingPeriodFunction extends OlapBasePeriodFunction {
    public static final String NAME = "ClosingPeriod";

    public OlapClosingPeriodFunction() {
        super(NAME);
    }

    @Override
    @Nullable
    protected OlapNonScalarEntity period(@Nullable OlapMemberFilter memberFilter,
                                         OlapLevel level,
                                         OlapMember importerMember) {
        // A null from closingPeriod passes through asNullable; memberFilter is nullable per its
        // annotation.
        return asNullable(importerMember.closingPeriod(memberFilter, level));
    }

}
