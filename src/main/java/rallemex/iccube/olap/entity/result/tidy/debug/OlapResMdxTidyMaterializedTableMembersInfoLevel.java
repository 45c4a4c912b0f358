/*
 * Captures the caption, name, unique name and depth of one level, resolved with a result's locale
 * and name context, to serve as the single shared level of a members info. levelDepthR is 0
 * without an all member and 1 with one.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;

import java.util.Locale;

public class OlapResMdxTidyMaterializedTableMembersInfoLevel {

    public final String levelCaption;
    public final String levelName;
    public final String levelUniqueName;
    public final int levelDepth;
    public final int levelDepthR;

    /**
     * Package-private, so code outside this package obtains instances through create.
     */
    OlapResMdxTidyMaterializedTableMembersInfoLevel(
            String levelCaption,
            String levelName,
            String levelUniqueName,
            int levelDepth,
            int levelDepthR) {
        this.levelCaption = levelCaption;
        this.levelName = levelName;
        this.levelUniqueName = levelUniqueName;
        this.levelDepth = levelDepth;
        this.levelDepthR = levelDepthR;
    }

    public static OlapResMdxTidyMaterializedTableMembersInfoLevel create(
            OlapResMdxTidyTable result,
            OlapLevel level,
            boolean withAll) {
        // An all level cannot be combined with withAll and is rejected.
        if (level.isAll() && withAll) {
            throw new RuntimeException("internal error : unexpected all level");
        }
        final Locale locale = result.getLocale();
        final OlapNameContext nameContext = result.getNameContext();

        // Caption depends on both the locale and the name context, while name and unique name
        // depend only on the name context.
        final var levelCaptions = level.getCaption(locale, nameContext);
        final var levelNames = level.getName(nameContext);
        final var levelUniqueNames = level.getUniqueName(nameContext);
        final var levelDepths = level.getDepth();
        // withAll false gives 0, true gives 1.
        final var levelDepthsR = !withAll ? 0 : 1;

        return new OlapResMdxTidyMaterializedTableMembersInfoLevel(
                levelCaptions,
                levelNames,
                levelUniqueNames,
                levelDepths,
                levelDepthsR);
    }
}
