/*
 * Defines the host hooks passed to IDocumentCalculation.newGroupCalculation. Every method except
 * getGroupIdentifier may throw InconsistentStateException. getMainItemId maps an item UUID to a
 * main item UUID.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;

import java.util.Set;
import java.util.UUID;

public interface IGroupCallbacks {
  UUID getGroupIdentifier();

  Set<UUID> getItemIdentifiers() throws InconsistentStateException;

  GroupingMode getGroupingMode() throws InconsistentStateException;

  Decimal64 getGroupQuantity() throws InconsistentStateException;

  Quantity getSalesUnitSize() throws InconsistentStateException;

  Flags<GroupCalculationFlag> getFlags() throws InconsistentStateException;

  UUID getMainItemId(final UUID itemIid) throws InconsistentStateException;
}
