/*
 * Converts numbers, lengths, angles, areas, 2D points, vectors and booleans between values and
 * strings. Every parse method throws UnitFormatException on text it cannot read, while the format
 * methods declare no exception.
 */
package egr.eai.gf;

import egr.eai.types.Vector2;

public interface IUnitFormatter
{
  // ------------------------------------------------------------------------
  // unit operations
  // ------------------------------------------------------------------------
  String formatNumber(double number);
  /**
   * parseIncrNumber takes a base value besides the text, which parseNumber does not.
   */
  double parseIncrNumber(double base, String strNumber) throws UnitFormatException;
  double parseNumber(String strNumber) throws UnitFormatException;

  // unit distance
  String formatLength(double length);
  double parseLength(String length) throws UnitFormatException;

  // unit angle
  String formatAngle(double angle);
  String formatRelativeAngle(double angle);
  double parseAngle(String angle) throws UnitFormatException;
  double parseRelativeAngle(String angle) throws UnitFormatException;

  // unit point
  String formatPoint(Vector2 point);
  Vector2 parsePoint(String point) throws UnitFormatException;

  // unit vector
  String formatVector(Vector2 vector);
  Vector2 parseVector(String vector) throws UnitFormatException;

  // unit boolean
  String formatOnOff(boolean onOff);
  /**
   * Two boolean formatters share one parser, parseBoolean.
   */
  String formatYesNo(boolean yesNo);
  boolean parseBoolean(String string) throws UnitFormatException;

  // unit area
  String formatArea(double area);
  double parseArea(String area) throws UnitFormatException;
}
