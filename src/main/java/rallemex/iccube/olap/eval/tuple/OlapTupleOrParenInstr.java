/*
 * Holds the parsed children of an MDX parenthesised form and, when prepared, decides whether it is
 * a tuple or just grouping parentheses. Construction makes this node the parent of each child, and
 * visiting descends into the children only when the visitor accepts this node. Preparation
 * prepares every child in order, then picks one of three results from the child count and from
 * whether each prepared child can quickly become a member.
 */
package rallemex.iccube.olap.eval.tuple;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTupleOrParenPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * {@code OlapTupleOrParenInstr} represents a parsed mdx tuple or parenthesized expression.
 * @see OlapInstr
 */
public class OlapTupleOrParenInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext>
{
  /**
   * Child instructions in source order; the array is kept and returned as given.
   */
  protected final OlapInstr[] content;
  
  public OlapTupleOrParenInstr (OlapInstrLocationRange range, OlapInstr... content)
  {
    super(range);
    this.content = content;
    for (OlapInstr instr : content)
      instr.setParent(this);
  }
  
  public OlapInstr[] getContent ()
  {
    return content;
  }

  @Override
  public String typeForError ()
  {
    return "TUPLE OR PARENTHESIS";
  }
  
  @Override
  public boolean isConstrainedEnabled ()
  {
    return false;
  }

  @Override
  public void accept (OlapInstrVisitor v)
  {
    if (v.visit(this))
      for (OlapInstr c : content)
        c.accept(v);
  }

  @Override
  protected OlapPreparedInstr doPrepare(IOlapPrepareContext context)
  {
    OlapPreparedInstr[] pContent = new OlapPreparedInstr[content.length];
    for (int ii = 0; ii < pContent.length; ii++)
    {
      OlapInstr instr = content[ii];
      OlapPreparedInstr pInstr = instr.prepare(context);
      pContent[ii] = pInstr;
    }
    
    // One child, as in (a + b), means plain parentheses: the child's prepared form is returned
    // with no tuple wrapper. An empty array is not this case; it reaches the tuple branch below
    // with allMembers still true.
    if (pContent.length == 1)
      // A single element is a parenthesized expression
      return pContent[0]; 
 
    // Every child is checked, and one failing child is enough. With three children where only the
    // second fails, allMembers ends false and the general form is used.
    boolean allMembers = true;
    for (OlapPreparedInstr pInstr : pContent)
      if (!pInstr.isQuickToMemberApplicable(context))
        allMembers = false;
    
    // When all children are member-like, the specialised tuple form is built, and it also receives
    // the prepare context. Otherwise the generic tuple-or-paren prepared form is used.
    if (allMembers)
      return new OlapTuplePreparedInstr(this, context, pContent);
    else
      return new OlapTupleOrParenPreparedInstr(this, pContent);
  }
  
  @Override
  public String toStringForDebugger ()
  {
    return "Tuple";
  }
}
