/*
 * Extends the article wrapper with access to sub-articles and overrides the interface type and
 * category, so initialization tests for IF_CompositeArticle. getSubArticle and getSubArticleIDs
 * call remote methods through callMethod, and the ID list is cleaned before it is returned.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.CompositeArticle;
import egr.generic.Immutable;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the interface XOI {@code IF_CompositeArticle}.
 *
 * @exclude
 */
class GFCompositeArticle extends GFArticle implements CompositeArticle {
    private static final Symbol IF_CompositeArticle = new Symbol("IF_CompositeArticle");

    GFCompositeArticle(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    @Override
    Class<? extends CompositeArticle> getInterface() {
        return CompositeArticle.class;
    }

    @Override
    Symbol getInterfaceCategory() {
        return IF_CompositeArticle;
    }

    @Override
    public ObjectPath getSubArticle(String orderId) throws OFMLException {
        return callMethod(ObjectPath.class, "getSubArticle", orderId);
    }

    @Override
    public List<String> getSubArticleIDs() throws OFMLException {
        String[] orderIds = callMethod(String[].class, "getSubArticleIDs");
        if (orderIds == null || orderIds.length == 0)
            return Immutable.emptyList();

        // compact the array in place, dropping null and empty IDs
        int off = 0;
        // Example: for [A, null, "", B], A stays at index 0, the null and empty entries are
        // skipped, B moves to index 1, and the loop ends with off at 2.
        for (int idx = 0; idx < orderIds.length; idx++) {
            String id = orderIds[idx];
            if (id != null && !id.isEmpty()) {
                if (off != idx)
                    orderIds[off] = id;
                off++;
            }
        }
        // Trimming only when something was dropped avoids a copy in the common case; otherwise the
        // received array itself is wrapped.
        if (orderIds.length > off)
            orderIds = Arrays.copyOf(orderIds, off);

        return Immutable.wrap(orderIds);
    }
}
