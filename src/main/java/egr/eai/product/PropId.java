/*
 * Immutable, serializable identifier of a property made of a class string and a name string.
 * Equality, hashing and ordering all use both parts, so it works as a map key and sorts
 * predictably, and case conversion returns new instances.
 */
package egr.eai.product;

import egr.generic.Strings;

import java.io.Serializable;

//-------------------------------------------------------------------------------------------------
/**
 * Property ID.
 **/
//-------------------------------------------------------------------------------------------------
public final class PropId implements Comparable<PropId>, Serializable
{
   private static final long serialVersionUID = 5541965626128532648L;

   /**
    * NULL holds two empty strings and equals any other PropId built from two empty strings.
    */
   public static final PropId NULL = new PropId("", "");

   private final String m_class;
   private final String m_name;


   public PropId(String clazz, String name)
   {
      // Both parts must be non-null; the asserts check this only when assertions are enabled.
      assert clazz != null;
      assert name != null;
      m_class = clazz;
      m_name = name;
   }

   @Override
   public boolean equals(Object other)
   {
      if (!(other instanceof PropId))
      {
         return false;
      }
      else if (this == other)
      {
         return true;
      }
      else
      {
         PropId id = (PropId)other;
         return m_class.equals(id.m_class) &&
            m_name.equals(id.m_name);
      }
   }

   @Override
   public int hashCode()
   {
      // Combines both string hashes: a class hash of 1 and a name hash of 2 give (553 + 1) * 79 +
      // 2 = 43768. It agrees with equals because both use the same two fields.
      return (553 + m_class.hashCode()) * 79 + m_name.hashCode();
   }

   @Override
   public String toString()
   {
      // Joins with a dot, so PropId("A", "B") prints as A.B; the property exceptions embed this
      // text in their messages.
      return m_class + "." + m_name;
   }

   @Override
   public int compareTo(PropId other)
   {
      // Orders by class first and compares names only on a tie, so (A, Z) sorts before (B, A);
      // both comparisons are case-sensitive.
      int compareTo = m_class.compareTo(other.propClass());
      if (compareTo != 0)
      {
         return compareTo;
      }
      else
      {
         return m_name.compareTo(other.propName());
      }
   }

   public String propClass()
   {
      return m_class;
   }

   public String propName()
   {
      return m_name;
   }

   /**
    * Both case conversions build a new PropId through the Strings helpers and leave this instance
    * unchanged.
    */
   public PropId toUpperCase()
   {
      return new PropId(Strings.gToUpper(m_class), Strings.gToUpper(m_name));
   }

   public PropId toLowerCase()
   {
      return new PropId(Strings.gToLower(m_class), Strings.gToLower(m_name));
   }
}
