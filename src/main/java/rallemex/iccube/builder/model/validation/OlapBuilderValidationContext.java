/*
 * Holds what validators need while checking a builder schema: license flags, engine properties,
 * function and method repositories, the connection pool and, through the superclass, the error
 * manager that collects errors. Most values are fixed at construction. The schema definition and
 * the set of script-declared functions can change, so they should be set before validators read
 * them or build parsing contexts. It also acts as a cancelling context that never cancels, and it
 * builds a new parsing or compilation context from its repositories on each request.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.xmla.CdXmlaCaller;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationContext;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewUsage;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.iccube.validation.OlapValidatorContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderValidationContext extends OlapValidatorContext<OlapBuilderErrorCode, OlapBuilderError, OlapBuilderErrorManager> implements IOlapCancellingContext {
    
    private final OlapRuntimeContext context;
    @Nullable private final OlapBuilderJavaViewCompilationContext jvcContext;
    /**
     * Created per validation context and only queried through isIntrinsicMemberProperty.
     */
    private final OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager();
    private final OlapEngineOfflineMode offlineMode;
    
    private final boolean perspectivesLicensed;
    private final boolean tablePartitioningLicensed;
    private final boolean factsPartitioningLicensed;
    private final boolean javaMdxNativeAvailable;
    private final OlapProperties properties;
    private final OlapFunctionRepository functionRepository;
    private final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot;
    private final OlapModuleMethodsRepository moduleMethodsRepository;
    
    private final OlapBuilderConnectionPool connectionPool;
    /**
     * A single set owned by this context; setScriptDeclaredFunctions replaces its contents in
     * place, and setupParsingContext passes this same instance on.
     */
    private final Set<String> declaredFunctions = new HashSet<String>();
    
    /**
     * Combined with the offline mode in isValidatingDataSource.
     */
    private final boolean restoredActivated;
    
    /**
     * Null until setSchemaDef is called; getSchemaDef returns whatever was set last.
     */
    private IOlapBuilderSchemaDef schemaDef;
    
    public OlapBuilderValidationContext(OlapRuntimeContext context,
                                        @Nullable OlapBuilderJavaViewCompilationContext jvcContext, 
                                        boolean restoredActivated, 
                                        OlapEngineOfflineMode offlineMode, 
                                        boolean perspectivesLicensed,
                                        boolean tablePartitioningLicensed,
                                        boolean factsPartitioningLicensed,
                                        boolean javaMdxNativeAvailable,
                                        OlapProperties properties,
                                        OlapFunctionRepository functionRepository,
                                        OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot,
                                        OlapModuleMethodsRepository moduleMethodsRepository,
                                        OlapBuilderConnectionPool connectionPool,
                                        OlapBuilderErrorManager errorManager) {
        super(errorManager);
        this.context = context;
        this.jvcContext = jvcContext;
        this.restoredActivated = restoredActivated;
        // A null offline mode is replaced by OFF, so offlineMode is never null and
        // isValidatingDataSource can call it without a check.
        this.offlineMode = offlineMode != null ? offlineMode : OlapEngineOfflineMode.OFF;
        
        this.perspectivesLicensed = perspectivesLicensed;
        this.tablePartitioningLicensed = tablePartitioningLicensed;
        this.factsPartitioningLicensed = factsPartitioningLicensed;
        this.javaMdxNativeAvailable = javaMdxNativeAvailable;
        this.properties = properties;
        this.functionRepository = functionRepository;
        this.schemaFunctionRepositorySnapshot = schemaFunctionRepositorySnapshot;
        this.moduleMethodsRepository = moduleMethodsRepository;
        this.connectionPool = connectionPool;
    }
    
    /**
     * Validation here cannot be cancelled: this always returns false, and assertNotCancelling
     * below has an empty body and never throws.
     */
    @Override
    public boolean isCancelling() {
        return false;
    }
    
    @Override
    public void assertNotCancelling(String message) {
    }
    
    /**
     * Data sources are checked only when the context was not restored-activated and offline
     * reading is not active; for example, restoredActivated set to true gives false whatever the
     * offline mode is.
     */
    public boolean isValidatingDataSource() {
        return !restoredActivated && !offlineMode.isReadActive();
    }

    public boolean isPerspectivesLicensed() {
        return perspectivesLicensed;
    }

    public boolean isTablePartitioningLicensed() {
        return tablePartitioningLicensed;
    }

    public boolean isFactsPartitioningLicensed() {
        return factsPartitioningLicensed;
    }
    
    public OlapBuilderConnectionPool getConnectionPool() {
        return connectionPool;
    }
    
    /**
     * Each call builds a new parsing context from the properties, both function repositories and
     * the declared-functions set.
     */
    public MdxParsingContext setupParsingContext() {
        return new MdxParsingContext(properties, functionRepository, schemaFunctionRepositorySnapshot, declaredFunctions);
    }
    
    public OlapCompilationContext setupCompilationContext() {
        // Each call builds a new compilation context with the generic XMLA caller and no value for
        // the second argument, sharing this context's properties and repositories.
        return new OlapCompilationContext(CdXmlaCaller.Generic, null, properties, functionRepository, moduleMethodsRepository);
    }
    
    public boolean isIntrinsicMemberProperty(String name) {
        return memberPropertyManager.isIntrinsicProperty(name);
    }
    
    /**
     * Clearing before adding makes the set hold only the latest script's functions; the argument's
     * elements are copied and the argument itself is not stored.
     */
    public void setScriptDeclaredFunctions(Set<String> declaredFunctions) {
        this.declaredFunctions.clear();
        this.declaredFunctions.addAll(declaredFunctions);
    }
    
    public IOlapBuilderSchemaDef getSchemaDef() {
        return schemaDef;
    }
    
    public void setSchemaDef(IOlapBuilderSchemaDef schemaDef) {
        this.schemaDef = schemaDef;
    }
    
    public boolean isJavaMdxNativesActivated() {
        return javaMdxNativeAvailable;
    }
    
    public OlapRuntimeContext asRuntimeContext() {
        return context;
    }
    
    /**
     * Without a supplied context, each call returns a new one built from the properties'
     * compilation mode with usage OTHERS, so callers never get null.
     */
    public OlapBuilderJavaViewCompilationContext asJavaViewCompilationContext() {
        if (jvcContext == null) {
            return new OlapBuilderJavaViewCompilationContext(properties.getJavaViewCompilationMode(), OlapBuilderJavaViewUsage.OTHERS);
        }
        return jvcContext;
    }
    
    /**
     * Read from the properties on each call rather than cached.
     */
    public boolean isDimensionCubeNameUnique() {
        return properties.isDimensionCubeNameUnique();
    }
    
}
