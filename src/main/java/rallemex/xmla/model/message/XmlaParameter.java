package rallemex.xmla.model.message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the Parameters of an XMLA Execute request. The statement refers to it as @Name; the
 * reference is replaced by the value before the statement is run.
 */
public class XmlaParameter {

    private final String name;

    private final String value;

    /**
     * The xsi:type of the value (e.g. xsd:string); null when not given.
     */
    @Nullable
    private final String type;

    public XmlaParameter(final String name, final String value, @Nullable final String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public XmlaParameter(final XmlaParameter that) {
        this(that.name, that.value, that.type);
    }

    /**
     * Replaces every @Name of the statement (and not the start of a longer name such as @NameX) by
     * the value: a string typed value becomes a double quoted string literal ("" inside), any other
     * value is put in as is.
     */
    public String replace(final String statement) {
        // Each " of the value is doubled so the literal stays closed: a value of ab"c becomes
        // "ab""c".
        final String literal = isString() ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
        // Pattern.quote lets a name hold regex characters such as . or $ and still match as plain
        // text. The lookahead rejects @Name when an identifier character follows it.
        // quoteReplacement stops a $ or \ in the value from being read as a group reference.
        return Pattern.compile("@" + Pattern.quote(name) + "(?!\\p{javaJavaIdentifierPart})")
                .matcher(statement)
                .replaceAll(Matcher.quoteReplacement(literal));
    }

    private boolean isString() {
        // Any prefix is accepted, so both xsd:string and xs:string count. A missing type is never
        // treated as a string.
        return type != null && type.endsWith(":string");
    }
}
