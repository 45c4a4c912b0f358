/*
 * Holds member colors in a tree whose depths read a member's dimension, hierarchy, level, name and
 * unique name in that order, and answers getColor by walking it. Colors go in between
 * onProcessingStarted and onProcessingDone, which compacts the tree with trim. An empty or blank
 * tag before a non-empty one becomes a wildcard branch that any member may follow.
 */
package rallemex.iccube.olap.schema.colors;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.result.model.IMember;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapDefaultSchemaColors extends OlapSchemaColors {
    /**
     * Not final because onProcessingDone may swap in a deeper level as the root.
     */
    private TreeLevel treeLevel;

    public OlapDefaultSchemaColors() {
        treeLevel = new TreeLevel("Dimension", IMember::getDimensionNameX);
        // Template chain: each node made later copies its label, attribute reader and successor
        // from here, so a node at depth n always reads the n-th attribute.
        treeLevel.addLevel(new TreeLevel("Hierarchy", IMember::getHierarchyNameX))
                .addLevel(new TreeLevel("Level", IMember::getLevelNameX))
                .addLevel(new TreeLevel("Name", IMember::getNameX))
                .addLevel(new TreeLevel("UniqueName", IMember::getUniqueNameX));
    }

    @Override
    public void onProcessingStarted() {

    }

    @Override
    public void addColor(@Nullable Comparable color, @Nullable Comparable name, @Nullable Comparable level,
                         @Nullable Comparable hierarchy, @Nullable Comparable dimension, @Nullable Comparable uniqueName) {
        // Nulls become the empty wildcard tag; lowercasing does not change matching, since both
        // tree maps compare case-insensitively.
        doAddColor(color != null ? color.toString() : "",
                name != null ? name.toString().toLowerCase() : "",
                level != null ? level.toString().toLowerCase() : "",
                hierarchy != null ? hierarchy.toString().toLowerCase() : "",
                dimension != null ? dimension.toString().toLowerCase() : "",
                uniqueName != null ? uniqueName.toString().toLowerCase() : "");
    }

    private void doAddColor(String color, String name, String level, String hierarchy, String dimension, String uniqueName) {
        treeLevel.addColor(color, 0, dimension, hierarchy, level, name, uniqueName);
    }

    @Override
    public void onProcessingDone() {
        // An addColor after this would start at the new root, possibly a deeper level, and pair
        // tags with the wrong attributes.
        treeLevel = treeLevel.trim();
    }

    @Override
    @Nullable
    public String getColor(IMember member) {
        return treeLevel.getColor(member);
    }

    private static class TreeLevelInfo {
        final String info;
        final Function<IMember, String> getNameFor;
        protected TreeLevelInfo nextLevelForInfo;

        public TreeLevelInfo(String info, Function<IMember, String> getNameFor) {
            this.info = info;
            this.getNameFor = getNameFor;
        }
    }

    private static class TreeLevel extends TreeLevelInfo {
        public static final String WILDCARD = "";
        private final TreeMap<String, String> colors = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Map<String, TreeLevel> nextTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        TreeLevel(String info, Function<IMember, String> getNameFor) {
            super(info, getNameFor);
        }

        TreeLevel(TreeLevelInfo copy) {
            super(copy.info, copy.getNameFor);
            this.nextLevelForInfo = copy.nextLevelForInfo;
        }

        TreeLevel addLevel(TreeLevel treeLevel) {
            this.nextLevelForInfo = treeLevel;
            return treeLevel;
        }

        /**
         * Tries the child subtree for this member's tag, then this level's color for the tag, then
         * the wildcard subtree; a null attribute goes straight to the wildcard, and a child
         * yielding null does not end the search.
         */
        @Nullable
        String getColor(IMember member) {
            String tagForLevel = getNameFor.apply(member);

            if (tagForLevel != null) {
                TreeLevel level = nextTreeMap.get(tagForLevel);
                if (level != null) {
                    String color = level.getColor(member);
                    if (color != null)
                        return color;
                }
                String color = colors.get(tagForLevel);
                if (color != null)
                    return color;
            }
            TreeLevel wildCardLevel = nextTreeMap.get(WILDCARD);
            if (wildCardLevel != null) {
                return wildCardLevel.getColor(member);
            }
            return null;
        }

        /**
         * Stores the color at the depth after which all tags are empty, making wildcard children
         * for empty tags on the way; e.g. dimension time alone puts the color in the root colors
         * under time, while name q1 alone passes three wildcard children and lands in the name
         * level's colors.
         */
        void addColor(String color, int idx, String... levelTags) {
            String levelTag = levelTags[idx].trim();
            if (nextTagsAreEmpty(idx + 1, levelTags)) {
                colors.put(levelTag, color);
            } else {
                nextTreeMap.computeIfAbsent(levelTag, s -> new TreeLevel(nextLevelForInfo)).addColor(color, idx + 1, levelTags);
            }
        }

        /**
         * Such a level adds nothing to a lookup, since every path through it reaches the wildcard
         * child.
         */
        @Nullable
        private TreeLevel getNextIfEmpty() {
            if (colors.isEmpty() && nextTreeMap.size() == 1 && nextTreeMap.get(WILDCARD) != null)
                return nextTreeMap.get(WILDCARD);
            return null;
        }

        private boolean nextTagsAreEmpty(int idx, String[] levelTags) {
            for (int i = idx; i < levelTags.length; i++) {
                String levelTag = levelTags[i];
                if (CdStringUtils.isNotNullAndNotBlank(levelTag))
                    return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "TreeLevel{" +
                    "info='" + info + '\'' +
                    '}';
        }

        /**
         * Skips such levels recursively, then trims each remaining child; with only the q1 color
         * added, the root becomes the name level.
         */
        TreeLevel trim() {
            TreeLevel simplify = getNextIfEmpty();
            if (simplify != null) {
                return simplify.trim();
            } else {
                nextTreeMap.replaceAll((s, treeLevel1) -> treeLevel1.trim());
                return this;
            }
        }
    }
}
