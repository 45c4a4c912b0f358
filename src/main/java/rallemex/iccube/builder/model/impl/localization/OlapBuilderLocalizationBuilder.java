/*
 * Turns the rows of a localization table into entries of a shared OlapSchemaLocalization as a
 * table listener. The first column of each row is the key, and every further column is one locale,
 * named by the column's name, whose cell holds the translated text. The start and completion
 * callbacks bracket row processing with onProcessingStarted and onProcessingDone. Each call on the
 * shared localization object is synchronized on that object, so concurrent calls on it do not
 * interleave.
 */
package rallemex.iccube.builder.model.impl.localization;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderLocalizationBuilder extends OlapBuilderAbstractTableListener {
    private final OlapSchemaLocalization localization;

    public OlapBuilderLocalizationBuilder(OlapSchemaLocalization localization) {
        this.localization = localization;
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingStarted(context, tabularData);
        synchronized (localization) {
            localization.onProcessingStarted();
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingCompleted(context, tabularData);
        synchronized (localization) {
            localization.onProcessingDone();
        }
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
        IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
        @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        // A table with only a key column carries no locale, so the row is refused; a false result
        // makes fireTableNewRow stop and skip the remaining listeners for that row.
        if (columns.size() <= 1) {
            return false;
        }
        IOlapBuilderDataColumnDef keyColumn = columns.get(0);
        Comparable key = data.getJavaNativeDataValue(keyColumn);
        // A null or blank key skips just this row, yet returns true so the other listeners and
        // later rows still run.
        if (key == null) {
            return true;
        }
        String keyAsString = key.toString();
        if (CdStringUtils.isNullOrBlank(keyAsString)) {
            return true;
        }
        // For columns [key, en, fr] and a row ["HELLO", "Hello", ""], this adds ("en", "HELLO",
        // "Hello") and skips fr because its value is blank.
        for (int ii = 1; ii < columns.size(); ii++) {
            IOlapBuilderDataColumnDef localeColumn = columns.get(ii);
            Comparable value = data.getJavaNativeDataValue(localeColumn);
            if (value == null) {
                continue;
            }
            String valueAsString = value.toString();
            if (CdStringUtils.isNullOrBlank(valueAsString)) {
                continue;
            }
            String locale = localeColumn.getName();
            // The lock is taken per entry, not per row, so other threads can interleave between
            // the locales of one row.
            synchronized (localization) {
                localization.addLocalization(locale, keyAsString, valueAsString);
            }
        }
        return true;
    }
}
