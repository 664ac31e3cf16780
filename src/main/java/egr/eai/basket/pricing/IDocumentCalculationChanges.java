/*
 * Represents the changes of a document calculation, naming its pricing procedure. It is applied to
 * a calculation with a session, a log handler and a UUID-to-UUID resolver.
 */
package egr.eai.basket.pricing;

import egr.eai.fw.ILogHandler;
import egr.eai.fw.ISession;

import java.util.UUID;
import java.util.function.Function;

public interface IDocumentCalculationChanges extends ICalculationChanges {
  String getPricingProcedureName();

  void apply(final ISession session, final ILogHandler logHandler, final IDocumentCalculation calculation, final Function<UUID, UUID> iidResolver);
}
