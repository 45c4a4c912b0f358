package rallemex.iccube.olap.entity.result.tidy.debug;

/**
 * Name and caption of a tidy table column.
 */
public class OlapResMdxTidyMaterializedTableNameCaption {
    /**
     * Both fields are public and final, set once at construction.
     */
    public final String name;
    public final String caption;

    public OlapResMdxTidyMaterializedTableNameCaption(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }
}
