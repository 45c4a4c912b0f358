/*
 * Splits one line-data table into a facts view and dimension views. It parses each selected column
 * name as an MDX identifier and groups the columns by its first part. The group whose first part
 * is "measures", in any case, becomes the facts view. Every other group becomes a dimension view
 * whose column names drop the first part. Each view maps its new columns back to the original
 * table's columns. When a facts view exists, the last column of every dimension view is also added
 * to it. All the work happens in the constructor, and the getters return the results.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.common.collection.CdCollections;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.iccube.builder.goodies.headerdef.parser.OlapBuilderColumnDefInfoParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.columnfilter.OlapBuilderColumnFilterDataView;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OlapBuilderOneTable2Multiple<T extends OlapBuilderAbstractConnection> {
    private final OlapBuilderLineDataTable<T> original;
    private final OlapBuilderColumnFilterDataView facts;
    private final List<IOlapBuilderTabularDataDef> dimensions = new ArrayList<>();

    public OlapBuilderOneTable2Multiple(OlapBuilderLineDataTable<T> origTable)
            throws CdMdxScannerException, MdxParserException {
        original = origTable;
        // The order in which identifiers are first seen sets the order of the dimension views.
        List<String> dimensionNames = new ArrayList<>();
        Map<String, List<MdxIdentifierExpression>> mapExpr = new HashMap<>();
        Map<String, List<IOlapBuilderDataColumnDef>> mapOrigCols = new HashMap<>();
        List<IOlapBuilderDataColumnDef> columns = origTable.getSelectedColumns();
        for (IOlapBuilderDataColumnDef columnDef : columns) {
            MdxExpression expr = OlapBuilderColumnDefInfoParser.parseMdxExpression(columnDef.getName());
            // A column whose name does not parse to an identifier expression is left out of every
            // view.
            if (expr instanceof MdxIdentifierExpression) {
                MdxIdentifierExpression idenExpr = (MdxIdentifierExpression) expr;
                String identifier = idenExpr.getFirstToken().getIdentifier();
                // Both maps are filled together under the same identifier, which the loop below
                // relies on to pair expressions and columns by index.
                CdCollections.add(mapExpr, identifier, idenExpr);
                CdCollections.add(mapOrigCols, identifier, columnDef);
                // For example, columns named [Time].[Year] and [Time].[Month] add the single group
                // name "Time".
                if (!dimensionNames.contains(identifier)) {
                    dimensionNames.add(identifier);
                }
            }
        }
        OlapBuilderColumnFilterDataView facts = null;
        for (String dimensionName : dimensionNames) {
            List<IOlapBuilderDataColumnDef> tableCols = new ArrayList<>();
            List<IOlapBuilderDataColumnDef> originalCols = mapOrigCols.get(dimensionName);
            List<MdxIdentifierExpression> exprs = mapExpr.get(dimensionName);
            // This flag marks the measures group, which becomes the facts view.
            boolean isMeasures = dimensionName.equalsIgnoreCase("measures");
            Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> map = new HashMap<>();
            // Index i selects the expression and the original column that were added together in
            // the first loop.
            for (int i = 0; i < exprs.size(); i++) {
                MdxIdentifierExpression exp = exprs.get(i);
                IOlapBuilderDataColumnDef col = originalCols.get(i);
                String strippedName;
                // Measures columns keep their whole identifier. Every other column keeps only the
                // parts after its first one, via stripFirstToken.
                if (isMeasures && exp.getFirstToken().getIdentifier().equalsIgnoreCase("measures")) {
                    strippedName = exp.asMdx();
                } else {
                    strippedName = stripFirstToken(exp);
                }
                // For example, name "[Time].[Year] x" with the identifier ending at offset 13
                // gives " x". A name that ends where the identifier ends gives "".
                String annotations = getAnnotation(col.getName(), exp);

                IOlapBuilderDataColumnDef tableCol =
                        new OlapBuilderDataColumn(col.getType(), col.getTableType(), strippedName + annotations);
                tableCols.add(tableCol);
                // The new column is the key, so the view can resolve it back to the original table
                // column.
                map.put(tableCol, col);
            }
            OlapBuilderColumnFilterDataView view =
                    new OlapBuilderColumnFilterDataView(dimensionName, tableCols, origTable, map);
            if (isMeasures) {
                facts = view;
            } else {
                dimensions.add(view);
            }
        }
        // Without a measures group, getFacts() returns null, but the dimension views are still
        // built.
        if (facts != null) {
            for (IOlapBuilderTabularDataDef dimension : dimensions) {
                OlapBuilderColumnFilterDataView dim = (OlapBuilderColumnFilterDataView) dimension;
                // Each group holds at least one column, so the last index is never negative. The
                // cast holds because only these views are added to dimensions.
                IOlapBuilderDataColumnDef dimCol =
                        dimension.getSelectedColumns().get(dimension.getSelectedColumns().size() - 1);
                IOlapBuilderDataColumnDef ordimCol = dim.getOriginalColumn(dimCol);
                facts.addColumn(dimCol, ordimCol);
            }
        }
        this.facts = facts;
    }

    private String getAnnotation(String name, MdxIdentifierExpression exp) {

        // The end offset of the last token marks where the identifier ends within the column name.
        // The rest of the name is returned as is.
        int pos = exp.getLastToken().getEndOffset();
        if (name.length() == pos) {
            return "";
        }
        return name.substring(pos, name.length());
    }

    private String stripFirstToken(MdxIdentifierExpression exp) {
        // Takes the parts from index 1 up to the part count, dropping the group name before
        // converting back to MDX.
        String stripped = exp.subIdentifier(1, exp.getPartCount()).asMdx();
        return stripped;
    }

    /**
     * Null when the source table had no columns whose identifier starts with "measures".
     */
    public OlapBuilderColumnFilterDataView getFacts() {
        return facts;
    }

    public List<IOlapBuilderTabularDataDef> getDimensions() {
        return dimensions;
    }
}
