package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.IdBase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.LogFacility;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.project.IProject;
import egr.eai.server.FileAccessMode;
import egr.eai.server.SCFileType;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.types.Money;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.eai.ws.BasicWebService;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Predicates;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;

@WebService(name="Basket", targetNamespace="http://basket.ws.eai.egr/", serviceName="BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {

    /// Web Service Context ///

    @Resource
    private WebServiceContext m_wsContext;

    /// Implementation ///

    private final OFMLDataServer m_dataServer;

    /**
     * Builds the text manager reply for one item or view; the object o is the one resolved for
     * that id.
     */
    private WSTxtMngItem tmGetTextItem(final CallContext cc, final IBasket basket, final IdBase id, final Object o,
                                       final TMGetTextOptions options)
            throws InconsistentStateException {

        // Get the data from the text manager object
        final List<WSTxtMngRow> rows = getTextManagerRows(cc, o, getTextManager(basket, o), options);

        // Create item with data
        return new WSTxtMngItem(id, rows);
    }

    @WebMethod(operationName="tmSetText")
    public void tmSetText(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                          @WebParam(name="viewId") @XmlElement(required=false) final String viewIdStr,
                          @WebParam(name="itemId") @XmlElement(required=false) final String itemIdStr,
                          @WebParam(name="textId") @XmlElement(required=true) final String textId,
                          @WebParam(name="lang") @XmlElement(required=true) final String langTagStr,
                          @WebParam(name="text") @XmlElement(required=true) final WSDisplayText wsText)
            throws BasketServiceFault {

        // Closing the call context also runs when a BasketServiceFault is thrown from the inner
        // block.
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IBasket basket = cc.getBasket();
            try {
                final Object o = getTextManagerObject(basket, viewIdStr, itemIdStr);
                final LanguageTag lang = parseLanguageTag(langTagStr, "lang");
                getTextManager(basket, o).setText(o, textId, lang, wsText.toPMLText("text"), false);
            } catch (final UnknownItemIdException uiiex) {
                throw new BasketServiceFault(uiiex, "unknown item id");
            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final egr.eai.exceptions.ReadOnlyPropertyException ropex) {
                throw new BasketServiceFault(ropex, "text is read-only");
            } catch (final InconsistentStateException isex) {
                // Only inconsistent basket state is logged; the other faults go back to the caller
                // as they are.
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="tmSetTextVisibility")
    public void tmSetTextVisibility(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                    @WebParam(name="viewId") @XmlElement(required=false) final String viewIdStr,
                                    @WebParam(name="itemId") @XmlElement(required=false) final String itemIdStr,
                                    @WebParam(name="textId") @XmlElement(required=true) final String textId,
                                    @WebParam(name="visible") @XmlElement(required=true) final boolean visible)
            throws BasketServiceFault {
        
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IBasket basket = cc.getBasket();
            try {
                final Object o = getTextManagerObject(basket, viewIdStr, itemIdStr);
                getTextManager(basket, o).setTextVisible(o, textId, visible, false);
            } catch (final UnknownItemIdException uiiex) {
                throw new BasketServiceFault(uiiex, "unknown item id");
            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final egr.eai.exceptions.ReadOnlyPropertyException ropex) {
                throw new BasketServiceFault(ropex, "text is read-only");
            } catch (final InconsistentStateException isex) {
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getManufacturerInfo")
    public List<WSManufacturerInfo> getManufacturerInfo(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                                        @WebParam(name="itemIds") final List<String> itemIdStrList,
                                                        @WebParam(name="manuIds") final List<String> manuIdStrList,
                                                        @WebParam(name="seriesIds") final List<String> seriesIdStrList,
                                                        @WebParam(name="options") final GetManufacturerInfoOptions options)
            throws BasketServiceFault {

        try (final CallContext cc = acquireCallContext(sessionIdStr)) {

            final IBasket basket = cc.getBasket();

            try {
                // Check options
                final GetManufacturerInfoOptions opt = GetManufacturerInfoOptions.validate(options);

                // Get basket view
                final IBasketView view = getView(basket, opt);

                // Select items

                Stream<IArticleItem> items = null;

                // Check if items should be selected
                if (!itemIdStrList.isEmpty()) {

                    // Without a view the ids are basket item ids (BItemId); with a view they are
                    // view item ids (VItemId). Selected items that are not article items map to
                    // null and are dropped.
                    if (view == null) {
                        // Get items from basket
                        items = selectItems(basket, parseIdList(itemIdStrList, BItemId::fromString, "itemIds"), opt)
                                .stream().map(ArticleItemAdapter::get).filter(Predicates.isNotNull());
                    } else {
                        // Get items from basket view
                        items = selectItems(view, parseIdList(itemIdStrList, VItemId::fromString, "itemIds"), opt)
                                .stream().map(ArticleItemAdapter::get).filter(Predicates.isNotNull());
                    }
                }

                // Get information
                final List<WSManufacturerInfo> info = getManufacturerInfo(cc, items,
                        getIdTestPredicate(manuIdStrList, "manuIds", IDCheck::isValidManufacturerId),
                        getIdTestPredicate(seriesIdStrList, "seriesIds", IDCheck::isValidSeriesId), opt);

                // Return result
                return info;

            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final InconsistentStateException isex) {
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }

        }
    }

    @WebMethod(operationName="startOFMLDebugging")
    public void startOFMLDebugging(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                   @WebParam(name="debugModes") final List<String> modeStrings,
                                   @WebParam(name="traceLevel") final int traceLevel,
                                   @WebParam(name="detailLevel") final int detailLevel,
                                   @WebParam(name="outputDevice") final String outputDevice,
                                   @WebParam(name="debugClasses") final List<String> suppressedDebugClasses)
            throws BasketServiceFault {

        try (final CallContext cc = acquireCallContext(sessionIdStr)) {

            // Settings
            final IProject project = cc.getProject();
            final ImmutableList<Symbol> modes = Immutable.map(modeStrings, Symbol::new);
            // A null or empty output device falls back to "log".
            final DebugSettings settings =
                    new DebugSettings(modes, traceLevel, detailLevel, Strings.gIsNullOrEmpty(outputDevice)? "log" : outputDevice,
                                      suppressedDebugClasses, false);

            // Switch on debugging
            project.getOFMLManager().startDebugging(settings);

        } catch (final ArgumentException aex) {
            throw new BasketServiceFault(aex, "invalid argument");
        } catch (final OperationNotSupportedException onsex) {
            throw new BasketServiceFault(onsex, "operation not supported");
        }
    }

    @WebMethod(operationName="stopOFMLDebugging")
    public void stopOFMLDebugging(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr)
            throws BasketServiceFault {

        // Switch off debugging
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IProject project = cc.getProject();
            project.getOFMLManager().stopDebugging();
        }
    }

    /// Helpers ///

    //- Numeric

    static BigDecimal xsDecimal(Decimal64 decimal) {

        // Check for 0 and special values
        final int blogbFlags = decimal.logB();
        // logB reports zero and non-finite values with the two int extremes; all of them come out
        // as 0, so NaN or an infinity is indistinguishable from a real zero here. Callers that
        // must tell NaN apart use xsNilableDecimal.
        if (blogbFlags == Integer.MIN_VALUE || blogbFlags == Integer.MAX_VALUE) {
            return BigDecimal.ZERO;
        }

        // Clamp decimal to maximum xs:decimal value
        final int numberOfDigits = decimal.logB() + 1;
        // An xs:decimal result is limited to 18 integer digits; logB is the exponent of the
        // leading digit, so 1.5E18 has logB 18, i.e. 19 digits, and is clamped to the signed
        // maximum.
        if (numberOfDigits > 18) {
            return decimal.isSignMinus() ? s_maxXSDecimal.negate() : s_maxXSDecimal;
        }

        // Reduce precision, if necessary

        final int targetPrecision = 18;
        // quantexp is the exponent of the last stored digit, so a value below -18 means more than
        // 18 fractional digits.
        int sigDigits = decimal.quantexp();

        // Scaling by 10^18 moves the 18th fractional digit to the units place, so rounding there
        // and scaling back leaves 18 fractional digits. For example, 1234567890123456E-20 becomes
        // 12345678901234.56, rounds to 12345678901235 under the default money rounding mode, and
        // ends as 12345678901235E-18.
        if (sigDigits < -targetPrecision) {
            decimal = decimal
                    .scaleB(targetPrecision)
                    .round(Money.getDefaultRoundingMode())
                    .scaleB(-targetPrecision);
        }

        // Return converted xs:decimal
        return decimal.bigDecimalValue();
    }

    /**
     * Null and NaN both map to null (nil), whereas xsDecimal alone would turn NaN into 0.
     */
    static BigDecimal xsNilableDecimal(final Decimal64 decimal) {
        return decimal != null && !decimal.isNaN()? xsDecimal(decimal) : null;
    }

    //- Images

    ServerBase getServerBase() {
        // Reads the injected context's message context, so this only works while a web service
        // request is being processed.
        return ServerBases.getInstance().get(m_wsContext.getMessageContext());
    }

    String getImageURL(final ServerBase serverBase, final Path path, final boolean useBackground) {
        // Relative paths, a missing data server or a missing server base all yield an empty
        // string, never null.
        if (m_dataServer != null && serverBase != null && path != null && path.isAbsolute()) {
            final URI uri = m_dataServer.getClientAccessibleURL(serverBase, path, useBackground);
            if (uri != null) {
                return uri.toASCIIString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    //- SetPrice

    static Currency selectCurrency(final Money pc, final Money cc) {
        final Currency pcc = pc.getCurrency();
        final Currency ccc = cc.getCurrency();
        // Currencies are compared by identity. When both are known but differ, cc wins;
        // UNKNOWN_CURRENCY on one side yields the other side's currency.
        if (pcc == ccc) {
            return pcc;
        } else if (pcc == Money.UNKNOWN_CURRENCY) {
            return ccc;
        } else if (ccc == Money.UNKNOWN_CURRENCY) {
            return pcc;
        } else {
            return ccc;
        }
    }

    static BigDecimal getMonetaryValue(final Money mon, final Currency currency) {
        if (mon.isInvalid()) {
            return null;
        } else if (mon.getCurrency() == currency || mon.isZero()) {
            return xsDecimal(mon.getValue());
        } else {
            return null;
        }
    }

    //- Misc

    static Currency getCurrencyInstance(final String name, final String str, final boolean emptyAllowed) throws ArgumentException {
        try {
            // Empty input means "no currency" only when emptyAllowed is set; otherwise it goes to
            // the lookup like any other string.
            if (emptyAllowed && str.isEmpty()) {
                return Money.UNKNOWN_CURRENCY;
            } else {
                return Util.gGetCurrencyInstance(str);
            }
        } catch (IllegalArgumentException iaex) {
            // Rethrown with the parameter name so the caller can report it as an invalid argument
            // of that parameter.
            throw new ArgumentException(name, iaex.getMessage());
        }
    }

    /// Implementation of Base Class ///

    protected String getContextPath() {
        return "EAI/Basket";
    }

    protected List<LogicalHandler<LogicalMessageContext>> getHandlerChainImpl() {
        // This service installs no extra message handlers.
        return Immutable.emptyList();
    }

    @Override
    protected BasketServiceFault newWebServiceFault(final Throwable cause, final String message) {
        return new BasketServiceFault(cause, message);
    }

    protected LogFacility getLogFacility() {
        return LOG_FACILITY.get();
    }

    /// Helpers ///

    private Path copyItems(final CallContext cc, final IBasket basket, final Map<BItemId, List<BItemId>> map,
                           final BasketCopyOptions options,
                           final Optional<String> sessionIdOrNone,
                           final boolean cutFlag)
            throws FeatureNotEnabledException, ArgumentException, InvalidItemTypeException,
            OFMLException, InconsistentStateException, IOException {
        // Stays non-null only while the file has to be discarded; the finally block deletes
        // whatever it still points to.
        Path newFile = null;
        try {
            // Create file
            newFile = cc.session.getNewTemporaryFilePath(SCFileType.CutBuffer, sessionIdOrNone);
            // CREATE_NEW makes the write fail rather than reuse an existing file under the newly
            // issued temporary path.
            final OpenOption[] oo = { StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW };
            try (final BufferedWriter bw = Files.newBufferedWriter(newFile, options.getEncoding(), oo)) {
                // Copy or cut
                if (cutFlag) {
                    basket.cut(map, options, bw);
                } else {
                    basket.copy(map, options, bw);
                }
            }
            final Path res = newFile;
            // Cleared before returning so the finally block keeps the finished file; any
            // exception, including one while closing the writer, leaves it set and the file is
            // removed.
            newFile = null;
            return res;
        } catch (final UnknownItemIdException uiiex) {
            // Unknown ids in the map are treated as a programming error rather than a client
            // fault, so they surface as AssertionError instead of a BasketServiceFault.
            throw new AssertionError(uiiex);
        } finally {
            if (newFile != null) {
                try {
                    // deleteIfExists because the failure may have happened before the file was
                    // created, e.g. while opening it.
                    Files.deleteIfExists(newFile);
                } catch (final IOException ioex) {
                    // A failed delete is only logged so that the exception that caused the cleanup
                    // is the one that propagates.
                    log(cc).err("failed to delete file after failed cut or copy: %s", ioex);
                }
            }
        }
    }

    private void copyItems(final CallContext cc, final IBasket basket, final Map<BItemId, List<BItemId>> map,
                           final BasketCopyOptions options, final URI uri, final boolean overwriteFile,
                           final boolean cutFlag)
            throws FeatureNotEnabledException, ArgumentException, InvalidItemTypeException, OFMLException,
            InconsistentStateException, IOException {
        // Get file
        final Path file = cc.session.getFilePath(uri, FileAccessMode.WRITE);
        // Only a file opened here is deleted on failure
        boolean deleteFile = false;
        // With overwriteFile an existing file is truncated on open, so a failing cut or copy loses
        // its previous content as well, since the file is then deleted. Without it, an existing
        // file makes the open fail and is left untouched.
        try {
            // Create and write to it
            final OpenOption[] oo = overwriteFile?
                    new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING} :
                    new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW};
            try (final BufferedWriter bw = Files.newBufferedWriter(file, options.getEncoding(), oo)) {
                // Set only after the open succeeded, so a file that could not be opened, e.g. one
                // that already exists under CREATE_NEW, is never deleted here.
                deleteFile = true;
                if (cutFlag) {
                    basket.cut(map, options, bw);
                } else {
                    basket.copy(map, options, bw);
                }
                // Cleared as soon as cut or copy returns; from here on the file is kept.
                deleteFile = false;
            }
        } catch (final UnknownItemIdException uiiex) {
            throw new AssertionError(uiiex);
        } finally {
            if (deleteFile) {
                try {
                    // Plain delete is enough because the file is known to exist once deleteFile is
                    // set.
                    Files.delete(file);
                } catch (final IOException ioex) {
                    log(cc).err("failed to delete file after failed cut or copy: %s", ioex);
                }
            }
        }
    }

    /**
     * This method gets the item properties of a basket item.
     * @param cc CallContext
     * @param basket Basket
     * @param item Item for which to get item properties.
     * @param options Options for getting the item properties.
     * @return ItemProperties object containing item properties.
     * @throws BasketServiceFault For any errors.
     */
    private ItemProperties getItemProperties(final CallContext cc,
                                             final IBasket basket,
                                             final IBasketItem item,
                                             final GetItemPropertiesOptions options)
            throws BasketServiceFault, InconsistentStateException {

        // Get access to language list
        final LanguageList pdLangs = options.pdLangs;

        // Create ItemProperties object
        final ItemProperties ip = new ItemProperties();

        // General properties
        ip.itemId = item.getItemId().toString();
        ip.itemType = BasketItemType.convert(item.getItemType());
        ip.visible = item.isVisibleItem(null);
        ip.expanded = item.isExpandedItem(null);
        ip.label = item.getLabel(pdLangs).toPlainString();
        ip.setArticleId = item.getSetArticleId().toString();

        // Get text manager data
        ip.tmRows = getTextManagerRows(cc, basket, item, options);
        ip.tmDescription = getTextManagerDescription(basket, item, options);

        // Composable geometry properties
        final IComposableGeometryItem composableGeometryItem = Util.gDynamicCast(IComposableGeometryItem.class, item);
        if (composableGeometryItem != null) {
            // Fill object
            final ComposableGeometryProperties composableGeometryProperties = new ComposableGeometryProperties();
            composableGeometryProperties.enabled = composableGeometryItem.isComposeEnabled();
            composableGeometryProperties.position = WSVector3.convert(composableGeometryItem.getPosition());
            composableGeometryProperties.rotation = WSRotation.convert(composableGeometryItem.getRotation());
            // Scale is only filled in for scalable items; otherwise it stays unset.
            if (composableGeometryItem.isScalable())
                composableGeometryProperties.scale = WSVector3.convert(composableGeometryItem.getScale());
            final URI uri = composableGeometryItem.getGeometry();
            // A missing geometry is sent as an empty string rather than omitted.
            composableGeometryProperties.geometry = uri != null? uri.toString() : "";
            // Pass object on
            ip.composableGeometry = composableGeometryProperties;
        }

        // Folder item properties
        final IFolderItem folderItem = Util.gDynamicCast(IFolderItem.class, item);
        // Set article items are also folder items but get no folder section; they are described by
        // the set article section further down.
        if (folderItem != null && !(item instanceof ISetArticleItem)) {
            // Fill object
            final FolderProperties fp = new FolderProperties();
            fp.setName(folderItem, options);
            fp.showSubTotal = folderItem.getShowSubTotal();
            // Pass object on
            ip.folder = fp;
        }

        // Article item properties
        final IArticleItem articleItem = Util.gDynamicCast(IArticleItem.class, item);

        if (articleItem != null) {

            // Check for OFML article item
            final IOFMLArticleItem ofmlArticleItem = Util.gDynamicCast(IOFMLArticleItem.class, item);

            // Fill object (always)
            final ArticleProperties ap = new ArticleProperties();

            // Add general article properties
            final CatalogId catId = articleItem.getCatalogId();

            // A missing catalog id is sent as an empty string.
            ap.catalogId = catId != null ? catId.toString() : "";
            ap.manufacturerId = articleItem.getManufacturerId();
            ap.manufacturerName = WSDisplayText.convert(articleItem.getManufacturerName(pdLangs));
            ap.seriesId = articleItem.getSeriesId();
            ap.seriesName = WSDisplayText.convert(articleItem.getSeriesName(pdLangs));

            // Add product info data
            setProductInfo(ap, articleItem.getProductInfo());

            // Add article numbers
            ap.baseArticleNumber = getArtNr(cc, articleItem, ArtSpecType.Base);
            ap.finalArticleNumber = getArtNr(cc, articleItem, ArtSpecType.Final);
            ap.variantCode = getArtNr(cc, articleItem, ArtSpecType.VarCode);

            // Add OFML-specific properties, if applicable
            if (ofmlArticleItem != null) {
                ap.ofmlVariantCode = getArtNr(cc, ofmlArticleItem, ArtSpecType.OFMLVarCode);
                if (options.getAddStateCodesEnabled()) {
                    ap.addStateCodes = Immutable.copy(ofmlArticleItem.getAddStateCodes());
                }
                ap.useFinalArticleNumber = ofmlArticleItem.getUseFinalArtNr();
            }

            // Add description
            ap.setDescription(articleItem, options);

            // Check if article item price data should be returned
            final boolean returnOfPriceInfo = isReturnOfPriceInfoEnabled(cc);

            // Add price data
            if (returnOfPriceInfo) {
                ap.setPrice(cc, articleItem, options);

                // Add price date data
                ap.priceDateSupported = articleItem.isPriceDateSupported();
                ap.priceDateEditable = articleItem.isPriceDateEditable();
                ap.priceDate = articleItem.getPriceDate();
            }

            // Add data on quantity and pricing
            ap.quantity = xsDecimal(articleItem.getQuantity());
            ap.setInactivePositionState(articleItem, options);
            ap.setInconsistency(cc, articleItem, options);

            // Add price information, if necessary
            if (returnOfPriceInfo)
                ap.priceInfo = getPriceInfo(articleItem, options);

            // Add packaging information, if present
            ap.packagingInfo = getPackagingInfo(articleItem);

            // Add other properties computed from article data
            ap.pseudoArticle = articleItem.isPseudoArticle();
            ap.nonOfferArticle = articleItem.isNonOfferArticle();
            ap.nonOrderArticle = articleItem.isNonOrderArticle();

            // Add article classification data, if applicable
            if (options.getArticleClassifications())
                ap.articleClassifications = getArticleClassifications(articleItem);

            // Add update state, if possible
            if (ofmlArticleItem != null) {
                ap.ofmlUpdateState = ofmlArticleItem.getKnownUpdateState();
            }

            // Pass object on
            ip.article = ap;

            // Add article GLDF-related properties, if possible
            if (ofmlArticleItem != null) {
                // Add geometry identifier, if possible
                try {
                    // Request the geometry checksum from the article item
                    final Digest geometryIdentifier = ofmlArticleItem.getGeometryChecksum(
                            new Flags(GeometryChecksumFlag.IncludeSubArticles,
                                      GeometryChecksumFlag.OnlyIfKnown,
                                      GeometryChecksumFlag.WithTransformation)
                    );
                    // With OnlyIfKnown the checksum may be absent; geometryId then stays unset.
                    if (geometryIdentifier != null) {
                        // Add geometry id to object
                        ap.geometryId = geometryIdentifier.toBase64URL();
                    }
                } catch (DataRegistrationException | DatabaseException | OFMLException | ArticleDataNotFoundException |
                        ArticleMigrationRequiredException | ArticleInstantiationException ex) {
                    // Checksum failures are only logged so that the remaining properties are still
                    // returned, just without geometryId.
                    log(cc).debug(ex);
                }

                // Add GLDF hint
                ap.hasGLDFInfoHint = ofmlArticleItem.getHasGLDFInfoHint();
            }

            // If article item is an IBasketArticleItem, extract pre-configuration data
            if (articleItem instanceof IBasketArticleItem) {
                // Add pre-configuration data to object
                ap.preConfigurationData = ((IBasketArticleItem)articleItem).getPreConfigurationData();
            }
        }

        // Set article item properties
        final ISetArticleItem setArticleItem = Util.gDynamicCast(ISetArticleItem.class, item);
        if (setArticleItem != null) {
            // Create object
            final SetArticleProperties sp = new SetArticleProperties();
            sp.partIds = toStringList(setArticleItem.getSetArticlePartIds());
            sp.allPartIds = toStringList(setArticleItem.getAllSetArticlePartIds());
            sp.collapsed = setArticleItem.isSetArticleCollapsed(null);
            // Pass object on
            ip.setArticle = sp;
        }

        // Text item properties
        final IAddTextItem textAddItem = Util.gDynamicCast(IAddTextItem.class, item);
        if (textAddItem != null) {
            // Create object
            final TextItemProperties tp = new TextItemProperties();
            tp.setText(textAddItem, options);
            // Pass object on
            ip.textItem = tp;
        }

        // Return item properties
        return ip;
    }

    private void setProductInfo(final ArticleProperties ap, final IProductInfo pi) {
        if (pi != null) {
            final PackageId progId = pi.getProgId();
            // The distribution region is only read when a program id exists; an empty region
            // leaves the field unset.
            if (progId != null) {
                ap.manufacturer = progId.getManufacturer();
                ap.program = progId.getProgram();
                final String drgn = pi.getDistributionRegion();
                if (!drgn.isEmpty()) ap.distributionRegion = drgn;
            }
            // discountable is only set when false, so an unset value means the product info does
            // not forbid discounts.
            if (!pi.isDiscountable()) {
                ap.discountable = Boolean.FALSE;
            }
        }
    }

    private WSPriceInfo getPriceInfo(final IArticleItem articleItem, final GetItemPropertiesOptions options)
            throws BasketServiceFault, InconsistentStateException {
        // Check if price info is enabled
        if (!options.isPriceInfoEnabled()) {
            // Null omits the price info from the reply when it is not requested.
            return null;
        }
        // Get pricing procedure
        final String prProc = options.getPricingProcedureName();
        // Get calculation
        final DispRef<ICalculation> calculation = getItemCalculation(articleItem, prProc);
        // Get price info
        try {
            // Set article parts and inactive positions are passed on as one flag.
            final boolean setPartOrInactPos = articleItem.isSetArticlePart() || articleItem.isInactivePosition(prProc);
            return getPriceInfo(calculation.get(), setPartOrInactPos, Optional.empty(), options);
        } finally {
            // The calculation reference is released even when building the price info throws.
            calculation.dispose();
        }
    }

    /**
     * Clamp value for xsDecimal when a value has more than 18 integer digits; it is stored
     * positive and negated there for negative inputs.
     */
    private static final BigDecimal s_maxXSDecimal;
}
