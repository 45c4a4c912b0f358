/*
 * Bit-flag mask whose named constants are discovered reflectively by the mask helper. `NONE` is 0,
 * `SET_CALC` is bit 0, and `PARALLEL_AXIS` is bit 1.
 */
package rallemex.iccube.configuration.component.properties;

public class OlapLambdaProcessingMode extends OlapMask<OlapLambdaProcessingMode>
{
    public static OlapLambdaProcessingMode NONE= new OlapLambdaProcessingMode(0x000);

    public static OlapLambdaProcessingMode SET_CALC= new OlapLambdaProcessingMode(0x001);

    public static OlapLambdaProcessingMode PARALLEL_AXIS= new OlapLambdaProcessingMode(0x002);

    public OlapLambdaProcessingMode(int mask)
    {
        super(mask);
    }

    /**
     * ORs the given modes; for example, `SET_CALC` with `PARALLEL_AXIS` gives mask 3.
     */
    public OlapLambdaProcessingMode(OlapLambdaProcessingMode... modes)
    {
        super(modes);
    }
}
