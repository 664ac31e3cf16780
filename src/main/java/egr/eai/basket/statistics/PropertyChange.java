package egr.eai.basket.statistics;

import egr.generic.Util;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

/**
 * A property name with old and new value.
 *
 */
@GDCType(extensible = false, factoryClass = PropertyChange.GDCFactory.class)
public final class PropertyChange {

  /**
   * No GDC uuid is declared for this type, unlike the event classes.
   */
  private final String m_propName;

  private final GDRValue m_oldValue;

  private final GDRValue m_newValue;

  /**
   * Returns the name of the property.
   * @return the name of the property.
   */
  @GDCElement(id = 1, name = "propertyName")
  public String getPropertyName() {
    return m_propName;
  }

  /**
   * Returns the old value of the property.
   * @return the old value of the property.
   */
  @GDCElement(id = 2, name = "oldValue")
  public GDRValue getOldValue() {
    return m_oldValue;
  }

  /**
   * Returns the new value of the property.
   * @return the new value of the property.
   */
  @GDCElement(id = 3, name = "newValue")
  public GDRValue getNewValue() {
    return m_newValue;
  }

  /**
   * Creates a new instance.
   * @param propName the name of the property.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  public PropertyChange(String propName, GDRValue oldValue, GDRValue newValue) {
    // All three parts are required. A null name or value fails here.
    m_propName = Util.gCheckNonNullArg(propName, "propName");
    m_oldValue = Util.gCheckNonNullArg(oldValue, "oldValue");
    m_newValue = Util.gCheckNonNullArg(newValue, "newValue");
  }

  // Factory

  /**
   * GDC factory class for the {@link PropertyChange} class.
   *
   */
  static final class GDCFactory {

    /**
     * Unlike the event factories, these fields pass through the public constructor. GDC data
     * missing any of them therefore fails the null checks.
     */
    public String propertyName;

    public GDRValue oldValue;

    public GDRValue newValue;

    /**
     * Creates an instance of <code>PropertyChange</code> with the values of this factory and returns it.
     * @return an instance of <code>PropertyChange</code> with the values of this factory.
     */
    public PropertyChange createInstance() {
      return new PropertyChange(propertyName, oldValue, newValue);
    }

  } // PropertyChange.GDCFactory

} // egr.eai.basket.statistics.PropertyChange
