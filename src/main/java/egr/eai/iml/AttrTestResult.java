/*
 * The three outcomes that an attribute test can report for a value.
 */
package egr.eai.iml;

public enum AttrTestResult {
  Valid,
  Invalid,
  Ignore;
}
