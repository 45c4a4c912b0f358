/*
 * Three list queries split calculated members into user measures, visible members and invisible
 * members, each optionally narrowed by a member filter. A separate lookup resolves a single
 * calculated member from an identifier within a naming context.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Access to calculated members.
 */
public interface IOlapCalculatedMembers {

    List<OlapUserMeasureMember> getUserMeasures( @Nullable final OlapMemberFilter filter );

    List<OlapMember> getVisibleCalculatedMembers( @Nullable final OlapMemberFilter filter );

    List<OlapMember> getInvisibleCalculatedMembers( @Nullable final OlapMemberFilter filter );

    /**
     * The result is nullable, so callers must handle the case where nothing is returned.
     */
    @Nullable
    OlapMember lookupCalculatedMember( final OlapNameContext nameContext, final OlapEntityIdentifier identifier );

}
