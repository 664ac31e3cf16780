/*
 * Holds one configuration profile entry as a mutable bean of strings plus an int type code, which
 * clone copies field by field. Every string field starts as the empty string, and each string
 * setter throws NullArgumentException on null, so no string getter ever returns null.
 */
package egr.eai.product;

import egr.generic.NullArgumentException;

//-------------------------------------------------------------------------------------------------
/**
 * Configuration Profile Property
 */
//-------------------------------------------------------------------------------------------------
public final class CPProperty
implements Cloneable
{
   /**
    * The identifying fields come first, down to the value; the group after m_value holds the name
    * and value texts.
    */
   private String m_manu = "";
   private String m_prog = "";
   private String m_propKey = "";
   private String m_propClass = "";
   private String m_baseArtSpec = "";
   /**
    * Starts at 0 and is stored exactly as given, with no range check.
    */
   private int m_type;
   private String m_value = "";

   private String m_propName = "";
   private String m_propClassName = "";
   private String m_valueText = "";

   /**
    * A shallow super.clone copy is enough here because every field is an immutable String or an
    * int, so the copy shares no mutable state with the original.
    */
   @Override
   public CPProperty clone()
   {
      try
      {
         return (CPProperty) super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // Object.clone throws this only for classes that do not implement Cloneable, and this
         // class does, so the null return is not reached by this class itself.
         return null;
      }
   }

   /**
    * Every string setter follows the same pattern: reject null with a NullArgumentException naming
    * the parameter, otherwise overwrite the field; empty strings are accepted.
    */
   public void setManufacturer(String manu)
   {
      if (manu == null)
      {
         throw new NullArgumentException("manu");
      }
      m_manu = manu;
   }   

   public String getManufacturer()
   {
      return m_manu;
   }

   public void setProgram(String prog)
   {
      if (prog == null)
      {
         throw new NullArgumentException("prog");
      }
      m_prog = prog;
   }

   public String getProgram()
   {
      return m_prog;
   }

   public void setPropertyKey(String propKey)
   {
      if (propKey == null)
      {
         throw new NullArgumentException("propKey");
      }
      m_propKey = propKey;
   }

   public String getPropertyKey()
   {
      return m_propKey;
   }

   public void setPropertyClass(String propClass)
   {
      if (propClass == null)
      {
         throw new NullArgumentException("propClass");
      }
      m_propClass = propClass;
   }

   public String getPropertyClass()
   {
      return m_propClass;
   }

   public void setBaseArticleSpec(String baseArtSpec)
   {
      if (baseArtSpec == null)
      {
         throw new NullArgumentException("baseArtSpec");
      }
      m_baseArtSpec = baseArtSpec;
   }

   public String getBaseArticleSpec()
   {
      return m_baseArtSpec;
   }

   /**
    * The only setter without a null check, since an int cannot be null; any value, including 0 or
    * a negative one, is stored.
    */
   public void setType(int type)
   {
      m_type = type;
   }

   public int getType()
   {
      return m_type;
   }

   public void setValue(String value)
   {
      if (value == null)
      {
         throw new NullArgumentException("value");
      }
      m_value = value;
   }

   public String getValue()
   {
      return m_value;
   }

   public void setPropertyName(String propName)
   {
      if (propName == null)
      {
         throw new NullArgumentException("propName");
      }
      m_propName = propName;
   }

   public String getPropertyName()
   {
      return m_propName;
   }

   public void setPropertyClassName(String propClassName)
   {
      if (propClassName == null)
      {
         throw new NullArgumentException("propClassName");
      }
      m_propClassName = propClassName;
   }

   public String getPropertyClassName()
   {
      return m_propClassName;
   }

   public void setValueText(String valueText)
   {
      if (valueText == null)
      {
         throw new NullArgumentException("valueText");
      }
      m_valueText = valueText;
   }

   public String getValueText()
   {
      return m_valueText;
   }
}
