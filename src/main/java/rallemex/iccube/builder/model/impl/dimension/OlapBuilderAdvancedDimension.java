/*
 * Represents a dimension built on tabular data that offers four hierarchy kinds: stats,
 * multi-level, parent-child and path. It also sets up a two-step wizard for adding one of them.
 * When step 0 is validated, the type string from the first step's form is matched against
 * getPotentialHierarchies by fully qualified class name. The matching class is instantiated
 * through its no-argument constructor, and its all level is switched on when it has one. The
 * wizard then returns a validation carrying a single new step built around that hierarchy.
 * getHierarchyFromUI casts the model of the wizard's second step to the resulting hierarchy.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseWithAllHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderPathHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder.ux.meta.hierarchy.wizard.UxBuilderAdvancedHierarchyTypeSelectorForm;
import rallemex.iccube.builder.ux.meta.hierarchy.wizard.UxBuilderCreateHierarchyWizard;
import rallemex.iccube.builder.ux.meta.hierarchy.wizard.UxBuilderCreateHierarchyWizardSteps;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@XmlRootElement(name = "dimension")
public class OlapBuilderAdvancedDimension<T extends IOlapBuilderHierarchyDef> extends OlapBuilderTabularDataBasedDimension<T> {
    /**
     * Public no-argument constructor, which JAXB needs to unmarshal the "dimension" element.
     */
    public OlapBuilderAdvancedDimension() {
        super();
    }
    
    /**
     * The two time flags come before the hierarchy list here, but the superclass constructor takes
     * the list first, so the arguments are reordered when passed up.
     */
    protected OlapBuilderAdvancedDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, boolean timeDimension, boolean defaultTimeDimension, List<T> hierarchies) {
        super(tabularData, name, id, hierarchies, timeDimension, defaultTimeDimension);
    }

    @Override
    public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
        // validate scans this order and compares each entry's Class.getName() with the form's
        // type. The UI must therefore send the fully qualified class name, such as the name of
        // OlapBuilderPathHierarchy; a simple name matches nothing.
        return Arrays.asList(
                OlapBuilderStatsHierarchy.class,
                OlapBuilderMultiLevelHierarchy.class,
                OlapBuilderParentChildHierarchy.class,
                OlapBuilderPathHierarchy.class
        );
    }

    @Override
    public UxBuilderCreateHierarchyWizard setupCreateHierarchyWizard() {
        // The initial wizard has the type selector at index 0 and the "more" step at index 1;
        // validate and getHierarchyFromUI rely on these positions.
        List<UxBuilderWizardStep> steps = Arrays.asList(
            UxBuilderCreateHierarchyWizardSteps.advancedHierarchyTypes(),
            UxBuilderCreateHierarchyWizardSteps.more()
        );

        // An anonymous subclass, so validate can reach this dimension's hierarchy list through
        // OlapBuilderAdvancedDimension.this.
        return new UxBuilderCreateHierarchyWizard(getUUID(), getName(), steps) {
            @Override
            public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
                // Only step 0 is validated; any other index falls through to the exception at the
                // end of the method.
                if (activeStep == 0) {
                    // Assumes the first step's model is the advanced type selector form; any other
                    // model type fails this cast with a ClassCastException.
                    UxBuilderAdvancedHierarchyTypeSelectorForm form = (UxBuilderAdvancedHierarchyTypeSelectorForm) this.steps.getFirst().getModel();
                    final String type = form.getType();
                    final IOlapBuilderHierarchyDef hierarchy;
                    try {
                        // The first candidate whose name equals the type is taken. A null type
                        // matches nothing, because equals(null) is false.
                        Class<? extends IOlapBuilderHierarchyDef> clazz = null;
                        for (Class<? extends IOlapBuilderHierarchyDef> candidate : OlapBuilderAdvancedDimension.this.getPotentialHierarchies()) {
                            if (candidate.getName().equals(type)) {
                                clazz = candidate;
                                break;
                            }
                        }
                        // An unmatched type is raised as ClassNotFoundException, so it goes
                        // through the same log-and-rethrow path as the reflective failures.
                        if (clazz == null) {
                            throw new ClassNotFoundException(type);
                        }

                        // Each candidate must have an accessible no-argument constructor;
                        // otherwise one of the caught reflective exceptions is thrown.
                        hierarchy = clazz.getDeclaredConstructor().newInstance();
                        // Only hierarchies derived from OlapBuilderBaseWithAllHierarchy get an all
                        // level; the other candidates are left as constructed.
                        if (hierarchy instanceof OlapBuilderBaseWithAllHierarchy hierarchyWithAll) {
                            hierarchyWithAll.setHasAllLevel(true);
                        }
                        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
                        newSteps.add(UxBuilderCreateHierarchyWizardSteps.hierarchy(hierarchy));

                        return new UxBuilderWizardValidation(activeStep, newSteps);
                    } catch (IllegalAccessException | InstantiationException | ClassNotFoundException |
                             NoSuchMethodException | InvocationTargetException ex) {
                        // The failure is logged with the requested type, then rethrown unchecked
                        // with the original exception as its cause.
                        OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] could not create the hierarchy : " + type, ex);
                        throw new RuntimeException("unexpected hierarchy type : " + type, ex);
                    }
                }
                throw new RuntimeException("unexpected validation step : " + activeStep);
            }

            @Override
            public IOlapBuilderHierarchyDef getHierarchyFromUI() {
                // Reads whatever model sits at index 1 and casts it to a hierarchy, so that step
                // must hold one when this is called.
                return (IOlapBuilderHierarchyDef) this.steps.get(1).getModel();
            }
        };
    }
}
