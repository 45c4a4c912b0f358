/*
 * Runs a simple Java view over each incoming row. onProcessingInit must run first: it obtains the
 * compiled user accessor from the view and creates a cache map that lasts for the whole run and is
 * passed to every getValue call. onNewRow then wraps each underlying row in a passthrough row and
 * evaluates user code lazily for each requested column. It memoizes results per row and hands the
 * wrapped row to fireTableNewRow, returning that call's result.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderSimpleJavaDataViewLogic
    extends OlapBuilderBaseLanguageDataViewLogic<OlapBuilderSimpleJavaDataView>
{
    private OlapBuilderSimpleJavaAccessor javaInstance;
    private ConcurrentHashMap cache;

    public OlapBuilderSimpleJavaDataViewLogic(OlapBuilderSimpleJavaDataView view)
    {
        super(view);
    }

    @Override
    protected void assertAvailable(OlapBuilderContext context)
    {
        // Processing is refused unless the context reports Java views as activated.
        context.assertJavaViewActivated();
    }

    @Override
    protected void onProcessingInit(OlapBuilderContext context)
    {
        super.onProcessingInit(context);

        try
        {
            // Any failure while compiling or creating the instance is rethrown as JAVA_VIEW_ERROR
            // carrying the view name, so processing stops before any row reaches an unset
            // javaInstance.
            this.javaInstance=view.getOrCreateInstance(
                new OlapBuilderJavaViewCompilationContext(
                    context.getJavaViewCompilationMode(),
                    OlapBuilderJavaViewUsage.OTHERS)
            );
        }
        catch (Exception ex)
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.JAVA_VIEW_ERROR,view.getName(),ex);
        }

        // A fresh map is created for each run, so values that user code stores in it persist
        // across rows within one run but not across runs.
        this.cache=new ConcurrentHashMap<>();
    }

    @Override
    public boolean onNewRow(
        OlapBuilderContext context,
        IOlapBuilderTabularDataDef originalTable,
        IOlapBuilderTabularDataDef tabularData,List<IOlapBuilderDataColumnDef> columns,
        @Nullable IOlapBuilderTablePartitionKey partition,int rowNb,IOlapBuilderTableRow data)
    {
        // This row does no caching of its own, so each call runs the user getValue again.
        IOlapBuilderTableRow simpleRow=new IOlapBuilderTableRow(){
            final OlapBuilderPassthroughRow row=new OlapBuilderPassthroughRow(
                tabularData,
                mapViewToUnderlying,
                mapUnderlyingRows,data,rowNb
            );

            @Override
            @Nullable
            public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef viewColDef)
            {
                try
                {
                    return javaInstance.getValue(row,viewColDef,cache);
                }
                catch (OlapBuilderErrorException ex)
                {
                    throw ex;
                }
                catch (Exception ex)
                {
                    // Other exceptions are logged and wrapped with the view name, the row number
                    // and the exception's simple class name. For example, a NullPointerException
                    // on row 12 reports 12 and NullPointerException.
                    OlapLoggers.BUILDER.error("Simple JAVA view row error",ex);

                    throw new OlapBuilderErrorException(
                        OlapBuilderErrorCode.JAVA_VIEW_ERROR_EVALUATING_ROW,
                        view.getName(),
                        rowNb,
                        ex.getClass().getSimpleName(),
                        ex
                    );
                }
            }
        };

        return view.fireTableNewRow(context,originalTable,partition,rowNb,
            new IOlapBuilderTableRow(){
                // Per-row memo, so a column's user code runs once per row even if it is requested
                // repeatedly. ConcurrentHashMap.computeIfAbsent stores nothing when the result is
                // null or when the computation throws, so such columns are evaluated again on each
                // request.
                final ConcurrentHashMap<IOlapBuilderDataColumnDef,Comparable> cachedSimpleRow=new ConcurrentHashMap<>();

                @Override
                @Nullable
                public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef)
                {
                    return cachedSimpleRow.computeIfAbsent(
                        columnDef,
                        simpleRow::getJavaNativeDataValue
                    );
                }
            }
        );
    }

    /**
     * Nothing is released here; javaInstance and cache stay until the next onProcessingInit
     * replaces them.
     */
    @Override
    protected void onMainTableProcessingCompleted(OlapBuilderContext context,IOlapBuilderTabularDataDef tabularData)
    {

    }
}
