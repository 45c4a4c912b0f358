/*
 * Describes a monitored, schema-writing LOAD statement that targets a cube inside a schema and
 * optionally one named measure group, with wait and cancel values passed to the superclass. It
 * flags itself as part of the schema life cycle, a schema load and a measure-group load, and
 * reports no schema factory file. It cannot be duplicated for load testing, because
 * duplicateForLoadTesting throws a RuntimeException.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaLoadMeasureGroupStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    public static final String NAME = "LOAD_MEASURE_GROUP";

    private final String cubeName;
    @Nullable
    private final String measureGroupName;

    public XmlaLoadMeasureGroupStatementCommandQuery(
        String uuid, String sessionId, String statement,
        String schema, String cubeName, @Nullable String measureGroupName,
        int waitS, int cancelS, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, schema, waitS, cancelS, properties);
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    public String getCubeName() {
        return cubeName;
    }

    @Nullable
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        // Throws on every call, so code that duplicates queries for load testing has to leave this
        // query kind out.
        throw new RuntimeException("internal error: not supported yet");
    }

    @Override
    public boolean isSchemaLifeCycle() {
        return true;
    }

    @Override
    public boolean isLoadSchema() {
        return true;
    }

    @Override
    public boolean isLoadMeasureGroup() {
        return true;
    }

    @Nullable
    @Override
    public String getSchemaFactoryFileName() {
        // Always null; this statement carries no factory file name.
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return true;
    }

    @Override
    public XmlaQueryKind getKind() {
        return XmlaQueryKind.LOAD;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA " + NAME;
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    @Override
    public String toString() {
        // Example: schema Sales, cube Orders and measure group Lines give LOAD_MEASURE_GROUP Sales
        // Orders Lines; with a null measure group the last part is dropped.
        String info = NAME + " " + schema + " " + cubeName;

        if (measureGroupName != null) {
            return info + " " + measureGroupName;
        }

        return info;
    }
}
