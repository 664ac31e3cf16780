/*
 * Holds formatting settings for lengths, angles and areas as getter and setter pairs and writes
 * and reads them as XML. Lengths and areas share the same kinds of options: unit, representation,
 * precision, grouping, unit display and upper case. Angles have unit, precision and unit display,
 * plus zero direction, maximum angle and math-positive orientation.
 */
package egr.eai.gf;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface IUnitFormatterSettings
{
  void setLengthUnit(LengthUnit unit);
  LengthUnit getLengthUnit();

  void setLengthRepresentation(UnitRepresentation representation);
  UnitRepresentation getLengthRepresentation();

  void setLengthPrecision(int precision);
  int getLengthPrecision();

  void setLengthGrouping(boolean grouping);
  boolean getLengthGrouping();
  
  void setLengthUnitDisplayed(boolean show);
  boolean isLengthUnitDisplayed();
  
  void setLengthUpperCase(boolean upper);
  boolean getLengthUpperCase();

  // unit angle
  void setAngleUnit(AngleUnit unit);
  AngleUnit getAngleUnit(); 

  void setAnglePrecision(int precision);
  int getAnglePrecision();

  void setAngleZeroDirection(double direction);
  double getAngleZeroDirection();

  void setMaxAngle(double angle); 
  double getMaxAngle();
  
  void setAngleUnitDisplayed(boolean show);
  boolean isAngleUnitDisplayed();
  
  void setAngleMathPositive(boolean mathPos);
  boolean isAngleMathPositive();
  
  // unit area
  void setAreaUnit(AreaUnit unit);
  AreaUnit getAreaUnit();

  void setAreaRepresentation(UnitRepresentation representation);
  UnitRepresentation getAreaRepresentation();

  void setAreaPrecision(int precision);
  int getAreaPrecision();

  void setAreaGrouping(boolean grouping);
  boolean getAreaGrouping();
  
  void setAreaUnitDisplayed(boolean show);
  boolean isAreaUnitDisplayed();
  
  void setAreaUpperCase(boolean upper);
  boolean getAreaUpperCase();
  
  /**
   * write emits the settings under the given element tag to an IXMLWriter, while read takes a StAX
   * reader with no tag and can fail with schema or stream errors.
   */
  void write(IXMLWriter writer, String tag) throws IOException;
  void read(XMLStreamReader reader) throws XMLSchemaException, XMLStreamException;

}
