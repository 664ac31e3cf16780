package egr.eai.util;

/**
 * Serves as the base class for factory-type objects.
 */
public abstract class FactoryBase {
    
    /**
     * Creates a new empty instance of the class.
     */
    protected FactoryBase() {
    }
}
