/*
 * Maps a lookup position to a color picked from a list of integer colors. The first argument is
 * the position, and every later argument is a color. A position at or beyond the ends of 0 to 1
 * takes the last or first color. A position strictly between them picks two neighboring colors and
 * blends them through the subclass's interpolate.
 */
package rallemex.iccube.plugin.olapfunctions.stats;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBaseInterpolateColorFunction extends OlapScalarEntityFunction {
    /** Function args */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // The switch has only a default branch, so every argument position, from 2 up to
            // Integer.MAX_VALUE arguments, is typed VALUE.
            switch (pos) {
                default:
                    return OlapFunctionArgumentType.VALUE;
            }
        }
    };

    /**
     * Constructor.
     *
     * @param name Function name
     */
    public OlapBaseInterpolateColorFunction(String name) {
        super(name, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        double lookupPos = args.toDouble(context, 0);

        List<Integer> colors = new ArrayList<>();
        for (int idx = 1; idx < args.size(); idx++) {
            colors.add(args.toInteger(context, idx));
        }

        int color;
        // A position of 1 or more gives the last color. A single color is returned for any
        // position, which also keeps the bucket division below from dividing by zero.
        if (lookupPos >= 1 || colors.size() == 1) {
            color = CdCollections.last(colors);
        } else if (lookupPos <= 0) {
            color = CdCollections.first(colors);
        } else {
            // Example with 3 colors and position 0.7: buckets is 2, index is (int) 1.4 = 1,
            // bucketSize is 0.5 and perc is 1.4 - 1 = 0.4, giving interpolate(colors[1],
            // colors[2], 0.4).
            int buckets = colors.size() - 1;
            int index = (int) (lookupPos * buckets);

            // Because 0 < position < 1, the position times buckets stays below buckets, so index
            // is at most buckets - 1 and index + 1 is a valid list position.
            int color1 = colors.get(index);
            int color2 = colors.get(index + 1);

            double bucketSize = (1d / buckets);
            double perc = (lookupPos / bucketSize) - index;
            color = interpolate(color1, color2, perc);
        }

        // The blended integer color is returned as a numeric entity.
        return new OlapNumericEntity(color);
    }

    /**
     * Interpolate color.
     *
     * @param startColor The start color
     * @param endColor The end color
     * @param fraction The fraction
     * @return The interpolated color
     */
    protected abstract int interpolate(int startColor, int endColor, double fraction);
}
