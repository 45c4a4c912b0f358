/*
 * Declares read and build access to the members of one level and extends the builder lookup
 * contract. Members are addressed by an int index, which is used for keys, names, parents,
 * property values, attribute members and hollowness flags. Members can also be looked up by key
 * value, by name ignoring case, or by key parts, and visited in three iteration styles. The
 * contract also covers statistics, callbacks when a build finishes, when data processing completes
 * and when attributes are processed, auto-exist relations, and removal of fact-indexing entries.
 * The two default methods work out how string keys are handled from getKeyType alone.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdVisitor;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/** Members of a level */
public interface IOlapMemoryLevelMember extends IOlapMemoryLevel4DimBuilder {
    OlapDimension getDimension();
    OlapHierarchy getHierarchy();
    OlapLevel getLevel();
    OlapMemberKey getKey(int index);

    @Nullable
    OlapMember lookupMemberByKeyValue(Object keyValue);

    Comparable getSingleKeyValue(int index);
    Object getKeyValueForCompare(Object keyValue);
    int naturalCompareWithKeyForCompare(int index, Object keyValue);

    String getName(int index);
    @Nullable
    OlapMember lookupMemberByNameIgnoreCase(String name);
    boolean nameEqualsIgnoreCase(int index, String name);
    void forEachMatchingNameIgnoreCase(String name, CdVisitor<OlapMember> theVisitor);

    boolean isSamePropertyValue(int index, OlapUserDefinedMemberProperty property, Object value);

    OlapScalarEntity getPropertyValue(OlapMember member, int index, @Nullable OlapMemberFilter contextFilters, String propertyName);

    // == Members
    OlapMember getMember(int index);
    void forEachMember(CdAction<OlapMember> consumer);
    boolean forEachMemberStoppable(CdActionStoppable<OlapMember> consumer);
    void forEachMemberEx(CdActionEx<OlapMember> yConsumer);

    OlapBuilderInputType[] getKeyType();

    boolean isKeyType(Class<?> targetClass);

    void forEachMatchingKeyValue(OlapEntityIdentifierKeyPart keyPart, CdVisitor<OlapMember> visitor);

    void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext exceptionContext, Object keyPart, CdVisitor<OlapMember> visitor);

    int getXmlaCardinality(OlapMemberFilter contextFilters);

    boolean hasOneRelationWithBase(OlapHierarchy attributeHierarchy);
    boolean hasUserDefinedProperty(String propertyName);

    OlapMember getParent(int index);
    int addAttributeMember(int index, OlapMember parentMember);
    @Nullable
    OlapMember getAttributeMember(int index, OlapHierarchy attrHierarchy);
    OlapHierarchy getAttributeHierarchy(String attributeName);

    // == Stats
    OlapLevelStats createStats();
    OlapLevelStats createIncrLoadStats();

    // == Processing
    void onFinishBuild(boolean isLiveUpdate, boolean lastLevelHierarchyHasRefreshedInPlace);

    void onProcessingDataCompleted(OlapBuilderContext builderContext);

    void onProcessAttributes();

    default boolean isStringKeyUpperCase() {
        // Returns true only when no key part is a string; for example, key types {int} give true,
        // and {int, string} give false.
        return !hasStringInKey();
    }

    default boolean hasStringInKey() {
        OlapBuilderInputType[] keyType = getKeyType();
        // A null key-type array counts as having no string part.
        return keyType != null && Arrays.stream(keyType).anyMatch(OlapBuilderInputType::isString);
    }

    int getMemberCount();

    OlapBitmap getAutoExist(OlapMember member);
    void addAutoExistRelation(OlapMember member, OlapMember relatedMember);

    boolean mightBeHollow(int memberIndex);
    void setCanNotBeHollow(int memberIndex);

    void setupUniqueHierarchyMemberIndex(int memberIndex, int uniqueIndex);
    void removeFactIndexingMember(int dataHandlerIdx);
    // To be used only on the fly
    OlapMember refreshForOnTheFly(OlapMember member);

    boolean definesAttributeOn(OlapLevel level);
}
