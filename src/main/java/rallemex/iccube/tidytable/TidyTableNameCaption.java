package rallemex.iccube.tidytable;

/**
 * The name of a tidy-table column together with its caption (the text shown for it).
 */
public class TidyTableNameCaption {

    /**
     * Package-private and read directly within the package; there are no getters.
     */
    final String name;
    final String caption;

    public TidyTableNameCaption(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }
}
