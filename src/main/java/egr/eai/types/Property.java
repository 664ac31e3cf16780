/*
 * An immutable string key/value pair: the two-argument constructor rejects nulls, the no-argument
 * one gives an empty key and value, and toString joins them with "=".
 */
package egr.eai.types;

import egr.generic.NullArgumentException;

public final class Property
{
    public final String key;
    public final String value;

    public Property()
    {
        this.key   = "";
        this.value = "";
    }

    public Property(String _key, String _value)
    {
        if (_key == null) {
            throw new NullArgumentException("key");
        }
        if (_value == null) {
            throw new NullArgumentException("value");
        }
        this.key   = _key;
        this.value = _value;
    }

    @Override
    public String toString()
    { return key + "=" + value; }
}
