/*
 * Turns the difference between a main article's tree before and after a configuration update into
 * statistics events. The constructor snapshots each article of the tree as a Config, keyed by item
 * id. generate() then walks the updated tree and matches articles by id. Leftover removed and
 * added articles are paired first by full equality (moved only, no event), then by equality
 * ignoring the property variant code (reported as a change). Unpaired ones become delete or insert
 * events, all posted together, and nothing happens unless a statistics sink with a consumer
 * exists.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.statistics.BasketArticleEvent;
import egr.eai.basket.statistics.ConfigArticleEvent;
import egr.eai.basket.statistics.DeleteArticleEvent;
import egr.eai.basket.statistics.InsertArticleEvent;
import egr.eai.basket.statistics.PropertyChange;
import egr.eai.fw.statistics.IStatsEventSink;
import egr.eai.ofml.PropVarCode;
import egr.eai.ofml.Symbol;
import egr.eai.util.Funcs;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Sends article add/remove/change statistics event for all articles of an updated configuration.
 */
final class ArticleUpdateEventGenerator {

    private final Basket m_basket;
    private final BasketMainArticleItem m_mainArt;
    /**
     * Null when the session has no statistics sink or its sink has no consumer; generate() then
     * returns at once.
     */
    private final IStatsEventSink m_eventSink;
    /**
     * Consumed by generate(): matched entries are removed, so a second call would find it empty
     * and report every article as inserted.
     */
    private final HashMap<BItemId, Config> m_before; // pre-update articles

    /**
     * Prepare instance for events.
     */
    ArticleUpdateEventGenerator(Basket bsk, BasketMainArticleItem mainArt) throws InconsistentStateException {
        assert bsk != null;
        assert mainArt != null;

        m_basket = bsk;
        m_mainArt = mainArt;
        var is = bsk.getSession().tryGetSessionService(IStatsEventSink.class);
        m_eventSink = is == null || is.isConsumerPresent() ? is : null;
        // The snapshot has to exist before the caller applies the update, since generate()
        // compares the updated tree against it.
        m_before = m_eventSink == null ? null : fetchConfigs(mainArt);
    }

    void generate() throws InconsistentStateException {
        if (m_eventSink == null) {
            return;
        }
        var uuid = m_basket.getSession().getSessionId();
        var deleted = new ArrayList<Config>();
        var added = new ArrayList<Config>();
        var evnt = new ArrayList<BasketArticleEvent>();
        var remains = new ArrayDeque<BasketArticleItem>();
        var item = (BasketArticleItem) m_mainArt;
        // Breadth-first walk over the main article and all its sub articles. An id missing from
        // the snapshot is new, and a differing Config under the same id gives a change event.
        do {
            var now = new Config(item);
            var was = m_before.remove(item.getItemId());
            if (was == null) {
                added.add(now);
            } else if (was.compareTo(now) != 0) {
                evnt.add(now.changedArticle(uuid, was));
            }
            remains.addAll(item.getSubArticleItems());
        } while ((item = remains.poll()) != null);
        // Whatever the walk did not remove from the snapshot no longer exists under its old id.
        deleted.addAll(m_before.values());

        // ----- find articles that have basket position changes (0:n)
        var asc = (Comparator<Config>) Config::compareTo;
        // Both lists must be sorted for the binary search in removeEqualConfigs. Fully equal pairs
        // under different ids only moved in the basket and yield no event.
        deleted.sort(asc);
        added.sort(asc);
        removeEqualConfigs(deleted, added, asc, null);

        // ----- find articles that have changed only their config (1:1)
        asc = Config::compareToIgnoringPropVarCode;
        removeEqualConfigs(deleted, added, asc, (oldConfig, newConfig) -> evnt.add(newConfig.changedArticle(uuid, oldConfig)));

        // ----- store add/del events for remaining elements of 'deleted'/'added'
        for (var ac : deleted) {
            evnt.add(ac.deletedArticle(uuid));
        }
        for (var ac : added) {
            evnt.add(ac.insertedArticle(uuid));
        }
        // Nothing is posted when no article was added, deleted or changed.
        if (!evnt.isEmpty()) {
            Funcs.postStatisticsEvents(m_basket.getSession(), () -> evnt);
        }
    }

    /**
     * Removes one element from each list for every pair equal under asc, passing each pair to f as
     * (element of list1, element of list2). Example: with 3 deleted and 1 added, the lists swap
     * and the single added config is searched among the deleted. The wrapped consumer then turns
     * (added, deleted) back into (deleted, added). Duplicates pair one to one, and list2 must be
     * sorted by asc.
     */
    private static void removeEqualConfigs(ArrayList<Config> list1, ArrayList<Config> list2, Comparator<Config> asc, BiConsumer<Config,Config> f) {
        // iterate the smaller list and search in the larger one; swap the lists and the consumer arguments if needed
        if (list1.size() > list2.size()) {
            var t = list1;
            list1 = list2;
            list2 = t;
            if (f != null) {
                final var outer = f;
                f = (a, b) -> outer.accept(b, a);
            }
        }
        Iterator<Config> it = list1.iterator();
        while (it.hasNext()) {
            var ea = it.next();
            var i = Collections.binarySearch(list2, ea, asc);
            if (i >= 0) {
                // Removing by index keeps list2 sorted for later searches, and removing through
                // the iterator keeps the loop over list1 valid.
                var ec = list2.remove(i);
                it.remove();
                if (f != null) {
                    f.accept(ea, ec);
                }
            }
        }
    }

    /**
     * Same breadth-first walk as generate(), recording each item's Config under its item id.
     */
    private HashMap<BItemId, Config> fetchConfigs(BasketArticleItem item) throws InconsistentStateException {
        var res = new HashMap<BItemId, Config>();
        var rem = new ArrayDeque<BasketArticleItem>();
        do {
            res.put(item.getItemId(), new Config(item));
            rem.addAll(item.getSubArticleItems());
        } while ((item = rem.poll()) != null);
        return res;
    }

    // ==================================================================================================================
    // captures and compares article config data

    private static final class Config implements Comparable<Config> {
        private final String m_manuId;
        private final String m_seriesId;
        private final String m_baseArtNo;
        private final String m_distRegion;
        private final String m_finalArtNo;
        private final String m_ofmlVarCode;
        /**
         * Used as the last tie-breaker in compareTo and decoded per property by changedArticle.
         */
        private final String m_propVarCode;
        private final boolean m_isSubArt;

        Config(BasketArticleItem ai) {
            m_manuId = ai.getManufacturerId();
            m_seriesId = ai.getSeriesId();
            m_baseArtNo = ai.getBaseArtNr();
            m_distRegion = getDistributionRegion(ai);
            m_finalArtNo = ai.getArticleSpec(ArtSpecType.Final);
            m_ofmlVarCode = ai.getArticleSpec(ArtSpecType.OFMLVarCode);
            m_propVarCode = ai.getPropVarCode();
            m_isSubArt = ai.isSubArticleItem();
        }

        @Override
        public int compareTo(Config rhs) {
            // Configs equal here differ in none of the captured fields.
            var cmp = compareToIgnoringPropVarCode(rhs);
            if (cmp == 0) {
                cmp = m_propVarCode.compareTo(rhs.m_propVarCode);
            }
            return cmp;
        }

        /**
         * Compares all captured data except the property variant code.
         */
        int compareToIgnoringPropVarCode(Config rhs) {
            // Fields are compared in declaration order and the first difference decides; the
            // sub-article flag only breaks ties.
            var cmp = m_manuId.compareTo(rhs.m_manuId);
            return (cmp != 0
                    || (cmp = m_seriesId.compareTo(rhs.m_seriesId)) != 0
                    || (cmp = m_baseArtNo.compareTo(rhs.m_baseArtNo)) != 0
                    || (cmp = m_distRegion.compareTo(rhs.m_distRegion)) != 0
                    || (cmp = m_finalArtNo.compareTo(rhs.m_finalArtNo)) != 0
                    || (cmp = m_ofmlVarCode.compareTo(rhs.m_ofmlVarCode)) != 0
                    ? cmp
                    : Boolean.compare(m_isSubArt, rhs.m_isSubArt));
        }

        /**
         * Lets the three event kinds share makeBuilder by passing their static builder methods.
         */
        @FunctionalInterface
        private interface BuilderFactory<T extends BasketArticleEvent.AbstractBuilder> {
            T create(UUID srcid, String manuid, String seriesid, String artno);
        }

        InsertArticleEvent insertedArticle(UUID uuid) {
            return makeBuilder(uuid, InsertArticleEvent::builder).build();
        }

        DeleteArticleEvent deletedArticle(UUID uuid) {
            return makeBuilder(uuid, DeleteArticleEvent::builder).build();
        }

        ConfigArticleEvent changedArticle(final UUID uuid, Config old) {
            var builder = makeBuilder(uuid, ConfigArticleEvent::builder);
            // detect changes of item keys
            var samIt = true;
            if (!m_manuId.equals(old.m_manuId)) {
                builder.setOldManufacturerId(old.m_manuId);
                samIt = false;
            }
            if (!m_seriesId.equals(old.m_seriesId)) {
                builder.setOldSeriesId(old.m_seriesId);
                samIt = false;
            }
            if (!m_baseArtNo.equals(old.m_baseArtNo)) {
                builder.setOldBaseArticleNumber(old.m_baseArtNo);
                samIt = false;
            }
            if (!m_distRegion.equals(old.m_distRegion)) {
                builder.setOldDistributionRegion(old.m_distRegion);
            }
            // detect changes in prop+var
            if (samIt && !m_propVarCode.equals(old.m_propVarCode)) {
                // Only properties present in both codes with unequal values are reported; added or
                // dropped properties are not. Example: old {A=1, B=2} and new {A=1, B=3, C=4} give
                // a single change, B from 2 to 3.
                var was = old.decodePropVarCode();
                var now = decodePropVarCode();
                for (var e : now.entrySet()) {
                    var p = e.getKey();
                    var w = was.get(p);
                    if (w != null) {
                        var n = e.getValue();
                        if (!n.equals(w)) {
                            builder.addPropertyChange(new PropertyChange(p, w, n));
                        }
                    }
                }
            }
            return builder.build();
        }

        private <T extends BasketArticleEvent.AbstractBuilder> T makeBuilder(UUID uuid, BuilderFactory<T> f) {
            T builder = f.create(uuid, m_manuId, m_seriesId, m_baseArtNo);
            builder.setDistributionRegion(m_distRegion);
            builder.setFinalArticleNumber(m_finalArtNo);
            builder.setOFMLVariantCode(m_ofmlVarCode);
            builder.setIsSubArticle(m_isSubArt);
            return builder;
        }

        private Map<String,GDRValue> decodePropVarCode() {
            var pvc = new PropVarCode(m_propVarCode);
            // Insertion order keeps the property order of the parsed code.
            var res = new LinkedHashMap<String, GDRValue>(pvc.size());
            for (var e : pvc.entrySet()) {
                try {
                    GDRValue gv;
                    // Raw values map as follows: null to GDRNull, Symbol and String to GDRString,
                    // and Number to GDRNumber. Any other type, or a NumberFormatException from the
                    // conversion, ends in AssertionError.
                    switch (e.getValue()) {
                    case null:
                        gv = GDRNull.INSTANCE;
                        break;
                    case Symbol s:
                        gv = GDRString.of(s.toString());
                        break;
                    case String s:
                        gv = GDRString.of(s);
                        break;
                    case Number n:
                        gv = GDRNumber.of(n);
                        break;
                    default:
                        throw new AssertionError(e.getValue());
                    }
                    res.put(e.getKey(), gv);
                } catch (NumberFormatException ex) {
                    throw new AssertionError(ex);
                }
            }
            return res;
        }

        private static String getDistributionRegion(BasketArticleItem ai) {
            var pi = ai.getProductInfo();
            // An empty region when product info is missing keeps the string comparisons above free
            // of null for this field.
            return pi == null ? "" : pi.getDistributionRegion();
        }

    }
}
