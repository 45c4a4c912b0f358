package rallemex.iccube.olap.entity.properties.member;

import org.jetbrains.annotations.Nullable;

/**
 * Gatekeeper over the static registry; an empty manager reports no intrinsic properties at all.
 */
public class OlapIntrinsicMemberPropertyManager {
    private final boolean isEmpty;

    public OlapIntrinsicMemberPropertyManager() {
        this(false);
    }

    /**
     * With isEmpty true, every lookup returns null and nothing is parseable.
     */
    public OlapIntrinsicMemberPropertyManager(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    /**
     * Доступность Property
     * @param name String
     * @return boolean
     */
    public boolean isIntrinsicProperty(String name) {
        // May create and register a KEYn property as a side effect of the lookup.
        return getIntrinsicProperty(name) != null;
    }

    /**
     * Возвращает Property по имени
     * @param name String
     * @return OlapIntrinsicMemberProperty
     */
    @Nullable
    public OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
        if (isEmpty) {
            return null;
        }
        return OlapIntrinsicMemberProperties.getIntrinsicProperty(name);
    }

    /**
     * Возвращает true, если Property является доступным для парсинга
     * @param name String
     * @return boolean
     */
    public boolean isParseable(String name) {
        // The empty flag is checked first, so the registry is not consulted then.
        return !isEmpty && OlapIntrinsicMemberProperties.isParseable(name);
    }
}
