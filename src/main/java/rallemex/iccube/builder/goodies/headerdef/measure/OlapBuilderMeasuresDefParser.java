/*
 * Builds the measure list from data columns by passing each one to the single-column measure
 * parser, in input order. A column rejected with NOT_MEASURE_COLUMN is skipped; any other parse
 * error stops the whole call.
 */
package rallemex.iccube.builder.goodies.headerdef.measure;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderMeasuresDefParser implements IOlapBuilderDefinitionParser<List<IOlapBuilderDataColumnDef>, List<IOlapBuilderMeasureDef>>
{
    /**
     * Singleton instance.
     */
    public static final OlapBuilderMeasuresDefParser INSTANCE = new OlapBuilderMeasuresDefParser();

    private OlapBuilderMeasuresDefParser()
    {
    }

    @Override
    public List<IOlapBuilderMeasureDef> parse(List<IOlapBuilderDataColumnDef> columns)
    {
        final List<IOlapBuilderMeasureDef> measures = new ArrayList<>();

        for (IOlapBuilderDataColumnDef columnDef : columns)
        {
            // Parse measure columns; non-measure columns are skipped
            try
            {
                IOlapBuilderMeasureDef measure = OlapBuilderMeasureDefParser.INSTANCE.parse(columnDef);
                measures.add(measure);
            }
            catch (OlapBuilderErrorException e)
            {
                // Only the non-measure rejection is swallowed. For example, a Measures column with
                // three tokens fails with HEADER_DATA_MEAS_COLUMN_INVALID_TOKENS and is rethrown.
                if (!OlapBuilderErrorCode.NOT_MEASURE_COLUMN.equals(e.getErrorCode()))
                {
                    throw e;
                }
            }
        }

        // Empty when the input is empty or no column is a measure column.
        return measures;
    }
}
