/*
 * Immutable pair of flags that control whether a category member gets its children added and
 * whether it gets its descendants added.
 */
package rallemex.iccube.olap.entity.catmember;

public class OlapCategoryMemberProperties {

    private final boolean addChildren;
    private final boolean addDescendant;

    public OlapCategoryMemberProperties( final boolean addChildren, final boolean addDescendant ) {
        this.addChildren = addChildren;
        this.addDescendant = addDescendant;
    }

    public boolean addChildrenOrDescendant() {
        // The non-short-circuit OR is true when either flag is set; for example, (false, true)
        // yields true.
        return (this.addChildren | this.addDescendant);
    }

    public boolean addDescendant() {
        return this.addDescendant;
    }

}
