/*
 * Defines the translation surface callers use: subclasses supply the locale and the core
 * translate(tag, arguments), and every other method here builds a tag from its inputs and passes
 * it to that one method. Enum labels use the SimpleClassName.CONSTANT tag, descriptions add
 * .description to it, ordering reads a tag ending in .order, and use-case captions are prefixed
 * with useCase.caption. The missings set starts empty and is left to subclasses, since no method
 * in this class reads or writes it.
 */
package rallemex.common.babylon;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class CdBabylonService {
    protected static final String DESCRIPTION = ".description";
    private static final String ORDER = ".order";

    protected final Set<String> missings = new HashSet<>();

    public abstract Locale getLocale();

    public abstract String translate(String tag, Serializable ... arguments);

    public String translateYesNo(final boolean bool) {
        return bool ? translate("yes") : translate("no");
    }

    public String translatePropertyLabel(final String propertyName) {
        return translate(propertyName);
    }

    public String translateEnum(final Class<?> enumType, final String name) {
        final String tag = enumType.getSimpleName() + "." + name;
        final String label = translate(tag);
        return label;
    }

    public String translate(final Enum<?> en) {
        final String tag = en.getDeclaringClass().getSimpleName() + "." + en.name();
        final String label = translate(tag);
        return label;
    }

    @Nullable
    public String translateEnumDescription(final Class<?> enumType, final String name) {
        final String tag = enumType.getSimpleName() + "." + name + CdBabylonService.DESCRIPTION;
        final String label = translate(tag);
        // A label is kept only when translate hands back an object other than the tag instance
        // itself; otherwise the method returns null.
        if(label != tag) {
            return label;
        }
        return null;
    }

    public Integer getOrder(final String baseTag) {
        final String tag = baseTag + ORDER;
        final String orderValue = translate(tag);
        // Example: "row.order" translating to "3" gives 3, while non-numeric text falls into the
        // catch and yields null.
        if(orderValue != null) {
            try {
                return Integer.valueOf(orderValue);
            }
            catch(final NumberFormatException e) {
                ;
            }
        }
        return null;
    }

    public String translateUseCaseCaption(final String tag, final Serializable ... arguments) {
        return translate("useCase.caption." + tag, arguments);
    }

    @Nullable
    public String translateUseCaseCaptionHelpTooltip(final String id) {
        final String tag = "useCase.caption." + id + ".helpTooltip";
        final String label = translate(tag);
        if(label != tag) {
            return label;
        }
        return null;
    }
}
