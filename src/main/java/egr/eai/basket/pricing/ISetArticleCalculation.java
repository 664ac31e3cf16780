/*
 * A group calculation for a set article, identified by the set article's UUID and its parts'
 * UUIDs; it redeclares getQuantity as Decimal64 and getSalesUnitSize as Quantity, and can be
 * invalidated.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.UUID;

public interface ISetArticleCalculation extends IItemGroupCalculation {

    void invalidate();

    UUID getSetArticleIdentifier();

    Collection<UUID> getArticlePartIdentifiers() throws InconsistentStateException;

    @Override
    Decimal64 getQuantity();

    @Override
    Quantity getSalesUnitSize();

    boolean isInactiveSetArticle(String countryCode);
}
