/*
 * Defines plugin MDX functions as static instances of anonymous Java function classes: string
 * containment, NaN and infinity tests, null-tolerant max and min, the request's current date, date
 * and date-time construction, and int-to-hex color conversion. Each one overrides doEval, which
 * receives argument objects already converted to the declared classes. Two private bases unpack
 * one or two Double arguments and hand them to an evaluate method. DATETIME also overrides
 * asInstr, so a call with three, five or six integer literal arguments becomes a date literal at
 * compile time.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapLocalDateLiteralInstr;
import rallemex.iccube.olap.eval.literal.OlapLocalDateTimeLiteralInstr;
import rallemex.iccube.olap.eval.literal.OlapLongLiteralInstr;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.plugin.function.OlapPluginEvaluationException;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapIcCubeFunctions extends OlapPluginUserJavaFunction {
    protected OlapIcCubeFunctions(int minArgs, Class... parametersType) {
        super(minArgs, parametersType);
    }

    protected OlapIcCubeFunctions(int minArgs, int maxArgs, Class... parametersType) {
        super(minArgs, maxArgs, parametersType);
    }

    protected OlapIcCubeFunctions(Class[]... params) {
        super(params);
    }

    /**
     * Reports the first null argument by its one-based position, e.g. a null third argument gives
     * "parameter 3 can not be null".
     */
    private static void checkNotNull(Object[] args) throws OlapPluginEvaluationException {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new OlapPluginEvaluationException(
                        OlapPluginEvaluationException.Kind.VALUE_INVALID,
                        "parameter " + (i + 1) + " can not be null"
                );
            }
        }
    }

    public static final OlapIcCubeFunctions CONTAINS = new OlapIcCubeFunctions(2, String.class, String.class) {
        protected Object doEval(GFContext context, Object[] args) {
            final String s0 = (String) args[0];
            final String s1 = (String) args[1];

            // Null on either side yields false rather than an error; otherwise this is a plain
            // substring test, so an empty second string is contained in any first string.
            return s0 != null && s1 != null && s0.contains(s1);
        }
    };
    /**
     * A null argument never reaches evaluate; the base returns isNull(), which is false.
     */
    public static final OlapPluginUserJavaFunction ISNAN = new SingleArgDoubleFunction() {
        protected Boolean evaluate(double arg) {
            return Double.isNaN(arg);
        }
    };
    public static final OlapPluginUserJavaFunction ISINFINITY = new SingleArgDoubleFunction() {
        protected Boolean evaluate(double arg) {
            return Double.isInfinite(arg);
        }
    };

    public static final OlapPluginUserJavaFunction MAXV = new DoubleArgDoubleFunction() {
        protected Double evaluate(@Nullable Double arg0, @Nullable Double arg1) {
            // A null side is ignored, so MAXV(null, 3) gives 3, and two nulls give null.
            if (arg0 == null) {
                return arg1;
            }

            if (arg1 == null) {
                return arg0;
            }

            return Math.max(arg0, arg1);
        }
    };
    /**
     * Same null handling as MAXV, keeping the smaller value: MINV(2, null) gives 2.
     */
    public static final OlapPluginUserJavaFunction MINV = new DoubleArgDoubleFunction() {
        protected Double evaluate(@Nullable Double arg0, @Nullable Double arg1) {
            if (arg0 == null) {
                return arg1;
            }

            if (arg1 == null) {
                return arg0;
            }

            return Math.min(arg0, arg1);
        }
    };

    /**
     * Takes no arguments and returns the date held by the evaluation context for the current
     * request.
     */
    public static final OlapPluginUserJavaFunction TODAY = new OlapPluginUserJavaFunction(0, 0) {
        protected Object doEval(GFContext context, Object[] args) {
            return context.getTodayForRequest();
        }
    };

    /**
     * Declared with bounds 2 and 6 and six Integer parameter types, for year, month, day, hours,
     * minutes and seconds.
     */
    public static final OlapPluginUserJavaFunction DATETIME = new OlapIcCubeFunctions(2, 6, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class) {
        @Override
        public @Nullable OlapInstr asInstr(OlapCompilationContext context, OlapInstrLocationRange location, OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args) {
            try {
                // Six integer literals fold into a date-time literal; through asNumeric, a null
                // minutes or seconds instruction counts as zero.
                if (args.length == 6) {
                    final OlapInstr year = args[0];
                    final OlapInstr month = args[1];
                    final OlapInstr day = args[2];
                    final OlapInstr hours = args[3];
                    final OlapInstr minutes = args[4];
                    final OlapInstr seconds = args[5];
                    if (year instanceof OlapLongLiteralInstr &&
                            month instanceof OlapLongLiteralInstr &&
                            day instanceof OlapLongLiteralInstr &&
                            hours instanceof OlapLongLiteralInstr &&
                            ((minutes == null) || minutes instanceof OlapLongLiteralInstr) &&
                            ((seconds == null) || seconds instanceof OlapLongLiteralInstr)) {
                        return new OlapLocalDateTimeLiteralInstr(location, new LocalDateTime(
                                asYear(year),
                                asNumeric(month),
                                asNumeric(day),
                                asNumeric(hours),
                                asNumeric(minutes),
                                asNumeric(seconds)
                        ));
                    }
                }

                // Five literals fold the same way, using the Joda-Time constructor that takes no
                // seconds argument.
                if (args.length == 5) {
                    final OlapInstr year = args[0];
                    final OlapInstr month = args[1];
                    final OlapInstr day = args[2];
                    final OlapInstr hours = args[3];
                    final OlapInstr minutes = args[4];
                    if (year instanceof OlapLongLiteralInstr &&
                            month instanceof OlapLongLiteralInstr &&
                            day instanceof OlapLongLiteralInstr &&
                            hours instanceof OlapLongLiteralInstr &&
                            ((minutes == null) || minutes instanceof OlapLongLiteralInstr)) {
                        return new OlapLocalDateTimeLiteralInstr(location, new LocalDateTime(
                                asYear(year),
                                asNumeric(month),
                                asNumeric(day),
                                asNumeric(hours),
                                asNumeric(minutes)
                        ));
                    }
                }

                // Three literals fold into a date literal. Two or four arguments, or any
                // non-literal argument, are not folded and fall through to the general
                // instruction.
                if (args.length == 3) {
                    final OlapInstr year = args[0];
                    final OlapInstr month = args[1];
                    final OlapInstr day = args[2];
                    if (year instanceof OlapLongLiteralInstr &&
                            month instanceof OlapLongLiteralInstr &&
                            ((day == null) || day instanceof OlapLongLiteralInstr)) {
                        return new OlapLocalDateLiteralInstr(location, new LocalDate(
                                asYear(year),
                                asNumeric(month),
                                asNumeric(day)
                        ));
                    }
                }
            } catch (RuntimeException ignored) {
                // Invalid literal values, such as a month of 13 that Joda-Time rejects, are
                // logged, and the call falls back to runtime evaluation.
                OlapLoggers.MDX_EVALUATION.warn("[mdx] could not optimize DateTime()", ignored);
            }

            // Reached whenever folding does not apply or throws.
            return super.asInstr(context, location, mdxNotation, args);
        }

        private int asYear(OlapInstr<?> value) {
            final int year = ((OlapLongLiteralInstr) value).getValue().intValue();
            // Small years are shifted into the 2000s: 23 becomes 2023 and 100 becomes 2100, while
            // 101 stays 101; doEval applies the same rule.
            return year + (year > 100 ? 0 : 2000);
        }

        // A missing instruction counts as 0; otherwise the literal's long value is narrowed to
        // int.
        private int asNumeric(@Nullable OlapInstr<?> value) {
            if (value == null) {
                return 0;
            }

            return ((OlapLongLiteralInstr) value).getValue().intValue();
        }

        protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException {
            // Every given argument is checked before unboxing, so a null raises VALUE_INVALID
            // instead of a NullPointerException.
            checkNotNull(args);
            int year = (Integer) args[0];
            final int month = (Integer) args[1];
            // With only two arguments, day defaults to 1, the first day of the month.
            final int day = args.length > 2 ? (Integer) args[2] : 1;

            // Same year shift as asYear, e.g. 5 becomes 2005.
            year += year > 100 ? 0 : 2000;

            // Up to three arguments give a LocalDate. Four or more give a LocalDateTime with
            // absent minutes and seconds set to 0, so hours 14 alone give 14:00:00 on that day.
            if (args.length <= 3) {
                return new LocalDate(year, month, day);
            }

            final int hours = (Integer) args[3];
            final int minutes = args.length > 4 ? (Integer) args[4] : 0;
            final int seconds = args.length > 5 ? (Integer) args[5] : 0;

            return new LocalDateTime(year, month, day, hours, minutes, seconds);
        }
    };
    public static final OlapPluginUserJavaFunction ToHexColor = new OlapPluginUserJavaFunction(1, int.class) {
        protected Object doEval(GFContext context, Object[] args) {
            // The single int argument is unboxed and formatted by CdMdxColorUtils.hexValue.
            int decimal = (int) args[0];
            return CdMdxColorUtils.hexValue(decimal);
        }
    };

    /**
     * Unpacks one Double; null short-circuits to isNull(), so evaluate receives only real double
     * values.
     */
    private abstract static class SingleArgDoubleFunction extends OlapIcCubeFunctions {
        protected SingleArgDoubleFunction() {
            super(1, Double.class);
        }

        protected Object doEval(GFContext context, Object[] args) {
            final Double arg = (Double) args[0];
            if (arg == null) {
                return isNull();
            }

            return evaluate(arg);
        }

        protected abstract Object evaluate(double arg);

        /**
         * Value returned for a null argument; false for both ISNAN and ISINFINITY.
         */
        public boolean isNull() {
            return false;
        }
    }

    /**
     * Unpacks two Doubles and passes them on even when null, leaving null handling to each
     * evaluate.
     */
    private abstract static class DoubleArgDoubleFunction extends OlapIcCubeFunctions {
        protected DoubleArgDoubleFunction() {
            super(2, Double.class);
        }

        protected Object doEval(GFContext context, Object[] args) {
            final Double arg0 = (Double) args[0];
            final Double arg1 = (Double) args[1];

            return evaluate(arg0, arg1);
        }

        protected abstract Object evaluate(@Nullable Double arg0, @Nullable Double arg1);

        public boolean isNull() {
            return false;
        }
    }
}
