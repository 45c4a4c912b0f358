/*
 * Holds a parsed exec command statement: the leading exec token, the command name token, the
 * parameter nodes and the closing semicolon token. Its span runs from the exec token to the
 * semicolon. Only the parameters appear as children, so the command name token is reached only
 * through getCommandName.
 */
package rallemex.iccube.mdx.parser.ast.expression.command;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxExecCommandStatementExpression extends MdxStatementExpression {
    private final CdMdxToken execToken;
    private final CdMdxToken semiColonToken;
    private final CdMdxToken commandToken;
    private final List<MdxExecCommandParamExpression> params;

    public MdxExecCommandStatementExpression(CdMdxToken execToken, CdMdxToken commandToken, List<MdxExecCommandParamExpression> params, CdMdxToken semiColonToken) {
        this.execToken = execToken;
        this.semiColonToken = semiColonToken;
        this.commandToken = commandToken;
        this.params = params;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();

        // Copies each parameter into a new list typed as MdxExpression. An empty params list gives
        // an empty child list, not null.
        for (MdxExecCommandParamExpression param : params) children.add(param);

        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return execToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return semiColonToken;
    }

    public CdMdxToken getCommandName() {
        return commandToken;
    }

    public List<MdxExecCommandParamExpression> getParams() {
        return params;
    }
}
