/*
 * Base class for schema decorators: each schema query is forwarded unchanged to the wrapped schema
 * held in decorated. Subclasses override only the calls they need to change and inherit plain
 * delegation for the rest. Nothing is cached, so every call reflects the current state of the
 * wrapped schema, including its lists, validator and locales.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderScriptDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.validation.OlapValidator;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * {@link IOlapBuilderSchemaDef} that forwards every call to a decorated schema
 */
public abstract class OlapBuilderDecoratedSchema implements IOlapBuilderSchemaDef {

    /**
     * Shared with subclasses so that their overrides can still reach the wrapped schema; it is
     * never reassigned after construction.
     */
    protected final IOlapBuilderSchemaDef   decorated;

    /**
     * @param decorated
     */
    public OlapBuilderDecoratedSchema(final IOlapBuilderSchemaDef decorated) {
        // No null check is made, so a null argument makes every forwarded call throw
        // NullPointerException.
        this.decorated = decorated;
    }

    @Override
    public String getName() {
        return decorated.getName();
    }

    @Override
    public String getDescription() {
        return decorated.getDescription();
    }

    @Override
    public String getGroup() {
        return decorated.getGroup();
    }

    @Override
    @Nullable
    public File getXmlFile() {
        // May be null, exactly as the wrapped schema reports it.
        return decorated.getXmlFile();
    }
    
    @Override
    public List<IOlapBuilderDataSource> getDataSources() {
        // Returns the wrapped schema's own list object; this class adds no view or copy of its
        // own.
        return decorated.getDataSources();
    }   
    
    @Override
    public List<IOlapBuilderDataViewDef> getViews() {
        return decorated.getViews();
    }
    
    @Override
    public boolean autoCleanUpTableColumns() {
        return decorated.autoCleanUpTableColumns();
    }
    
    @Override
    public boolean acceptSpaceAsMemberName() {
        return decorated.acceptSpaceAsMemberName();
    }
    
    @Override
    public boolean activateIncrementalLoad() {
        return decorated.activateIncrementalLoad();
    }
    
    @Override
    public boolean useFactPartitioning() {
        return decorated.useFactPartitioning();
    }
    
    @Override
    public OlapBuilderStoragePolicy getStoragePolicy() {
        return decorated.getStoragePolicy();
    }
    
    @Override
    public boolean isCacheTable() {
        // Flags like this one are read from the wrapped schema on every call and never stored
        // here.
        return decorated.isCacheTable();
    }
    
    @Override
    public List<IOlapBuilderDimensionDef> getDimensions() {
        return decorated.getDimensions();
    }   
    
    @Override
    public IOlapBuilderScriptDef getScript() {
        return decorated.getScript();
    }
    
    @Override
    public List<IOlapBuilderCubeDef> getCubes() {
        return decorated.getCubes();
    }
    
    /**
     * @param facts
     * @return the {@link IOlapBuilderCubeDef} related to the facts
     */
    @Override
    @Nullable
    public IOlapBuilderCubeDef getCube(final IOlapBuilderBaseFactsDef facts) {
        // The lookup is done entirely by the wrapped schema, so a null result means the wrapped
        // schema found no cube for these facts.
        return decorated.getCube(facts);
    }
    
    @Override
    public List<IOlapBuilderPerspectiveDef> getPerspectives() {
        return decorated.getPerspectives();
    }   

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> getValidator() {
        // Validation runs against whatever the wrapped schema returns, not against this decorator,
        // unless a subclass overrides this method.
        return decorated.getValidator();
    }

    @Override
    public String getContextVisualId() {
        return decorated.getContextVisualId();
    }

    @Override
    public IOlapBuilderLocalizationDef getLocalization() {
        return decorated.getLocalization();
    }
    
    @Override
    public IOlapBuilderColorsDef getColors() {
        return decorated.getColors();
    }

    @Override
    public Locale getLocaleForStringCompare() {
        // String comparison and localization fallback locales both come from the wrapped schema,
        // so overriding one does not change the other.
        return decorated.getLocaleForStringCompare();
    }

    @Override
    public Locale getSchemaLocalizationFallbackLocale() {
        return decorated.getSchemaLocalizationFallbackLocale();
    }
    
    @Override
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        return decorated.membersUpperLowerCaseStrategy();
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind() {
        // The warning suppression is needed because the forwarded method is deprecated on the
        // interface; the value is still passed through unchanged.
        return decorated.getDataSourceDateTimeFormatKind();
    }
}
