/*
 * Builds a multi-level dimension from a tabular data source. Its selected columns are parsed into
 * hierarchies plus header-level dimension flags, and those flags pick a default-time,
 * non-default-time or plain dimension whose id joins the cube and dimension names. One entry point
 * relies only on the header flags; the other also takes an XML dimension description, whose name
 * is used and whose flags are combined with the header ones.
 */
package rallemex.iccube.builder.goodies.headerdef.dimension;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.OlapBuilderHierarchyInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;

import java.util.List;

public abstract class OlapBuilderHeaderDefinitionDimensionFactory {

    /**
     * Creates a multi-level dimension with hierarchies based on a tabular data and a dimension name.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> create(IOlapBuilderTabularDataDef tabularData, String dimensionName, String cubeName) {
        // Uses the shared parser, which has no dimension description, so no member ordering is
        // applied to the levels.
        CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo> parsedInfo = OlapBuilderHierarchiesParser.INSTANCE.parse(tabularData.getSelectedColumns());
        List<IOlapBuilderHierarchyDef> hierarchies = parsedInfo.fst;
        OlapBuilderHierarchyInfo dimensionInfo = parsedInfo.snd;
        return createDimensionImpl(tabularData, dimensionName, hierarchies, cubeName, dimensionInfo.isDefaultTime(), dimensionInfo.isTime());
    }

    /**
     * Creates a multi-level dimension with hierarchies based on a tabular data and dimension information.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> create(IOlapBuilderTabularDataDef tabularData, OlapBuilderXmlDefinitionDimensionInfo dimensionInfo, String cubeName) {
        OlapBuilderHierarchiesParser hierarchiesParser = new OlapBuilderHierarchiesParser(dimensionInfo);
        CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo> parsedInfo = hierarchiesParser.parse(tabularData.getSelectedColumns());
        // Either source can switch a flag on, and neither can switch off a flag set by the other.
        boolean isDefaultTime = dimensionInfo.isDefaultTimeDimension() || parsedInfo.snd.isDefaultTime();
        boolean isTime = dimensionInfo.isTimeDimension() || parsedInfo.snd.isTime();
        return createDimensionImpl(tabularData, dimensionInfo.getName(), parsedInfo.fst, cubeName, isDefaultTime, isTime);
    }

    private static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createDimensionImpl(IOlapBuilderTabularDataDef tabularData, String dimensionName, List<IOlapBuilderHierarchyDef> hierarchies, String cubeName, boolean isDefaultTime, boolean isTime) {
        // For example, cube "Sales" and dimension "Date" give the id "Sales.Date".
        String dimensionId = cubeName + "." + dimensionName;
        // Default time is checked first, so a dimension flagged both default time and time becomes
        // a default time dimension.
        if (isDefaultTime) {
            return OlapBuilderBaseDimension.createMultiLevelTimeDimension(tabularData, dimensionName, dimensionId, hierarchies);
        } else if (isTime) {
            return OlapBuilderBaseDimension.createMultiLevelNonDefaultTimeDimension(tabularData, dimensionName, dimensionId, hierarchies);
        } else {
            return OlapBuilderBaseDimension.createMultiLevelDimension(tabularData, dimensionName, dimensionId, hierarchies);
        }
    }

}
