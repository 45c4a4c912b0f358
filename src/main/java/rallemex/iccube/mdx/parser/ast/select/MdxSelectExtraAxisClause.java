/*
 * Represents an axis clause introduced by its own axis token. The axis name, the optional nonEmpty
 * token, the axis expression and an optional dimension-properties clause are all handed to the
 * base class. isExtra reports true so callers can tell this clause from regular axis clauses.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectExtraAxisClause extends MdxSelectQueryAxisClause
{
   private final CdMdxToken axis;

   public MdxSelectExtraAxisClause(CdMdxToken axis, MdxSelectAxisName axisName, @Nullable CdMdxToken nonEmpty,
      MdxExpression expression, @Nullable MdxSelectDimensionPropertyListClause dimensionPropertyListClause)
   {
      super(nonEmpty, expression, dimensionPropertyListClause, axisName, false);
      this.axis = axis;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return axis;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      // The span ends at the dimension properties when present, otherwise at the axis expression.
      if (dimensionPropertyListClause != null)
      {
         return dimensionPropertyListClause.getLastToken();
      }

      return expression.getLastToken();
   }

   @Override
   public boolean isExtra()
   {
      return true;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      // Prints the axis name through its own toString, e.g. "AXIS Axis:1 ...".
      return "AXIS " + axisName + " ...";
   }
}
