/*
 * A member with no children. Child counts are zero, child lookups return null and child iterators
 * are empty. Calls that need a child position or add children throw
 * CdDoNotCallMeProgrammingException. Its bitmap holds only its own unique hierarchy index, its
 * descendant count is 1, and a range lookup resolves to itself. The shallow size is measured once
 * and cached in a static field shared by every instance of this class.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapTerminalMember extends OlapMember {
    /**
     * -1 means not measured yet; the value is static, so one measurement serves every instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
        super(context, level, parent, name, key);
    }

    protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key) {
        this(context, level, null, name, key);
    }

    protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
        super(context, level, parent, name, key, propertiesValues);
    }

    public OlapTerminalMember(IOlapMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
        super(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
    }

    @Override
    protected long shallowSizeOf() {
        // The first call measures this object and stores the result, and later calls on any
        // instance return the stored number. A measurement of, say, 40 bytes is reused for all
        // terminal members.
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
        // No bitmap is kept on the member; getBaseMemberBitmap builds one from the index instead.
        return false;
    }

    @Override
    public OlapBitmap getBaseMemberBitmap() {
        // E.g. unique hierarchy index 42 gives a bitmap containing only 42.
        return OlapRoaringBitmap.bitmapOfOne(getUniqueHierarchyMemberIndex());
    }

    @Override
    public boolean isAll() {
        return false;
    }

    @Override
    public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child) {
        // There are no children to position, so calling this is a programming error.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    protected boolean wantsAddToParent() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter) {
        return true;
    }

    @Override
    public int getChildrenCount() {
        return 0;
    }

    @Override
    public int getChildrenCount(@Nullable OlapMemberFilter filter) {
        return 0;
    }

    @Override
    public int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter filter) {
        return 0;
    }

    @Override
    public @Nullable OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter) {
        return null;
    }

    @Override
    public @Nullable OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter) {
        return null;
    }

    @Override
    public @Nullable OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter) {
        return null;
    }

    @Override
    public OlapMember getChild(int pos) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public @Nullable OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter) {
        return OlapIteratorFactory.empty();
    }

    @Override
    public OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter) {
        // The calculated-member manager is ignored, so this always yields the empty child
        // iterator.
        return getChildren(tupleFilter);
    }

    @Override
    public OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis) {
        // withThis true gives an iterator over this member alone, and false gives none; maxLevel
        // and the filter are ignored.
        return withThis ? OlapIteratorFactory.singleton(this) : OlapIteratorFactory.empty();
    }

    @Override
    public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public @Nullable OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name) {
        return null;
    }

    @Override
    public OlapMember lookupMemberByRange(Object keyForCompare, @Nullable OlapLevel level) {
        // Any key, at any level, resolves to this member, since there is nothing below it to
        // search.
        return this;
    }

    @Override
    public int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval) {
        // Reports no errors and returns the remaining error budget unchanged.
        return errorsToStop;
    }

    @Override
    public boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation) {
        // True only for generation 0; e.g. generation 1 gives false, because nothing lies below
        // this member.
        return generation == 0;
    }

    /**
     * Nothing to remove; kept as a no-op so callers need no leaf check.
     */
    @Override
    public void removeChildren() {
    }

    @Override
    public @Nullable OlapMember lookupChildByNameIgnoreCase(String childName) {
        return null;
    }

    @Override
    public @Nullable OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue) {
        return null;
    }

    @Override
    public long getDescendantsCount() {
        // Counts the member itself, so a leaf reports 1, not 0.
        return 1;
    }

    @Override
    public @Nullable OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter permissions, Predicate<OlapMember> matcher) {
        return null;
    }
}
