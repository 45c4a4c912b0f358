package rallemex.iccube.olap.entity;

import rallemex.common.olap.OlapEntityType;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

/**
 * An entity that can be found by name and can tell whether it scopes members or hierarchies.
 */
public interface OlapNameIdentifiableEntity
    extends OlapNameIdentifiable {

    boolean isAllMember();

    // is this entity scoping other entity .. ?
    boolean isScoping( OlapMember entity );

    // is this entity scoping other entity .. ?
    boolean isScoping( OlapHierarchy entity );

    /**
     * The kind of OLAP entity this is.
     */
    OlapEntityType getEntityType();

}
