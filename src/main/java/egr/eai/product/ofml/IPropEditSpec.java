package egr.eai.product.ofml;

import egr.epr.ieee754.Decimal64;

/**
 * Interface for format strings.
 */
public interface IPropEditSpec {

   /** Must not be null or empty. */
   public String getType();
   
   /**
    * Unlike getType, these getters carry no stated non-null or non-empty rule.
    */
   public String getFormat();
   
   public Decimal64 getMinValue();
   
   public Decimal64 getMaxValue();
   
}
