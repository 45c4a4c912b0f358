/*
 * Collects, for one hierarchy position of a result axis, the members found while tuples are added,
 * and serves per-member columns from them: captions, names, keys, level data, format strings,
 * colors, geo properties and dimension properties. addMember dedups members by equality into
 * first-seen indexes and records, for each tuple index, which member index sits there.
 * onEvaluateCellValuesDoneEx then copies the deduped members into the dense list that every getter
 * reads, works out the common level, the all-member index and the date/time key type, and
 * evaluates member properties. postProcessForDimensionProperties can afterwards merge more
 * property columns in. Row-to-tuple mapping belongs to the shared members axis, and most methods
 * serialize on one lock.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.member.OlapMemberUniqueNameType;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperties;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.OlapResIntrinsicScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.OlapResUserDefinedScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.model.IResMemberKey;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.TidyTableDimensionPropertyColumnMeta;
import rallemex.iccube.olap.entity.result.tidy.common.OlapResMdxTidyBuilderList;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMemberType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsManager;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapDimensionPropertiesTidyPostProcessorArg;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapResMdxTidyBuilderMembersColumn extends OlapResMdxTidyBuilderColumn {

    /**
     * Monitor for the mutable state below; the accessors, addMember and onEvaluateCellValuesDoneEx
     * synchronize on it before touching members, indexes, level, type or property maps.
     */
    private final Object LOCK = new Object();
    /**
     * Axis shared by the hierarchy columns of this axis; it owns the row-index-to-tuple-index
     * mapping that assertConsistency and getRowIndexToTupleIndex delegate to.
     */
    private final OlapResMdxTidyBuilderMembersAxis membersAxis;
    private final OlapHierarchy hierarchy;
    private final int hierarchyIdx;
    /**
     * Dedup map from member to its dense index, assigned 0, 1, 2... in first-seen order; emptied
     * once the members list is built.
     */
    private final Map<OlapMember, Integer> membersIndex = new HashMap<>();
    /**
     * For each tuple index, the dense index of the member at this hierarchy position; one member
     * may appear under many tuple indexes.
     */
    private final OlapResMdxTidyBuilderList<Integer> tupleIndexToMemberIndex = new OlapResMdxTidyBuilderList<>();
    private final OlapResMdxTidyBuilderList<OlapMember> members = new OlapResMdxTidyBuilderList<>(); // real members are set ONLY in #onEvaluateCellValuesDoneEx below
    /**
     * Highest tuple index added so far, so the tuple count is this value plus one; starting at 0,
     * an empty column still reports a length of 1.
     */
    private int tupleIndexToMemberIndexSize;
    /**
     * Number of distinct members, copied from the dedup map size before that map is cleared; every
     * list getter loops up to this bound.
     */
    private int membersSize; // real members size
    /**
     * The single level the members belong to, ignoring the all member; stays null when members
     * span several non-all levels.
     */
    @Nullable
    private OlapLevel level;
    /**
     * Dense index of the all member, set only when the members span exactly two levels and one
     * member is the all member.
     */
    @Nullable
    private Integer allMemberIndex;

    /**
     * date when every member key is a single LocalDate, time when every key is a single
     * LocalDateTime, otherwise null.
     */
    private OlapResMdxTidyMaterializedTableMemberType type;

    /**
     * Dimension property columns keyed by property name; the value lists are aligned with the
     * dense member index.
     */
    private Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas;
    private List<String> dpNames;
    private Map<String, OlapScalarEntityTidyType> dpTypes;
    private Map<String, ArrayList<Object>> dpValues;

    public OlapResMdxTidyBuilderMembersColumn(OlapResAxisName axis, OlapHierarchy hierarchy, int hierarchyIdx, OlapResMdxTidyBuilderMembersAxis membersAxis) {
        super(axis);
        this.hierarchy = hierarchy;
        this.hierarchyIdx = hierarchyIdx;
        this.membersAxis = membersAxis;
    }

    @Override
    void assertConsistency(int rowCount) {
        super.assertConsistency(rowCount);
        synchronized (LOCK) {
            membersAxis.assertConsistency(rowCount);

            int tupleIndexCount = tupleIndexToMemberIndexSize + 1;
            for (int ii = 0; ii < tupleIndexCount; ii++) {
                if (tupleIndexToMemberIndex.getItem(ii) == null) {
                    throw new RuntimeException("internal error: inconsistent members tupleIndexToMemberIndex [" + ii + "] null");
                }
            }
        }
    }

    @Override
    String getAssertName() {
        return axis.getNumber() + "." + hierarchyIdx + "." + hierarchy.getNameX();
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    @Nullable
    public OlapLevel getLevel() {
        synchronized (LOCK) {
            return level;
        }
    }

    @Nullable
    public Integer getAllMemberIndex() {
        synchronized (LOCK) {
            return allMemberIndex;
        }
    }

    /**
     * Looks up the member at the given dense index and throws, instead of returning null, when it
     * is missing or is not the all member.
     */
    public OlapMember getAllMember(int index) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(index);
            if (member == null) {
                throw new RuntimeException("internal error : unexpected missing all-member : " + index);
            }
            if (!member.isAll()) {
                throw new RuntimeException("internal error : unexpected non all-member : " + index + " " + member.getNameX());
            }
            return member;
        }
    }

    @Nullable
    public OlapResMdxTidyMaterializedTableMemberType getType() {
        synchronized (LOCK) {
            return type;
        }
    }

    /**
     * Number of tuples on the axis, i.e. highest tuple index plus one.
     */
    public int getAxisLength() {
        synchronized (LOCK) {
            return tupleIndexToMemberIndexSize + 1;
        }
    }

    /**
     * Copies the shared axis mapping into a new list; capacity comes from rowCount() but the
     * length comes from the axis size.
     */
    public List<Integer> getRowIndexToTupleIndex() {
        synchronized (LOCK) {
            int count = membersAxis.getRowIndexToTupleIndexSize() + 1;
            List<Integer> content = new ArrayList<>(rowCount());
            for (int ii = 0; ii < count; ii++) {
                content.add(membersAxis.getTupleIndex(ii));
            }

            return content;
        }
    }

    /**
     * Copy of the tuple-to-member mapping, so callers cannot change the internal list.
     */
    public List<Integer> getTupleIndexToMemberIndex() {
        synchronized (LOCK) {
            int count = tupleIndexToMemberIndexSize + 1;
            List<Integer> content = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                content.add(tupleIndexToMemberIndex.getItem(ii));
            }

            return content;
        }
    }

    /**
     * Caption of one member; when a visual totals manager is given it may rewrite the plain
     * caption.
     */
    public String getCaption(Locale locale, OlapNameContext context, @Nullable OlapVisualTotalsManager visualTotalManager, int pos) {
        synchronized (LOCK) {
            OlapMember member = this.members.getItem(pos);
            String caption = member.getCaption(locale, context);
            if (visualTotalManager != null) {
                String vCaption = visualTotalManager.getCaption(member, caption);
                return vCaption;
            } else {
                return caption;
            }
        }
    }

    /**
     * One caption per dense member index, with the same visual totals rewrite as getCaption.
     */
    public List<String> getCaptions(Locale locale, OlapNameContext context, @Nullable OlapVisualTotalsManager visualTotalManager) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                String caption = member.getCaption(locale, context);
                if (visualTotalManager != null) {
                    String vCaption = visualTotalManager.getCaption(member, caption);
                    values.add(vCaption);
                } else {
                    values.add(caption);
                }
            }

            return values;
        }
    }

    @Nullable
    public List<String> getCaptionsN(Locale locale, OlapNameContext context, @Nullable OlapVisualTotalsManager visualTotalManager, boolean ignoreAllMember) {
        synchronized (LOCK) {
            boolean sameAsNames = true;
            int count = membersSize;
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                if (!ignoreAllMember || !member.isAll()) {
                    String caption = member.getCaptionEx(locale, context);
                    if (caption != null) {
                        sameAsNames = false;
                        break;
                    }
                    if (visualTotalManager != null && visualTotalManager.hasCaption(member)) {
                        sameAsNames = false;
                        break;
                    }
                }
            }

            if (sameAsNames) {
                return null;
            }
            return getCaptions(locale, context, visualTotalManager);
        }
    }

    public String getName(OlapNameContext context, int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return member.getName(context);
        }
    }

    public List<String> getNames(OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                values.add(member.getName(context));
            }

            return values;
        }
    }

    public String getUniqueName(OlapNameContext context, int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return member.getUniqueName(context);
        }
    }

    /**
     * Unique names of all members, one per dense index, wrapped for the tidy table.
     */
    public OlapResMdxUniqueNames<String> getUniqueNames(OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                values.add(member.getUniqueName(context));
            }

            return new OlapResMdxUniqueNames<>(values);
        }
    }

    /**
     * Members whose unique name can be rebuilt from level or parent name, or from a usable key,
     * get the tidy table marker of their name type instead of the full string; then, if every
     * considered value is equal, the list collapses to that one value. Example: three LEVEL_NAME
     * members give one marker; with ignoreAllMember and the all member at index 0 holding a
     * different name, the others still collapse and the all member's entry is dropped. An empty
     * column stays empty.
     */
    public OlapResMdxUniqueNames<?> getUniqueNamesN(OlapNameContext context, boolean ignoreAllMember) {
        synchronized (LOCK) {
            int count = membersSize;
            List<Object> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);

                OlapMemberUniqueNameType uniqueNameType = member.getUniqueNameType();
                switch (uniqueNameType) {
                    case LEVEL_KEY:
                    case PARENT_KEY: {
                        if (isKeyValidForUniqueNameGenerator(member)) {
                            values.add(uniqueNameType.getTidyTableValue());
                        } else {
                            values.add(member.getUniqueName(context));
                        }
                        break;
                    }
                    case LEVEL_NAME:
                    case PARENT_NAME: {
                        values.add(uniqueNameType.getTidyTableValue());
                        break;
                    }
                    default: {
                        values.add(member.getUniqueName(context));
                    }
                }
            }

            // The all member is skipped here only when ignoreAllMember is set and an all-member
            // index was found for this column.
            Object uniqueValue = null;
            for (int ii = 0; ii < values.size(); ii++) {
                Object value = values.get(ii);
                if (ignoreAllMember && allMemberIndex != null && ii == allMemberIndex) {
                } else {
                    if (uniqueValue == null) {
                        uniqueValue = value;
                    } else if (!uniqueValue.equals(value)) {
                        uniqueValue = null;
                        break;
                    }
                }
            }

            if (uniqueValue != null) {
                values.clear();
                values.add(uniqueValue);
            }
            return new OlapResMdxUniqueNames<>(values);
        }
    }

    /**
     * True only for a present, non-empty, single-value key with exactly one input type among
     * string, short, integer, long, date and datetime; composite keys, keys of other types and
     * missing keys give false, so the full unique name is written instead.
     */
    private boolean isKeyValidForUniqueNameGenerator(OlapMember member) {
        OlapMemberKey key = member.getKey();
        if (key != null && !key.isNoValueKey() && key.isSingleValue()) {
            OlapBuilderInputType[] types = key.getTypes();
            if (types != null && types.length == 1) {
                OlapBuilderInputType type = types[0];
                switch (type) {
                    case STRING:
                    case SHORT:
                    case INTEGER:
                    case LONG:
                    case DATE:
                    case DATETIME:
                        return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Children count used for drilldown, filtered through the given filter and calculated member
     * manager.
     */
    public int getChildrenCount(OlapCalculatedMemberManager calcMemberManager, OlapMemberFilter filter, int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return member.getChildrenCountForDrilldown(calcMemberManager, filter);
        }
    }

    /**
     * One drilldown children count per dense member index.
     */
    public List<Integer> getChildrenCounts(OlapCalculatedMemberManager calcMemberManager, OlapMemberFilter filter) {
        synchronized (LOCK) {
            int count = membersSize;
            List<Integer> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                int childrenCount = member.getChildrenCountForDrilldown(calcMemberManager, filter);
                values.add(childrenCount);
            }

            return values;
        }
    }

    /**
     * Same collapse rule as getUniqueNamesN: counts [3, 5, 5] with the all member at index 0 and
     * ignoreAllMember give [5]; [3, 5, 6] stays as three values.
     */
    public List<Integer> getChildrenCountsN(OlapCalculatedMemberManager calcMemberManager, OlapMemberFilter filter, boolean ignoreAllMember) {
        synchronized (LOCK) {
            int count = membersSize;
            List<Integer> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                int childrenCount = member.getChildrenCountForDrilldown(calcMemberManager, filter);
                values.add(childrenCount);
            }

            Integer uniqueValue = null;
            for (int ii = 0; ii < values.size(); ii++) {
                if (ignoreAllMember && allMemberIndex != null && ii == allMemberIndex) {
                } else {
                    Integer value = values.get(ii);
                    if (uniqueValue == null) {
                        uniqueValue = value;
                    } else if (!uniqueValue.equals(value)) {
                        uniqueValue = null;
                        break;
                    }
                }
            }

            if (uniqueValue != null) {
                values.clear();
                values.add(uniqueValue);
            }
            return values;
        }
    }

    /**
     * Caption of the level of the member at the given dense index.
     */
    public String getLevelCaption(Locale locale, OlapNameContext context, int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapLevel level = member.getLevel();
            return level.getCaption(locale, context);
        }
    }

    /**
     * One level caption per member; members of different levels give different captions.
     */
    public List<String> getLevelCaptions(Locale locale, OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapLevel level = member.getLevel();
                values.add(level.getCaption(locale, context));
            }

            return values;
        }
    }

    /**
     * One level name per dense member index.
     */
    public List<String> getLevelNames(OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapLevel level = member.getLevel();
                values.add(level.getName(context));
            }

            return values;
        }
    }

    /**
     * One level unique name per dense member index.
     */
    public List<String> getLevelUniqueNames(OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapLevel level = member.getLevel();
                values.add(level.getUniqueName(context));
            }

            return values;
        }
    }

    /**
     * Absolute depth of the member's level in the hierarchy.
     */
    public int getLevelDepth(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapLevel level = member.getLevel();
            return level.getDepth();
        }
    }

    /**
     * Absolute level depths, one per dense member index.
     */
    public List<Integer> getLevelDepths() {
        synchronized (LOCK) {
            int count = membersSize;
            List<Integer> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapLevel level = member.getLevel();
                values.add(level.getDepth());
            }

            return values;
        }
    }

    /**
     * Builds the whole relative-depth list on each call and returns one entry of it.
     */
    public int getLevelDepthsR__(int pos) {
        List<Integer> levelDepthsR = getLevelDepthsR();
        int levelDepthR = levelDepthsR.get(pos);
        return levelDepthR;
    }

    /**
     * Depth relative to the members shown rather than to the level: members are visited in axis
     * order, each once, and a member's depth is the number of its visited ancestors still on the
     * stack. Example: World, Europe, France, Asia give 0, 1, 2 and 1, since Asia pops France and
     * Europe and finds World. Results are stored at each member's dense index.
     */
    public List<Integer> getLevelDepthsR() {
        synchronized (LOCK) {
            int count = membersSize;

            Set<OlapMember> walked = new HashSet<>();
            OlapMember[] sortedMembers = new OlapMember[count];
            int[] sortedMembersPos = new int[count];

            {
                int m = 0;

                // members in axis order, each one once
                for (int ii = 0; ii < tupleIndexToMemberIndexSize + 1; ii++) {
                    Integer pos = tupleIndexToMemberIndex.getItem(ii);
                    OlapMember member = members.getItem(pos);
                    if (!walked.contains(member)) {
                        sortedMembers[m] = member;
                        sortedMembersPos[m] = pos;
                        walked.add(member);
                        m++;
                    }
                }
            }

            // Filled by dense index, so the list returned lines up with the other per-member
            // lists.
            int[] values = new int[count];

            // One stack for the whole walk, so each member is compared with the chain of members
            // before it.
            Stack<OlapMember> parentStack = new Stack<>();
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = sortedMembers[ii];
                int pos = sortedMembersPos[ii];

                int value = getLevelDepthR(parentStack, member);
                values[pos] = value;
            }

            return Arrays.stream(values).boxed().collect(Collectors.toList());
        }
    }

    @Nullable
    private static OlapScalarEntity<?> fixMemberProperty(@Nullable OlapScalarEntity value) {
        if (value == null || value.isMdxNull()) {
            return null;
        }
        return value;
    }

    @Nullable
    private static <T> List<T> fixAllNulls(List<T> values) {
        // null when every value is null
        for (T value : values) {
            if (value != null) {
                return values;
            }
        }
        return null;
    }

    @Nullable
    public Object getKey(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapMemberKey<?> key = member.getKey();
            return key != null ? key.toTidyTableValue() : null;
        }
    }

    @Nullable
    public List<Object> getKeys() {
        synchronized (LOCK) {
            int count = membersSize;
            List<Object> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapMemberKey<?> key = member.getKey();
                values.add(key != null ? key.toTidyTableValue() : null);
            }

            return fixAllNulls(values);
        }
    }

    @Nullable
    public OlapResMdxUniqueNames<String> getParentUniqueNames(OlapNameContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapMember parent = member.getParent();
                values.add(parent != null ? parent.getUniqueName(context) : null);
            }

            List<String> valuesF = fixAllNulls(values);
            if (valuesF == null) {
                return null;
            }

            return new OlapResMdxUniqueNames<>(values);
        }
    }

    @Nullable
    public String getParentUniqueName(OlapNameContext context, int pos) {
        synchronized (LOCK) {
            if (pos < membersSize) {
                OlapMember member = members.getItem(pos);
                OlapMember parent = member.getParent();
                return parent != null ? parent.getUniqueName(context) : null;
            } else {
                return null;
            }
        }
    }

    /**
     * Whether the member at the given dense index is the all member.
     */
    public boolean isAll(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return member.isAll();
        }
    }

    @Nullable
    public List<Boolean> getAlls() {
        synchronized (LOCK) {
            int count = membersSize;
            List<Boolean> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                values.add(member.isAll() ? true : null);
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Format string of one member, as computed by the tidy builder.
     */
    @Nullable
    public String getFormatString(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return OlapResMdxTidyBuilder.memberFormatString(member);
        }
    }

    /**
     * Format strings per member, or null when no member has one.
     */
    @Nullable
    public List<String> getFormatStrings() {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                String formatString = OlapResMdxTidyBuilder.memberFormatString(member);
                values.add(formatString);
            }

            return fixAllNulls(values);
        }
    }

    @Nullable
    public List<String> getFormatStringsN(boolean ignoreAllMember) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                String formatString = OlapResMdxTidyBuilder.memberFormatString(member);
                values.add(formatString);
            }

            String[] uniqueValue = null;
            for (int ii = 0; ii < values.size(); ii++) {
                if (ignoreAllMember && allMemberIndex != null && ii == allMemberIndex) {
                } else {
                    String value = values.get(ii);
                    if (uniqueValue == null) {
                        uniqueValue = new String[] { value };
                    } else if (!Objects.equals(uniqueValue[0], value)) {
                        uniqueValue = null;
                        break;
                    }
                }
            }

            if (uniqueValue != null) {
                if (uniqueValue[0] != null) {
                    return Collections.singletonList(uniqueValue[0]);
                } else {
                    return null;
                }
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Color of one member, resolved by the tidy builder in the statement context.
     */
    @Nullable
    public String getColor(OlapMdxStatementExecutionContext context, int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            return OlapResMdxTidyBuilder.memberColor(context, member);
        }
    }

    /**
     * Colors per member, or null when no member has one.
     */
    @Nullable
    public List<String> getColors(OlapMdxStatementExecutionContext context) {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                String color = OlapResMdxTidyBuilder.memberColor(context, member);
                values.add(color);
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Reads the member property named by this literal without a permission filter; absent or MDX
     * null values give null.
     */
    @Nullable
    public String getIso2s(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3iso2"));
            return prop != null ? prop.asString() : null;
        }
    }

    /**
     * Same property for every member, or null when no member has it.
     */
    @Nullable
    public List<String> getIso2s() {
        synchronized (LOCK) {
            int count = membersSize;
            List<String> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3iso2"));
                values.add(prop != null ? prop.asString() : null);
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Latitude property converted through toLatLongValue; absent or MDX null gives null.
     */
    @Nullable
    public Number getLat(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3Lat"));
            return prop != null ? prop.toLatLongValue() : null;
        }
    }

    /**
     * Latitude per member, or null when no member has one.
     */
    @Nullable
    public List<Number> getLats() {
        synchronized (LOCK) {
            int count = membersSize;
            List<Number> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3Lat"));
                values.add(prop != null ? prop.toLatLongValue() : null);
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Longitude property converted through toLatLongValue; absent or MDX null gives null.
     */
    @Nullable
    public Number getLong(int pos) {
        synchronized (LOCK) {
            OlapMember member = members.getItem(pos);
            OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3Long"));
            return prop != null ? prop.toLatLongValue() : null;
        }
    }

    /**
     * Longitude per member, or null when no member has one.
     */
    @Nullable
    public List<Number> getLongs() {
        synchronized (LOCK) {
            int count = membersSize;
            List<Number> values = new ArrayList<>(count);
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);
                OlapScalarEntity<?> prop = fixMemberProperty(member.getPropertyValue(null, "@Ic3Long"));
                values.add(prop != null ? prop.toLatLongValue() : null);
            }

            return fixAllNulls(values);
        }
    }

    /**
     * Returns the field itself rather than a copy; null until postProcessForDimensionProperties
     * runs.
     */
    @Nullable
    public Map<String, TidyTableDimensionPropertyColumnMeta> getDpMetas() {
        synchronized (LOCK) {
            return dpMetas;
        }
    }

    @Nullable
    public List<String> getDpNames() {
        synchronized (LOCK) {
            return dpNames;
        }
    }

    @Nullable
    public Map<String, OlapScalarEntityTidyType> getDpTypes() {
        synchronized (LOCK) {
            return dpTypes;
        }
    }

    @Nullable
    public Map<String, ArrayList<Object>> getDpValues() {
        synchronized (LOCK) {
            return dpValues;
        }
    }

    /**
     * Pops entries until the top is an ancestor of the member, then pushes the member; its depth
     * is the number of ancestors left below it. An empty stack means no shown ancestor, so depth
     * 0.
     */
    private int getLevelDepthR(Stack<OlapMember> parentStack, OlapMember member) {
        while (!parentStack.isEmpty()) {
            if (parentStack.peek().isAncestor(member)) {
                parentStack.push(member);
                return parentStack.size() - 1;
            } else {
                parentStack.pop();
            }
        }
        parentStack.push(member);
        return 0;
    }

    /**
     * Distinct member count; 0 until onEvaluateCellValuesDoneEx has run.
     */
    public int getMemberCount() {
        synchronized (LOCK) {
            return membersSize;
        }
    }

    /**
     * Must be called before onEvaluateCellValuesDoneEx, which turns the dedup map into the members
     * list and clears it.
     */
    public void addMember(int rowIndex, int tupleIndex, OlapMember member) {
        synchronized (LOCK) {
            // dedup members based on equals
            int memberIndex = membersIndex.computeIfAbsent(member, key -> membersIndex.size());

            // keep every instance of this member (even if it duplicates)
            tupleIndexToMemberIndex.addItem(tupleIndex, memberIndex);

            // Keeps the highest index, so tuples may arrive in any order as long as no index is
            // skipped.
            tupleIndexToMemberIndexSize = Math.max(tupleIndexToMemberIndexSize, tupleIndex);
        }
    }

    @Override
    void onEvaluateCellValuesDoneEx(int rowCount, @Nullable OlapResMdxTidyTable table) {
        synchronized (LOCK) {
            // extract level(s) from dedups
            Set<OlapLevel> levels = new HashSet<>();
            Integer allMemberIdx = null;
            boolean typeOK = true;
            OlapResMdxTidyMaterializedTableMemberType type = null;
            int cc = 0;
            for (Map.Entry<OlapMember, Integer> entry : membersIndex.entrySet()) {
                OlapMember member = entry.getKey();
                levels.add(member.getLevel());

                if (member.isAll()) {
                    allMemberIdx = entry.getValue();
                }

                // The first key picks date or time; a key of the other type, a multi-value key or
                // a missing key turns detection off for good. Example: two LocalDate keys then a
                // LocalDateTime key leave the type unset.
                if (typeOK) {
                    IResMemberKey key = member.getKey();
                    if (key != null && key.isSingleValue()) {
                        Object value = key.asJavaNativeValue();
                        if (value instanceof LocalDate && (type == null || type == OlapResMdxTidyMaterializedTableMemberType.date)) {
                            type = OlapResMdxTidyMaterializedTableMemberType.date;
                        } else if (value instanceof LocalDateTime && (type == null || type == OlapResMdxTidyMaterializedTableMemberType.time)) {
                            type = OlapResMdxTidyMaterializedTableMemberType.time;
                        } else {
                            typeOK = false;
                            type = null;
                        }
                    } else {
                        typeOK = false;
                        type = null;
                    }
                }

                // Each member is stored at its dedup index, so the list order is first-seen order
                // whatever order the hash map iterates in.
                members.addItem(entry.getValue(), member);

                cc++;
                // Checks for query cancellation every 1000 members, and only when a table is
                // given.
                if (cc % 1000 == 0 && table != null) {
                    table.getContext().assertNotCancelling("materialized-tidy:on-cell-evaluation-done");
                }
            }

            // One level is used as is; two levels with an all member give the non-all one, picked
            // by testing whether index 0 is the all level; any other case leaves level unset.
            OlapLevel[] levelsEx = levels.toArray(new OlapLevel[levels.size()]);
            if (levelsEx.length == 1) {
                level = levelsEx[0];
            } else if (levelsEx.length == 2 && allMemberIdx != null) {
                level = levelsEx[levelsEx[0].isAll() ? 1 : 0];
                allMemberIndex = allMemberIdx;
            }

            // When detection failed, the type field keeps its previous value.
            if (typeOK) {
                this.type = type;
            }

            // the dedup index is no longer needed
            membersSize = membersIndex.size();
            membersIndex.clear();

            // materialize properties
            if (table != null) {
                // The level set gathered above decides which properties are looked up.
                evaluateMemberProperties(table, levels);
            }
        }
    }

    /**
     * Picks the properties to materialize, evaluates each one for every member, guesses a column
     * type and keeps only properties that apply to at least one member. With all member properties
     * requested, every property of the levels is taken, except the internal names, plus the fixed
     * intrinsic list; otherwise the axis' requested properties plus the auto-exported user-defined
     * ones not already requested for this hierarchy.
     */
    private void evaluateMemberProperties(OlapResMdxTidyTable table, Set<OlapLevel> levels) {
        List<OlapResScopedDimensionProperty> requestedProperties;
        int axis = (int) this.axis.getNumber();
        OlapAxisInstr axisInstr = table.getAxisInstr(axis);
        OlapAxisEvaluationContext axisEvalContext = new OlapTopLevelAxisEvaluationContext(table.getContext(), axisInstr);
        if (axisInstr.isAllMemberProperties()) {
            requestedProperties = new ArrayList<>();

            // A property shared by several levels is added once, with the first level that lists
            // it.
            Set<OlapUserDefinedMemberProperty> walkedProperties = new HashSet<>();
            for (OlapLevel level : levels) {
                List<OlapUserDefinedMemberProperty> props = level.getMemberProperties(table.getSchemaPermissionsDimensionFilter());
                for (OlapUserDefinedMemberProperty prop : props) {
                    if (walkedProperties.contains(prop)) {
                        continue;
                    }
                    walkedProperties.add(prop);

                    // skip the ic3 internal properties
                    if (OlapMemberPropertyManager.IC3_PROPERTY_NAMES_EX.contains(prop.getName())) {
                        continue;
                    }

                    requestedProperties.add(new OlapResUserDefinedScopedDimensionProperty(prop, level));
                }
            }

            // append the intrinsic properties
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.DESCRIPTION, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.IS_CATEGORY, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.IS_CALCULATED, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.NON_EMPTY_BEHAVIOR, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.IS_UNKNOWN_MEMBER, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.IS_UNKNOWN_MEMBER_FOR_FACTS, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.STRUCT_HOLLOW_OF, null));
            requestedProperties.add(new OlapResIntrinsicScopedDimensionProperty(OlapUserDefinedMemberProperties.HOLLOW_OF, null));
        } else {
            requestedProperties = OlapTopLevelSelectInstr.extractRequestedMemberProperties(axisEvalContext, axisInstr);

            // properties already requested for this hierarchy
            Set<OlapUserDefinedMemberProperty> walkedProperties = new HashSet<>();
            for (OlapResScopedDimensionProperty property : requestedProperties) {
                OlapNameIdentifiableEntity scope = property.getScope();
                if (scope != null) {
                    // A scoped property counts as requested only when its scope covers this
                    // hierarchy; an unscoped property always counts.
                    if (scope.isScoping(hierarchy)) {
                        walkedProperties.addAll(property.getUserDefinedProperties());
                    }
                } else {
                    walkedProperties.addAll(property.getUserDefinedProperties());
                }
            }

            // appends all exported-to-reportingMF properties
            for (OlapLevel level : levels) {
                List<OlapUserDefinedMemberProperty> props = level.getMemberProperties(table.getSchemaPermissionsDimensionFilter());
                for (OlapUserDefinedMemberProperty prop : props) {
                    if (walkedProperties.contains(prop)) {
                        continue;
                    }
                    walkedProperties.add(prop);

                    // Only user-defined properties flagged for auto export are added; other level
                    // properties are only marked as seen.
                    if (prop.isUserDefined() && prop.isAutoExportedToReportingMF()) {
                        requestedProperties.add(new OlapResUserDefinedScopedDimensionProperty(prop, level));
                    }
                }
            }
        }
        // Nothing requested leaves the property fields as they were, null on first use.
        if (requestedProperties.isEmpty()) {
            return;
        }
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate member properties [" + axis + "][" + hierarchy.getNameX() + "]");

        Set<String> allDpNames = new HashSet<>();
        Map<String, OlapScalarEntityTidyType> allDpTypes = new HashMap<>();
        Map<String, ArrayList<Object>> allDpValues = new HashMap<>();

        OlapMemberPropertyEvalContext propEvalContext = table.getContext().getMemberPropertyEvalContext();
        int count = membersSize;
        for (OlapResScopedDimensionProperty property : requestedProperties) {
            int outOfScopeCount = 0;
            ArrayList<Object> dpValues = new ArrayList<>();
            // If two requested properties share a name, the later one's type guess starts from the
            // earlier one's type, and its values replace the earlier ones.
            OlapScalarEntityTidyType dpValuesType = allDpTypes.get(property.getName());
            for (int ii = 0; ii < count; ii++) {
                OlapMember member = members.getItem(ii);

                Object value;
                OlapScalarEntityTidyType valueType;

                // A null result means the property does not apply to this member, which counts it
                // as out of scope.
                OlapScalarEntity pValue = property.eval(propEvalContext, member);
                if (pValue != null) {
                    value = pValue.toTidyTableValue();
                    valueType = pValue.toTidyTableValueType();
                } else {
                    outOfScopeCount++;
                    value = null;
                    valueType = OlapScalarEntityTidyType.NULL;
                }
                dpValues.add(value);

                // guess column type
                // ex:
                // 5, 6 => number
                // 6, null, 7 => number
                // abc, xdf	=> string
                // null, null	=> null
                // 5, null, abc => mixed
                if (dpValuesType != null && dpValuesType != OlapScalarEntityTidyType.NULL) {
                    if (dpValuesType != valueType && valueType != OlapScalarEntityTidyType.NULL) {
                        dpValuesType = OlapScalarEntityTidyType.MIXED;
                    }
                } else {
                    dpValuesType = valueType;
                }

                // Also checks at index 0, so each property checks for cancellation at least once
                // when there are members.
                if (ii % 1000 == 0) {
                    table.getContext().assertNotCancelling("materialized-tidy:eval-member-properties");
                }
            }
            // A property out of scope for every member gets no column; with zero members 0 is not
            // below 0, so every property is dropped.
            if (outOfScopeCount < count) {
                allDpNames.add(property.getName());
                allDpValues.put(property.getName(), dpValues);
                allDpTypes.put(property.getName(), dpValuesType);
            }
        }

        // Names come from a HashSet, so their order need not follow the requested order.
        dpNames = new ArrayList<>(allDpNames);
        dpTypes = allDpTypes;
        dpValues = allDpValues;

        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate member properties [" + axis + "][" + hierarchy.getNameX() + "] done");
    }

    @Override
    public void postProcessForDimensionProperties(OlapResMdxTidyTable table, List<OlapDimensionPropertiesTidyPostProcessorArg> propertiesR) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate post-processor member properties [" + axis + "][" + hierarchy.getNameX() + "]");

        Map<String, TidyTableDimensionPropertyColumnMeta> allDpMetas = new HashMap<>();
        Set<String> allDpNames = new HashSet<>();
        Map<String, OlapScalarEntityTidyType> allDpTypes = new HashMap<>();
        Map<String, ArrayList<Object>> allDpValues = new HashMap<>();

        for (OlapDimensionPropertiesTidyPostProcessorArg propertyR : propertiesR) {
            String propertyName = ((OlapEntityIdentifierNamePart) propertyR.id.getLastPart()).getName();
            propertyR.id.prefix();

            OlapMemberPropertyEvalContext propEvalContext = table.getContext().getMemberPropertyEvalContext();
            OlapMemberFilter memberFilter = propEvalContext.getSchemaPermissionsFilter();
            ArrayList<Object> dpValues = new ArrayList<>();
            int memberCount = membersSize;
            OlapScalarEntityTidyType dpValuesType = null;
            for (int mm = 0; mm < memberCount; mm++) {
                OlapMember member = members.getItem(mm);

                Object value;
                OlapScalarEntityTidyType valueType;

                // A missing member gives a null value instead of failing.
                OlapScalarEntity pValue = member != null ? member.getPropertyValue(memberFilter, propertyName) : null;
                if (pValue != null) {
                    value = pValue.toTidyTableValue();
                    valueType = pValue.toTidyTableValueType();
                } else {
                    value = null;
                    valueType = OlapScalarEntityTidyType.NULL;
                }
                dpValues.add(value);

                // guess column type
                // ex:
                // 5, 6 => number
                // 6, null, 7 => number
                // abc, xdf	=> string
                // 5, null, abc => mixed
                // null, null => null
                if (dpValuesType != null && dpValuesType != OlapScalarEntityTidyType.NULL) {
                    if (dpValuesType != valueType && valueType != OlapScalarEntityTidyType.NULL) {
                        dpValuesType = OlapScalarEntityTidyType.MIXED;
                    }
                } else {
                    dpValuesType = valueType;
                }

                if (mm % 1000 == 0) {
                    table.getContext().assertNotCancelling("materialized-tidy:post-processor-eval-member-properties");
                }
            }

            // Meta records where the property was requested, so the column can be placed in the
            // output.
            allDpMetas.put(propertyName, new TidyTableDimensionPropertyColumnMeta(
                    propertyR.axis,
                    propertyR.pos));
            allDpNames.add(propertyName);
            allDpValues.put(propertyName, dpValues);
            allDpTypes.put(propertyName, dpValuesType);
        }

        // evaluateMemberProperties may have left these fields null, when no table was given or no
        // property was requested.
        if (dpNames == null) {
            dpNames = new ArrayList<>();
        }
        if (dpTypes == null) {
            dpTypes = new HashMap<>();
        }
        if (dpValues == null) {
            dpValues = new HashMap<>();
        }

        dpMetas = allDpMetas;
        dpNames.addAll(allDpNames);
        dpTypes.putAll(allDpTypes);
        dpValues.putAll(allDpValues);

        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate post-processor member properties [" + axis + "][" + hierarchy.getNameX() + "] done");
    }

    @Override
    public String toString() {
        return hierarchy.getNameX();
    }
}
