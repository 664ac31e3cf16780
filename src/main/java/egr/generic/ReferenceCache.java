package egr.generic;

/**
 * A class which encapsulates a map of keys to reference values.
 */
public abstract class ReferenceCache<K, V> extends Cache<K, V>
{


    /**
     * Initializes a new instance of the class.
     */
    protected ReferenceCache ()
    {
    }


}
