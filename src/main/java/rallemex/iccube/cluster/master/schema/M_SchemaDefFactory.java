/*
 * Builds the cluster-side schema definition (S_SchemaDef) from a builder schema definition plus
 * the live OLAP dimensions. createSchemaDef first asks the definition factory for the builder
 * definition. It then mirrors every dimension and hierarchy and records, for each non-base
 * hierarchy, its dimension's base hierarchy index. Last, it adds one cube per builder cube, and
 * createMeasureGroups fills each cube with measure groups and measures. The class only offers
 * static methods.
 */
package rallemex.iccube.cluster.master.schema;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.factory.schema.OlapBuilderCubeBasedSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_DimensionDef;
import rallemex.iccube.cluster.shared.schema.S_FactsMeasureColumns;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureColumn;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class M_SchemaDefFactory {
	/**
	 * The private constructor, together with the abstract modifier, keeps the class from being
	 * instantiated.
	 */
	private M_SchemaDefFactory() {
		super();
	}

	/**
	 * Creates the builder definition, then assembles the schema in a fixed order: settings from
	 * the definition factory, then dimensions, then the hierarchy index map, then cubes. Each cube
	 * reads measure and facts data from the builder definition rather than from the dimensions
	 * list.
	 */
	public static S_SchemaDef createSchemaDef(S_SchemaRef ref, String name, IOlapBuilderSchemaDefFactory definitionFactory,
												List<OlapDimension> dimensions, IOlapFactListFactory factsColumnListFactory,
												S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapRuntimeContext runtimeContext) {

		OlapBuilderErrorManager errorManager;
		OlapBuilderConnectionPool connectionPool;
		// Only a cube-based definition factory receives an error manager and a connection pool;
		// every other factory gets null for both and must cope without them.
		if (definitionFactory instanceof OlapBuilderCubeBasedSchemaDefFactory) {
			errorManager = new OlapBuilderErrorManager(true);
			connectionPool = new OlapBuilderConnectionPool();
		} else {
			errorManager = null;
			connectionPool = null;
		}

		IOlapBuilderSchemaDef def;
		{
			// The finally block closes the pool even when createSchemaDefinition throws, so the
			// pool never outlives the definition step.
			try {
				def = definitionFactory.createSchemaDefinition(runtimeContext, connectionPool, errorManager);
			} finally {
				if (connectionPool != null) {
					connectionPool.close();
				}
			}
		}

		// Keys are tuple dimensionality indices of non-base hierarchies, and values are the base
		// hierarchy index of the same dimension; base hierarchies get no entry. For example, a
		// dimension whose base hierarchy has index 3 and another hierarchy with index 5 yields the
		// entry 5 -> 3.
		Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices = new HashMap<>();
		S_SchemaDef cSchema = new S_SchemaDef(ref, name, definitionFactory.incrementalLoadActive(), definitionFactory.useFactPartitioning(),
				definitionFactory.getDistinctCountOptim(), factsColumnListFactory, factsBitmapContainerFactory, definitionFactory.enableReverseLink());

		// All dimension and hierarchy names are read with the default name context, not a
		// per-request one.
		OlapNameContext nc = OlapNameContext.DEFAULT_VALUES;
		for (OlapDimension dimension : dimensions) {
			S_DimensionDef cDimension = new S_DimensionDef(dimension.getName(nc));
			for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
				S_HierarchyDef cHierarchy = new S_HierarchyDef(hierarchy.getName(nc), hierarchy.isBase(),
						hierarchy.getTupleDimensionalityIndex(), hierarchy.getMaxUniqueMemberIndex());

				cDimension.addHierarchy(cHierarchy);
				if (hierarchy.isBase() == false) {
					hierarchyIndexToBaseHierarchyIndices.put(hierarchy.getTupleDimensionalityIndex(), dimension.getBaseHierarchy().getTupleDimensionalityIndex());
				}
			}

			cSchema.addDimension(cDimension);
		}

		// The map is set only after the loop has covered every dimension, so the schema receives
		// the complete mapping.
		cSchema.setHierarchyIndexToBaseHierarchyIndices(hierarchyIndexToBaseHierarchyIndices);
		for (IOlapBuilderCubeDef cube : def.getCubes()) {
			// The cube reference and the display name both come from the builder cube's name.
			S_CubeDef cCube = new S_CubeDef(cSchema, new S_CubeRef(cube.getName()), cube.getName());
			createMeasureGroups(cSchema, cCube, cube);
			cSchema.addCube(cCube);
		}

		return cSchema;
	}

	/**
	 * Adds one measure group to the cube for each facts definition, with measures in the facts'
	 * declared order.
	 */
	private static void createMeasureGroups(S_SchemaDef cSchema, S_CubeDef cCube, IOlapBuilderCubeDef cube) {
		for (IOlapBuilderBaseFactsDef facts : cube.getFacts()) {

			S_MeasureGroupRef ref = new S_MeasureGroupRef(facts.getName(), facts.getMeasureGroupName());

			// Every measure group is created with an empty, shared set of base hierarchies.
			Set<S_HierarchyDef> baseHierarchyIdxs = Collections.emptySet();

			S_MeasureGroupDef cMeasureGroup = new S_MeasureGroupDef(ref, cube.getName(), facts.getName(),
					facts.getMeasureGroupName(), facts.getPartitioningType(), baseHierarchyIdxs);

			List<IOlapBuilderMeasureDef> measures = facts.getMeasures();
			S_FactsMeasureColumns measureColumnInfos = S_FactsMeasureColumns.create(facts);
			// measureDefIndex is the measure's position in the facts' measure list. S_MeasureIndex
			// pairs it with the facts column index from S_FactsMeasureColumns, so the third
			// measure gets ordinal 2 whatever its column position.
			for (int measureDefIndex = 0; measureDefIndex < measures.size(); measureDefIndex++) {
				IOlapBuilderMeasureDef measureDef = measures.get(measureDefIndex);

				S_MeasureColumn columnInfo = measureColumnInfos.getColumn(measureDef);
				S_MeasureIndex index = new S_MeasureIndex(measureDefIndex, columnInfo.getFactsColumnIndex());
				OlapBuilderInputType factDataType = measureDef.getFactDataType();
				OlapAggregationType hierarchyAggregationType = measureDef.getAggregationType();
				// Whether an empty value counts as a double zero depends on the aggregation type's
				// output, given whether the fact data type is float/double.
				boolean emptyIsZeroAsDouble = hierarchyAggregationType.outputScalarTypeIsDouble(factDataType.isFloatDouble());

				S_MeasureDef cMeasure = new S_MeasureDef(measureDef, cMeasureGroup, index, factDataType,
						hierarchyAggregationType, emptyIsZeroAsDouble);
				cMeasureGroup.addMeasure(cMeasure);
			}

			// The group is attached to the cube only after all of its measures have been added.
			cCube.addMeasureGroup(cMeasureGroup);
		}
	}

}
