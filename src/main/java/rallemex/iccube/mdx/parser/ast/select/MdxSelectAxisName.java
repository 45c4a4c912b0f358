/*
 * Identifies a query axis in one of three forms: a number written between open and close tokens, a
 * built-in keyword token such as COLUMNS or ROWS, or a string role token with a number. The
 * keyword constructor stores number as -1, and isOverriddenBy uses that sentinel to match numbered
 * axes against keywords. isTidyPaging and toString read the role when one is set.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MdxSelectAxisName extends MdxSelectEntity
{
   /**
    * Compared case-insensitively against the role text by isTidyPaging.
    */
   public static final String TIDY_PAGING = "#MEASURES";

   private final CdMdxToken firstToken;
   private final CdMdxToken lastToken;
   private final @Nullable CdMdxToken builtin;
   private final long number;
   /**
    * role is the only mutable field. setRoleToken can attach or replace it after construction,
    * which changes getRole, isTidyPaging and toString but not the stored first and last tokens.
    */
   private @Nullable CdMdxStringToken role;

   public MdxSelectAxisName(CdMdxToken open, CdMdxToken close, long number)
   {
      this.firstToken = open;
      this.lastToken = close;
      this.builtin = null;
      this.number = number;
   }

   public MdxSelectAxisName(@NotNull CdMdxToken name)
   {
      this.firstToken = name;
      this.lastToken = name;
      this.builtin = name;
      // -1 marks that there is no number, the sentinel the override checks test for.
      this.number = -1;
   }

   public MdxSelectAxisName(@NotNull CdMdxStringToken role, long number)
   {
      this.role = role;
      this.firstToken = role;
      this.lastToken = role;
      this.builtin = null;
      this.number = number;
   }

   public @Nullable CdMdxStringToken getRoleToken()
   {
      return role;
   }

   public void setRoleToken(CdMdxStringToken role)
   {
      this.role = role;
   }

   public @Nullable String getRole()
   {
      if (role != null)
      {
         return role.getValue();
      }

      return null;
   }

   /**
    * @return indicates whether the axis name corresponds to #MEASURES paging axis.
    */
   public boolean isTidyPaging()
   {
      return (role != null) && TIDY_PAGING.equalsIgnoreCase(role.getValue());
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return firstToken;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      return lastToken;
   }

   public @Nullable CdMdxToken getBuiltin()
   {
      return builtin;
   }

   public long getNumber()
   {
      return number;
   }

   /**
    * Two names clash when both are keywords of the same kind, or when a number matches the other
    * side's number or maps to its keyword. The check runs from whichever side has a number, so
    * AXIS(1) against ROWS is true in either order. Names of different classes never match, and two
    * unnumbered names without a shared keyword kind give false.
    */
   public boolean isOverriddenBy(MdxSelectAxisName other)
   {
      if (this == other)
      {
         return true;
      }
      //noinspection SimplifiableIfStatement
      if ((other == null) || (getClass() != other.getClass()))
      {
         return false;
      }

      if ((builtin != null) && (other.builtin != null))
      {
         CdMdxTokenKind thisKind = builtin.getKind();
         CdMdxTokenKind otherKind = other.builtin.getKind();

         return thisKind.equals(otherKind);
      }
      else if (number != -1)
      {
         return isOverriddenBy(number, other);
      }
      else if (other.number != -1)
      {
         return isOverriddenBy(other.number, this);
      }
      else
      {
         return false;
      }
   }

   /**
    * Maps keyword kinds to axis positions: COLUMNS 0, ROWS 1, PAGES 2, SECTIONS 3, CHAPTERS 4. For
    * example, number 2 against a PAGES keyword gives true and against ROWS gives false. Any other
    * keyword kind, or a name with neither a number nor a keyword, gives false.
    */
   private static boolean isOverriddenBy(long number, MdxSelectAxisName other)
   {
      if (other.number != -1)
      {
         return number == other.number;
      }
      else if (other.builtin == null)
      {
         return false;
      }
      else
      {
         CdMdxTokenKind oKind = other.builtin.getKind();

         if (oKind == CdMdxTokenKind.COLUMNS)
         {
            return (number == 0);
         }
         else if (oKind == CdMdxTokenKind.ROWS)
         {
            return (number == 1);
         }
         else if (oKind == CdMdxTokenKind.PAGES)
         {
            return (number == 2);
         }
         else if (oKind == CdMdxTokenKind.SECTIONS)
         {
            return (number == 3);
         }
         else if (oKind == CdMdxTokenKind.CHAPTERS)
         {
            return (number == 4);
         }
         else
         {
            return false;
         }
      }
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      if (role != null)
      {
         return "Axis:" + number + " role:" + role.getValue();
      }

      // With no role, a keyword axis prints its token and a numbered one prints its number, e.g.
      // "Axis:1".
      return "Axis:" + ((number == -1) ? builtin : String.valueOf(number));
   }
}
