package egr.eai.impl.ws.basket;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.MoveItemsResult;
import egr.eai.basket.OperationMode;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.http.RequestMethod;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.project.IPEContainer;
import egr.eai.project.IProject;
import egr.eai.server.FileAccessMode;
import egr.eai.ws.BasicWebService;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.WebServiceContext;

/**
 * Basket Web Service.
 */
@WebService(name = "Basket", targetNamespace = "http://basket.ws.eai.egr/",
            serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {

  /**
   * Injected per request by the JAX-WS runtime. Its message context is needed to build the
   * download URL returned by copy.
   */
  @Resource
  private WebServiceContext m_wsContext;

  private final SimpleHttpServer m_httpServer;


  @WebMethod(operationName = "deleteItems")
  public void deleteItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      DeleteItemsOptions options)
          throws BasketServiceFault {
    // The call context is closed on every path, including when a fault is thrown.
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        List<IBasketItem> items = selectItems(
            basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), options);
        // Deletion works on the ids of the selected items, not on the raw ids passed in, so the
        // selection rules of selectItems apply.
        List<BItemId> ids = Immutable.map(items, IBasketItem::getItemId);
        // Collapsed set article parts are always included. Sub-articles are added only when
        // options.subArticles is explicitly true; a null flag or missing options counts as false.
        Flags opMode = new Flags(OperationMode.CollapsedSetArticleParts);
        if (options != null && Boolean.TRUE.equals(options.subArticles)) {
          opMode = opMode.set(OperationMode.SubArticles);
        }
        basket.deleteItems(ids, opMode);
      } catch (UnknownItemIdException | OFMLException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "failed to delete items");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "copy")
  @XmlElement(required = true)
  public String copy(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "opMode")
      WSOperationMode opMode,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      CopyOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      // A missing options element is replaced by defaults, so the getters below can be called
      // without null checks.
      if (options == null) options = new CopyOptions();
      try {
        List<BItemId> ids = parseIdList(itemIds, BItemId::fromString, "itemIds");
        Flags flags = WSOperationMode.convert(opMode);
        BasketCopyOptions copyOptions = options.toBasketCopyOptions();
        boolean cut = options.cut();
        // The third argument is true for a copy and false for a cut. The returned map of new
        // parents is passed on to the writers.
        Map<BItemId, List<BItemId>> newParents = basket.prepareForCutOrCopy(
            ids, flags, !cut);
        // With an empty uri, the OBX data is written to a file on this server, and the caller gets
        // an HTTP URL for it that accepts GET, HEAD and DELETE. Otherwise it is written to the
        // given URI and an empty string is returned.
        if (uri.isEmpty()) {
          Path path = copyItems(ctx, basket, newParents, copyOptions, options.getSuffix(), cut);
          return toString(m_httpServer.getHttpURL(
              m_wsContext.getMessageContext(), path, "", RequestMethod.GET_HEAD_DELETE));
        } else {
          copyItems(ctx, basket, newParents, copyOptions, new URI(uri), options.overwrite(), cut);
          return "";
        }
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
        throw new BasketServiceFault(ex, "invalid encoding");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException | ArgumentException | InvalidItemTypeException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to write OBX stream");
      } catch (OFMLRuntimeError ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "failed to delete OFML objects of copied items");
      } catch (OFMLException ex) {
        // OFMLException is expected here only when cutting, since copying does not delete the
        // items' OFML objects.
        assert options.cut();
        throw new BasketServiceFault(ex, "failed to delete OFML objects of copied items");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "paste")
  public List<String> paste(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      PasteOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        BItemId fid = parseId(fatherId, BItemId::fromString, "fatherId");
        BItemId bid = parseId(beforeId, BItemId::fromString, "beforeId");
        URI obxURI = new URI(uri);
        List<BItemId> ids;
        // The stream is closed right after pasting, whether the paste succeeds or throws.
        try (InputStream is = Files.newInputStream(ctx.session.getFilePath(obxURI, FileAccessMode.READ))) {
          // A null father id means the top folder.
          if (fid.isNull()) fid = basket.getTopFolderId();
          ids = basket.paste(fid, bid, is, PasteOptions.convert(options));
        }
        // The returned strings keep the order of the ids that paste returns.
        ArrayList<String> strings = new ArrayList<>(ids.size());
        for (BItemId id : ids) {
          strings.add(id.toString());
        }
        return strings;
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex, ex.getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid insert position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException ex) {
        throw new BasketServiceFault(ex, "invalid URI");
      } catch (AccessDeniedException ex) {
        throw new BasketServiceFault(ex, "OBX stream access denied");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to open OBX stream");
      } catch (XMLStreamException ex) {
        throw new BasketServiceFault(ex, "invalid OBX stream");
      } catch (XMLSchemaException ex) {
        throw new BasketServiceFault(ex, "invalid OBX data");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent data in OBX stream");
      }
    }
  }

  @WebMethod(operationName = "pasteContainer")
  public PasteContainerResult pasteContainer(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      PasteContainerOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IProject proj = ctx.getProject();
      IBasket basket = ctx.getBasket();
      try {
        BItemId fid = parseId(fatherId, BItemId::fromString, "fatherId");
        BItemId bid = parseId(beforeId, BItemId::fromString, "beforeId");
        URI pecURI = new URI(uri);
        List<BasketItem> bItems;
        List<String> origIds;
        List<String> geoURIs;
        String sceneURI;
        // The container is closed once the result lists are built. That is why all URIs are turned
        // into strings inside this block.
        try (IPEContainer pec = proj.loadPEContainer(ctx.session.getFilePath(pecURI, FileAccessMode.READ))) {
          Flags flags = PasteOptions.convert(options);
          boolean returnOriginalIds = flags.isSet(PasteFlag.ReturnOriginalItemIds);
          boolean noGeometries = flags.isSet(PasteFlag.IgnoreComposableGeometries);
          // Resources are imported before the OBX stream is pasted, and only if composable
          // geometries are wanted. With IgnoreComposableGeometries set, no geometry or scene URIs
          // are looked up later either.
          if (!noGeometries) {
            pec.importResources();
          }
          List<BItemId> pastedIds;
          // A container without an OBX stream gives an empty result. In that case the basket is
          // left unchanged and fatherId is never resolved.
          if (!pec.hasOBX()) {
            pastedIds = Immutable.emptyList();
          } else {
            try (InputStream is = pec.getOBXStream()) {
              // A null father id means the top folder. It is resolved only once the stream is
              // open.
              if (fid.isNull()) fid = basket.getTopFolderId();
              pastedIds = basket.paste(fid, bid, is, flags);
            }
          }
          // with original ids requested, pasted and original ids alternate in the result
          int resultSize = pastedIds.size();
          if (returnOriginalIds) {
            // An odd count would break the pairing of pasted and original ids.
            assert resultSize % 2 == 0;
            resultSize = resultSize / 2;
          }
          // bItems, origIds and geoURIs are filled in the same loop, so their entries match by
          // index. A list that isn't requested is empty instead.
          bItems = new ArrayList<>(resultSize);
          origIds = returnOriginalIds ? new ArrayList<>(resultSize) : Immutable.emptyList();
          geoURIs = !noGeometries ? new ArrayList<>(resultSize) : Immutable.emptyList();
          ILogger logger = log(ctx);
          LanguageList plangs = getProductDataLanguages(basket);
          // When options are missing, the BasketItem conversion falls back to default options.
          BasketItemOptions basketItemOptions = (options != null) ? options : BasketItemOptions.DEFAULT;
          for (Iterator<BItemId> i = pastedIds.iterator(); i.hasNext(); ) {
            IBasketItem item = basket.getItem(i.next());
            bItems.add(new BasketItem(logger, item, plangs, basketItemOptions));
            // The iterator is advanced a second time only when original ids were requested, so
            // each pasted id is followed by its original id. With 6 returned ids, 3 items are
            // built, and the 2nd, 4th and 6th ids go into origIds.
            if (returnOriginalIds && i.hasNext()) {
              origIds.add(i.next().toString());
            }
            if (!noGeometries) {
              URI geoURI = getImportedGeometryURI(pec, item);
              // An empty string keeps geoURIs aligned with bItems when an item has no geometry, or
              // its geometry isn't a resource of this container.
              geoURIs.add((geoURI != null && pec.isKnownResource(geoURI)) ? geoURI.toString() : "");
            }
          }
          if (noGeometries) {
            sceneURI = "";
          } else {
            URI sceneURIObj = pec.getScene();
            sceneURI = (sceneURIObj != null) ? sceneURIObj.toString() : "";
          }
        }
        return new PasteContainerResult(bItems, origIds, geoURIs, sceneURI);
      } catch (FileCacheException | FeatureNotEnabledException ex) {
        // Both exception types are EAIException subtypes here, so the message is taken from the
        // exception as it stands.
        throw new BasketServiceFault(ex, ((EAIException)ex).getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid insert position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException ex) {
        throw new BasketServiceFault(ex, "invalid URI");
      } catch (AccessDeniedException ex) {
        throw new BasketServiceFault(ex, "PEC file access denied");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to load PEC file");
      } catch (XMLStreamException ex) {
        throw new BasketServiceFault(ex, "invalid OBX stream in PEC file");
      } catch (XMLSchemaException ex) {
        throw new BasketServiceFault(ex, "invalid OBX data in PEC file");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent data in OBX stream");
      }
    }
  }

  /**
   * Returns null for items that can't carry a composable geometry, and also when neither the item
   * nor the container's checksum lookup yields one.
   */
  private URI getImportedGeometryURI(IPEContainer pec, IBasketItem item) {
    if (item instanceof IComposableGeometryItem) {
      IComposableGeometryItem geoItem = (IComposableGeometryItem)item;
      URI geoURI = geoItem.getGeometry();
      // Falls back to the geometry checksum only for OFML articles with no geometry URI of their
      // own. OnlyIfKnown with IncludeSubArticles limits this to checksums that already exist.
      if (geoURI == null && item instanceof IOFMLArticleItem) {
        IOFMLArticleItem ofmlItem = (IOFMLArticleItem)item;
        Flags gcsFlags = new Flags(
            GeometryChecksumFlag.IncludeSubArticles,
            GeometryChecksumFlag.OnlyIfKnown);
        try { // NOTE could throw; failures are ignored
          Digest gcs = ofmlItem.getGeometryChecksum(gcsFlags);
          if (gcs != null) geoURI = pec.getGeometry(gcs);
        } catch (Exception ex) {}
      }
      return geoURI;
    }
    return null;
  }

  @WebMethod(operationName = "moveItems")
  @XmlElement(required = true)
  public WSMoveItemsResult moveItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "direction") @XmlElement(required = true)
      MoveItemsDirection direction,
      @WebParam(name = "itemIds")
      List<String> itemIds)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        List<BItemId> ids = parseIdList(itemIds, BItemId::fromString, "itemIds");
        MoveItemsResult result;
        switch (direction) {
          case Up:
            result = basket.moveItemsUp(ids);
            break;
          case Down:
            result = basket.moveItemsDown(ids);
            break;
          case Indent:
            result = basket.indentItems(ids);
            break;
          case Unindent:
            result = basket.unindentItems(ids);
            break;
          default:
            // Only reached if MoveItemsDirection gains a constant that is not handled here.
            throw new AssertionError();
        }
        return WSMoveItemsResult.convert(result);
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "relocateItems")
  @XmlElement(required = true)
  public WSRelocateItemsResult relocateItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      RelocateItemsOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        // Both positions and the item list are parsed before the move, so a malformed id fails the
        // call without changing the basket.
        return WSRelocateItemsResult.convert(basket.moveItems(
            parseId(fatherId, BItemId::fromString, "fatherId"),
            parseId(beforeId, BItemId::fromString, "beforeId"),
            parseIdList(itemIds, BItemId::fromString, "itemIds"),
            RelocateItemsOptions.convert(options)));
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid new position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "getItemProperties")
  public List<ItemProperties> getItemProperties(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      GetItemPropertiesOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        // The options are validated and replaced before the view is chosen, so the options that
        // come back are the ones passed to every later call.
        options = GetItemPropertiesOptions.validate(ctx, options);
        // Without a view, itemIds are read as basket item ids; with a view, they are read as view
        // item ids. The same strings are therefore parsed differently depending on the options.
        IBasketView view = getView(basket, options); // NOTE can be null
        if (view == null) {
          return getItemProperties(ctx, basket, itemIds, options);
        } else {
          return getItemProperties(ctx, view, itemIds, options);
        }
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  /**
   * Basket variant: the ids are parsed as basket item ids, and one ItemProperties is returned per
   * selected item, in selection order.
   */
  private List<ItemProperties> getItemProperties(
      CallContext ctx,
      IBasket basket,
      List<String> ids,
      GetItemPropertiesOptions options)
          throws BasketServiceFault, InconsistentStateException {
    List<IBasketItem> items = selectItems(
        basket, parseIdList(ids, BItemId::fromString, "itemIds"), options);
    ArrayList<ItemProperties> properties = new ArrayList<>(items.size());
    for (IBasketItem item : items) {
      properties.add(getItemProperties(ctx, basket, item, options));
    }
    return properties;
  }

  /**
   * View variant: the ids are parsed as view item ids, and one ItemProperties is returned per
   * selected view item, in selection order.
   */
  private List<ItemProperties> getItemProperties(
      CallContext ctx,
      IBasketView view,
      List<String> ids,
      GetItemPropertiesOptions options)
          throws BasketServiceFault, InconsistentStateException {
    List<IBasketViewItem> items = selectItems(
        view, parseIdList(ids, VItemId::fromString, "itemIds"), options);
    ArrayList<ItemProperties> properties = new ArrayList<>(items.size());
    for (IBasketViewItem item : items) {
      properties.add(getItemProperties(ctx, view, item, options));
    }
    return properties;
  }

  @WebMethod(operationName = "setItemProperties")
  public void setItemProperties(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemId") @XmlElement(required = true)
      String itemId,
      @WebParam(name = "properties") @XmlElement(required = true)
      ItemProperties properties)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        BItemId id = parseId(itemId, BItemId::fromString, "itemId");
        try {
          setItemProperties(ctx, basket.getItem(id), properties);
        } catch (ArgumentException ex) {
          // The parameter name is prefixed so the fault points at the field inside the properties
          // element. The rethrown exception is mapped by the outer catch.
          ex.setParamName("properties." + ex.getParamName());
          throw ex;
        }
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (OperationNotSupportedException ex) {
        throw new BasketServiceFault(ex, "unsupported operation");
      } catch (DataRegistrationException | ArticleDataNotFoundException ex) {
        throw new BasketServiceFault(ex, "article data not found");
      } catch (ArticleMigrationRequiredException ex) {
        throw new BasketServiceFault(ex, "article migration required");
      } catch (DatabaseException | OFMLException | ArticleInstantiationException ex) {
        throw new BasketServiceFault(ex, "article instantiation failed");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

}
