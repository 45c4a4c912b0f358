/*
 * Syntax node for one drillthrough return column written as a function call: a name identifier, a
 * parenthesised argument list and an optional user-supplied string name. Its span runs from the
 * identifier's first token to the rightmost token present. Its children are the identifier
 * followed by the arguments in source order.
 */
package rallemex.iccube.mdx.parser.ast.expression.drillthrough;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxDrillthroughFunctionReturnExpression extends MdxDrillthroughReturnExpression {
    private final MdxIdentifierExpression identifier;
    private final String name;
    private final CdMdxToken openParen;
    private final List<MdxExpression> arguments;
    private final CdMdxToken closeParen;
    /**
     * Null when no user name was given; getUserDefinedName then returns null, and the last token
     * falls back to the closing parenthesis, the arguments or the identifier.
     */
    @Nullable
    private final CdMdxStringToken userDefinedNameToken;

    public MdxDrillthroughFunctionReturnExpression(MdxIdentifierExpression identifier, String name, CdMdxToken openParen, List<MdxExpression> arguments, CdMdxToken closeParen, @Nullable CdMdxStringToken userDefinedNameToken) {
        this.identifier = identifier;
        this.name = name;
        this.openParen = openParen;
        this.arguments = arguments;
        this.closeParen = closeParen;
        this.userDefinedNameToken = userDefinedNameToken;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return identifier.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // Tokens are checked from the rightmost possible one inward: user name, then closing
        // parenthesis, then last argument, then identifier. For example, with no user name, a null
        // closeParen and arguments [a, b], the result is b's last token.
        if (userDefinedNameToken != null) {
            return userDefinedNameToken;
        }
        if (closeParen != null) {
            return closeParen;
        }
        if (arguments.isEmpty()) {
            return identifier.getLastToken();
        }
        MdxExpression lastArgument = arguments.get(arguments.size() - 1);
        return lastArgument.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(identifier);
        if (!arguments.isEmpty()) {
            children.addAll(arguments);
        }
        return children;
    }

    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getUserDefinedName() {
        if (userDefinedNameToken == null) {
            return null;
        }
        return userDefinedNameToken.getValue();
    }

    public List<MdxExpression> getArguments() {
        return arguments;
    }

    /**
     * Returns the MDX text of the first argument only, or null when the argument list is empty.
     */
    @Nullable
    public String getFirstArgumentMdx() {
        if (arguments.isEmpty()) {
            return null;
        }
        return arguments.get(0).asMdx();
    }

    @Override
    public String toString() {
        // Arguments are elided and only the name is printed, so a name of Sum gives "Sum(...)".
        return name + "(...)";
    }
}
