/*
 * Plain string scalar whose create override returns a fresh entity that holds exactly the given
 * string.
 */
package rallemex.iccube.olap.entity.scalar;

public class OlapStringEntity<T extends OlapStringEntity<T>> extends OlapAbstractStringEntity<T> {
    public OlapStringEntity(String value) {
        super(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected OlapStringEntity create(String value) {
        return new OlapStringEntity<>(value);
    }
}
