package rallemex.iccube.builder.model.impl.reportquery;

/**
 * Type of a data source as shown to reports: its id and its caption.
 */
public class OlapReportDataSourceMeta {
    /**
     * The id tells the types apart; the caption is only for display.
     */
    private final String type;
    private final String typeCaption;

    public OlapReportDataSourceMeta(String type, String typeCaption) {
        this.type = type;
        this.typeCaption = typeCaption;
    }

    public String getType() {
        return type;
    }

    public String getTypeCaption() {
        return typeCaption;
    }
}
