/*
 * Forwards JAXB marshalling callbacks to model objects: one listener registered with CdXmlUtils
 * calls afterUnmarshal on each unmarshalled IOlapBuilderJaxbListener, and another calls
 * beforeMarshal before such an object is written.
 */
package rallemex.iccube.builder.factory.schema;

import rallemex.common.xml.CdXmlUtils;

import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

public abstract class OlapBuilderSchemaDefFactoryJaxbHelper
{
    /**
     * Set once both listeners are added, so later calls register nothing and add no duplicates.
     */
    private static boolean initialized = false;
    
    public static void registerJaxbListeners()
    {
        if (!initialized)
        {
            CdXmlUtils.addUnmarshallerListener(new Unmarshaller.Listener()
            {
                @Override
                public void beforeUnmarshal(Object target, Object parent)
                {
                }
                
                @Override
                public void afterUnmarshal(Object target, Object parent)
                {
                    // Any other target passes through untouched.
                    if (target instanceof IOlapBuilderJaxbListener)
                    {
                        ((IOlapBuilderJaxbListener) target).afterUnmarshal();
                    }
                }
            });
            
            CdXmlUtils.addMarshallerListener(new Marshaller.Listener()
            {
                @Override
                public void beforeMarshal(Object source)
                {
                    // Runs before the object's fields are written, so state it prepares lands in
                    // the output.
                    if (source instanceof IOlapBuilderJaxbListener)
                    {
                        ((IOlapBuilderJaxbListener) source).beforeMarshal();
                    }
                }
                
                @Override
                public void afterMarshal(Object source)
                {
                }
            });
            
            initialized = true;
        }
    }
}
