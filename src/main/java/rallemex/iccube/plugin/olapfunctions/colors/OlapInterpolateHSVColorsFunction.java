/*
 * Supplies the HSV colour blend for the shared interpolate-colour base class: interpolate hands
 * both colours and the fraction straight to CdMdxColorUtils.interpolateHSV.
 */
package rallemex.iccube.plugin.olapfunctions.colors;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.plugin.olapfunctions.stats.OlapBaseInterpolateColorFunction;

public class OlapInterpolateHSVColorsFunction extends OlapBaseInterpolateColorFunction {
    public final static String NAME = "InterpolateHSVColors";
    public OlapInterpolateHSVColorsFunction()        {
        super(NAME);
    }

    protected int interpolate(int color1, int color2, double perc) {
        return CdMdxColorUtils.interpolateHSV(color1, color2, perc);
    }
}
