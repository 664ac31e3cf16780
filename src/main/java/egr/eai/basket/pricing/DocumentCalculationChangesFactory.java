/*
 * Lets callers read an IDocumentCalculationChanges from a StAX XMLStreamReader without naming the
 * implementing class. The static read asks the FactoryLoader for the concrete factory and forwards
 * the reader to that factory's _read. Any XMLStreamException or XMLSchemaException from _read
 * passes straight through.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class DocumentCalculationChangesFactory extends FactoryBase {
  // STATICS
  private static final FactoryLoader<DocumentCalculationChangesFactory> s_loader =
      new FactoryLoader<>(DocumentCalculationChangesFactory.class);

  // CTORS
  protected DocumentCalculationChangesFactory() {}

  // OVERRIDE POINTS
  protected abstract IDocumentCalculationChanges _read(final XMLStreamReader reader) throws XMLStreamException, XMLSchemaException;

  // STATIC FACADE
  public static IDocumentCalculationChanges read(final XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
    return s_loader.getFactory()._read(reader);
  }
}
