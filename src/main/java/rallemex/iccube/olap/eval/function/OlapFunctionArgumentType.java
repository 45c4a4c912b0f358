/*
 * Describes a declared argument type by its lexeme. create maps a missing type to ANY and "value"
 * in any letter case to VALUE, and wraps any other text in a new instance. isValuable is true for
 * VALUE or for a lexeme found in the static VALUABLES set, which is filled at class load with
 * primitive, boxed and other scalar type names and can grow later through registerValuable. That
 * set is shared by every instance, so a registration changes the answer for all types with that
 * lexeme.
 */
package rallemex.iccube.olap.eval.function;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapFunctionArgumentType {

    public static final OlapFunctionArgumentType ANY    = new OlapFunctionArgumentType("<any>");
    public static final OlapFunctionArgumentType SUBCUBE = new OlapFunctionArgumentType("<subcube>");
    public static final OlapFunctionArgumentType VALUE  = new OlapFunctionArgumentType("<value>");

    private static final Set<String> VALUABLES = new HashSet<>();

    static {
        registerValuable("double", "Double");
        registerValuable("float", "Float");
        registerValuable("long", "Long");
        registerValuable("int", "Integer");
        registerValuable("short", "Short");
        registerValuable("byte", "Byte");
        registerValuable("boolean", "Boolean");
        registerValuable("String");
        registerValuable("LocalDate", "LocalDateTime");
        registerValuable("IOlapScalar");
        registerValuable("IOlapNumeric");
        registerValuable("IOlapDoubleVector");
        registerValuable("IOlapComparableList");
        registerValuable("ITidyTable");
    }

    private final String lexeme;

    private OlapFunctionArgumentType(String lexeme) {
        this.lexeme = lexeme;
    }

    public boolean isValuable() {
        // VALUE is matched by identity and other instances only by lexeme, so ANY and SUBCUBE are
        // not valuable unless their lexemes get registered.
        return this == VALUE || VALUABLES.contains(lexeme);
    }

    public static void registerValuable(String... lexemes) {
        // A null array and null entries are ignored.
        if (lexemes == null) return;
        for (String lexeme : lexemes) {
            if (lexeme != null) {
                VALUABLES.add(lexeme);
            }
        }
    }

    public static OlapFunctionArgumentType create(String functionName, String argName, @Nullable String argType) {
        if (argType == null) return ANY;
        if ("value".equalsIgnoreCase(argType)) return VALUE;
        // Only ANY and VALUE are shared instances; other results are new objects, and with no
        // equals override here two of them with the same lexeme are not equal.
        return new OlapFunctionArgumentType(argType);
    }

    @Override
    public String toString() {
        return lexeme;
    }
}
