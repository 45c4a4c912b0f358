/*
 * Declaration of one function parameter: an optional type identifier followed by a name
 * identifier. The children and the source span follow that order, so both start at the type when
 * it is present and at the name otherwise. getType and getName reduce each identifier to the
 * string of its last part.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxFunctionTypedArgExpression extends MdxExpression {

    @Nullable
    private final MdxIdentifierExpression type;
    private final MdxIdentifierExpression name;

    public MdxFunctionTypedArgExpression(@Nullable MdxIdentifierExpression type, MdxIdentifierExpression name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<MdxExpression>();
        // The type goes before the name so that the children match the token order used by
        // getFirstToken.
        if (this.type != null) {
            children.add(this.type);
        }
        children.add(this.name);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        if (this.type != null) {
            return this.type.getFirstToken();
        }
        return this.name.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The span always ends at the name, whether or not a type is present.
        return this.name.getLastToken();
    }

    @Nullable
    public MdxIdentifierExpression getTypeExpression() {
        return this.type;
    }

    @Nullable
    public String getType() {
        // Null when no type was given; otherwise only the identifier's last part is returned.
        return this.type != null ? this.type.getLastPartAsString() : null;
    }

    @Nullable
    public MdxIdentifierExpression getNameExpression() {
        return this.name;
    }

    public String getName() {
        return this.name.getLastPartAsString();
    }

}
