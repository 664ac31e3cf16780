/*
 * Immutable property group made of a name, an immutable list of property keys and a per-language
 * display name. Unlike PropGroupDescr, it rejects null entries inside the key list and the
 * display-name map, but it accepts an empty name.
 */
package egr.eai.ofml.oi;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;

import java.util.List;

public final class PropGroupSpec
{
   private final String m_name;
   private final ImmutableList<String> m_propKeys;
   private final LanguageMap<String> m_displName;

   public PropGroupSpec(String name, List<String> propKeys,
                        LanguageMap<String> displName)
      throws NullArgumentException
   {
      if (name == null)
         throw new NullArgumentException("name");

      // A null list and a list that contains a null both raise NullArgumentException before
      // anything is stored.
      if (propKeys == null || propKeys.contains(null))
         throw new NullArgumentException("propKeys");

      // The exception reports the parameter as "displayName".
      if (displName == null || displName.values().contains(null))
         throw new NullArgumentException("displayName");

      m_name = name;
      m_propKeys = Immutable.copy(propKeys);
      m_displName = displName.asImmutableMap();
   }

   public String getName()
   {
      return m_name;
   }

   public List<String> getPropKeys()
   {
      return m_propKeys;
   }

   public LanguageMap<String> getDisplayName()
   {
      assert m_displName.isImmutable();
      return m_displName;
   }
}
