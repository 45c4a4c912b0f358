package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cube assembled in code that holds its own dimensions, calc members and data sources, kept in
 * insertion order.
 */
public class OlapBuilderHeaderCube extends OlapBuilderCube implements IOlapBuilderHeaderCubeDef {

    private List<IOlapBuilderDimensionDef>          dimensions  = new ArrayList<>();
    private List<IOlapBuilderCalcMemberDef>         calcMembers = new ArrayList<>();
    private final List<IOlapBuilderDataSource>      datasources = new ArrayList<>();

    /**
     * default constructor
     */
    public OlapBuilderHeaderCube() {
    }
    
    /**
     * Constructor.
     * @param name
     * @param description
     * @param facts
     */
    public OlapBuilderHeaderCube(final String name, final String description, final OlapBuilderFacts facts) {
        super(name, description, facts);
    }

    /**
     * Returns the live list, so changes made by the caller change the cube.
     */
    @Override
    public List<IOlapBuilderDimensionDef> getDimensions() {
        return dimensions;
    }
   
    /**
     * add a {@link IOlapBuilderDimensionDef}
     * @param dimensionDef
     */
    public void addDimension(final IOlapBuilderDimensionDef dimensionDef) {
        dimensions.add(dimensionDef);
    }

    /**
     * add a list of {@link IOlapBuilderDimensionDef}
     * @param dimensionDefs
     */
    public void addDimensions(final List<IOlapBuilderDimensionDef> dimensionDefs) {
        // A null list is ignored; duplicates are not filtered.
        if (dimensionDefs != null)
            dimensions.addAll(dimensionDefs);
    }
    
    @Override
    public List<IOlapBuilderCalcMemberDef> getCalcMembers() {
        return calcMembers;
    }
    
    /**
     * Add an calcMember
     * @param uniqueName
     * @param formula
     */
    public void addCalcMember(final String uniqueName, final String formula) {
        addCalcMember(uniqueName, formula, null);
    }

    /**
     * Add an calcMember
     * @param uniqueName
     * @param formula
     * @param cellProperties
     */
    public void addCalcMember(final String uniqueName, final String formula, @Nullable final String cellProperties) {
        // cellProperties may be null; the two-argument overload passes null.
        calcMembers.add(new OlapBuilderCalcMember(uniqueName, formula, cellProperties));
    }
    
    @Override
    public List<IOlapBuilderDataSource> getDataSources() {
        return datasources;
    }
    
    /**
     * add a {@link IOlapBuilderDataSource}
     * @param datasource
     */
    public void addDataSource(final IOlapBuilderDataSource datasource) {
        datasources.add(datasource);
    }
    
    /**
     * create a cube for the facts and build the links between the facts and the dimensions
     * 
     * @param name
     * @param description
     * @param facts
     * @param dimensions
     * @return the new {@link OlapBuilderHeaderCube}
     */
    public static OlapBuilderHeaderCube createCubeAndLinks(final String name, final String description, final OlapBuilderFacts facts, final List<IOlapBuilderDimensionDef> dimensions) {
        // The cube is created before the links are built. The dimensions go only to buildLinks and
        // are not added to this cube's list; use addDimensions for that.
        final OlapBuilderHeaderCube cube = new OlapBuilderHeaderCube(name, description, facts);

        buildLinks(facts, dimensions);
        
        return cube;
    }

}
