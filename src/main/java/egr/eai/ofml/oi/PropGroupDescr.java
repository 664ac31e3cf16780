/*
 * Immutable named property group with a description and a list of property keys. The name,
 * description and key list must all be non-null, and the name must also be non-empty.
 */
package egr.eai.ofml.oi;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public final class PropGroupDescr
{
   private final String                 m_name;
   private final String                 m_descr;
   private final ImmutableList<String>  m_propKeys;
   
   public PropGroupDescr(String name, String descr, List<String> propKeys)
   {
      if (name == null)
         throw new NullArgumentException("name");
      
      if (descr == null)
         throw new NullArgumentException("descr");
      
      if (propKeys == null)
         throw new NullArgumentException("propKeys");
      
      // Only the name has to be non-empty; an empty description is accepted.
      if (name.isEmpty())
         throw new IllegalArgumentException("name: empty property class name");
      
      m_name = name;
      m_descr = descr;
      m_propKeys = Immutable.copy(propKeys);
   }
   
   public String getName()
   {
      return m_name;
   }
   
   public String getDescription()
   {
      return m_descr;
   }
   
   public List<String> getPropKeys()
   {
      return m_propKeys;
   }
}
