/*
 * Mutable holder for an article's packaging data: box dimensions, volume, tare and net weight,
 * their units, and item counts. Each setter passes its value through a validate overload before
 * storing it, so a rejected value throws and leaves the old one in place. clone gives a shallow
 * field-by-field copy.
 */
package egr.eai.ofml.oi;

import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;

public final class ArticlePackagingInfo implements Cloneable {
  @Override
  public ArticlePackagingInfo clone() {
    try {
      // Cannot fail because the class implements Cloneable; the copy shares the same Decimal64 and
      // unit references as the original.
      return (ArticlePackagingInfo)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
  
  public Decimal64 getWidth() { return m_width; }
  
  public void setWidth(Decimal64 width) throws IllegalArgumentException {
    m_width = validate("width", width);
  }
  
  public Decimal64 getHeight() { return m_height; }
  
  public void setHeight(Decimal64 height) throws IllegalArgumentException {
    m_height = validate("height", height);
  }
  
  public Decimal64 getDepth() { return m_depth; }
  
  public void setDepth(Decimal64 depth) throws IllegalArgumentException {
    m_depth = validate("depth", depth);
  }
  
  public UnitOfMeasure getLengthUnit() { return m_lengthUnit; }
  
  public void setLengthUnit(UnitOfMeasure unit) throws IllegalArgumentException {
    // Null clears the unit; otherwise it must be convertible to UnitOfMeasure.MTR by
    // Quantity.isConvertible. Width, height and depth are stored as given, not converted.
    m_lengthUnit = validate("lengthUnit", unit, UnitOfMeasure.MTR);
  }
  
  public Decimal64 getVolume() { return m_volume; }
  
  public void setVolume(Decimal64 volume) throws IllegalArgumentException {
    m_volume = validate("volume", volume);
  }
  
  public UnitOfMeasure getVolumeUnit() { return m_volumeUnit; }
  
  public void setVolumeUnit(UnitOfMeasure unit) throws IllegalArgumentException {
    // Volume units must be convertible to UnitOfMeasure.MTQ.
    m_volumeUnit = validate("volumeUnit", unit, UnitOfMeasure.MTQ);
  }
  
  public Decimal64 getTareWeight() { return m_tareWeight; }
  
  public void setTareWeight(Decimal64 weight) throws IllegalArgumentException {
    m_tareWeight = validate("tareWeight", weight);
  }
  
  public Decimal64 getNetWeight() { return m_netWeight; }
  
  public void setNetWeight(Decimal64 weight) throws IllegalArgumentException {
    m_netWeight = validate("netWeight", weight);
  }
  
  public UnitOfMeasure getWeightUnit() { return m_weightUnit; }
  
  public void setWeightUnit(UnitOfMeasure unit) throws IllegalArgumentException {
    // Weight units must be convertible to UnitOfMeasure.GRM, and they apply to both tare and net
    // weight.
    m_weightUnit = validate("weightUnit", unit, UnitOfMeasure.GRM);
  }
  
  public Integer getItemsPerPackUnit() { return m_itemsPerPackUnit; }
  
  public void setItemsPerPackUnit(Integer itemsPerPackUnit) throws IllegalArgumentException {
    m_itemsPerPackUnit = validate("itemsPerPackUnit", itemsPerPackUnit);
  }
  
  public Integer getPackUnitsPerArticle() { return m_packUnitsPerArticle; }
  
  public void setPackUnitsPerArticle(Integer packUnitsPerArticle) throws IllegalArgumentException {
    m_packUnitsPerArticle = validate("packUnitsPerArticle", packUnitsPerArticle);
  }
  
  /**
   * Null passes through and clears the field. Infinities and NaN are rejected. Any zero, including
   * negative zero, is replaced by Decimal64.ZERO so it does not trip the sign check, and any other
   * value with the minus sign set throws. For example, -0 is stored as ZERO, while -1.5 throws.
   */
  private static Decimal64 validate(String name, Decimal64 value) throws IllegalArgumentException {
    if (value != null) {
      if (!value.isFinite())
        throw new IllegalArgumentException(name + ": not finite");
      if (value.isZero())
        value = Decimal64.ZERO;
      else if (value.isSignMinus() && !value.isZero())
        throw new IllegalArgumentException(name + ": negative values not allowed");
    }
    return value;
  }
  
  /**
   * Null is allowed; otherwise a unit not convertible to the standard unit throws, with a message
   * naming both the field and the unit.
   */
  private static UnitOfMeasure validate(String name, UnitOfMeasure unit, UnitOfMeasure stdUnit) {
    if (unit != null && !Quantity.isConvertible(unit, stdUnit))
      throw new IllegalArgumentException(name + ": " + unit + ": conformability error");
    return unit;
  }
  
  /**
   * Null and zero pass; only negative counts throw.
   */
  private static Integer validate(String name, Integer value) {
    if (value != null && value < 0)
      throw new IllegalArgumentException(name + ": negative values not allowed");
    return value;
  }
  
  /**
   * All fields stay null until their setter is called.
   */
  private Decimal64 m_width;
  private Decimal64 m_height;
  private Decimal64 m_depth;
  private UnitOfMeasure m_lengthUnit;
  private Decimal64 m_volume;
  private UnitOfMeasure m_volumeUnit;
  private Decimal64 m_tareWeight;
  private Decimal64 m_netWeight;
  private UnitOfMeasure m_weightUnit;
  private Integer m_itemsPerPackUnit;
  private Integer m_packUnitsPerArticle;
}
