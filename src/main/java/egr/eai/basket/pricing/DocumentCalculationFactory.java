/*
 * Creates document calculations through a pluggable factory. The static newCalculation and
 * loadCalculation ask the FactoryLoader for the concrete subclass and forward their arguments
 * unchanged to the matching protected override. newCalculation starts from a session, a pricing
 * procedure, document callbacks and a currency. loadCalculation instead rebuilds a calculation
 * from a StAX reader, using load callbacks in place of a procedure and currency.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.util.Currency;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class DocumentCalculationFactory extends FactoryBase {
  // STATICS
  private static final FactoryLoader<DocumentCalculationFactory> s_loader =
      new FactoryLoader<>(DocumentCalculationFactory.class);

  // CTORS
  protected DocumentCalculationFactory() {}

  // OVERRIDE POINTS
  protected abstract IDocumentCalculation _newCalculation(final ISession session, final IPricingProcedure prProc, final IDocumentCallbacks docCBs, final Currency currency);

  /**
   * Loading can fail in three ways: XMLStreamException on malformed XML, XMLSchemaException, or
   * InconsistentStateException. The facade passes each of these through without wrapping it.
   */
  protected abstract IDocumentCalculation _loadCalculation(final ISession session, final ILoadDocumentCalculationCallbacks loadCBs, final XMLStreamReader reader)
                                                                                         throws XMLStreamException, XMLSchemaException, InconsistentStateException;

  // STATIC FACADE
  public static IDocumentCalculation newCalculation(final ISession session, final IPricingProcedure prProc, final IDocumentCallbacks docCBs, final Currency currency) {
    return s_loader.getFactory()._newCalculation(session, prProc, docCBs, currency);
  }

  public static IDocumentCalculation loadCalculation(final ISession session, final ILoadDocumentCalculationCallbacks loadCBs, final XMLStreamReader reader)
                                                                               throws XMLStreamException, XMLSchemaException, InconsistentStateException {
    return s_loader.getFactory()._loadCalculation(session, loadCBs, reader);
  }
}
