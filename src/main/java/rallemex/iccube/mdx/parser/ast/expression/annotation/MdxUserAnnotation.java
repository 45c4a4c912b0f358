package rallemex.iccube.mdx.parser.ast.expression.annotation;

/**
 * User(role = "...") annotation: the statement is run with the permissions of the given role.
 */
public class MdxUserAnnotation extends MdxAnnotation {

    private final String roleName;

    /**
     * The role name is kept as written in the annotation.
     */
    public MdxUserAnnotation(String roleName) {
        super(MdxAnnotationType.User);
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

}
