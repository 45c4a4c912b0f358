/*
 * Drives a dimension-creation wizard whose first step holds a type selector form carrying a fully
 * qualified class name. validate loads and instantiates that class, then either delegates to a
 * per-type wizard found in withWizard or returns a single properties step holding the new
 * dimension. For fact-indexing dimensions an extra links step with a status model is appended.
 * getModelFromUi later turns the steps into definitions, and getCreatedDimStatus reads the status
 * chosen in that last step.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdUiEnums;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.ux.meta.common.model.UxAutomodel;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateDimensionWizard extends UxBuilderWizard
{
	/**
	 * Contract for dimension types with their own steps, used for time, statistical and
	 * multi-level dimensions alike: validate yields the next steps, getModel builds the
	 * definitions from all steps.
	 */
	public interface UxTimeWizard
	{
		UxBuilderWizardValidation validate( OlapRuntimeContext context, 
										 CdBabylonService babylon,
										 UxSchemaInfoReadI schemaInfoReadI,
										 List< UxBuilderWizardStep > steps, 
										 int activeStep );
		
		List< IOlapBuilderNamedDef > getModel( CdBabylonService babylonService, UxSchemaInfoReadI schemaInfoR, List< UxBuilderWizardStep > steps );
	}
	
	/**
	 * Supplies an optional title for the given step and freshly instantiated dimension; null is
	 * allowed.
	 */
	@FunctionalInterface
	public interface ValidationHelper
	{
		@Nullable
		String useCaseTitle( int step, IOlapBuilderDimensionDef dimension );
	}

	public enum WizardCreatedDimStatusEnum
	{
		CREATED_AS_NOT_SPECIFIED_LINK,
		CREATED_AS_NOT_MAPPED_LINK
	}
	
	/**
	 * Model of the links step; its field is read back by getCreatedDimStatus.
	 */
	public static class WizardCreatedDimStatusModel implements UxAutomodel
	{
		public static final CdProperty type = 
				new CdReadWriteProperty( WizardCreatedDimStatusModel.class, "wizardCreatedDimStatus", true )
		{
			@Override
			public Class< ? > getTypeForDefaultEditor()
			{
				return( CdUiEnums.CdEnumActionable.class );
			}
		};
		
		private WizardCreatedDimStatusEnum wizardCreatedDimStatus;
	}
	
	// dimension types that come with their own wizard steps
	static Map< Class, UxTimeWizard > withWizard = new HashMap< Class, UxTimeWizard >();
	/**
	 * Lookup is by exact class through Class equality, so a subclass of one of these types gets no
	 * per-type wizard.
	 */
	static
	{
		withWizard.put( OlapBuilderTimeWizardDimension.class, new UxBuilderTimeDimensionWizard() );
		withWizard.put( OlapBuilderStatisticalDimension.class, new UxBuilderStatisticalDimensionWizard() );
		withWizard.put( OlapBuilderMultiLevelDimension.class, new UxBuilderMultiLevelDimensionWizard() );
	}
	
	/**
	 * Passes null props to the main constructor.
	 */
	public UxBuilderCreateDimensionWizard( List< UxBuilderWizardStep > steps )
	{
		this( null, steps );
	}

	public UxBuilderCreateDimensionWizard( @Nullable UxBuilderWizardProps props, List< UxBuilderWizardStep > steps )
	{
		super( props, steps );
	}

	/**
	 * The list comes from Arrays.asList, so it is fixed-size.
	 */
	public static UxBuilderCreateDimensionWizard create()
	{
		return( new UxBuilderCreateDimensionWizard( 
				Arrays.asList(
						UxBuilderCreateDimensionWizardSteps.dimensionTypes(),
						UxBuilderCreateDimensionWizardSteps.more()
						) ) );
	}
	
	public UxBuilderWizardValidation validate( OlapRuntimeContext context, 
											CdBabylonService babylon,
											UxSchemaInfoReadI schemaInfoReadI,
											int activeStep, 
											@Nullable ValidationHelper helper )
	{
		// Step 0 must hold a UxBuilderDimensionTypeSelectorForm or this cast throws
		// ClassCastException; a null type makes Class.forName throw NullPointerException, which is
		// not caught below.
		final UxBuilderDimensionTypeSelectorForm form = ( UxBuilderDimensionTypeSelectorForm )steps.get( 0 ).getModel();
		final String type = form.getType();
		try
		{
			final Class< IOlapBuilderDimensionDef > clazz = ( Class< IOlapBuilderDimensionDef > )Class.forName( type );
			// A new dimension is made on every call; it is only used to decide fact indexing and
			// for the helper title.
			final IOlapBuilderDimensionDef dimension = clazz.getDeclaredConstructor().newInstance();
			final UxTimeWizard wizard = withWizard.get( clazz );
			final UxBuilderWizardValidation uxSteps;
			if( wizard != null )
			{
				uxSteps = wizard.validate( context, babylon, schemaInfoReadI, steps, activeStep );
			} else
			{
				// Without a per-type wizard only step 0 can be validated; it yields one properties
				// step whose model is the new dimension.
				if( activeStep != 0 )
				{
					throw new RuntimeException( "unexpected validation step : " + activeStep );
				}
				final List< UxBuilderWizardStep > newSteps = new ArrayList< UxBuilderWizardStep >();
				newSteps.add( UxBuilderCreateDimensionWizardSteps.dimension( dimension ) );
				uxSteps = new UxBuilderWizardValidation( activeStep, newSteps );
			}
			// The title is set on the base validation before any links step is wrapped around it.
			if( helper != null )
			{
				uxSteps.setUseCaseTitle( helper.useCaseTitle( activeStep, dimension ) );
			}
			// Dimensions that do not index facts get the steps unchanged.
			if( dimension.isFactIndexing() == false )
			{
				return( uxSteps  );
			}
			// Links step model starts with no status chosen; it is shown at full width.
			final UxBuilderWizardStep extraStep = UxBuilderCreateDimensionWizardSteps.props(
					"dimWizard.step.links",
					new WizardCreatedDimStatusModel(), false, true ).
					withFullWidth();
			return( new UxBuilderWizardValidation( uxSteps, extraStep ) );
		} catch( IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException ex )
		{
			OlapLoggers.UX_REQUEST_BUILDER.error( "[ux.builder] could not create the dimension : " + type, ex );
			throw new RuntimeException( "unexpected dimension type : " + type,ex );
		}
	}
	
	/**
	 * Returns null when there are no steps, when the last step is not the links step, or when no
	 * status has been picked.
	 */
	public @Nullable WizardCreatedDimStatusEnum getCreatedDimStatus()
	{
		if( steps.size() > 0 )
		{
			final UxBuilderWizardStep last = steps.get( steps.size() - 1 );
			final Object model = last.getModel();
			if( model instanceof WizardCreatedDimStatusModel sModel )
			{
				return( sModel.wizardCreatedDimStatus );
			}
		}
		return( null );
	}
	
	public List< IOlapBuilderNamedDef > getModelFromUi( UxSchemaInfoReadI schemaInfoR, CdBabylonService babylonService )
	{
		try
		{
			// Reads the same type form as validate; getFirst is equivalent to get(0) and throws on
			// an empty list.
			final UxBuilderDimensionTypeSelectorForm form = ( UxBuilderDimensionTypeSelectorForm )steps.getFirst().getModel();
			final String type = form.getType();
			final Class< IOlapBuilderDimensionDef > clazz = ( Class< IOlapBuilderDimensionDef > )Class.forName( type );
			final UxTimeWizard wizard = withWizard.get( clazz );
			if( wizard != null )
			{
				return wizard.getModel( babylonService, schemaInfoR, steps );
			}
			// Without a per-type wizard the second step's model must be the dimension definition,
			// otherwise this cast throws ClassCastException.
			return Collections.singletonList( ( IOlapBuilderDimensionDef )steps.get( 1 ).getModel() );
		} catch( ClassNotFoundException e )
		{
			// Only an unknown class name can fail here, and it is rethrown unchecked.
			throw new RuntimeException( e );
		}
	}
}
