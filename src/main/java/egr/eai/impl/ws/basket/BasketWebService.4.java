package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IdBase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.MergeMode;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.project.IProject;
import egr.eai.server.IServerSession;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.eai.ws.BasicWebService;
import egr.epr.ieee754.Decimal64;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageTags;
import egr.generic.Util;
import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * SOAP service for basket images, media, languages and currencies. Every operation is keyed by a
 * session id, and the acquired context is closed by try-with-resources on every exit. Checked
 * basket exceptions are turned into BasketServiceFault with a short message. Only
 * InconsistentStateException is also logged.
 */
@WebService(
    name            = "Basket",
    targetNamespace = "http://basket.ws.eai.egr/",
    serviceName     = "BasketService"
)
public class BasketWebService extends BasicWebService<BasketServiceFault>
{
    /**
     * May be null. Image and geometry getters then answer with empty results instead of faults.
     */
    private final SimpleHttpServer m_httpServer;

    @WebMethod(operationName="getGeneratedImage")
    public @XmlElement(required = true) String getGeneratedImage(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId")    @XmlElement(required = true) String itemId,
        @WebParam(name="options") List<String> options)
        throws BasketServiceFault
    {
        // With no HTTP server, the call returns "" before the session is acquired, so an unknown
        // sessionId is not reported here. The same applies to the checks in getImages and
        // getExportedGeometry.
        if (m_httpServer == null)
            return "";

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return "";

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            try
            {
                // This copy exists because extractOption takes entries out of the list. Whatever
                // remains after extraction is passed on as image export options, and the caller's
                // list is left as it was.
                final ArrayList<String> imageExportOptions = new ArrayList<>(options);

                // Options may contain entries with keys "viewId" and "tag".
                // All other entries are passed to the image generation service.

                final ViewId viewId = parseId( extractOption( imageExportOptions, "viewId"), ViewId::fromString, "viewId");
                
                IBasketViewItem viewItem = null;
                final IBasketItem basketItem;

                // Without a viewId the itemId is read as a basket item id; with one it is read as
                // an id of an item in that view. If both ids are null, the call only stores the
                // session defaults and returns "". At that point only "viewId" has been removed
                // from the list, so a "tag" entry is stored along with the defaults.
                if (viewId.isNull())
                {
                    final BItemId basketItemId = parseId( itemId, BItemId::fromString, "itemId");
                    if (basketItemId.isNull())
                    {
                        // Indicate a request for setting the session default image export options.
                        
                        context.session.setDefaultImageExportOptions( imageExportOptions);
                        return "";
                    }

                    basketItem = basket.getItem( basketItemId);
                }
                else
                {
                    final IBasketView view = basket.getView( viewId);
                    viewItem = view.getItem( parseId( itemId, VItemId::fromString, "itemId"));
                    basketItem = viewItem.getBasketItem();
                }

                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;
                String tag = extractOption( imageExportOptions, "tag");
                // extractOption yields "" for a missing key; a missing or empty tag becomes
                // "default".
                if (tag.isEmpty())
                {
                    tag = "default";
                }

                if (tag.equals( "default"))
                {
                    String hideSubArticles = extractOption( imageExportOptions, "hideSubArticles");
                    // The "false" default applies only to the "default" tag, and only when the
                    // client gave no value and the item is partial planning or the view's merge
                    // mode is compact. An explicit value is extracted and re-added unchanged, so
                    // it moves to the end of the list. For any other tag, the entry stays where it
                    // is.
                    if (hideSubArticles.isEmpty() && (articleItem.getItemType().isPartialPlanning() || viewItem != null && viewItem.getBasketView().getMergeMode().isCompact()))
                    {
                        hideSubArticles = "false";
                    }

                    if (!hideSubArticles.isEmpty())
                    {
                        imageExportOptions.add( "hideSubArticles=" + hideSubArticles);
                    }
                }

                final URI generatedImage = articleItem.getGeneratedImage( context.session.getImageExportSetup( imageExportOptions), tag);
                if (viewItem != null)
                {
                    // The image is generated for the view item's own basket item. The same URI is
                    // then stored under the same tag on every other basket item merged into this
                    // view item, so they all share one image. The article itself is skipped
                    // because it already owns the result.
                    for (BItemId childId : viewItem.getBasketItemIds())
                    {
                        if (!childId.equals( articleItem.getItemId()))
                        {
                            basket.getItem( childId).setImage( tag, generatedImage);
                        }
                    }
                }
                
                return toString( context.session.getClientAccessibleURL( serverBase, generatedImage));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (PartCompositionException pcEx)
            {
                throw new BasketServiceFault( pcEx);
            }
            catch (InconsistentStateException isEx)
            {
                // Of the mapped exceptions, only inconsistent state is logged, at debug level,
                // before being turned into a fault.
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getImages")
    public List<WSImageInfo> getImages(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required = true) String itemId,
        @WebParam(name="options") @XmlElement(required = false) GetImagesOptions options)
        throws BasketServiceFault
    {
        if (m_httpServer == null)
            return Collections.emptyList();

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return Collections.emptyList();

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            final GetImagesOptions options_ = GetImagesOptions.validate( options);
            final Flags<GetImageFlag> imageFlags = options_.getImageFlags();

            try
            {
                final ArrayList<WSImageInfo> imageInfos = new ArrayList<>();

                // Whether itemId is parsed as a basket id or a view item id depends on whether a
                // view is resolved from the options.
                final IBasketView view = getView( basket, options_);
                if (view == null)
                {
                    for (IBasketItem basketItem : selectItems( basket, Collections.singleton( parseId( itemId, BItemId::fromString, "itemId")), options_))
                    {
                        final Collection<Map.Entry<String, URI>> images = getImages( basketItem, basketItem.getImages(), imageFlags);
                        appendImageInfo( imageInfos, context, serverBase, options_, basketItem.getItemId(), images);
                    }
                }
                else
                {
                    for (IBasketViewItem viewItem : selectItems( view, Collections.singleton( parseId( itemId, VItemId::fromString, "itemId")), options_))
                    {
                        final Collection<Map.Entry<String, URI>> images = getImages( viewItem, imageFlags);
                        appendImageInfo( imageInfos, context, serverBase, options_, viewItem.getItemId(), images);
                    }
                }

                return imageInfos;
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    private Collection<Map.Entry<String, URI>> getImages( IBasketViewItem item, Flags<GetImageFlag> imageFlags)
        throws InconsistentStateException
    {
        final IBasketItem basketItem = item.getBasketItem();
        // A view item with no basket item has no images at all, not even a generated one.
        if (basketItem == null)
            return Collections.emptySet();

        final MergeMode mergeMode = item.getBasketView().getMergeMode();
        final Map<String, URI> images;
        
        // Only None returns the stored images unchanged. In SubArticles and Compact, sub-article
        // items lose their stored images. In the other modes, stored images are dropped and at
        // most the generated image remains.
        switch (mergeMode)
        {
        case None:      images = basketItem.getImages(); break;
        case Articles   :
        case Composites :
        case CompositesStrict:
        case ArticlesCompact:
            images = Collections.emptyMap();
            break;
        case SubArticles:
        case Compact:
            if (basketItem instanceof IBasketArticleItem && ((IBasketArticleItem) basketItem).isSubArticleItem())
            {
                images = Collections.emptyMap();
            }
            else
            {
                images = basketItem.getImages();
            }
            break;

        // Adding a MergeMode constant requires a case here. Otherwise every view in that mode
        // fails with an AssertionError.
        default: throw new AssertionError( mergeMode);
        }
        
        // Compact merge modes always request the generated image with sub-articles, whatever flags
        // the client sent.
        if (mergeMode.isCompact())
        {
            imageFlags = imageFlags.set( GetImageFlag.WithSubArticles);
        }

        return getImages( basketItem, images, imageFlags);
    }

    private Collection<Map.Entry<String, URI>> getImages( IBasketItem item, Map<String, URI> map, Flags<GetImageFlag> imageFlags)
        throws InconsistentStateException
    {
        // Insert the generated image as "":

        final URI generatedImage;
        if (item instanceof IArticleItem)
        {
            final IArticleItem articleItem = (IArticleItem) item;
            // The caller's flags are OR'd with the item's default flags, so a client can add flags
            // but never clear a default one.
            final Flags<GetImageFlag> flags = imageFlags.or( GetImageFlag.defaultFlagsForItem( articleItem));
            
            generatedImage = articleItem.getGeneratedImage( flags);
        }
        else
        {
            generatedImage = null;
        }
        
        if (generatedImage == null)
            return map.entrySet();

        // With no stored images, a singleton map avoids building a list just for the generated
        // entry.
        if (map.isEmpty())
            return Collections.singletonMap("", generatedImage).entrySet();

        // The generated image is appended last, under the empty tag "", after the stored tags. If
        // the stored map already has a "" key, both entries are returned.
        final List<Map.Entry<String, URI>> images = new ArrayList<>( map.size() + 1);
        images.addAll( map.entrySet());
        images.add( new AbstractMap.SimpleImmutableEntry<>("", generatedImage));
        return images;
    }

    private void appendImageInfo( ArrayList<WSImageInfo> imageInfos, CallContext context, ServerBase serverBase, GetImagesOptions options, IdBase itemId, Collection<Map.Entry<String, URI>> images)
    {
        final IServerSession session = context.session;

        for (Map.Entry<String, URI> entry : images)
        {
            final String tag = entry.getKey();

            final URI uri1 = entry.getValue();
            // When resolution is requested, uri2 is the client-accessible URL. Entries whose uri2
            // is null are skipped without any error.
            final URI uri2 = options._resolveURIs ? session.getClientAccessibleURL( serverBase, uri1) : uri1;
            if (uri2 != null)
            {
                // The item id is filled in only on request; otherwise it is null in the result.
                final String itemId1 = options._itemIds ? itemId.toString() : null;
                // Attributes are looked up by the original cache URI, not by the client URL
                // returned in the result.
                final Map<String, String> attributes = options._attributes ? session.getCachedObjectAttributes( uri1) : Collections.emptyMap();

                imageInfos.add( new WSImageInfo( tag, uri2.toString(), itemId1, attributes));
            }
        }
    }

    @WebMethod(operationName="setImages")
    public void setImages(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="imageInfos") List<WSImageInfo> imageInfos,
        @WebParam(name="options") WSSetImagesOptions options)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            try
            {
                // The anonymous subclass supplies the fault factory, so errors raised by the
                // operation arrive as BasketServiceFault. Unlike the getters, this method does not
                // return early when m_httpServer is null; the field is passed on as it is.
                final SetImagesOperation<BasketServiceFault> op = new SetImagesOperation<BasketServiceFault>(context, m_httpServer, options) {
                    @Override
                    protected BasketServiceFault newFault(String format, Object... args)
                    {
                        return new BasketServiceFault(format, args);
                    }
                };

                // A ListIterator supplies the element index, so argument errors name the failing
                // entry, e.g. "imageInfos[2]". execute runs only after every entry has been added
                // without error.
                for (ListIterator<WSImageInfo> iter = imageInfos.listIterator(); iter.hasNext();)
                {
                    final int index = iter.nextIndex();
                    final WSImageInfo imageInfo = iter.next();
                    try
                    {
                        op.addImageInfo( imageInfo.convert(), index);
                    }
                    catch (ArgumentException aEx)
                    {
                        throw aEx.addParamPrefix( "imageInfos[%d]", index);
                    }
                }

                op.execute();
            }
            catch( ServiceNotSupportedException snsEx)
            {
                throw new BasketServiceFault( snsEx, "import of files not supported");
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (AccessDeniedException adEx)
            {
                throw new BasketServiceFault( adEx, "import file access denied");
            }
            catch (FileFormatException ffEx)
            {
                throw new BasketServiceFault( ffEx, "format/suffix mismatch");
            }
            catch (IOException ioEx)
            {
                throw new BasketServiceFault( ioEx, "failed to read file to be imported");
            }
            catch( FileCacheIOException ioex)
            {
                throw new BasketServiceFault( ioex, "failed to store file in cache");
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="computeArticleImageGroups")
    public List<WSArticleImageGroup> computeArticleImageGroups(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemIds") List<String> itemIds,
        @WebParam(name="options") ItemSelectionOptions options)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final List<IBasketItem> basketItems = selectItems( basket, parseIdList( itemIds, BItemId::fromString, "itemIds"), options);
                // The group computation receives the ids of the selected items, not the ids as
                // sent.
                return WSArticleImageGroup.convert( basket.computeArticleImageGroups( Immutable.map( basketItems, IBasketItem::getItemId)));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getExportedGeometry")
    public @XmlElement(required = true) String getExportedGeometry( 
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required = true) String itemId,
        @WebParam(name="options") List<String> options)
        throws BasketServiceFault
    {
        if (m_httpServer == null)
            return "";

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return "";

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            // parseId is called outside the try, so an invalid id is not relabelled as "invalid
            // option".
            final BItemId basketItemId = parseId( itemId, BItemId::fromString, "itemId");

            try
            {
                final IBasketItem basketItem = basket.getItem( basketItemId);
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final URI exportedGeometry = articleItem.getExportedGeometry( context.session.getGeometryExportSetup( options, serverBase));
                return toString( context.session.getClientAccessibleURL( serverBase, exportedGeometry));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid option");
            }
            catch (PartCompositionException pcEx)
            {
                throw new BasketServiceFault( pcEx);
            }
        }
    }

    @WebMethod(operationName = "getConfigDependentMedia")
    public ConfigDependentMediaInfo getConfigDependentMedia(
        @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "itemId")    @XmlElement(required = true) String itemId,
        @WebParam(name = "mediaType") @XmlElement(required = true) String mediaType,
        @WebParam(name = "filter") @XmlElement(required = true) String filter,
        @WebParam(name = "preferences") @XmlElement(required = true) String preferences)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final IBasketItem basketItem = basket.getItem( parseId( itemId, BItemId::fromString, "itemId"));
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final egr.eai.product.ofml.ConfigDependentMediaInfo info = articleItem.getConfigDependentMedia( mediaType, filter, preferences);
                // An item without such media yields null, not a fault.
                return info != null ? makeConfigDependentMediaInfo( info) : null;
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (DatabaseException | DataProcessingException | PackageNotFoundException dpEx)
            {
                throw new BasketServiceFault( dpEx, "failed to fetch configuration dependent media information");
            }
        }
    }
    
    @WebMethod(operationName = "getAllConfigDependentMedia")
    public List<ConfigDependentMediaInfo> getAllConfigDependentMedia(
        @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "itemId")    @XmlElement(required = true) String itemId)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final IBasketItem basketItem = basket.getItem( parseId( itemId, BItemId::fromString, "itemId"));
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final List<egr.eai.product.ofml.ConfigDependentMediaInfo> infos = articleItem.getAllConfigDependentMedia();
                final List<ConfigDependentMediaInfo> result = new ArrayList<>( infos.size());

                for (egr.eai.product.ofml.ConfigDependentMediaInfo info : infos)
                {
                    result.add( makeConfigDependentMediaInfo( info));
                }

                return result;
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (DatabaseException | DataProcessingException | PackageNotFoundException dpEx)
            {
                throw new BasketServiceFault( dpEx, "failed to fetch configuration dependent media information");
            }
        }
    }
    
     @WebMethod(operationName = "setLanguages")
    public void setLanguages(
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "languages") List<String> languages,
        @WebParam(name = "mode") SetLanguagesMode mode)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IServerSession session = context.session;

            if (mode == null)
            {
                mode = SetLanguagesMode.Default;
            }

            // Only a non-default mode also writes the languages into the project. A null mode
            // counts as Default.
            final boolean updateProjectData = mode != SetLanguagesMode.Default;
            // The project is fetched outside the try, so a failure here is not reported as an
            // invalid language list.
            final IProject project = updateProjectData ? context.getProject() : null;

            try
            {
                // The session languages are set before the project languages. If the project
                // rejects the list, the session keeps the new languages while the fault is thrown.
                session.getLocale().setProductDataLanguages( languages);
                if (updateProjectData)
                {
                    assert( project != null);
                    project.setLanguages( LanguageTags.fromStrings( languages.iterator()));
                }
            }
            catch( final IllegalArgumentException iaex)
            {
                throw new BasketServiceFault( iaex, "invalid language list");
            }
        }
    }

    @WebMethod(operationName = "getLanguages")
    public List<String> getLanguages( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId)
        throws BasketServiceFault
    {
        // Only the session is locked here; no basket or project is needed to read the languages.
        try (final LockedSession context = acquireSession( sessionId))
        {
            final IServerSession session = context.getSession();
            final List<String> languages = session.getLocale().getProductDataLanguages();

            return languages;
        }
    }

    @WebMethod(operationName = "setCurrency")
    public void setCurrency(
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "currency") @XmlElement(required = true) String currency)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final Currency possibleCurrency;
                try
                {
                    // A null or unknown code is reported with the code as sent, e.g. "'XYZ' is not
                    // a supported ISO 4217 currency code"; a null code shows as 'null'.
                    possibleCurrency = Util.gGetCurrencyInstance( currency);
                }
                catch (NullPointerException | IllegalArgumentException ncEx)
                {
                    throw new BasketServiceFault( ncEx, "'%s' is not a supported ISO 4217 currency code", currency);
                }
                
                ((IBasketConfig) basket).setCurrency( possibleCurrency);
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (ReadOnlyException roEx)
            {
                throw new BasketServiceFault( roEx, "cannot set basket currency");
            }
        }
    }

    @WebMethod(operationName = "getCurrency")
    public @XmlElement(required = true) String getCurrency( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            return ((IBasketConfig) basket).getCurrency().getCurrencyCode();
        }
    }

    @WebMethod(operationName = "getReferenceCurrency")
    public @XmlElement(required = true) String getReferenceCurrency( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name ="active") Boolean active)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            if (active == null)
            {
                active = true;
            }

            final IBasketCurrencyConverter converter = context.getBasket().getCurrencyConverter();
            // active (true when omitted) selects the active currency set; false selects the
            // converter's default currencies.
            final ICurrencyProvider provider = active ? converter.getCurrencies() : converter.getDefaultCurrencies();
            final Currency currency = provider.getReferenceCurrency();
            
            // With no reference currency set, the result is "" instead of a fault.
            return currency != null ? currency.getCurrencyCode() : "";
        }
    }

    @WebMethod(operationName = "getExchangeRates")
    public List<WSExchangeRate> getExchangeRates( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name ="currencies") List<String> currencies,
        @WebParam(name ="active") Boolean active)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            if (active == null)
            {
                active = true;
            }

            try
            {
                final IBasketCurrencyConverter converter = context.getBasket().getCurrencyConverter();
                final ICurrencyProvider provider = active ? converter.getCurrencies() : converter.getDefaultCurrencies();

                final Collection<Currency> currencies_;
                // A null or empty list means all currencies known to the converter. Otherwise, the
                // requested codes are returned in the order given, duplicates included.
                if (currencies == null || currencies.isEmpty())
                {
                    currencies_ = converter.getKnownCurrencies();
                }
                else
                {
                    currencies_ = new ArrayList<>( currencies.size());
                    for (String currency : currencies)
                    {
                        currencies_.add( getCurrencyInstance( "currencies", currency, false));
                    }
                }
    
                final List<WSExchangeRate> result = new ArrayList<>( currencies_.size());
                for( Currency currency : currencies_)
                {
                    // The date passed is LocalDate.MAX, the latest date Java can represent, rather
                    // than the current date.
                    Decimal64 rate = provider.getConversionRate( currency, LocalDate.MAX);
                    result.add( new WSExchangeRate( currency, rate));
                }
                
                return result;
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
        }
    }
}
