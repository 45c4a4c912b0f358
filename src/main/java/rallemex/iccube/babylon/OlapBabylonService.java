/*
 * Translates UI and model tags into text for one locale, using tag-building fallbacks for property
 * labels, descriptions, links, property groups and model types. Each helper builds a specific tag,
 * translates it and treats the result as found only when it is not the very same String object as
 * the tag; otherwise it tries a more general tag. The found/not-found test is an identity check
 * (!=), not equals(). Alternate localization classes are kept in one static list shared by every
 * instance and passed along on every translation.
 */
package rallemex.iccube.babylon;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdBabylonUtils;
import rallemex.common.utils.CdClassUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapBabylonService extends CdBabylonService {

    /**
     * Shared instance for callers that do not need a specific locale.
     */
    public static final OlapBabylonService ENGLISH = new OlapBabylonService(Locale.ENGLISH);

    /**
     * Static, so a class registered here affects translations of every instance, including
     * ENGLISH.
     */
    private static List<Class> alternateLocalizations = new ArrayList<>();

    /**
     * Ignores null and classes already registered, so each class appears at most once in the list.
     */
    public static void registerAlternateLocalization(
            @Nullable Class localization
    ) {
        if (localization != null) {
            if (! alternateLocalizations.contains(localization)) {
                alternateLocalizations.add(localization);
            }
        }
    }

    protected final
    Locale locale;

    public
    OlapBabylonService(
            @Nullable Locale locale
    ) {
        // A null locale falls back to English, so locale is never null.
        this.locale = locale == null ? Locale.ENGLISH : locale;
    }

    public
    Locale getLocale() {
        return locale;
    }

    @Override
    public
    String translate(
            String tag,
            Serializable... params
    ) {
        // Hands the inherited missings holder, this locale, the runtime class and the shared
        // alternate classes to the common translator.
        return CdBabylonUtils.translate(missings, locale, getClass(), alternateLocalizations, tag, params);
    }

    public
    String translateApplicationProperty(String name) {
        return translate(name);
    }

    public
    String translatePropertyLabel(
            String prefix,
            String uiPropertyName
    ) {
        // Tries the prefixed tag first, for example prefix "Chart" and name "color" gives
        // "Chart.color", then falls back to "color".
        String tag = prefix + "." + uiPropertyName;
        String label = translate(tag);
        if (label != tag) {
            return label;
        }
        tag = uiPropertyName;
        label = translate(tag);
        // The fallback result is returned as-is, even when no translation exists for it.
        return label;
    }

    @Nullable
    public
    String translatePropertyDescription(
            String prefix,
            String uiPropertyName
    ) {
        // Same two-step lookup as the label, with ".description" appended; returns null instead of
        // the tag when neither is found.
        String tag = prefix + "." + uiPropertyName + ".description";
        String label = translate(tag);
        if (label != tag) {
            return label;
        }
        tag = uiPropertyName + ".description";
        label = translate(tag);
        if (label != tag) {
            return label;
        }
        return null;
    }

    @Nullable
    public
    String translatePropertyHRef(
            String prefix,
            String uiPropertyName
    ) {
        String tag = prefix + "." + uiPropertyName + ".href";
        String label = translate(tag);
        if (label != tag) {
            return label;
        }
        tag = uiPropertyName + ".href";
        label = translate(tag);
        if (label != tag) {
            return label;
        }
        return null;
    }

    @Nullable
    public
    String translatePropertiesGroup(
            String prefix,
            String group
    ) {
        // Tries four tags, from most to least specific: "PropertyGroups.<group>.<prefix>",
        // "PropertyGroups.<group>", "<group>.<prefix>", then "<group>"; null when none translates.
        String tag = "PropertyGroups." + group + "." + prefix;
        String label = translate(tag);
        if (label != tag) {
            return label;
        }
        tag = "PropertyGroups." + group;
        label = translate(tag);
        if (label != tag) {
            return label;
        }

        tag = group + "." + prefix;
        label = translate(tag);
        if (label != tag) {
            return label;
        }
        tag = group;
        label = translate(tag);
        if (label != tag) {
            return label;
        }
        return null;
    }

    public
    String translateUiModelTypeLabel(
            String uiModelType
    ) {
        // Only the simple name of the type string is used as the tag.
        String tag = CdClassUtils.getSimpleName(uiModelType);
        String label = translate(tag);
        return label;
    }

    @Nullable
    public
    String translateUiModelTypeDescription(
            String uiModelType
    ) {
        String tag = CdClassUtils.getSimpleName(uiModelType) + ".description";
        String label = translate(tag);
        if (label != tag) {
            return label;
        }
        return null;
    }
}
