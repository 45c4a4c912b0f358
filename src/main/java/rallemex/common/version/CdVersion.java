package rallemex.common.version;

/**
 * Version of a module, as written in the Implementation-Version of its jar manifest.
 */
public class CdVersion {

    /**
     * The version of classes that do not come from a versioned jar (e.g., run from the IDE or
     * built without a version, as Gradle names them).
     */
    public static final CdVersion MISSING = new CdVersion("unspecified");

    private final String version;

    public CdVersion(String version) {
        this.version = version;
    }

    /**
     * The version of the jar holding the class, or MISSING.
     */
    public static CdVersion get(Class<?> clazz) {
        // getPackage can return null; that case, like a manifest without Implementation-Version,
        // gives MISSING.
        final Package pkg = clazz.getPackage();
        final String version = pkg != null ? pkg.getImplementationVersion() : null;
        return version != null ? new CdVersion(version) : MISSING;
    }

    /**
     * No equals is defined, so compare asString values rather than the objects.
     */
    public String asString() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
