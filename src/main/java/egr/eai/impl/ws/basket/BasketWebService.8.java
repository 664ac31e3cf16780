package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.INotificationContext;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.ViewId;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * SOAP interface to EAI basket.
 */
@WebService (name = "Basket", targetNamespace = "http://basket.ws.eai.egr/", serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {

    @WebMethod (operationName = "addToSetArticle")
    public void addToSetArticle ( @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
                                  @WebParam (name = "itemIds") List<String> itemIds,
                                  @WebParam (name = "opMode") WSOperationMode opMode )
        throws BasketServiceFault
    {
        // The call context is closed on every exit, including faults. Every operation in this
        // service opens it the same way and takes the session's basket from it.
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                // A false result is treated as a cancelation. The service considers that
                // impossible for the operation modes it passes, so it escapes as an AssertionError
                // rather than as a fault.
                if ( !bkt.addToSetArticle(parseIdList(itemIds, BItemId::fromString, "itemIds"), WSOperationMode.convert(opMode)) )
                    throw new AssertionError("unexpected cancelation of non-interactive operation");
            } catch ( FeatureNotEnabledException e ) {
                // Only the message is passed on here. The other faults wrap the exception together
                // with a fixed description.
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( InconsistentStateException e ) {
                // Only inconsistent basket state is logged before being turned into a fault.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "removeFromSetArticle")
    public void removeFromSetArticle ( @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
                                       @WebParam (name = "itemIds") List<String> itemIds,
                                       @WebParam (name = "opMode") WSOperationMode opMode )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                // As in addToSetArticle, a false result means cancelation, which is not expected
                // here.
                if ( !bkt.removeFromSetArticle(parseIdList(itemIds, BItemId::fromString, "itemIds"), WSOperationMode.convert(opMode)) )
                    throw new AssertionError("unexpected cancelation of non-interactive operation");
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "updateBasketArticles")
    public List<WSUpdateBasketArticleResult> updateBasketArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "catalogIds") List<String> catalogIds,
            @WebParam (name = "options") UpdateBasketArticlesOptions options )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> bItemIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // The price date is taken from options, and a null options object means no price
                // date.
                List bCatalogIds = parseCatalogIds(catalogIds, "catalogIds");
                Flags opFlags = UpdateBasketArticlesOptions.toOperationMode(options);
                Map result = bkt.updateBasketArticles(bItemIds, options != null ? options.priceDate : null, bCatalogIds, opFlags);
                List<WSUpdateBasketArticleResult> wsResult = new ArrayList<>(result.size());
                // Each entry of the result map becomes one WSUpdateBasketArticleResult, so the
                // response follows the map's iteration order, not the order of itemIds.
                for ( Map.Entry entry : (Set<Map.Entry>) result.entrySet() )
                    wsResult.add(new WSUpdateBasketArticleResult(entry));
                return wsResult;
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( OFMLRuntimeError e ) {
                // OFMLRuntimeError is logged, while the checked data errors below are not,
                // although both map to the same fault text.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "update article failed");
            } catch ( DataRegistrationException | DatabaseException | OFMLException e ) {
                throw new BasketServiceFault(e, "update article failed");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "convertToUserArticles")
    public List<String> convertToUserArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "options") ItemSelectionOptions srcOptions )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> srcIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // The items actually converted are chosen by selectItems from srcIds and
                // srcOptions, so they may differ from the requested ids.
                Map<BItemId, BItemId> result = bkt.convertToUserArticles(
                    Immutable.map(selectItems(bkt, srcIds, srcOptions), IBasketItem::getItemId), Flags.empty());
                // The response has exactly one entry per requested id, in request order. An id
                // that produced no new item yields the NULL id string. For example, srcIds [a, b]
                // with result {a→x} gives [x, NULL].
                List<String> wsResult = new ArrayList<>(itemIds.size());
                for ( BItemId srcId : srcIds ) {
                    BItemId dstId = result.get(srcId);
                    wsResult.add(dstId != null ? dstId.toString() : BItemId.NULL.toString());
                }
                return wsResult;
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    public List<String> splitUpCompositeArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "options") ItemSelectionOptions srcOptions )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> srcIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // Same mapping as convertToUserArticles: one output per requested id, with the
                // NULL id string where nothing was produced.
                Map<BItemId, BItemId> result = bkt.splitUpCompositeArticles(
                    Immutable.map(selectItems(bkt, srcIds, srcOptions), IBasketItem::getItemId), Flags.empty());
                List<String> wsResult = new ArrayList<>(itemIds.size());
                for ( BItemId srcId : srcIds ) {
                    BItemId dstId = result.get(srcId);
                    wsResult.add(dstId != null ? dstId.toString() : BItemId.NULL.toString());
                }
                return wsResult;
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "getBasketConfig")
    public WSBasketConfig getBasketConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
            // The basket object must also implement IBasketConfig, or this cast fails.
            IBasketConfig bktCfg = (IBasketConfig) bkt;
            return new WSBasketConfig(bktCfg, bkt.getOBKVersionInfo());
        }
    }

    @WebMethod (operationName = "changeBasketConfig")
    public void changeBasketConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "basketConfig") @XmlElement (required = true) WSBasketConfig cfgData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasketConfig bktCfg = (IBasketConfig) ctx.getBasket();
            try {
                // All parameters are checked before anything is changed, so a rejected request
                // leaves the configuration untouched.
                cfgData.checkChangeBasketConfigParams(bktCfg);
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                // A NULL or null field means "leave unchanged". The setters run one after another,
                // so if a later one throws, the earlier changes stay applied.
                if ( !cfgData._defaultView.isNull() )
                    bktCfg.setDefaultView(cfgData._defaultView);
                if ( cfgData._currency != null )
                    bktCfg.setCurrency(cfgData._currency);
                if ( cfgData.defaultPriceDate != null )
                    bktCfg.setDefaultPriceDate(cfgData.defaultPriceDate);
                if ( cfgData._defaultCalculation != null )
                    bktCfg.setDefaultPriceCalculation(cfgData._defaultCalculation);
            } catch ( ArgumentException | NameNotFoundException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "(part of) basket configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "getBasketColumns")
    public List<WSBasketColumn> getBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columnIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                Collection<ColumnId> ids;
                // An empty id list means all columns of the basket.
                if ( wsIds.isEmpty() )
                    ids = bktCfg.getColumnIds();
                else
                    ids = parseIdList(wsIds, ColumnId::fromString, "columnIds");
                List<WSBasketColumn> result = new ArrayList<>(ids.size());
                for ( ColumnId id : ids )
                    result.add(new WSBasketColumn(bktCfg.getColumn(id)));
                return result;
            } catch ( ArgumentException e ) {
                throw new AssertionError(e);
            }
        }
    }

    @WebMethod (operationName = "removeBasketColumns")
    public void removeBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columnIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                List<ColumnId> ids = parseIdList(wsIds, ColumnId::fromString, "columnIds");
                // With several ids, editability and removability are checked for all of them
                // first, so an invalid request removes none. A single column is only checked by
                // removeColumn itself, which then raises ReadOnlyException.
                if ( ids.size() > 1 ) {
                    if ( !bktCfg.areColumnsEditable() )
                        throw new BasketServiceFault("column configuration is read-only");
                    for ( ColumnId id : ids ) {
                        IBasketColumn c = bktCfg.getColumn(id);
                        if ( !c.isRemovable() )
                            throw new BasketServiceFault("column %s cannot be removed", id);
                    }
                }
                // Columns are removed in the order given.
                for ( ColumnId id : ids )
                    bktCfg.removeColumn(id);
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "addBasketColumns")
    public List<WSBasketColumn> addBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columns") List<WSBasketColumn> inData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
            IBasketConfig bktCfg = (IBasketConfig) bkt;
        // check params
            try {
                // Every column description is checked before the first column is added.
                inData.stream().forEach(WSBasketColumn::checkAddColumnsParams);
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                List<IBasketColumn> cols = new ArrayList<>(inData.size());
                try {
                    for ( WSBasketColumn cd : inData ) {
                        IBasketColumn col = bktCfg.addColumn(
                            cd._columnId,
                            cd.type,
                            cd.name,
                            cd.title);
                        cols.add(col);
                        // A default value column takes precedence over a literal default value. An
                        // empty defaultValue sets no default.
                        if ( !cd._defaultColumn.isNull() )
                            col.setDefaultValueColumnId(cd._defaultColumn);
                        else if ( !cd.defaultValue.isEmpty() )
                            col.setDefaultValue(cd.defaultValue);
                        col.setReadOnly(cd.readOnly);
                    }
                } catch ( Throwable e ) {
                    for ( IBasketColumn c : Util.gNewReverseIterable(cols) ) { // undo
                        Util.gCatchAll(e, () -> bktCfg.removeColumn(c.getId()));
                    }
                    throw e;
                }
                // The returned descriptions reflect the columns after their defaults and read-only
                // flag have been set.
                return Immutable.map(cols, WSBasketColumn::new);
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "setBasketColumnProperties")
    public void setBasketColumnProperties (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columns") List<WSBasketColumn> inData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // check params
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                inData.stream().forEach(cd -> cd.checkSetColumnPropertiesParams(bktCfg));
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                // With several columns, any that is not editable but would receive a new value is
                // rejected before anything changes. A single column relies on its setters raising
                // ReadOnlyException.
                if ( inData.size() > 1 )
                    for ( WSBasketColumn cd : inData ) {
                        IBasketColumn c = bktCfg.getColumn(cd._columnId);
                        if ( !c.isEditable() && cd.hasNewValue(c) )
                            throw new BasketServiceFault("column %s cannot be modified", cd._columnId);
                    }
                // Null fields are left unchanged. The fields are applied in order, so a failure
                // part way leaves the earlier ones set.
                for ( WSBasketColumn cd : inData ) {
                    IBasketColumn col = bktCfg.getColumn(cd._columnId);
                    if ( cd.type != null )
                        col.setColumnType(cd.type);
                    if ( cd.name != null )
                        col.setName(cd.name);
                    if ( cd.title != null )
                        col.setTitle(cd.title);
                    if ( cd.readOnly != null )
                        col.setReadOnly(cd.readOnly);
                    if ( cd._defaultColumn != null )
                        col.setDefaultValueColumnId(cd._defaultColumn);
                    if ( cd.defaultValue != null )
                        col.setDefaultValue(cd.defaultValue);
                }
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column cannot be modified");
            }
        }
    }

    @WebMethod (operationName = "getBasketViewConfigs")
    public List<WSBasketViewConfig> getBasketViewConfigs (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "viewIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                Collection<ViewId> ids = parseIdList(wsIds, ViewId::fromString, "viewIds");
                // Parsing comes first, and an empty result means all views of the basket.
                if ( ids.isEmpty() )
                    ids = bktCfg.getViewIds();
                List<WSBasketViewConfig> result = new ArrayList<>(ids.size());
                for ( ViewId id : ids )
                    result.add(new WSBasketViewConfig(bktCfg.getViewConfig(id)));
                return result;
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        }
    }

    @WebMethod (operationName = "changeBasketViewConfig")
    public void changeBasketViewConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "viewConfig") @XmlElement (required = true) WSBasketViewConfig cfgData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasketConfig bktCfg = (IBasketConfig) ctx.getBasket();
        // get affected view from config data
            IBasketViewConfig viewCfg;
            try {
                // The check both validates the request and returns the view it refers to. An
                // invalid request faults before any change.
                viewCfg = cfgData.checkBasketViewConfigParams(bktCfg);
            } catch ( NullArgumentException | IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // change view config
            try ( INotificationContext x = viewCfg.deferNotifications()) {
                if ( cfgData.displayMode != null )
                    viewCfg.setDisplayMode(cfgData.displayMode);
                if ( cfgData.expandGroups != null )
                    viewCfg.setExpandGroups(cfgData.expandGroups);
                if ( cfgData.expandPlanningFolders != null )
                    viewCfg.setExpandPlanningFolders(cfgData.expandPlanningFolders);
                if ( cfgData.expandBasketFolders != null )
                    viewCfg.setExpandBasketFolders(cfgData.expandBasketFolders);
                if ( cfgData.expandPartialPlannings != null )
                    viewCfg.setExpandPartialPlannings(cfgData.expandPartialPlannings);
                if ( cfgData.expandAggregates != null )
                    viewCfg.setExpandAggregates(cfgData.expandAggregates);
                if ( cfgData.textItemsVisible != null )
                    viewCfg.setTextItemsVisible(cfgData.textItemsVisible);
                if ( cfgData.mergeMode != null )
                    viewCfg.setMergeMode(cfgData.mergeMode);
                if ( cfgData.autoColumnWidth != null )
                    viewCfg.setAutoColumnWidth(cfgData.autoColumnWidth);
                if ( cfgData.hiddenDiscounts != null )
                    viewCfg.setHiddenDiscounts(cfgData.hiddenDiscounts);
                if ( cfgData.setArticleMode != null )
                    viewCfg.setSetArticleMode(cfgData.setArticleMode);
                // A null or empty name leaves the view name unchanged.
                if ( !Strings.gIsNullOrEmpty(cfgData.name) )
                    viewCfg.setViewName(cfgData.name);
                // All listed columns are made visible first. Others are hidden only if the visible
                // count then differs from the list size. For example, listing [A, B] while A, B, C
                // end up visible gives 3 ≠ 2, so C is hidden.
                if ( cfgData._visibleColumns != null ) {
                // turn on visibility of specified columns, hide all others
                    for ( ColumnId cId : cfgData._visibleColumns )
                        viewCfg.setColumnVisible(cId, true);
                    // The loop below walks a copy, so hiding a column cannot disturb the iteration
                    // even if this list reflects live state.
                    List<ColumnId> curVisible = viewCfg.getVisibleColumns();
                    if ( curVisible.size() != cfgData._visibleColumns.size() ) // check whether some are incorrectly set
                        for ( ColumnId cId : Immutable.copy(curVisible) )
                            if ( !cfgData._visibleColumns.contains(cId) )
                                viewCfg.setColumnVisible(cId, false);
                // reorder columns
                    ColumnId betterThan = ColumnId.NULL; // no "upper bound"
                    // Walking the list backwards and moving each column before the previously
                    // placed one gives the listed relative order. For [A, B, C]: C goes before
                    // NULL, B before C, A before B.
                    for ( ColumnId cId : Util.gNewReverseIterable(cfgData._visibleColumns) ) {
                        viewCfg.moveColumnBefore(cId, betterThan);
                        betterThan = cId;
                    }
                }
                if ( cfgData._columnWidths != null )
                    for ( Map.Entry<ColumnId, Integer> e : cfgData._columnWidths.entrySet() )
                        viewCfg.setColumnWidth(e.getKey(), e.getValue());
            // sort config
                WSBasketViewSortConfig suppliedSort = cfgData.sortConfig;
                // Sort groups are applied only when a sort config is supplied, even though they
                // are held in a separate field.
                if ( suppliedSort != null ) {
                    IBasketViewSortSpec sortSpec = viewCfg.getSortSpec();
                    if ( cfgData._sortGroups != null )
                        sortSpec.setSortGroups(cfgData._sortGroups);
                    if ( suppliedSort.collatorStrength != null )
                        sortSpec.setCollatorStrength(suppliedSort.collatorStrength);
                    if ( suppliedSort.collatorDecomposition != null )
                        sortSpec.setCollatorDecomposition(suppliedSort.collatorDecomposition);
                }
            // article description mode
                if ( cfgData._articleDescrMode != null )
                    viewCfg.setArticleDescriptionMode(cfgData._articleDescrMode);
            } catch ( ArgumentException e ) {
                // Argument and read-only errors are logged here, unlike in the other column and
                // config operations.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "read-only view configuration");
            }
        }
    }

}
