package egr.eai.product.ofml;

import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.product.PropId;
import egr.eai.types.Money;
import egr.eai.util.ORI;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Util;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Information about a single property required for an UI representation.
 */
public interface IPropDef {

   /**
    * Defines the data type of a property.
    */
   enum Type {
      String,
      /** Floating-point number or integer. */
      Numeric,
      /** A numeric length value. */
      Length,
      /** Boolean values. */
      Boolean;
   }
   
   /**
    * Holder for one property value and its display data; both constructors enforce the field rules
    * through check.
    */
   public static final class Value {
      /** Property value, must not be composite. */
      public final GDRValue value;
      /** Value text, must not be null. */
      public final String text;
      /** false if 'icon' must be ignored. */
      public final boolean iconValid;
      /** E.g. used to render colors, must be null if 'iconValid' is false. */
      public final ORI icon;
      /** null if not applicable. */
      public final Boolean selectable;
      /** Must be invalid if not applicable. */
      public final Money surcharge;
      
      /**
       * In this short form, selectable stays null and surcharge is Money.INVALID, meaning neither
       * applies.
       */
      public Value(GDRValue value, String text, boolean iconValid, ORI icon) {
         check(value, text, iconValid, icon);
         
         this.value = value;
         this.text = text;
         this.iconValid = iconValid;
         this.icon = icon;
         
         selectable = null;
         surcharge = Money.INVALID;
      }
      
      /**
       * selectable is a primitive here, so this form never leaves it null, and surcharge must be
       * non-null, with Money.INVALID used when it does not apply.
       */
      public Value(GDRValue value, String text, boolean iconValid, ORI icon, boolean selectable, Money surcharge) {
         check(value, text, iconValid, icon);
         if (surcharge == null) throw new NullArgumentException("surcharge");
         
         this.value = value;
         this.text = text;
         this.iconValid = iconValid;
         this.icon = icon;
         
         this.selectable = selectable;
         this.surcharge = surcharge; 
      }
      
      private static void check(GDRValue value, String text, boolean iconValid, ORI icon) {
         if (value == null) throw new NullArgumentException("value");
         if (text == null) throw new NullArgumentException("text");
         // An icon with iconValid false is rejected, but iconValid true with a null icon is
         // accepted.
         if (!iconValid && icon != null) throw new IllegalArgumentException("'icon' must be null if 'iconValid' is false");
         // Composite values are only detected when assertions are enabled.
         assert( !value.isComposite() );
      }
   }
   
   /**
    * After construction no field is null: a missing bound becomes the matching infinity and a
    * missing step size becomes NaN.
    */
   public static final class Interval {
      /** Non-null. null translates into negative infinity. */
      public final Decimal64 lowerBound;
      /** Non-null. null translates into positive infinity. */
      public final Decimal64 upperBound;
      /** Non-null. NaN means no step size. */
      public final Decimal64 stepSize;
      
      public Interval(Decimal64 lowerBound, Decimal64 upperBound) {
         this(lowerBound, upperBound, Decimal64.NaN);
      }
      
      @SuppressWarnings("null")
      public Interval(Decimal64 lowerBound, Decimal64 upperBound, Decimal64 stepSize) {
         // A null lower bound means no lower limit, but an explicit positive infinity is rejected;
         // the upper bound follows the mirrored rule.
         if (lowerBound == null) lowerBound = Decimal64.NEGATIVE_INFINITY;
         else if (lowerBound.isInfinite() && !lowerBound.isSignMinus()) throw new IllegalArgumentException("lower bound must not be positive infinity");
         if (upperBound == null) upperBound = Decimal64.POSITIVE_INFINITY;
         else if (upperBound.isInfinite() && upperBound.isSignMinus()) throw new IllegalArgumentException("upper bound must not be negative infinity");
         // An unordered comparison is also true when either bound is NaN, so one test catches both
         // reversed and NaN bounds; for example, lower 5 and upper 2 are rejected, while lower 2
         // and upper 2 are accepted.
         if (lowerBound.isGreaterUnordered(upperBound) ) {
            if (!lowerBound.isNaN() && !upperBound.isNaN()) throw new IllegalArgumentException("lower bound must not be grater than upper bound");
            else throw new IllegalArgumentException("bound may not be NaN");
         }
         // A step size must be positive and finite and needs a finite lower bound; for example,
         // lower null with step 1 is rejected, while lower 0 with step 1 is accepted.
         if (stepSize == null) stepSize = Decimal64.NaN;
         else if (!stepSize.isNaN()) {
            if (stepSize.isSignMinus() || stepSize.isZero()) throw new IllegalArgumentException("stepSize must be greater than zero");
            else if (stepSize.isInfinite()) throw new IllegalArgumentException("stepSize cannot be infinite");
            else if (!lowerBound.isFinite()) throw new IllegalArgumentException("stepSize requires lower bound");
         }
         this.lowerBound = lowerBound;
         this.upperBound = upperBound;
         this.stepSize = stepSize;                  
      }
      
      /**
       * Null bounds and a null step size from the range get the same defaults as in the checking
       * constructor.
       */
      public Interval(PropValueRange range) {
         lowerBound = Util.gEnsureNonNull(range.getLowerBound(), Decimal64.NEGATIVE_INFINITY);
         upperBound = Util.gEnsureNonNull(range.getUpperBound(), Decimal64.POSITIVE_INFINITY);
         stepSize = Util.gEnsureNonNull(range.getStepSize(), Decimal64.NaN);
      }
   }
   
   public PropId getPropId();
   
   public String getPropKey();
   
   /**
    * If relevant for the property type the text may contain a formatted
    * property value.   
    * @return Non-null text.
    */
   public String getPropertyText();
   
   /**
    * Returns the property type.
    */
   public Type getType();
   
   /**
    * Returns the width.
    */
   public int getWidth();
   
   public int getDigits();

   /**
    * Returns the number of decimal places.
    */
   public int getDecDigits();
   
   /**
    * If true the property takes only the value(s) from the property definition and their property texts.
    * @see #getChoiceValues()
    */
   public boolean isChoiceList();
   
   /**
    * Returns whether this property allows additional values besides the ones returned by this object, if any.
    */
   public boolean additionalValues();
   
   /**
    * Returns whether the property is displayed in several lines.
    */
   public boolean isMultiLine();
   
   /**
    * Returns an edit specification object, or null.
    */
   public IPropEditSpec getPropEditSpec();
   
   /**
    * Returns the current value of this property.
    */
   public Value getValue();
   
   /**
    * Returns the value list if this property is defined by a list of choice values.
    * If 'additionalValues' returns true other values are valid, too. 
    * @see #additionalValues()
    */
   public List<Value> getChoiceValues();
   
   /**
    * Returns the list of allowed intervals.
    */
   public List<Interval> getIntervals();
   
   /**
    * Returns the position of the property.
    */
   public int getPosition();
   
   /**
    * Returns the property state.
    */
   public Flags<PropState> getPropState();
   
}
