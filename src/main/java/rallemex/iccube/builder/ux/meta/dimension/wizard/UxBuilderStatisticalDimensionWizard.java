/*
 * Single-step wizard for a statistical dimension. Step 0 offers a prefilled dimension form, and
 * getModel returns the model found at index 1 of the step list.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static rallemex.iccube.builder.ux.meta.dimension.wizard.UxBuilderCreateDimensionWizardSteps.propsIncludeWithoutGroups;

public class UxBuilderStatisticalDimensionWizard implements UxBuilderCreateDimensionWizard.UxTimeWizard{

    @Override
    public UxBuilderWizardValidation validate(
            OlapRuntimeContext context,
            CdBabylonService babylon,
            UxSchemaInfoReadI schemaInfoReadI,
            List<UxBuilderWizardStep> steps,
            int activeStep
    ) {
        // Prefills the default member name "default" and one hierarchy named "Stats". It exposes
        // only the name, default member name and hierarchy names properties, under the
        // statisticalDimWizard.step.main description tag.
        if (activeStep == 0) {
            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            OlapBuilderStatisticalDimension dimension = new OlapBuilderStatisticalDimension();
            dimension.setDefaultMemberName("default");
            // Collections.singletonList gives an immutable one-element list.
            dimension.setHierarchyNames(Collections.singletonList("Stats"));
            newSteps.add(
                    propsIncludeWithoutGroups(false, dimension,
                            OlapBuilderStatisticalDimension.NAME,
                            OlapBuilderStatisticalDimension.DEFAULT_MEMBER_NAME,
                            OlapBuilderStatisticalDimension.HIERARCHY_NAMES
                    ).withDescriptionTag("statisticalDimWizard.step.main")
            );
            return new UxBuilderWizardValidation(activeStep, newSteps);
        } else {
            // Every activeStep other than 0 ends here, since this wizard has only the one form.
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    @Override
    public List<IOlapBuilderNamedDef> getModel(
            CdBabylonService babylonService,
            UxSchemaInfoReadI schemaInfoR,
            List<UxBuilderWizardStep> steps
    ) {
        // Index 1 holds the model offered at step 0. If that position holds another type, the cast
        // throws ClassCastException.
        OlapBuilderStatisticalDimension dim = (OlapBuilderStatisticalDimension) steps.get(1).getModel();
        return Collections.singletonList(dim);
    }
}
