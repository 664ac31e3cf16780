/*
 * Immutable property definition: property type, width, decimal digits, choice-list type and Java
 * value type. There are two ways to build one. For built-in types, Custom is forbidden and the
 * value type is checked against the choice-list type through PropType.isValidValueType. For custom
 * types, the type is fixed to Custom, the value type to Object, and a non-empty custom type name
 * is required.
 */
package egr.eai.ofml.oi;

import egr.generic.NullArgumentException;

public final class PropDef
{
   private final PropType       m_type;
   private final String         m_customType;
   private final int            m_width;
   private final int            m_decDigits;
   private final ChoiceListType m_choiceListType;
   private final Class<?>       m_valueType;
   
   public PropDef(PropType type, int width, int decDigits,
                  ChoiceListType choiceListType, Class<?> valueType)
   {
      if (type == null)
         throw new NullArgumentException("type");
      
      if (choiceListType == null)
         throw new NullArgumentException("choiceListType");
      
      if (valueType == null)
         throw new NullArgumentException("valueType");
      
      // Custom needs a type name, so it can only be created through the String constructor.
      if (type == PropType.Custom)
         throw new IllegalArgumentException(
            "type: use of 'Custom' requires custom type specification");
      
      if (!type.isValidValueType(choiceListType, valueType))
         throw new IllegalArgumentException("invalid value type");
      
      m_type = type;
      // Built-in definitions store an empty custom type name, so getCustomType never returns null.
      m_customType = "";
      // width and decDigits are not range-checked, so any int value is stored, including negative
      // ones.
      m_width = width;
      m_decDigits = decDigits;
      m_choiceListType = choiceListType;
      m_valueType = valueType;
   }
   
   public PropDef(String customType, int width, int decDigits,
                  ChoiceListType choiceListType)
   {
      if (customType == null)
         throw new NullArgumentException("customType");
      
      if (choiceListType == null)
         throw new NullArgumentException("choiceListType");
      
      if (customType.isEmpty())
         throw new IllegalArgumentException("customType: invalid value");
      
      // Only the choice-list type is checked here, because the value type of a custom definition
      // is always Object.
      if (!PropType.Custom.isValidValueType(choiceListType, Object.class))
         throw new IllegalArgumentException("invalid value type");
      
      m_type = PropType.Custom;
      m_customType = customType;
      m_width = width;
      m_decDigits = decDigits;
      m_choiceListType = choiceListType;
      m_valueType = Object.class;
   }
   
   public PropType getType()
   {
      return m_type;
   }
   
   public String getCustomType()
   {
      return m_customType;
   }
   
   public int getWidth()
   {
      return m_width;
   }
   
   public int getDecDigits()
   {
      return m_decDigits;
   }
   
   public ChoiceListType getChoiceListType()
   {
      return m_choiceListType;
   }

   public Class<?> getValueType()
   {
      return m_valueType;
   }
}
