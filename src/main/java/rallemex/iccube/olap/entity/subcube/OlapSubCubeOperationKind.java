/*
 * Tags each sub-cube subclass with the operation it represents.
 */
package rallemex.iccube.olap.entity.subcube;

public enum OlapSubCubeOperationKind
{
    INTERSECT, UNION, COMPLEMENT, MINUS, SYM_DIFFERENCE, OTHERS
}
