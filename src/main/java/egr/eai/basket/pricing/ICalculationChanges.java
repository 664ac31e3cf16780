/*
 * Represents the changes of a calculation, written out through an IXMLWriter; write failures
 * surface as IOException.
 */
package egr.eai.basket.pricing;

import egr.eai.xml.IXMLWriter;

import java.io.IOException;

public interface ICalculationChanges {
  void write(final IXMLWriter xmlWriter) throws IOException;
}
