/*
 * Holds the ordered list of cube factories for a cube-based schema factory and binds it to XML.
 * Each list element is bound through an element reference to OlapBuilderBaseCubeDefFactory, and
 * the list order is the order in which cubes are later built.
 */
package rallemex.iccube.builder.factory.schema;

import rallemex.iccube.builder.factory.cube.IOlapBuilderCubeDefFactory;
import rallemex.iccube.builder.factory.cube.OlapBuilderBaseCubeDefFactory;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "cubeFactories")
public class OlapBuilderCubeDefFactories {
    @XmlElementRefs({@XmlElementRef(type = OlapBuilderBaseCubeDefFactory.class)})
    private List<IOlapBuilderCubeDefFactory> factories;

    public OlapBuilderCubeDefFactories() {
        this.factories = new ArrayList<IOlapBuilderCubeDefFactory>();
    }

    /**
     * A null array is ignored; duplicates and null elements are kept in order.
     */
    public void add(IOlapBuilderCubeDefFactory... cubeDefinitionFactories) {
        if (cubeDefinitionFactories != null) {
            this.factories.addAll(Arrays.asList(cubeDefinitionFactories));
        }
    }

    public boolean remove(IOlapBuilderCubeDefFactory cubeDefinitionFactory) {
        return this.factories.remove(cubeDefinitionFactory);
    }

    public List<IOlapBuilderCubeDefFactory> getFactories() {
        // Returns the live list, not a copy, or an empty immutable list if the field is null.
        return this.factories == null ? Collections.<IOlapBuilderCubeDefFactory>emptyList() : this.factories;
    }
}
