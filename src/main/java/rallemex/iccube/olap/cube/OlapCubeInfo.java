/*
 * Holds a cube's name and caption together, and the constructor takes the caption before the name.
 */
package rallemex.iccube.olap.cube;

public class OlapCubeInfo {
    private final String name;
    private final String caption;

    public OlapCubeInfo(String caption, String name) {
        this.caption = caption;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }
}
