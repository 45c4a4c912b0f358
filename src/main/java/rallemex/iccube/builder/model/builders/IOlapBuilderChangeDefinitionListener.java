/*
 * Callback contract notified when a new hierarchy, level or member is created in a definition.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

public interface IOlapBuilderChangeDefinitionListener {

    void onNewHierarchy(OlapHierarchy hierarchy);

    void onNewLevel(OlapLevel level);

    void onNewMember(OlapMember member);
}
