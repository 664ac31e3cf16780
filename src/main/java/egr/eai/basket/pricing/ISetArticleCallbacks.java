/*
 * Supplies set-article data: the set article's UUID, its parts' UUIDs, its quantity, and whether
 * it is inactive for a given country code.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.UUID;

public interface ISetArticleCallbacks {

    UUID getSetArticleIdentifier();

    Collection<UUID> getArticlePartIdentifiers() throws InconsistentStateException;

    Decimal64 getSetArticleQuantity();

    boolean isInactiveSetArticle(String countryCode);
}
