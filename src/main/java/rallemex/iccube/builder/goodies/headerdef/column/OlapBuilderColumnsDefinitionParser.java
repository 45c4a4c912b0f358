package rallemex.iccube.builder.goodies.headerdef.column;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBuilderColumnsDefinitionParser implements IOlapBuilderDefinitionParser<String, List<IOlapBuilderDataColumnDef>> {

    /**
     * From an array of String, creates a list of OlapBuilderDataColumn.
     *
     * @param columns       an array of String
     * @param addRowNumColumn if true, adds an "ic3-RowNum" column to the list.
     * @return the list of columns def
     */
    public static List<IOlapBuilderDataColumnDef> parse(String[] columns, boolean addRowNumColumn) {
        return parse(columns, addRowNumColumn, false, false, false);
    }

    /**
     * From an array of String, creates a list of IOlapBuilderDataColumnDef.
     *
     * @param columns        an array of String
     * @param addRowNumColumn if true, adds an "ic3-RowNum" column to the list.
     * @param addFilename    if true, adds a "ic3-FileName" column to the list.
     * @param removeQuotes   if true, removes the quotes from the column names
     * @param partitionColumn if true, adds an "ic3-Partition" column to the list.
     * @return the list of columns def
     */
    public static List<IOlapBuilderDataColumnDef> parse(String[] columns, boolean addRowNumColumn, boolean addFilename, boolean removeQuotes, boolean partitionColumn) {
        // Generated columns come first, in the order row number, file name, partition, so header
        // columns follow them in the list.
        final List<IOlapBuilderDataColumnDef> columnDefinitions = new ArrayList<>();
        if (addRowNumColumn) {
            columnDefinitions.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "rownum", "ic3-RowNum"));
        }
        if (addFilename) {
            columnDefinitions.add(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "string", "ic3-FileName"));
        }
        if (partitionColumn) {
            columnDefinitions.add(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "string", "ic3-Partition"));
        }
        for (String column : columns) {
            String colName = column;
            if (removeQuotes) {
                // Quotes are removed before the type check so a quoted typed header is still
                // recognised.
                colName = CdStringUtils.removeQuotes(colName);
            }
            IOlapBuilderDataColumnDef columnDefinition;
            // Only a name containing ">" goes through the type parser; anything else becomes a
            // trimmed string column.
            if (!colName.contains(">")) {
                columnDefinition = OlapBuilderDataColumn.createStringColumn(colName.trim());
            } else {
                columnDefinition = OlapBuilderColumnDefinitionParser.getInstance().parse(colName);
            }
            columnDefinitions.add(columnDefinition);
        }

        return columnDefinitions;
    }

}
