/*
 * Abstract base for data sources whose connections are JSON HTTP connections; fields are bound
 * directly for XML mapping.
 */
package rallemex.iccube.builder.datasource.json.base;

import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderJsonBaseDataSource<C extends OlapBuilderJsonBaseConnection> extends OlapBuilderBaseDataSource<C> {

    protected OlapBuilderJsonBaseDataSource() {
    }

}
