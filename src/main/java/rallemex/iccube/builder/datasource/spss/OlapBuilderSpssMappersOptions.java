/*
 * Holds fixed settings for the SPSS mappers: the separator that groups variables by name prefix,
 * the separator for shortening labels, and three flags that are not read by the mappers shown.
 */
package rallemex.iccube.builder.datasource.spss;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderSpssMappersOptions {
    /**
     * When null or blank, builder groups nothing and treats every variable on its own.
     */
    public final @Nullable String variableSeparator;
    public final @Nullable String questionGroupLabelSeparator;
    public final boolean useVariableAsDimensionName;
    public final boolean createStats;
    public final boolean clearSchemaOnNew;

    public OlapBuilderSpssMappersOptions(@Nullable String variableSeparator, String questionGroupLabelSeparator, boolean useVariableAsDimensionName, boolean createStats, boolean clearSchemaOnNew) {
        this.variableSeparator = variableSeparator;
        this.questionGroupLabelSeparator = questionGroupLabelSeparator;
        this.useVariableAsDimensionName = useVariableAsDimensionName;
        this.createStats = createStats;
        this.clearSchemaOnNew = clearSchemaOnNew;
    }
}
