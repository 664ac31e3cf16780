/*
 * Base for attribute validators: each one holds a mandatory flag and sorts a value into an
 * AttrTestResult through test.
 */
package egr.eai.iml;

public abstract class AttrDefinition {
  private final boolean m_mandatory;

  protected AttrDefinition(boolean mandatory) { m_mandatory = mandatory; }

  final boolean isMandatory() { return m_mandatory; }

  abstract AttrTestResult test(String attrValue);
  
}
