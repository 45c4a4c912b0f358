/*
 * Static helper for member tests where the filter may be null; a null filter accepts every member.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberFilterHelper
{
    public static boolean isAccepting(@Nullable OlapMemberFilter memberFilter,
                                      OlapMember cmember)
    {
        if (memberFilter != null) {
            return memberFilter.isAccepting(cmember);
        }

        return true;
    }
}
