/*
 * Models a named script as an ordered list of statements. Its token span runs from the first
 * statement's first token to the last statement's last token. Its children are the statements' own
 * children flattened in order, not the statements themselves. Asking an empty script for either
 * token throws, so callers should check isEmpty first.
 */
package rallemex.iccube.mdx.parser.ast.expression.script;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxScriptExpression extends MdxExpression
{
   private final String name;
   private List<MdxStatementExpression> statements;

   public MdxScriptExpression(String name, List<MdxStatementExpression> statements)
   {
      this.name = name;
      this.statements = statements;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      // Only a non-empty script has a first token; an empty one has nothing to anchor a source
      // position to.
      if (!statements.isEmpty())
      {
         return statements.get(0).getFirstToken();
      }

      throw new CdProgrammingException("internal error: inconsistent script first token!");
   }

   @Override
   protected CdMdxToken doGetLastToken()
   {
      if (!statements.isEmpty())
      {
         return statements.get(statements.size() - 1).getLastToken();
      }

      throw new CdProgrammingException("internal error: inconsistent script last token!");
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      List<MdxExpression> children = new ArrayList<>();
      // Each statement adds its children in order, so statements with children [a, b] and [c] give
      // [a, b, c].
      for (MdxStatementExpression statement : statements)
      {
         children.addAll(statement.getChildren());
      }

      return children;
   }

   public String getName()
   {
      return name;
   }

   public List<MdxStatementExpression> getStatements()
   {
      return statements;
   }

   public boolean isEmpty()
   {
      return statements.isEmpty();
   }
}
