/*
 * Snapshots a basket article item's identity, variant codes, additional state codes and catalog
 * info at construction, and builds one sub-article setup per sub-article item looked up in the
 * basket. restoreConfiguration applies state codes and the price date to the OFML article at a
 * path. For aggregate or partial-planning items it then restores each sub-article and records
 * which stored sub-article IDs the re-instantiated composite now reports under other IDs. That
 * mapping lives in the only non-final field and is written back, recursively, by
 * storeStoredToCurrentSubArticleIdMapping, so that call belongs after restoreConfiguration.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.oi.UpdateState;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class ArticleSetup
{
    private final BasketArticleItem m_bskArt;
    private final BItemId           m_itemId;
    private final ItemType          m_itemType;
    private final String            m_manuId;
    private final String            m_seriesId;
    private final String            m_baseArtNr;
    private final String            m_varCode;
    private final String            m_ofmlVarCode;
    private final ImmutableList<AddStateCode> m_addStateCodes;
    /**
     * Filled only for BasketAggregate items and empty otherwise, so only aggregates ever apply
     * codes to the meta type itself.
     */
    private final ImmutableList<AddStateCode> m_aggrAddStateCodes;

    private final CatalogInfo m_catInfo;

    // setups of the sub-articles of composite articles
    private final ImmutableList<SubArticleSetup> m_subArtSetups;

    // mapping of stored to current sub-article IDs,
    // determined during configuration of composite articles
    private ImmutableList<Pair<String, String>> m_storedToCurrSubArtIds;

    /**
     * All item data is read eagerly here; later changes to the basket item are not seen, except
     * the price date, which is read at restore time.
     */
    ArticleSetup(BasketArticleItem bskArt) throws InconsistentStateException
    {
        m_bskArt = bskArt;
        m_itemId = bskArt.getItemId();
        m_itemType = bskArt.getItemType();
        m_manuId = bskArt.getManufacturerId();
        m_seriesId = bskArt.getSeriesId();
        m_baseArtNr = bskArt.getBaseArtNr();
        m_varCode = bskArt.getVarCode();
        m_ofmlVarCode = bskArt.getOFMLVarCode();
        m_addStateCodes = Immutable.copy(bskArt._getAddStateCodes());

        m_aggrAddStateCodes = bskArt.getItemType() != ItemType.BasketAggregate ? Immutable.emptyList() :
            Immutable.copy(bskArt.getAggrAddStateCodes());

        m_catInfo = bskArt.getCatalogInfo();

        List<BItemId> subArticleItemIds = bskArt.getSubArticleItemIds();
        int size = subArticleItemIds.size();

        if (size == 0)
        {
            m_subArtSetups = Immutable.emptyList();
        }
        else
        {
            final Basket bsk = bskArt.getBasket();
            final SubArticleSetup[] subArtSetups = new SubArticleSetup[size];
            int curIdx = 0;

            // curIdx ends equal to size, because each ID yields exactly one setup or the lookup
            // throws out of the constructor.
            for (BItemId itemId : subArticleItemIds)
            {
                BasketSubArticleItem subArtItem = bsk._getItem(BasketSubArticleItem.class, itemId);
                subArtSetups[curIdx++] = new SubArticleSetup(subArtItem);
            }

            m_subArtSetups = Immutable.wrap(subArtSetups, curIdx);
        }

        // Stays empty unless mapStoredToCurrentSubArticleIds completes and finds stored IDs to
        // map.
        m_storedToCurrSubArtIds = Immutable.emptyList();
    }

    final BItemId getItemId()            { return m_itemId; }
    final ItemType getItemType()         { return m_itemType; }
    final String getBaseArtNr()            { return m_baseArtNr; }
    final String getVarCode()              { return m_varCode; }
    final String getOFMLVarCode()          { return m_ofmlVarCode; }
    final CatalogInfo getCatalogInfo()   { return m_catInfo; }

    /**
     * Restores the OFML state for this item at objPath and, for composite item types, for each
     * sub-article below it. Without migration, a non-composite interface on a composite item is an
     * error.
     */
    void restoreConfiguration(ObjectPath objPath, boolean bAllowMigrate)
        throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException,
               ArticleDataNotFoundException, ArticleMigrationRequiredException,
               InconsistentStateException
    {
        // A plain article, such as a sub-article, is no meta type and is taken as an article.
        Article ar = getBasket().getOFMLManager().tryGetInterface(MetaType.class, objPath);
        // Falls back to the plain article interface when the object does not expose a meta type.
        if (ar == null)
            ar = getBasket().<Article>getArticleInterface(Article.class, objPath);
        // Codes are applied before the price date and before any sub-article is restored.
        setAddStateCodes(ar);

        LocalDate priceDate = m_bskArt.getPriceDate();

        // A null price date leaves the article's own price date unchanged.
        if (priceDate != null)
            ar.setPriceDate(priceDate);

        final ItemType itemType = getItemType();

        // Only these two item types carry sub-articles; every other type is finished here.
        if (itemType != ItemType.BasketAggregate && itemType != ItemType.BasketPartialPlanning)
            return; // the basket item is not composite

        if (m_subArtSetups.isEmpty())
            return;

        if (ar instanceof CompositeArticle)
        {
            CompositeArticle cps = (CompositeArticle)ar;
            HashMap<ObjectPath, String> subArtObjPathToIdMap = new HashMap<ObjectPath, String>(m_subArtSetups.size());

            for (SubArticleSetup subArtSetup : m_subArtSetups)
            {
                String subArtId = subArtSetup.getSubArticleId();
                ObjectPath subArtObjPath = BasketArticleItem.subArtIdToPath(getSession(), cps, subArtId);
                // A sub-article whose stored ID no longer resolves to a path is skipped entirely:
                // it is neither restored nor mapped.
                if (subArtObjPath == null) 
                    continue;

                // An empty ID marks the main child (see getMainChildSetup). It is restored but
                // kept out of the ID mapping.
                if (!subArtId.isEmpty())
                    subArtObjPathToIdMap.put(subArtObjPath, subArtId);

                subArtSetup.restoreConfiguration(subArtObjPath, bAllowMigrate);
            }
            
            // Runs only after all sub-articles are restored, so the composite reports its current
            // sub-article IDs.
            mapStoredToCurrentSubArticleIds(cps, subArtObjPathToIdMap);
        }
        else
        {
            // With migration allowed, a non-composite article is accepted and its sub-article
            // setups are left unrestored.
            if (!bAllowMigrate)
                throw new NoSuchInterfaceException(objPath, CompositeArticle.class);
        }
    }

    /**
     * Writes the mapping computed during restore (empty if none was computed) to the item, then
     * repeats this for every sub-article setup.
     */
    final void storeStoredToCurrentSubArticleIdMapping()
    {
        m_bskArt.setStoredToCurrentSubArticleIdMapping(m_storedToCurrSubArtIds);
        
        for (SubArticleSetup subArtSetup : m_subArtSetups)
            subArtSetup.storeStoredToCurrentSubArticleIdMapping();
    }
    protected final Basket getBasket()      { return m_bskArt.getBasket(); }
    protected final ISession getSession()   { return getBasket().getSession(); }
    protected final ILogger log()           { return getBasket().log(); }
    protected final ILogger ofmlLog()       { return getBasket().ofmlLog(); }

    protected final BasketArticleItem getBasketArticle() { return m_bskArt; }

    /**
     * Returns the first sub-article setup with an empty ID, or null when there is none.
     */
    protected SubArticleSetup getMainChildSetup()
    {
        for (SubArticleSetup s : m_subArtSetups)
        {
            if (s.getSubArticleId().isEmpty())
                return s;
        }

        return null;
    }

    /**
     * For aggregates the aggregate codes go to the meta type and the item codes to its main child.
     * For BasketArticle a meta type is likewise resolved to its main child. Any other type gets
     * the item codes directly. OFML failures are logged, not thrown.
     */
    protected final void setAddStateCodes(Article article)
    {
        try
        {
        switch (getItemType())
        {
        case BasketAggregate:
            if (article instanceof MetaType)
            {
                MetaType ma = (MetaType)article;
                setAddStateCodes(ma, m_aggrAddStateCodes);

                ObjectPath mainChild = ma.getMainChild();
                if (mainChild != null)
                {
                    article = getBasket().<Article>getArticleInterface(Article.class, mainChild);
                }
                else
                {
                    ofmlLog().warnp("getMainChild() returned null");
                    // Without a main child, an aggregate applies no item codes at all.
                    return;
                }
            }
            break;
        case BasketArticle:
            if (article instanceof MetaType)
            {
                ObjectPath mainChild = ((MetaType)article).getMainChild();
                if (mainChild != null)
                {
                    article = getBasket().<Article>getArticleInterface(Article.class, mainChild);
                }
                else
                {
                    ofmlLog().warnp("getMainChild() returned null");
                    // Without a main child, a plain article's item codes are applied to the meta
                    // type itself.
                    break;
                }
            }
        default:
            break;
        }

        setAddStateCodes(article, m_addStateCodes);
        }
        catch (OFMLException e)
        {
            ofmlLog().errp(e, "failed to set additional state codes");
        }
    }

    /**
     * An empty list is a no-op. A single code goes through the domain/code setter, and two or more
     * through the list setter. Failures are logged only.
     */
    protected final void setAddStateCodes(Article article, List<AddStateCode> addStateCodes)
    {
        if (addStateCodes.isEmpty()) return;

        try
        {
        if (addStateCodes.size() != 1)
            article.setAddStateCodes(addStateCodes);
        else
        {
            AddStateCode code = addStateCodes.get(0);
            article.setAddStateCode(code.getDomain(), code.getCode());
        }
        }
        catch (OFMLException e) 
        {
            ofmlLog().errp(e, "failed to set additional state codes");
        }
    }

    /**
     * Configures the article at objPath and returns normally only if setup succeeded, or if the
     * update state still reads Up2Date after a failed setup. Otherwise it throws according to that
     * state.
     */
    protected final void setupConfiguration(ObjectPath objPath,
                                            String baseArtNr, String varCode, String ofmlVarCode,
                                            boolean allowMigration)
        throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException,
               ArticleDataNotFoundException, ArticleMigrationRequiredException,
               InconsistentStateException
    {
        Article ar = getBasket().getOFMLManager().getInterface(Article.class, objPath);

        String vc;
        ArticleCodeType ac;

        // The OFML variant code wins whenever it is set, and also when both codes are empty.
        // Example: OFML "" and var "A1" use VarCode "A1", while OFML "X" and var "A1" use
        // OFMLVarCode "X".
        if (!ofmlVarCode.isEmpty() || varCode.isEmpty())
        {
            vc = ofmlVarCode;
            ac = ArticleCodeType.OFMLVarCode;
        }
        else
        {
            vc = varCode;
            ac = ArticleCodeType.VarCode;
        }

        if (ar.setupConfiguration(baseArtNr, vc, ac, allowMigration))
            return;

        UpdateState updateState = ar.getUpdateState();

        // Invalid and any unexpected state end in ArticleDataNotFoundException, and Migratable
        // ends in ArticleMigrationRequiredException. Only Up2Date returns.
        switch (updateState)
        {
        case Invalid: break;
        case Up2Date:
            if (!allowMigration)
                ofmlLog().warnp("update state is Up2Date after setupConfiguration() (with migration disabled) returned false");
            return;
        case Migratable:
            if (allowMigration)
                ofmlLog().warnp("update state is Migratable after setupConfiguration() (with migration enabled)");
            throw new ArticleMigrationRequiredException("article %s,%s,%s: article migration required for %s '%s'",
                                                        m_manuId, m_seriesId, baseArtNr, ac, vc);
        default:
            ofmlLog().warnp("update state is expected to be Invalid after setupConfiguration(), but got %s", updateState);
        }

        throw new ArticleDataNotFoundException("article %s,%s,%s: article data not found",
                                               m_manuId, m_seriesId, baseArtNr);
    }


    /**
     * Matches stored and current IDs by the object path each one resolves to. Example: stored "S1"
     * at path P and current "S2" at P give the pair (S1,S2).
     */
    private void mapStoredToCurrentSubArticleIds(CompositeArticle cps, HashMap<ObjectPath, String> subArtObjPathToIdMap)
    {
        // Without non-empty stored IDs the mapping keeps its previous (initially empty) value.
        if (subArtObjPathToIdMap.isEmpty())
            return;

        final ISession session = getSession();

        try
        {
            List<String> subArtIds = cps.getSubArticleIDs();
            HashMap<String, String> newMap = new HashMap<String, String>(subArtIds.size());

            for (String currentSubArtId : subArtIds)
            {
                ObjectPath subArtObjPath = BasketArticleItem.subArtIdToPath(session, cps, currentSubArtId);
                if (subArtObjPath == null) continue;

                String storedSubArtId = subArtObjPathToIdMap.get(subArtObjPath);

                // A current sub-article whose path had no stored ID is only warned about.
                if (storedSubArtId != null)
                {
                    newMap.put(storedSubArtId, currentSubArtId);
                }
                else
                    ofmlLog().warnp("sub-article %s for current sub article ID %s not found in re-instantiated composite article",
                                    subArtObjPath, currentSubArtId);
            }

            ArrayList<Pair<String, String>> mapping = new ArrayList<Pair<String, String>>(subArtObjPathToIdMap.size());

            for (Map.Entry<ObjectPath, String> e : subArtObjPathToIdMap.entrySet())
            {
                String stored = e.getValue();
                String current = newMap.get(stored);

                if (current != null)
                {
                    // Unchanged IDs are left out, so an empty result means no ID moved.
                    if (!stored.equals(current))
                        mapping.add(new Pair<String, String>(stored, current));
                }
                else
                    ofmlLog().warnp("unable to map stored sub article ID %s for sub article %s to current sub article ID",
                                    stored, e.getKey());
            }

            // On OFMLException this assignment is skipped and the earlier mapping stays.
            m_storedToCurrSubArtIds = Immutable.copy(mapping);
        }
        catch (OFMLException e)
        {
            ofmlLog().errp(e, "getSubArticleIDs() failed");
        }
    }
}
