/*
 * Represents a group calculation identified by a group UUID over a collection of item UUIDs. It
 * has a grouping mode, an invalidate hook and redeclared quantity getters.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.UUID;

public interface IGroupCalculation extends IItemGroupCalculation {
  @Override Decimal64 getQuantity();

  @Override Quantity getSalesUnitSize();

  void invalidate();

  UUID getGroupIdentifier();

  Collection<UUID> getItemIdentifiers() throws InconsistentStateException;

  GroupingMode getGroupingMode();
}
