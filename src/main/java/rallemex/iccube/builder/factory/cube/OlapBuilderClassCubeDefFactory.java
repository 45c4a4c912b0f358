/*
 * Creates a cube definition by reflectively instantiating a class whose fully qualified name is
 * stored in the XML as cubeDefinitionClassName. createCubeDefinition first reports a missing class
 * name to the error manager, then loads the class, looks up its public no-argument constructor and
 * calls it. The context and connection pool are not used. Each reflective failure becomes an
 * OlapBuilderErrorException with its own error code and the class name. Both value constructors
 * fix the aggregate-facts flag to false.
 */
package rallemex.iccube.builder.factory.cube;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "classCubeFactory")
public class OlapBuilderClassCubeDefFactory extends OlapBuilderBaseCubeDefFactory {
    public static final CdProperty CLASS_NAME = new CdReadWriteProperty(OlapBuilderClassCubeDefFactory.class, "cubeDefinitionClassName");

    @SuppressWarnings("NotNullFieldNotInitialized")
    @XmlElement(name = "cubeDefinitionClassName", required = true)
    private String cubeDefinitionClassName;

    @SuppressWarnings("unused")
    public OlapBuilderClassCubeDefFactory() {
    }

    public OlapBuilderClassCubeDefFactory(
            String cubeName,
            String cubeDescription,
            String cubeDefinitionClassName
    ) {
        super(cubeName, cubeDescription, false);
        this.cubeDefinitionClassName = cubeDefinitionClassName;
    }

    /**
     * Keeps only the class name, so the class is loaded again by name each time a definition is
     * created.
     */
    public OlapBuilderClassCubeDefFactory(
            String cubeName,
            String cubeDescription,
            Class<? extends IOlapBuilderHeaderCubeDef> clazz
    ) {
        super(cubeName, cubeDescription, false);
        this.cubeDefinitionClassName = clazz.getName();
    }

    @Override
    public IOlapBuilderHeaderCubeDef createCubeDefinition(
            OlapRuntimeContext context,
            OlapBuilderConnectionPool connectionPool,
            OlapBuilderErrorManager errorManager
    ) {
        // Records a missing class name with the error manager; this step does not throw or return.
        validate(errorManager);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends IOlapBuilderHeaderCubeDef> clazz = (Class<? extends IOlapBuilderHeaderCubeDef>) Class.forName(cubeDefinitionClassName);
            // getConstructor finds only a public no-argument constructor; a class without one ends
            // in NoSuchMethodException.
            Constructor<? extends IOlapBuilderHeaderCubeDef> constructor = clazz.getConstructor();
            // An abstract class gives InstantiationException, and an exception thrown inside the
            // constructor arrives wrapped in InvocationTargetException.
            return constructor.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.CUBE_CLASS_WAS_NOT_FOUND,
                    cubeDefinitionClassName
            );
        } catch (ClassCastException ex) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.CUBE_CLASS_NOT_IMPLEMENT_FRAMEWORK_INTERFACE,
                    cubeDefinitionClassName,
                    IOlapBuilderCubeDef.class.getName()
            );
        } catch (InstantiationException ex) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.CUBE_CLASS_INSTANTIATION_EXCEPTION,
                    cubeDefinitionClassName,
                    ex.getLocalizedMessage()
            );
        } catch (IllegalAccessException | NoSuchMethodException ex) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.CUBE_CLASS_HAS_NO_DEFAULT_ACCESSIBLE_CONSTRUCTOR,
                    cubeDefinitionClassName,
                    ex.getLocalizedMessage()
            );
        } catch (InvocationTargetException ex) {
            // Only this case keeps the caught exception as the cause, so the stack trace of the
            // failing constructor is preserved.
            throw new OlapBuilderErrorException(
                    ex,
                    new OlapBuilderError(
                            OlapBuilderErrorCode.CUBE_CLASS_CONSTRUCTION_ERROR,
                            cubeDefinitionClassName,
                            ex.getLocalizedMessage()
                    )
            );
        }
    }

    /**
     * Adds a MISSING_OR_UNKNOWN_ENTITY error that names the cube when the class name is null.
     */
    private void validate(
            OlapBuilderErrorManager errorManager
    ) {
        if (cubeDefinitionClassName == null) {
            errorManager.addError(OlapBuilderErrorCode.MISSING_OR_UNKNOWN_ENTITY, "JAVA class", getName());
        }
    }
}
