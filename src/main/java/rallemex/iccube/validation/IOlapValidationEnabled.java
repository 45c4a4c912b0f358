package rallemex.iccube.validation;

import rallemex.iccube.contextual.IOlapContextual;

/**
 * A definition item that can be validated: it hands out the validator that checks it within its
 * parent.
 */
public interface IOlapValidationEnabled<CONTEXT extends OlapValidatorContext, PARENT, CHILD extends IOlapContextual> extends IOlapContextual {

    /**
     * The returned validator checks this item as CHILD, within an item of type PARENT.
     */
    OlapValidator<CONTEXT, PARENT, CHILD> getValidator();

}
