/*
 * Provides the OpeningPeriod variant of OlapBasePeriodFunction by overriding period to return the
 * member's opening period at the given level. The lookup runs under a member filter that may be
 * null, and the result is wrapped by asNullable.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public class OlapOpeningPeriodFunction extends OlapBasePeriodFunction {

    public static final String NAME = "OpeningPeriod";

    public OlapOpeningPeriodFunction() {
        super(NAME);
    }

    @Nullable
    @Override
    protected OlapNonScalarEntity period(@Nullable OlapMemberFilter memberFilter, OlapLevel level,
            OlapMember member) {
        return asNullable(member.openingPeriod(memberFilter, level));
    }

}
