/*
 * String scalar that wraps a compiled regular expression and uses the pattern source as its string
 * value. It stays constant: asConstant returns itself, and create rebuilds from the held pattern
 * rather than from the given string.
 */
package rallemex.iccube.olap.entity.scalar;

import java.util.regex.Pattern;

public class OlapPatternStringEntity extends OlapAbstractStringEntity<OlapPatternStringEntity> {
    private final Pattern pattern;

    public OlapPatternStringEntity(Pattern pattern) {
        super(pattern.pattern());
        this.pattern = pattern;
    }

    @Override
    protected OlapPatternStringEntity create(String value) {
        return new OlapPatternStringEntity(pattern);
    }

    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        OlapPatternStringEntity that = (OlapPatternStringEntity)o;
        String thisPattern = pattern.pattern();
        String thatPattern = that.pattern.pattern();
        // Equality and hashing use only the source text from Pattern.pattern().
        return thisPattern.equals(thatPattern);
    }

    @Override
    public int hashCode() {
        return pattern.pattern().hashCode();
    }
}
