package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetPropDefFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.oi.PropState;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.ofml.IPropDef;
import egr.eai.project.IProject;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.ws.BasicWebService;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * Basket web service.
 */
@WebService(
    name = "Basket",
    targetNamespace = "http://basket.ws.eai.egr/",
    serviceName = "BasketService"
)
public class BasketWebService extends BasicWebService<BasketServiceFault>
{
    /**
     * Get extended article data for an article item based on given
     * {@code options}.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the article for which article
     *                          data is needed.
     * @param options           Options for article data availability.
     *
     * @return  Extended data describing the article and its options.
     *
     * @throws BasketServiceFault   Unknown item id, item is not an
     *                              article or article data could not
     *                              be fetched.
     */
    @WebMethod(operationName="getArticleData")
    public @XmlElement(required=true) WSArticleData getArticleData(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetArticleDataOptions options)
    throws BasketServiceFault
    {
        // The call context is released on every exit, including faults thrown inside the inner
        // try.
        try (CallContext context = acquireCallContext(sessionId)) {

            final IProject project = context.getProject();
            final IBasket basket = context.getBasket();
            // From here on only the validated options are read, never the raw parameter.
            final GetArticleDataOptions safeOptions = GetArticleDataOptions.validate(options);

            try {
                IBasketView view = getView(basket, safeOptions.viewId);

                IBasketItem bitem;
                // The meaning of itemId depends on the view. Without a view it is a basket item
                // id. With a view it is a view item id, which is then mapped to its basket item.
                if (view == null)
                    bitem = basket.getItem(parseId(itemId, BItemId::fromString, "itemId"));
                else
                {
                    IBasketViewItem vitem = view.getItem(parseId(itemId, VItemId::fromString, "itemId"));
                    bitem = vitem.getBasketItem();
                }

                // This check also turns a null item into the "not an article item" fault.
                if (!(bitem instanceof IArticleItem)) {
                    throw new BasketServiceFault("not an article item");
                }

                IArticleItem item = (IArticleItem) bitem;

                final LanguageList langList = getProductDataLanguages(basket);

                WSArticleData data = new WSArticleData();

                data.manufacturerId = item.getManufacturerId();
                data.seriesId = item.getSeriesId();
                data.baseArticleNumber = item.getArticleSpec(ArtSpecType.Base);
                data.variantCode = item.getArticleSpec(ArtSpecType.VarCode);

                PMLText shortText = item.getDescription(DescrType.Short, langList);
                PMLText longText = item.getDescription(DescrType.Long, langList);
                PMLText featureText = item.getDescription(DescrType.Features, langList);

                data.shortText = shortText.toPlainString();
                data.longText = longText.toPlainString();
                data.featureText = featureText.toPlainString();
                data.descriptionMode = item.getDescriptionMode();


                // When noProperties is set, or the item has no properties, propertyTitle,
                // properties and propertyClasses stay unset.
                if (!safeOptions.noProperties && item instanceof IPropertySupport)
                {
                    IPropertySupport props = (IPropertySupport) item;

                    // Formatting of property values uses the session locale, while texts are
                    // fetched in the basket's product data languages.
                    final Locale locale = context.session.getLocale().getJavaLocale();
                    final IPackageManager pkgMgr = project.getPackageManager();

                    data.propertyTitle = Strings.gEnsureNonEmpty(props.getPropertyTitle());

                    List<IPropDef> propDefs = props.getPropertyDefinitions(langList, Flags.empty());

                    ArrayList<Property> validPropDefs = new ArrayList<Property>(propDefs.size());

                    // Each definition becomes one Property in the order the item returns them.
                    // None are dropped.
                    for (IPropDef def : propDefs)
                    {
                        Property p = new Property(safeOptions, def, locale);

                        // Icon URLs are written into the value already converted into p, so the
                        // Property must be built first.
                        setIconURLs(context, safeOptions, pkgMgr, props, def.getPropId(), def.getValue(), p.value);

                        validPropDefs.add(p);
                    }

                    data.properties = validPropDefs;

                    List<Pair<String, String>> classes = props.getPropertyGroups(langList);
                    ArrayList<PropertyClass> pcs = new ArrayList<>(classes.size());

                    // Each pair is (class name, class title), and the order of the groups is kept.
                    for (Pair<String, String> s : classes)
                    {
                        String className = s.getFirst();
                        String classTitle = s.getSecond();

                        pcs.add(new PropertyClass(className, classTitle));
                    }

                    data.propertyClasses = pcs;
                }

                fetchCatalogImageAndIcon(data, item, safeOptions);

                final boolean returnPriceInfoEnabled = isReturnOfPriceInfoEnabled(context);

                // With price info disabled, only the currency field or fields matching the
                // requested mode are set to "". Prices, components and price-date data are left
                // unset.
                if (!returnPriceInfoEnabled)
                {
                    if (safeOptions.separateCurrencies)
                        data.purchaseCurrency = data.salesCurrency = "";
                    else
                        data.currency = "";
                }
                else
                {
                    Money purchasePrice = item.getPDPurchasePrice();
                    Money salesPrice = item.getPDSalesPrice();

                    Currency currency = null;

                    if (safeOptions.separateCurrencies)
                    {
                        WSMoney purchasePriceInfo = WSMoney.convert(purchasePrice);
                        WSMoney salesPriceInfo = WSMoney.convert(salesPrice);

                        data.purchaseCurrency = purchasePriceInfo.getCurrency();
                        data.pdPurchasePrice = purchasePriceInfo.getValue();

                        data.salesCurrency = salesPriceInfo.getCurrency();
                        data.pdSalesPrice = salesPriceInfo.getValue();
                    }
                    else
                    {
                        // One currency is chosen for both prices. Both monetary values are then
                        // read in that currency.
                        currency = selectCurrency(purchasePrice, salesPrice);

                        // The unknown-currency marker is reported as an empty string, not as a
                        // code.
                        data.currency = currency != Money.UNKNOWN_CURRENCY ? currency.getCurrencyCode()
                                                                           : "";

                        data.pdPurchasePrice = getMonetaryValue(purchasePrice, currency);
                        data.pdSalesPrice = getMonetaryValue(salesPrice, currency);
                    }

                    // In separate-currency mode the || short-circuits, so the still-null currency
                    // is never compared. In single-currency mode, components are listed only for a
                    // price whose currency is the selected one. The reference comparison works
                    // because java.util.Currency holds one instance per currency code.
                    if (safeOptions.separateCurrencies || purchasePrice.getCurrency() == currency)
                        data.pdPurchasePriceComponents = makePriceComponentList(
                            context, item.getPDPurchasePriceComponents(langList), purchasePrice, langList);

                    if (safeOptions.separateCurrencies || salesPrice.getCurrency() == currency)
                        data.pdSalesPriceComponents = makePriceComponentList(
                            context, item.getPDSalesPriceComponents(langList), salesPrice, langList);

                    data.priceDateSupported = item.isPriceDateSupported();
                    data.priceDateEditable = item.isPriceDateEditable();
                    data.priceDate = item.getPriceDate();
                }

                // Only basket article items carry pre-configuration data. For other article items
                // this field stays unset.
                if (bitem instanceof IBasketArticleItem)
                {
                    IBasketArticleItem bai = (IBasketArticleItem) bitem;

                    data.preConfigurationData = bai.getPreConfigurationData();
                }

                return data;
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (CatalogProfileNotFoundException |
                   PackageNotFoundException |
                   ArticleDataNotFoundException x)
            {
                throw new BasketServiceFault(x, "article data not found");
            }
            catch (ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "article cannot be instantiated");
            }
            catch (OFMLRuntimeError x) {
                // Runtime OFML errors are logged at debug level before being mapped, unlike the
                // checked data exceptions below, which are mapped without logging.
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get article data");
            }
            catch (DatabaseException |
                   DataProcessingException |
                   DataRegistrationException |
                   OFMLException x)
            {
                throw new BasketServiceFault(x, "failed to get article data");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get article features for the identified article item.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the article for which features
     *                          are needed.
     * @param options           Options for controlling the result.
     *
     * @return  List of features for the article.
     *
     * @throws BasketServiceFault   Unknown item id or item is not an article item.
     */
    @WebMethod(operationName="getArticleFeatures")
    public List<WSArticleFeature> getArticleFeatures(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetArticleFeaturesOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem item = basket.getItem(bItemId);

                if (!(item instanceof IArticleItem)) {
                    throw new BasketServiceFault("not an article item");
                }

                IArticleItem ai = (IArticleItem) item;

                Flags flags = Flags.empty();

                // Absent options, or Boolean fields left null, mean the flag is not set. The
                // explicit null checks avoid unboxing a null Boolean.
                if (options != null)
                {
                    if (options.noInternal != null && options.noInternal) {
                        flags = flags.set(GetArticleFeaturesFlag.NoInternal);
                    }

                    if (options.description != null && options.description) {
                        flags = flags.set(GetArticleFeaturesFlag.Description);
                    }
                }

                // One feature list is returned for the single item, mapped element by element in
                // the item's order.
                var features = ai.getArticleFeatures(langList, flags);
                return Immutable.map(features, WSArticleFeature::new);
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
        }
    }

    /**
     * Get article features for a list of article items or the selected
     * items of the basket (or of a basket view).
     *
     * @param sessionId         WS session.
     * @param itemIds           List of item ids for item selection. If {@code options} indicate a
     *                          view, the item ids should identify view items.
     * @param options           Options for item selection and feature retrieval.
     *
     * @return  List of features per article item. May be empty but not {@code null}.
     *
     * @throws BasketServiceFault   Invalid item id, invalid options or inconsistent basket state.
     */
    @WebMethod(operationName="getMultiArticleFeatures")
    public List<WSArticleFeatures> getMultiArticleFeatures(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemIds") List<String> itemIds,
        @WebParam(name="options") GetMultiArticleFeaturesOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                // Option validation runs inside the try, so an inconsistent basket state met while
                // validating is reported as a fault like the rest.
                final GetMultiArticleFeaturesOptions safeOptions =
                    GetMultiArticleFeaturesOptions.validate(context, options);

                final LanguageList langList = getProductDataLanguages(basket);

                final Flags flags = safeOptions.getFlags();
                final IBasketView view = getView(basket, safeOptions);

                List<WSArticleFeatures> allItems;

                // Without a view, the ids are basket item ids. With a view, they are view item
                // ids, parsed with the matching id type.
                if (view == null)
                {
                    Collection<IBasketItem> selectedItems = selectItems(basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), safeOptions);

                    allItems = new ArrayList<>(selectedItems.size());

                    for (IBasketItem item : selectedItems)
                    {
                        // Items that are not articles are skipped silently, so the result can be
                        // shorter than the selection and can be empty.
                        if (!(item instanceof IArticleItem))
                            continue;

                        IArticleItem ai = (IArticleItem) item;

                        var features = ai.getArticleFeatures(langList, flags);
                        allItems.add(new WSArticleFeatures(ai.getItemId(), features));
                    }
                }
                else
                {
                    Collection<IBasketViewItem> selectedItems = selectItems(view, parseIdList(itemIds, VItemId::fromString, "itemIds"), safeOptions);

                    allItems = new ArrayList<>(selectedItems.size());

                    for (IBasketViewItem item : selectedItems)
                    {
                        // Non-article view items are skipped in the same way as in the basket
                        // branch.
                        if (!(item instanceof IArticleViewItem))
                            continue;

                        IArticleViewItem vai = (IArticleViewItem) item;

                        var features = vai.getArticleFeatures(langList, flags);
                        allItems.add(new WSArticleFeatures(vai.getItemId(), features));
                    }
                }

                return allItems;
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get property choice list for a configurable property belonging to
     * an item of the basket.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable item.
     * @param propClass         Property class (name).
     * @param propName          Property name.
     * @param options           Options for fetching a list.
     *
     * @return  Property value choice list. Empty if the property has no
     *          definition.
     *
     * @throws BasketServiceFault   No such configurable item or property.
     */
    @WebMethod(operationName="getChoiceList")
    public List<PropertyValue> getChoiceList(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="propClass") @XmlElement(required=true) String propClass,
        @WebParam(name="propName") @XmlElement(required=true) String propName,
        @WebParam(name="options") GetChoiceListOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();
            try {
                final GetChoiceListOptions safeOptions = GetChoiceListOptions.validate(options);

                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem bitem = basket.getItem(bItemId);

                if (!(bitem instanceof IPropertySupport)) {
                    throw new BasketServiceFault("not a configurable item");
                }

                IPropertySupport propSupport = (IPropertySupport) bitem;

                IPropDef propDef = propSupport.getPropertyDefinition(new PropId(propClass, propName), langList,
                    GetPropDefFlag.FetchChoiceList.flags());

                // An absent definition yields an empty list. An unknown property reported by
                // exception becomes a fault instead.
                if (propDef == null)
                    return Collections.emptyList();
                else
                {
                    return makePropertyValueChoiceList(context, basket,
                        propSupport, propDef, safeOptions);
                }
            }
            catch (UnknownPropertyException x) {
                throw new BasketServiceFault(x, "unknown property");
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get the choice lists of all visible and editable choice list
     * properties of an item of the basket.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable item.
     * @param options           Options for fetching choice lists.
     *
     * @return  List of property value choice lists for configurable
     *          properties of the item. May be empty. Not {@code null}.
     *
     * @throws BasketServiceFault   No such item or item does not hold properties.
     */
    @WebMethod(operationName="getAllChoiceLists")
    public List<ChoiceList> getAllChoiceLists(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetChoiceListOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                final GetChoiceListOptions safeOptions = GetChoiceListOptions.validate(options);

                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem bitem = basket.getItem(bItemId);

                if (!(bitem instanceof IPropertySupport)) {
                    throw new BasketServiceFault("not a configurable item");
                }

                IPropertySupport propSupport = (IPropertySupport) bitem;

                // Choice lists are requested up front for all definitions, because each kept
                // property builds its own value list from its definition.
                List<IPropDef> props = propSupport.getPropertyDefinitions(langList,
                        GetPropDefFlag.FetchChoiceList.flags());

                List<ChoiceList> choiceLists = new ArrayList<>();

                for (IPropDef prop : props)
                {
                    Flags state = prop.getPropState();

                    // Only properties that are visible, editable and backed by a choice list are
                    // returned. An item with none of these gives an empty list, not a fault.
                    if (!state.test(PropState.Visible))
                        continue;

                    if (!state.test(PropState.Editable))
                        continue;

                    if (!prop.isChoiceList())
                        continue;

                    List<PropertyValue> choiceList = makePropertyValueChoiceList(
                        context, basket, propSupport, prop, safeOptions);

                    ChoiceList list = new ChoiceList();
                    PropId propId = prop.getPropId();

                    list.setPropClass(propId.propClass());
                    list.setPropName(propId.propName());
                    // The values keep the order of the built choice list.
                    list.setValues(choiceList.toArray(PropertyValue[]::new));

                    choiceLists.add(list);
                }

                return choiceLists;
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Set property value for a configurable article item of the basket.
     * The property is identified by its class and name; the new value is
     * given as a string and converted according to the property type.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable article item.
     * @param propClass         Property class.
     * @param propName          Property name.
     * @param value             Value as a string. A value of {@code @UNDEFINED}
     *                          corresponds to no value. For numeric and length
     *                          properties the value is parsed as a decimal64 value.
     *                          For boolean properties the value is either 'true' or
     *                          'false' (if {@code booleanPropTypeEnabled} is set in
     *                          {@code options}) or a decimal64 value where zero is
     *                          false and any other value true.
     * @param options           Options for setting the value.
     *
     * @return  Zero or more of the characters 'S' (property was shown),
     *          'H' (property was hidden), 'V' (another property changed
     *          its value), 'v' (an invisible property changed its value),
     *          'U' (property value unchanged), 'A' (new property value was
     *          adjusted), 'C' (choice list changed) and 'I' (intervals
     *          changed), followed by the change flags appended by
     *          {@link BasketChangeListener}.
     *
     * @throws BasketServiceFault       No such configurable item or property, or
     *                                  invalid {@code value}.
     */
    @WebMethod(operationName="setPropertyValue")
    public @XmlElement(required=true) String setPropertyValue(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="propClass") @XmlElement(required=true) String propClass,
        @WebParam(name="propName") @XmlElement(required=true) String propName,
        @WebParam(name="value") @XmlElement(required=true) String value,
        @WebParam(name="options") SetPropertyValueOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

            // The throttle starts only after the item id has parsed, so a malformed id fails
            // without entering it. Every exit after this point, whether by return or by exception,
            // passes the finally block that stops the operation again, so start and stop always
            // pair.
            m_throttle.startOperation();
            try {
                final SetPropertyValueOptions safeOptions = SetPropertyValueOptions.validate(options);

                IBasketItem bitem = basket.getItem(bItemId);

                // Both interfaces are required. An item that supports properties but is not an
                // article item is rejected, and so is a null item, because instanceof is false for
                // null.
                if (!(bitem instanceof IArticleItem) ||
                    !(bitem instanceof IPropertySupport))
                {
                    throw new BasketServiceFault("not a configurable article item");
                }

                final LanguageList langList = getProductDataLanguages(basket);

                IPropertySupport propSupport = (IPropertySupport) bitem;
                PropId propId = new PropId(propClass, propName);

                // A missing definition is a fault here, whereas getChoiceList returns an empty
                // list in the same situation.
                IPropDef propDef = propSupport.getPropertyDefinition(propId, langList, Flags.empty());

                if (propDef == null)
                    throw new BasketServiceFault("unknown property");
                else
                {
                    // Every branch below must either assign v exactly once or throw. The compiler
                    // enforces this through definite assignment, so a new case that does neither
                    // will not compile.
                    final GDRValue v;

                    // The match is exact and is checked before the type switch, so "@UNDEFINED"
                    // clears a property of any type, numeric and boolean included. A padded form
                    // such as " @UNDEFINED" is not matched here and is parsed according to the
                    // property type.
                    if (value.equals("@UNDEFINED"))
                        v = GDRNull.INSTANCE;

                    else
                    {
                        switch (propDef.getType())
                        {
                        // Length and numeric properties share the same decimal parsing. A parse
                        // failure becomes a fault, not an exception that escapes the method.
                        case Length:
                        case Numeric:
                        {
                            try {
                                Decimal64 d = Decimal64.parse(value);

                                v = GDRNumber.of(d);
                            }
                            catch (NumberFormatException x) {
                                throw new BasketServiceFault(x, "value not a number");
                            }
                        }
                        break;

                        // String values are taken verbatim, with no trimming, unlike the boolean
                        // keyword form.
                        case String:
                            v = GDRString.of(value);
                            break;

                        case Boolean:
                        {
                            if (safeOptions.isBooleanPropTypeEnabled()) {
                                // Only surrounding white space is removed, and the comparison is
                                // case-sensitive. "  true " is accepted, but "TRUE" or "1" is
                                // rejected in this mode.
                                switch (Strings.gTrimWhiteSpace(value)) {
                                    case "true":
                                        v = GDRBoolean.TRUE;
                                        break;
                                    case "false":
                                        v = GDRBoolean.FALSE;
                                        break;
                                    default:
                                        throw new BasketServiceFault("value not a boolean");
                                }
                            } else {
                                // Non zero is considered true
                                try {
                                    Decimal64 d = Decimal64.parse(value);
                                    v = GDRBoolean.of(!d.isZero());
                                } catch (NumberFormatException x) {
                                    throw new BasketServiceFault(x, "value not a number");
                                }
                            }
                        }
                        break;

                        default:
                            // A property type without a case here ends the call with an
                            // AssertionError instead of a BasketServiceFault. Any new property
                            // type needs its own branch.
                            throw new AssertionError(propDef.getType());
                        }
                    }

                    // The listener is opened before the property is changed so that it records
                    // every basket change the call causes. Try-with-resources closes it on both
                    // return and exception.
                    try (BasketChangeListener bcl = new BasketChangeListener(basket))
                    {
                        Flags impact = propSupport.setPropertyValue(propId, v, safeOptions.toFlags());

                        StringBuilder code = new StringBuilder();

                        // Letters are appended in a fixed order: S, H, V, v, U, A, C, I. For
                        // example, a call that shows the property and changes its choice list
                        // returns "SC", followed by any listener flags. An empty impact gives only
                        // the listener part.
                        if (impact.isSet(PropChangeFlag.PropShown))
                            code.append('S');

                        if (impact.isSet(PropChangeFlag.PropHidden))
                            code.append('H');

                        if (impact.isSet(PropChangeFlag.OtherPropValueChanged))
                            code.append('V');

                        if (impact.isSet(PropChangeFlag.InvisPropValueChanged))
                            code.append('v');

                        if (impact.isSet(PropChangeFlag.PropValueUnchanged))
                            code.append('U');

                        if (impact.isSet(PropChangeFlag.NewPropValueAdjusted))
                            code.append('A');

                        if (impact.isSet(PropChangeFlag.ChoiceListChanged))
                            code.append('C');

                        if (impact.isSet(PropChangeFlag.IntervalsChanged))
                            code.append('I');

                        // The listener's change flags are appended after the property letters, so
                        // callers can rely on the letters coming first in the result.
                        bcl.appendChangeFlags(code, bItemId);

                        return code.toString();
                    }
                }
            }
            catch (UnknownPropertyException x) {
                throw new BasketServiceFault(x, "unknown property");
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to set property value");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException |
                   ReadOnlyPropertyException |
                   PropertyValueException x)
            {
                throw new BasketServiceFault(x, "failed to set property value");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
            finally {
                m_throttle.stopOperation();
            }
        }
    }


}
