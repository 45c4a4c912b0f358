/*
 * An OlapError that also keeps the name of the function where it arose and puts that name in front
 * of both the short and the full message. For function name SUM, a message M becomes "SUM() : M".
 * The location is built by the parent constructor, and the getLocation override returns the
 * parent's value unchanged.
 */
package rallemex.iccube.exception;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapFunctionError<LOCATION extends CdErrorLocation, CODE extends CdErrorCode> extends OlapError<LOCATION, CODE> {

    private static final long serialVersionUID = -7889235935311848321L;

    private final String functionName;

    public OlapFunctionError(@Nullable final LOCATION location, final String functionName, final CODE code, final Serializable... params) {
        super(location, code, params);
        this.functionName = functionName;
    }

    @Override
    public LOCATION getLocation() {
        return super.getLocation();
    }

    @Override
    public String asMessage(final CdBabylonService babylon) {
        return functionName + "() : " + super.asMessage(babylon);
    }

    @Override
    public String asFullMessage(final CdBabylonService babylon) {
        return functionName + "() : " + super.asFullMessage(babylon);
    }
}
