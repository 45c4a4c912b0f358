package rallemex.iccube.pub.view;

import java.util.List;

/**
 * A table (or view) as seen by a Java view: its name and its columns.
 */
public interface IOlapDataTableDef {

    String getName();

    /**
     * The wildcard lets implementations return lists of their own column type.
     */
    List<? extends IOlapColumnDef> getColumns();
}
