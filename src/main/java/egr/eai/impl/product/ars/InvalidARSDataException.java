/*
 * Package-private exception for invalid ARS data; both constructors pass their arguments unchanged
 * to EAIException.
 */
package egr.eai.impl.product.ars;

import egr.eai.exceptions.EAIException;

final class InvalidARSDataException extends EAIException
{
    private static final long serialVersionUID = 7316766079163420399L;

    
    // common constructors
    InvalidARSDataException(final String message)
    {
        super(message);
    }
    
    InvalidARSDataException(final String message, final Object ...values)
    {
        super(message, values);
    }
        
}
