/*
 * Syntax node for a drillthrough return column given as a plain identifier, optionally followed by
 * a user-supplied string name. The identifier is the only child and supplies the first token. The
 * last token is the name token when present.
 */
package rallemex.iccube.mdx.parser.ast.expression.drillthrough;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxDrillthroughIdentifierReturnExpression extends MdxDrillthroughReturnExpression {
    private final MdxIdentifierExpression identifier;
    /**
     * Null when no name was written; getUserDefinedName then returns null.
     */
    @Nullable
    private final CdMdxStringToken userDefinedNameToken;

    public MdxDrillthroughIdentifierReturnExpression(MdxIdentifierExpression identifier, @Nullable CdMdxStringToken userDefinedNameToken) {
        this.identifier = identifier;
        this.userDefinedNameToken = userDefinedNameToken;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return identifier.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The name token follows the identifier, so it ends the span when present; otherwise the
        // span ends with the identifier.
        if (userDefinedNameToken != null) {
            return userDefinedNameToken;
        }
        return identifier.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(identifier);
        return children;
    }

    public MdxIdentifierExpression getIdentifier() {
        return identifier;
    }

    @Nullable
    @Override
    public String getUserDefinedName() {
        if (userDefinedNameToken == null) {
            return null;
        }
        return userDefinedNameToken.getValue();
    }

    @Override
    public String toString() {
        // Prints as the identifier alone, leaving out any user name.
        return identifier.toString();
    }
}
