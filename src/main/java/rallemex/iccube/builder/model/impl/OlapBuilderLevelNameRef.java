/*
 * Holds one level name, set only through the constructor and read back with getName; there is no
 * setter.
 */
package rallemex.iccube.builder.model.impl;

public class OlapBuilderLevelNameRef {
    private String      name;

    /**
     * default constructor
     */
    public OlapBuilderLevelNameRef() {
    }

    /**
     * @param name
     */
    public OlapBuilderLevelNameRef(final String name) {
        this.name = name;
    }

    @SuppressWarnings("javadoc")
    public String getName() {
        return name;
    }
    
}
