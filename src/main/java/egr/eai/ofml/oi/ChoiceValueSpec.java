/*
 * Immutable description of one choice-list entry: a value limited to the null, boolean, number or
 * string kind, a per-language description, a validity flag, an optional surcharge and an optional
 * icon. Every public constructor ends in the private seven-argument constructor, which checks the
 * value, description and surcharge. withIcon goes through the second private constructor, which
 * copies the already checked fields of an existing instance and replaces only the icon. equals and
 * hashCode take all six fields into account.
 */
package egr.eai.ofml.oi;

import egr.eai.types.Money;
import egr.eai.util.ORI;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRValue;

import java.util.Currency;
import java.util.Objects;

public final class ChoiceValueSpec
{
   private final GDRValue      m_value;
   private final LanguageMap<String> m_descr;
   private final boolean       m_valid;
   private final Money         m_surcharge;
   
   private final boolean       m_iconValid;
   private final ORI           m_icon;
   
   public ChoiceValueSpec(GDRValue value, String descr, boolean valid)
   {
      this(value, LanguageMap.wrap(descr), valid);
   }

   public ChoiceValueSpec(GDRValue value, LanguageMap<String> descr, boolean valid)
   {
      // When there is no surcharge, the value is NaN and the currency is null, so checkSurcharge
      // returns Money.INVALID. The icon is marked not valid and is null.
      this(value, descr, valid, Decimal64.NaN, null, false, null);
   }

   public ChoiceValueSpec(GDRValue value, String descr, boolean valid,
                          Decimal64 surchargeValue, Currency surchargeCurrency)
   {
      this(value, LanguageMap.wrap(descr), valid, surchargeValue,
           surchargeCurrency);
   }

   public ChoiceValueSpec(GDRValue value, LanguageMap<String> descr, boolean valid,
                          Decimal64 surchargeValue, Currency surchargeCurrency)
   {
      this(value, descr, valid, surchargeValue, surchargeCurrency, false, null);
   }

   public ChoiceValueSpec(GDRValue value, String descr, boolean valid,
                          Decimal64 surchargeValue, Currency surchargeCurrency,
                          ORI icon)
   {
      this(value, LanguageMap.wrap(descr), valid, surchargeValue,
           surchargeCurrency, icon);
   }

   public ChoiceValueSpec(GDRValue value, LanguageMap<String> descr, boolean valid,
                          Decimal64 surchargeValue, Currency surchargeCurrency,
                          ORI icon)
   {
      // The icon overloads mark the icon valid even when icon is null. An explicit null icon is
      // therefore not equal to an icon that was never given.
      this(value, descr, valid, surchargeValue, surchargeCurrency, true, icon);
   }
   
   private ChoiceValueSpec(GDRValue value, LanguageMap<String> descr, boolean valid,
                           Decimal64 surchargeValue, Currency surchargeCurrency,
                           boolean iconValid, ORI icon)
   {
      // A non-null icon is only allowed together with iconValid.
      assert iconValid || icon == null;

      // Both the map itself and every description text in it must be non-null.
      if (descr == null || descr.values().contains(null))
         throw new NullArgumentException("descr");
      
      m_value = checkValueType(value);
      m_descr = descr.asImmutableMap();
      m_valid = valid;
      m_surcharge = checkSurcharge(surchargeValue, surchargeCurrency);
      m_iconValid = iconValid;
      m_icon = icon;
   }
   
   /**
    * Takes the fields of base as they are, since they were checked when base was built. No
    * validation runs here, and base must be non-null.
    */
   private ChoiceValueSpec(ChoiceValueSpec base, ORI icon)
   {
      m_value = base.m_value;
      m_descr = base.m_descr;
      m_valid = base.m_valid;
      m_surcharge = base.m_surcharge;
      m_iconValid = true;
      m_icon = icon;
   }
   
   @Override
   public boolean equals(Object other)
   {
      final ChoiceValueSpec o;
      if (other instanceof ChoiceValueSpec)
         o = (ChoiceValueSpec) other;
      else
         return false;
      
      return m_value.equals(o.m_value)
             && m_descr.equals(o.m_descr)
             && m_valid == o.m_valid
             && m_surcharge.equals(o.m_surcharge)
             && m_iconValid == o.m_iconValid
             && Objects.equals(m_icon, o.m_icon);
   }

   @Override
   public int hashCode()
   {
      int hash = 3;
      hash = 79 * hash + m_value.hashCode();
      hash = 79 * hash + m_descr.hashCode();
      hash = 79 * hash + Boolean.hashCode(m_valid);
      hash = 79 * hash + m_surcharge.hashCode();
      hash = 79 * hash + Boolean.hashCode(m_iconValid);
      hash = 79 * hash + Objects.hashCode(m_icon);
      return hash;
   }

   public GDRValue getValue()
   {
      return m_value;
   }
   
   public LanguageMap<String> getDescription()
   {
      assert m_descr.isImmutable();
      return m_descr;
   }
   
   public boolean isValueValid()
   {
      return m_valid;
   }
   
   public boolean hasSurcharge()
   {
      return m_surcharge.isValidNonNull();
   }
   
   public Money getSurcharge()
   {
      return m_surcharge;
   }
   
   public boolean isIconValid()
   {
      return m_iconValid;
   }
   
   public ORI getIcon()
   {
      return m_icon;
   }
   
   public ChoiceValueSpec withIcon(ORI icon)
   {
      // Returns a new instance and leaves this one unchanged. Passing null still sets iconValid to
      // true.
      return new ChoiceValueSpec(this, icon);
   }
   
   /**
    * A null value fails with NullPointerException at getType. Any type other than the four listed
    * falls through the switch to the IllegalArgumentException.
    */
   private static GDRValue checkValueType(GDRValue value)
   {
      final GDRValue.Type type = value.getType();
      
      switch (type)
      {
         case Null:
         case Boolean:
         case Number:
         case String:
            return value;
      }
      
      throw new IllegalArgumentException("value: wrong type: " + type);
   }
   
   /**
    * With no currency, only NaN, zero or subnormal values are accepted, and they give
    * Money.INVALID. With a currency, NaN and infinity are rejected and zero or subnormal values
    * become ZERO. For example, (5, EUR) gives Money(5, EUR), (0, EUR) gives Money(ZERO, EUR) and
    * (NaN, null) gives INVALID.
    */
   private static Money checkSurcharge(Decimal64 value, Currency cy)
   {
      if (value == null)
         throw new NullArgumentException("surchargeValue");
      
      if (cy == null)
      {
         if (value.isNormal() || value.isInfinite())
            throw new NullArgumentException("surchargeCurrency");
         
         return Money.INVALID;
      }
      
      if (!value.isNormal())
      {
         if (value.isNaN())
            throw new IllegalArgumentException(
               "surchargeCurrency: must be null for NaN value");
         
         if (value.isInfinite())
            throw new IllegalArgumentException("surchageValue: must not be infinite");
         
         value = Decimal64.ZERO;
      }
      
      return new Money(value, cy);
   }
}
