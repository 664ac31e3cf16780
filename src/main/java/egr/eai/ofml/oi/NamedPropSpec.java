/*
 * Immutable pairing of a property key with its PropSpec. The constructor rejects a null for either
 * one, so both getters always return non-null values.
 */
package egr.eai.ofml.oi;

import egr.generic.NullArgumentException;

public final class NamedPropSpec
{
   private final String   m_propKey;
   private final PropSpec m_propSpec;
   
   public NamedPropSpec(String propKey, PropSpec propSpec)
   {
      if (propKey == null)
         throw new NullArgumentException("propKey");
      
      if (propSpec == null)
         throw new NullArgumentException("propSpec");
      
      m_propKey = propKey;
      m_propSpec = propSpec;
   }
   
   public String getPropKey()
   {
      return m_propKey;
   }
   
   public PropSpec getPropSpec()
   {
      return m_propSpec;
   }
}
