/*
 * Checks a whole schema definition and records every problem in the validation context instead of
 * throwing. doValidate checks the schema and group names and the data sources first, and stops
 * there if any error exists. Otherwise it solves references and then validates data views,
 * localization, colors, dimensions, cubes, the MDX script, perspectives, shared-table fact
 * behaviors, the partitioning licence and dimension/cube name clashes. Most duplicate checks add
 * ids to a HashSet and flag a repeat when add returns false. The static validateScript parses and
 * compiles the script, then checks calc member and named set names in the compiled statements.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderScriptDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderPerspective;
import rallemex.iccube.builder.model.impl.OlapBuilderScript;
import rallemex.iccube.builder.model.impl.OlapBuilderScriptError;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.contextual.OlapContextualErrorManager;
import rallemex.iccube.enums.OlapUnresolvedRowsBehavior;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.exception.MdxDuplicatedFunctionParserException;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.eval.calcmember.OlapCreateCalcMemberStatementInstr;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.set.OlapCreateSetStatementInstr;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class OlapBuilderSchemaValidator extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> {

  // ===================================================================================================================
  // FIELDS

  private final Logger PARENT_LOGGER;

  // ===================================================================================================================
  // CONSTRUCTORS

  public OlapBuilderSchemaValidator() {
    // With no logger supplied, column cleanup logs to the LOGGER this class inherits.
    PARENT_LOGGER = LOGGER;
  }

  /**
   * Lets a calling validator send cleanup logging to its own logger.
   */
  public OlapBuilderSchemaValidator( Logger parentLogger ) {
    PARENT_LOGGER = parentLogger;
  }

  // ===================================================================================================================
  // METHODS

  @Override
  protected void doValidate( OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, IOlapBuilderSchemaDef schemaDef ) {
    // validating schema name
    String schemaName = schemaDef.getName();
    // A bad name only adds an error, so the same pass still reports the problems found below.
    if( !CdMdxNameValidator.isValidSchemaName( schemaName ) ) {
      context.addError( OlapBuilderSchemaDefFactory.NAME, OlapBuilderErrorCode.SCHEMA_NAME_INVALID, getNullableString( schemaName ) );
    }

    // validating schema group name
    String schemaGroupName = schemaDef.getGroup();
    if( !CdMdxNameValidator.isValidSchemaGroup( schemaGroupName ) ) {
      // The group error carries both the schema name and the offending group value.
      context.addError( OlapBuilderSchemaDefFactory.GROUP, OlapBuilderErrorCode.SCHEMA_GROUP_NAME_INVALID, schemaName, getNullableString( schemaGroupName ) );
    }

    // creating reference solver
    OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver( context.getErrorManager(), schemaDef );

    // data source validation phase 1
    validateDataSource( context, schemaDef, schemaDef.getDataSources() );
    // Reference solving needs well-formed data sources, so any error recorded so far stops
    // validation here. This includes the name errors above.
    if( context.hasErrors() )
      return;

    // data source solve references
    OlapBuilderSchemaMain.solveReferences( context.getErrorManager(), schemaDef, referenceSolver );

    // validating data views
    validateDataViews( context, schemaDef );

    // cleanup all the table columns that are not used by cube
    referenceSolver.cleanupNotUsedColumns( PARENT_LOGGER, schemaDef.autoCleanUpTableColumns() );

    // validating localization
    validateLocalization( context, schemaDef );

    // validating colors
    validateColors( context, schemaDef );

    // validating dimensions
    Set<String> dimensionsIds = new HashSet<>();
    List<IOlapBuilderDimensionDef> schemaDimensions = schemaDef.getDimensions();
    // Dimension ids must be unique across the schema; each repeat adds one DIMENSION_ID_DUPLICATED
    // error.
    for( IOlapBuilderDimensionDef dimension : schemaDimensions ) {
      checkDimensionId( dimensionsIds, dimension, context.getErrorManager() );
    }

    checkDefaultTimeDimensionFlagIsUnique( context, schemaDef, schemaDimensions );

    // Dimensions get a null parent here, while cubes, views and perspectives get the schema as
    // parent.
    validateChildren( context, null, schemaDimensions );
    validateUniqueNames( context, schemaDimensions, OlapBuilderErrorCode.SCHEMA_DIMENSION_NAME_DUPLICATED );

    // validating cubes
    List<IOlapBuilderCubeDef> cubes = schemaDef.getCubes();
    // Cube names are checked for duplicates before each cube's own validation runs.
    validateUniqueNames( context, cubes, OlapBuilderErrorCode.CUBE_NAME_DUPLICATED );
    validateChildren( context, schemaDef, cubes );

    // validating script
    validateScript( context, schemaDef.getScript(), schemaDef.getCubes() );

    // validating perspectives
    validatePerspectives( context, schemaDef );

    // validate rows behavior
    validateUnresolvedRowsStrategy( context, schemaDef );

    // Fact partitioning is accepted only when the context reports it as licensed.
    if(schemaDef.useFactPartitioning() && !context.isFactsPartitioningLicensed())
      context.addError( OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED );

    validateCubeDimensionUniqueNames( context, schemaDimensions, cubes );
  }

  /**
   * Runs only when the context asks for dimension and cube names to be distinct. For each schema
   * dimension it takes the first cube whose name matches ignoring case and reports that cube's
   * name. For example, a dimension "Sales" and a cube "SALES" give one error quoting "SALES". A
   * dimension matching several cubes still yields a single error.
   */
  private void validateCubeDimensionUniqueNames( OlapBuilderValidationContext context, List<IOlapBuilderDimensionDef> schemaDimensions
      , List<IOlapBuilderCubeDef> cubes ) {
    if( !context.isDimensionCubeNameUnique() )
      return;

    for( IOlapBuilderDimensionDef schemaDimension : schemaDimensions ) {
      IOlapBuilderCubeDef existingCube = CdCollections.findFirst( cubes, candidate -> OlapCaseInsensitiveName.equals( schemaDimension.getName(), candidate.getName() ) );
      if( existingCube != null )
        context.addError( OlapBuilderErrorCode.SCHEMA_DIMENSION_CUBE_NAME_DUPLICATED, existingCube.getName() );
    }
  }

  /**
   * Groups every fact of every cube by the tables beneath its data view. A fact whose view spans
   * two tables lands in both lists, and keys are matched through the table defs' equals and
   * hashCode. Only tables fed by more than one fact are checked further, because one fact cannot
   * conflict with itself.
   */
  private void validateUnresolvedRowsStrategy( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef ) {
    Map<IOlapBuilderDataTableDef, List<IOlapBuilderBaseFactsDef>> factsByTables = new HashMap<>(  );
    List<IOlapBuilderCubeDef> cubes = schemaDef.getCubes();
    for( IOlapBuilderCubeDef cube : cubes ) {
      List<IOlapBuilderBaseFactsDef> facts = cube.getFacts();
      for( IOlapBuilderBaseFactsDef fact : facts ) {
        IOlapBuilderTabularDataDef tabularData = fact.getDataView();
        CdSetList<IOlapBuilderDataTableDef> dataTables = tabularData.getUnderlyingTables();
        if( dataTables.isEmpty() )
          continue;

        for( IOlapBuilderDataTableDef dataTable : dataTables ) {
          List<IOlapBuilderBaseFactsDef> tableFacts = factsByTables.get( dataTable );
          if( tableFacts == null ) {
            tableFacts = new ArrayList<>();
            factsByTables.put( dataTable, tableFacts );
          }

          tableFacts.add( fact );
        }
      }
    }


    for( Map.Entry<IOlapBuilderDataTableDef, List<IOlapBuilderBaseFactsDef>> entry : factsByTables.entrySet() ) {
      IOlapBuilderDataTableDef table = entry.getKey();
      List<IOlapBuilderBaseFactsDef> tableFacts = entry.getValue();
      if( tableFacts.size() > 1 ) {
        validateUnresolvedRowsStrategy( context, schemaDef, table, tableFacts );
      }
    }
  }

  /**
   * If any fact on the shared table uses ERROR, each fact on that table with a different behavior
   * gets its own error. Take facts A (ERROR), B (other) and C (ERROR). Only B is reported, and its
   * message lists all three as "name (behavior)" joined by commas.
   */
  private void validateUnresolvedRowsStrategy( OlapBuilderValidationContext context
      , IOlapBuilderSchemaDef schemaDef
      , IOlapBuilderDataTableDef table
      , List<IOlapBuilderBaseFactsDef> tableFacts ) {
    // Repeats the caller's size filter so the method also holds on its own.
    if( tableFacts.size() <= 1 )
      return;

    boolean hasGenerateError = false;
    for (IOlapBuilderBaseFactsDef tableFact : tableFacts) {
      OlapUnresolvedRowsBehavior behavior = tableFact.getUnresolvedRowsBehavior();
      if( behavior == OlapUnresolvedRowsBehavior.ERROR ) {
        hasGenerateError = true;
        break;
      }
    }

    if( hasGenerateError ) {
      for (IOlapBuilderBaseFactsDef tableFact : tableFacts) {
        OlapUnresolvedRowsBehavior behavior = tableFact.getUnresolvedRowsBehavior();
        if( behavior != OlapUnresolvedRowsBehavior.ERROR ) {
          // The error is attached to the fact's cube and to the unresolved-rows field of that
          // fact.
          IOlapContextual cube = schemaDef.getCube( tableFact );
          String errMessage = tableFacts.stream()
              .map( fact -> fact.getMeasureGroupName() + " (" + fact.getUnresolvedRowsBehavior().toString() + ")" )
              .collect( Collectors.joining( ", " ) );
          context.addErrorWithContextual( cube, tableFact , OlapBuilderFacts.UNRESOLVED_ROWS_BEHAVIOR, OlapBuilderErrorCode.UNRESOLVED_ROWS_MULTIPLE_LISTENER_ERROR, errMessage, table.getName() );
        }
      }
    }
  }

  /**
   * A null or empty perspective list skips all perspective checks.
   */
  private void validatePerspectives( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef ) {
    List<IOlapBuilderPerspectiveDef> perspectives = schemaDef.getPerspectives();
    if( perspectives == null || perspectives.isEmpty() )
      return;

    validateUniqueNames( context, perspectives, OlapBuilderErrorCode.PERSPECTIVE_NAME_DUPLICATED );

    IOlapBuilderPerspectiveDef defaultPerspective = null;
    for( IOlapBuilderPerspectiveDef perspective : perspectives ) {
      // Each extra default is paired with the default just before it. Three defaults therefore
      // give two errors: the second paired with the first, and the third with the second.
      if( perspective.isDefault() ) {
        if( defaultPerspective != null )
          context.addErrorWithContextual( perspective, OlapBuilderPerspective.DEFINITION, OlapBuilderErrorCode.PERSPECTIVE_WITH_MULTIPLE_DEFAULTS, defaultPerspective.getName(), perspective.getName() );
        defaultPerspective = perspective;
      }
    }

    validateChildren( context, schemaDef, perspectives );
  }

  private void checkDefaultTimeDimensionFlagIsUnique( OlapBuilderValidationContext context
      , IOlapBuilderSchemaDef schemaDef
      , List<IOlapBuilderDimensionDef> schemaDimensions ) {
    boolean defaultTimeDimension = false;
    String defaultTimeDimensionName = null;
    for( IOlapBuilderDimensionDef dimension : schemaDimensions ) {
      // Only dimensions that are both time dimensions and flagged as the default time dimension
      // take part. Repeats are reported like perspective defaults, each paired with the previous
      // one.
      if( dimension.isDefaultTimeDimension() && dimension.isTimeDimension() ) {
        if( defaultTimeDimension )
          context.addError( OlapBuilderErrorCode.SCHEMA_DIMENSION_DEFAULT_TIME_DIM_NOT_UNIQUE, defaultTimeDimensionName, dimension.getName() );

        defaultTimeDimension = true;
        defaultTimeDimensionName = dimension.getName();
      }
    }
  }

  /**
   * Duplicate view ids go straight to the error manager, and the views are then validated against
   * the schema.
   */
  private void validateDataViews( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef ) {
    OlapContextualErrorManager errorManager = context.getErrorManager();

    List<IOlapBuilderDataViewDef> views = schemaDef.getViews();
    Set<String> viewIds = new HashSet<>();
    for( IOlapBuilderDataViewDef view : views ) {
      if( !viewIds.add( view.getId() ) )
        errorManager.addError( OlapBuilderErrorCode.DATA_VIEW_ID_DUPLICATED, view.getId() );
    }

    validateChildren( context, schemaDef, views );
  }

  /**
   * Data source names must be unique, and table ids must be unique across all sources, not just
   * within one. Both sets span the whole loop, so a table id reused in a second source is flagged.
   */
  private void validateDataSource( OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<IOlapBuilderDataSource> dataSources ) {
    Set<String> dataSourcesIds = new HashSet<>();
    Set<String> dataTablesIds = new HashSet<>();

    int size = dataSources.size();
    for( int ii = 0; ii < size; ii++ ) {
      IOlapBuilderDataSource<?> dataSource = dataSources.get( ii );
      if( !dataSourcesIds.add( dataSource.getName() ) )
        context.addError( OlapBuilderErrorCode.DATASOURCE_NAME_DUPLICATED, dataSource.getName() );

      List<? extends IOlapBuilderDataTableDef<? extends IOlapBuilderConnection>> tables = dataSource.getTables();
      int tablesSize = tables.size();
      for( int jj = 0; jj < tablesSize; jj++ ) {
        IOlapBuilderDataTableDef<? extends IOlapBuilderConnection> table = tables.get( jj );
        checkDataTableId( dataTablesIds, context.getErrorManager(), table );
      }
    }

    validateChildren( context, parent, dataSources );
  }

  private void checkDataTableId( Set<String> dataTableIds, OlapBuilderErrorManager errorManager, IOlapBuilderDataTableDef<?> dataTable ) {
    if( !dataTableIds.add( dataTable.getId() ) )
      errorManager.addError( OlapBuilderErrorCode.DATATABLE_ID_DUPLICATED, dataTable.getId() );
  }

  private void checkDimensionId( Set<String> dimensionsIds, IOlapBuilderDimensionDef dimension, OlapBuilderErrorManager errorManager ) {
    if( !dimensionsIds.add( dimension.getId() ) )
      errorManager.addError( OlapBuilderErrorCode.DIMENSION_ID_DUPLICATED, dimension.getId() );
  }

  /**
   * The single localization def is wrapped in a list so the shared child-validation routine can be
   * reused.
   */
  private void validateLocalization( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef ) {
    IOlapBuilderLocalizationDef localization = schemaDef.getLocalization();
    List<IOlapBuilderValidationEnabled> children = new ArrayList<>();
    children.add( localization );
    validateChildren( context, schemaDef, children );
  }

  /**
   * Colors follow the same single-element list pattern as localization.
   */
  private void validateColors( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef ) {
    IOlapBuilderColorsDef colors = schemaDef.getColors();
    List<IOlapBuilderValidationEnabled> children = new ArrayList<>();
    children.add( colors );
    validateChildren( context, schemaDef, children );
  }

  /**
   * Static, so other validators can check a script against a cube list. The script is pushed as
   * the error context so errors attach to it, and the finally block pops it even when parsing
   * fails. Each caught exception becomes an error on the script. Parser and scanner errors are
   * wrapped with SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR, and any other exception propagates.
   */
  public static void validateScript( OlapBuilderValidationContext context, IOlapBuilderScriptDef script, List<IOlapBuilderCubeDef> cubes ) {
    OlapContextualErrorManager errorManager = context.getErrorManager();
    try {
      errorManager.pushContext( script );

      // The parsing context comes from the validation context, which also supplies the
      // declared-function set stored below.
      MdxParsingContext parsingContext = context.setupParsingContext();
      MdxScriptExpression scriptExpression = MdxParser.parseMdxScript( parsingContext, script.getName(), script.getContent(), script.getName() );

      // generating native byte-code out of script
      if( script instanceof OlapBuilderScript )
        ( (OlapBuilderScript) script ).generateScriptNativeByteCode( context, scriptExpression );

      // saving declared functions
      Set<String> declaredFunctions = parsingContext.getDeclaredFunctions();
      // Declared functions are stored even for an empty script, before any compile step.
      context.setScriptDeclaredFunctions( declaredFunctions );

      // compiling script
      if( !scriptExpression.isEmpty() ) {
        // An empty script skips compilation and all name checks.
        OlapCompilationContext compilationContext = context.setupCompilationContext();
        // Compiling a script expression yields an OlapScriptInstr whose statements feed the three
        // name checks.
        OlapScriptInstr instr = (OlapScriptInstr) compilationContext.compile( scriptExpression );

        validateCalcMemberNames( context, cubes, instr );
        validateDuplicatedCalcMemberNames( context, instr );
        validateDuplicatedNameSetNames( context, instr );
      }
    } catch( OlapBuilderScriptError tunnel ) {
      errorManager.addErrorWithContextual( script, tunnel.getError() );
    } catch( MdxDuplicatedFunctionParserException ex ) {
      errorManager.addErrorWithContextual( script, OlapBuilderErrorCode.SCHEMA_FUNCTION_NAME_DUPLICATED, ex.getName() );
    } catch( CdMdxScannerException ex ) {
      OlapBuilderError builderError = new OlapBuilderError( ex.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR );
      errorManager.addErrorWithContextual( script, builderError );
    } catch( MdxParserException ex ) {
      OlapBuilderError builderError = new OlapBuilderError( ex.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR );
      errorManager.addErrorWithContextual( script, builderError );
    } finally {
      errorManager.popContext();
    }
  }

  /**
   * Named set names are compared in lower case, so "Top" and "TOP" clash. Each repeat is reported
   * with its original spelling, so three copies give two errors.
   */
  private static void validateDuplicatedNameSetNames( OlapBuilderValidationContext context, OlapScriptInstr instr ) {
    List<String> names = new ArrayList<>();

    List<OlapStatementInstr> statements = instr.getStatements();
    for( OlapStatementInstr statement : statements ) {
      if( statement instanceof OlapCreateSetStatementInstr ) {
        OlapCreateSetStatementInstr set = (OlapCreateSetStatementInstr) statement;
        String setName = set.getName().toLowerCase();
        if( names.contains( setName ) )
          context.addError( OlapBuilderErrorCode.SCHEMA_NAMED_SET_NAME_DUPLICATED, set.getName() );

        names.add( setName );
      }
    }
  }

  /**
   * With two or more cubes, each calc member must name its cube before the measures part.
   * [Measures].[Profit] has measures at position 0, so it is an error. A single-part [Profit] is
   * also an error. [Sales].[Measures].[Profit] has measures at position 1 and passes. Names
   * without a measures part give -1 and pass if they have more than one part.
   */
  private static void validateCalcMemberNames( OlapBuilderValidationContext context, List<IOlapBuilderCubeDef> cubes, OlapScriptInstr instr ) {
    if( cubes == null || cubes.size() < 2 )
      return;

    for( OlapStatementInstr<?> statement : instr.getStatements() ) {
      if( statement instanceof OlapCreateCalcMemberStatementInstr ) {
        OlapCreateCalcMemberStatementInstr calcMember = (OlapCreateCalcMemberStatementInstr) statement;
        OlapEntityIdentifier name = calcMember.getId();
        int pos = extractMeasuresPos( name );
        if( pos == 0 || name.getPartCount() == 1 ) {
          context.addError( OlapBuilderErrorCode.SCHEMA_CALC_MEMBER_NAME_MISSING_CUBE, name.asString() );
        }
      }
    }
  }

  /**
   * Returns the index of the first part equal to "measures" ignoring case, or -1 when no part
   * matches.
   */
  private static int extractMeasuresPos( OlapEntityIdentifier name ) {
    int count = name.getPartCount();
    for( int ii = 0; ii < count; ii++ ) {
      String part = name.getPartAsName( ii );
      if( OlapCaseInsensitiveName.equals( "measures", part ) )
        return ii;
    }

    return -1;
  }

  /**
   * Keeps every calc member id seen so far and reports each later one that matches an earlier id
   * part by part. Three identical ids therefore give two errors.
   */
  private static void validateDuplicatedCalcMemberNames( OlapBuilderValidationContext context, OlapScriptInstr instr ) {
    List<OlapEntityIdentifier> names = new ArrayList<>();

    for( OlapStatementInstr<?> statement : instr.getStatements() ) {
      if( statement instanceof OlapCreateCalcMemberStatementInstr ) {
        OlapCreateCalcMemberStatementInstr calcMember = (OlapCreateCalcMemberStatementInstr) statement;
        OlapEntityIdentifier name = calcMember.getId();
        if( containsCalcMemberIdentifier( names, name ) ) {
          context.addError( OlapBuilderErrorCode.SCHEMA_CALC_MEMBER_NAME_DUPLICATED, name.asString() );
        }

        names.add( name );
      }
    }
  }

  /**
   * Two ids match only with the same part count and every part equal under
   * OlapEntityIdentifierPart.equals. Whether case matters depends on that equals.
   */
  private static boolean containsCalcMemberIdentifier( List<OlapEntityIdentifier> existingIdentifiers, OlapEntityIdentifier identifier ) {
    for( OlapEntityIdentifier existingIdentifier : existingIdentifiers ) {
      if( existingIdentifier.getPartCount() == identifier.getPartCount() ) {
        boolean found = true;
        for( int idx = 0; idx < existingIdentifier.getPartCount(); idx++ ) {
          OlapEntityIdentifierPart existingIdentifierPart = existingIdentifier.getPart( idx );
          OlapEntityIdentifierPart identifierPart = identifier.getPart( idx );
          if( !existingIdentifierPart.equals( identifierPart ) )
            found = false;
        }
        if( found )
          return true;
      }
    }

    return false;
  }

}
