/*
 * Implements VB/Excel text functions as plugin function instances sharing an abstract base that
 * only forwards arity and parameter-type declarations to OlapPluginUserJavaFunction. Single-string
 * functions go through SingleArgTextFunction, which casts the argument and passes null on; most
 * functions return null for a null text. The others override doEval directly and unbox their int
 * arguments, and bad positions in MID raise OlapPluginEvaluationException with VALUE_INVALID.
 */
package rallemex.iccube.plugin.olapfunctions.excel;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.plugin.function.OlapPluginEvaluationException;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import org.jetbrains.annotations.Nullable;

public abstract class OlapVBExcelTextFunctions extends OlapPluginUserJavaFunction
{
    protected OlapVBExcelTextFunctions(int minArgs, Class... parametersType)
    {
        super(minArgs, parametersType);
    }

    protected OlapVBExcelTextFunctions(int minArgs, int maxArgs, Class... parametersType)
    {
        super(minArgs, maxArgs, parametersType);
    }

    protected OlapVBExcelTextFunctions(Class[]... params)
    {
        super(params);
    }

    /**
     * Casts args[0] to String, relying on the declared String parameter type; evaluate receives
     * null as is and each subclass returns null for it.
     */
    private static abstract class SingleArgTextFunction extends OlapVBExcelTextFunctions
    {
        protected SingleArgTextFunction()
        {
            super(1, String.class);
        }

        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
            Object arg = args[0];
            return evaluate((String) arg);
        }

        protected abstract Object evaluate(@Nullable String arg);
    }

    public static final OlapPluginUserJavaFunction LEN = new SingleArgTextFunction()
    {
        protected Integer evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
            // as 2.
            return arg.length();
        }
    };

    public static final OlapPluginUserJavaFunction LOWER = new SingleArgTextFunction()
    {
        protected String evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            // toLowerCase without a Locale follows the JVM default locale; LCASE below is an
            // identical alias.
            return arg.toLowerCase();
        }
    };

    public static final OlapPluginUserJavaFunction LCASE = new SingleArgTextFunction()
    {
        protected String evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            return arg.toLowerCase();
        }
    };

    public static final OlapPluginUserJavaFunction UPPER = new SingleArgTextFunction()
    {
        protected String evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            // Uses the default locale like LOWER; UCASE is the same function under the VB name.
            return arg.toUpperCase();
        }
    };

    public static final OlapPluginUserJavaFunction UCASE = new SingleArgTextFunction()
    {
        protected String evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            return arg.toUpperCase();
        }
    };

    public static final OlapPluginUserJavaFunction TRIM = new SingleArgTextFunction()
    {
        protected String evaluate(String arg)
        {
            if (arg == null)
            {
                return null;
            }
            // String.trim strips every character up to U+0020 at both ends, control characters
            // included, but not other Unicode spaces.
            return arg.trim();
        }
    };

    /**
     * Start is 1-based and the length is clipped to the end of the text: MID("abcdef", 2, 3) gives
     * startIx 1, endIx 4, "bcd". A start one past the end, as in MID("abc", 4, 2), returns an
     * empty string; a start of 0 or below, a negative count or a start further out raises
     * VALUE_INVALID.
     */
    public static final OlapPluginUserJavaFunction MID = new OlapVBExcelTextFunctions(3, String.class, int.class, int.class)
    {
        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {

            final String text = (String) args[0];
            if (text == null)
            {
                return null;
            }
            Integer startCharNum = (Integer) args[1];
            Integer numChars = (Integer) args[2];

            final int startIx = startCharNum - 1;
            if (startIx < 0)
            {
                throw new OlapPluginEvaluationException(OlapPluginEvaluationException.Kind.VALUE_INVALID);
            }
            if (numChars < 0)
            {
                throw new OlapPluginEvaluationException(OlapPluginEvaluationException.Kind.VALUE_INVALID);
            }
            final int len = text.length();
            if (numChars < 0 || startIx > len)
            {
                throw new OlapPluginEvaluationException(OlapPluginEvaluationException.Kind.VALUE_INVALID);
            }
            final int endIx = Math.min(startIx + numChars, len);
            final String result = text.substring(startIx, endIx);
            return result;
        }
    };

    /**
     * One class serves both LEFT and RIGHT, chosen by _isLeft; the count is clipped to the text
     * length so an oversize count returns the whole string.
     */
    private final static class LeftRight extends OlapVBExcelTextFunctions
    {
        private final boolean _isLeft;

        protected LeftRight(boolean isLeft)
        {
            super(2, String.class, int.class);
            _isLeft = isLeft;
        }

        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
            Object arg = args[0];
            if (arg == null)
            {
                return null;
            }
            Integer index = (Integer) args[1];
            String result;
            if (_isLeft)
            {
                // LEFT("abcdef", 2) keeps min(6, 2) = 2 leading characters, "ab".
                result = ((String) arg).substring(0, Math.min(((String) arg).length(), index));
            }
            else
            {
                // RIGHT("abcdef", 2) starts at max(0, 6 - 2) = 4, giving "ef".
                result = ((String) arg).substring(Math.max(0, ((String) arg).length() - index));
            }

            return result;
        }
    }

    public static final OlapVBExcelTextFunctions LEFT = new LeftRight(true);
    public static final OlapVBExcelTextFunctions RIGHT = new LeftRight(false);

    /**
     * Accepts 2 to 100 arguments; null arguments are skipped rather than appended as "null", so
     * all-null input yields an empty string.
     */
    public static final OlapVBExcelTextFunctions CONCATENATE = new OlapVBExcelTextFunctions(2, 100, String.class)
    {
        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
            final StringBuffer sb = new StringBuffer();
            final int iSize = args.length;
            for (int i = 0; i < iSize; i++) {
                final Object arg = args[i];
                if (arg != null)
                {
                    sb.append(arg);
                }
            }
            return sb.toString();
        }
    };

    public static final OlapVBExcelTextFunctions EXACT = new OlapVBExcelTextFunctions(2, String.class, String.class)
    {
        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
            String s0 = (String) args[0];
            String s1 = (String) args[1];
            // Case-sensitive comparison returning a Boolean; a null second argument gives false.
            return s0.equals(s1);
        }
    };
    public static final OlapVBExcelTextFunctions REPLACE = new OlapVBExcelTextFunctions(3, String.class, String.class, String.class)
    {
        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
            String s0 = (String) args[0];
            String s1 = (String) args[1];
            String s2 = (String) args[2];
            // String.replace substitutes every literal occurrence, with no regular-expression
            // meaning for s1.
            return s0.replace(s1, s2);
        }
    };
    
    public static final OlapVBExcelTextFunctions INSTR = new OlapVBExcelTextFunctions(
      /**
        InStr([start,] string1, string2)
        Returns the 1-based position of the first occurrence of string2 within string1 (case insensitive), 0 if not found.
      */
      new Class[][]{
          new Class[]{String.class, String.class}, // InStr("arfarf", "f") -> 3
          new Class[]{Integer.class, String.class, String.class} // InStr(4, "arfarf", "f") -> 6
      }) 
    {
        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException
        {
          // Both strings are lowercased for the case-insensitive match, and indexOf's -1 for a
          // miss becomes 0: ("ArfArf", "F") searches "arfarf" for "f", finds index 2 and returns
          // 3.
          if (args.length == 2)
              {
                String s0 = (String) args[0];
                if (s0 == null) return null;
                
                String s1 = (String) args[1];
                
                s0 = s0.toLowerCase();
                
                // A null search string counts as found at position 1 unless the text is empty.
                if (s1 == null) return s0.isEmpty() == true ? 0 : 1;
                s1 = s1.toLowerCase();
                return 1 + s0.indexOf(s1);
              }
              // The 1-based start becomes indexOf's fromIndex: (4, "arfarf", "f") searches from
              // index 3, finds 5 and returns 6; indexOf treats a negative fromIndex as 0.
              if (args.length == 3)
              {
                int start = (Integer) args[0];

                String s0 = (String) args[1];
                if (s0 == null) return null;
                
                String s1 = (String) args[2];
                
                s0 = s0.toLowerCase();
                
                // With a null search string the start itself is returned while it lies within the
                // text length, otherwise 0.
                if (s1 == null) return start <= s0.length() ? start : 0;
                s1 = s1.toLowerCase();
                return 1 + s0.indexOf(s1,start-1);
              }
        // Reached only for an argument count other than 2 or 3.
        throw new CdShouldNotBeHereProgrammingException();
    }
    };


}
