/*
 * Builds the XML web-service form of a basket item, either from a plain basket item or from a
 * basket view item. The first constructor copies id, type, label and child ids, plus article
 * links, set-article parts and a geometry checksum when the options ask for them. The second
 * constructor takes a view item and fills in only the view fields: position number and the basket
 * items behind the entry. It walks those items with a queue and, when asked, turns each into a
 * nested BasketItem through the first constructor. All list fields are immutable and never null.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ILogger;
import egr.eai.ofml.OFMLException;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order in the XML; setArticleId, geometryId and positionNumber are
 * attributes, so they take no place in it.
 */
@XmlType( name = "BasketItem", propOrder = {
  "itemId", "itemType", "label",                                // atributes
  "mainArticleId",                                              // article items
  "subArticleIds",                                              // article items
  "subItemIds",                                                 // article items, basket aggregates, basket folders
  "setArticlePartIds",                                          // set article items
  "basketItemIds",
  "basketItems"
} )
public final class BasketItem
{
  @XmlElement( required = true )
  public final String itemId;

  @XmlElement( required = true )
  public final BasketItemType itemType;

  @XmlElement
  public final WSDisplayText label;

  @XmlElement
  public final List<String> subItemIds;

  // article items /////////////////////////////////////////////////////////////

  @XmlElement
  public final String mainArticleId;

  @XmlElement
  public final List<String> subArticleIds;

  // set article items /////////////////////////////////////////////////////////

  @XmlAttribute
  public final String setArticleId;

  @XmlElement
  public final List<String> setArticlePartIds;

  // get-all-basket-items() ////////////////////////////////////////////////////

  @XmlAttribute
  public final String geometryId;

  @XmlAttribute
  public final String positionNumber;

  @XmlElement
  public final List<String> basketItemIds;

  @XmlElement
  public final List<BasketItem> basketItems;

  // //////////////////////////////////////////////////////////////////////////

  private static final String NULL_ID = BItemId.NULL.toString();

  // Fields that belong to view items (positionNumber, basketItemIds, basketItems) are always left
  // null or empty here.
  BasketItem(
    ILogger logger,
    IBasketItem item,
    LanguageList locales,
    BasketItemOptions options
  )
    throws InconsistentStateException
  {
    this.itemId = item.getItemId().toString();
    this.itemType = BasketItemType.convert( item.getItemType() );
    this.label = WSDisplayText.convert( item.getLabel( locales ), options );
    this.subItemIds = Immutable.map( item.getChildren(), c -> c.getItemId().toString() );

    // Non-article items get NULL_ID rather than null, so mainArticleId is always present for them.
    if( !( item instanceof IBasketArticleItem ) ) {
      this.mainArticleId = NULL_ID;
      this.subArticleIds = Immutable.emptyList();
    }
    else {
      IBasketArticleItem articleItem = (IBasketArticleItem) item;
      IBasketItem mainArticleItem = articleItem.getMainArticleItem();
      // An article item without a main article also reports NULL_ID.
      this.mainArticleId = mainArticleItem != null
        ? mainArticleItem.getItemId().toString()
        : NULL_ID;
      this.subArticleIds = Immutable.map( articleItem.getSubArticleItems(), c -> c.getItemId().toString() );
    }

    // When set-article ids are not requested, setArticleId stays null, so the attribute is left
    // out of the XML.
    if( !options.getSetArticleIds() ) {
      this.setArticleId = null;
      this.setArticlePartIds = Immutable.emptyList();
    }
    else {
      this.setArticleId = item.getSetArticleId().toString();                    // never null
      this.setArticlePartIds = getSetArticlePartIds( item );
    }

    // geometryId is null when it is not requested, when the item is not an OFML article, or when
    // no checksum can be produced.
    this.geometryId = options.getGeometryIds() ? getGeometryId( logger, item ) : null;
    this.positionNumber = null;
    this.basketItemIds = Immutable.emptyList();
    this.basketItems = Immutable.emptyList();
  }

  // Builds an entry of a basket view; the article, set-article and geometry fields are always null
  // or empty here.
  BasketItem(
    ILogger logger,
    IBasketView basketView,
    IBasketViewItem item,
    LanguageList locales,
    GetAllItemsOptions options
  )
    throws InconsistentStateException
  {
    assert options != null;

    this.itemId = item.getItemId().toString();
    this.itemType = BasketItemType.convert( item.getItemType() );
    this.label = WSDisplayText.convert( item.getLabel( locales ), options );
    this.subItemIds = Immutable.map( item.getChildren(), c -> c.getItemId().toString() );
    this.mainArticleId = null;
    this.subArticleIds = Immutable.emptyList();
    this.setArticleId = null;
    this.setArticlePartIds = Immutable.emptyList();                               // never null
    this.geometryId = null;
    // Position numbers are included unless positionNumbers is explicitly FALSE, so both null and
    // TRUE include them.
    this.positionNumber = !Boolean.FALSE.equals( options.positionNumbers ) ? item.getPositionNumber().toString() : null;

    // Only an explicit TRUE embeds full BasketItem objects; null or FALSE sends only their ids.
    if( Boolean.TRUE.equals( options.basketItems ) ) {
      this.basketItemIds = Immutable.emptyList();
      this.basketItems = getBasketItems( logger, basketView, item, locales, options );
    }
    else {
      List<IBasketItem> basketItems = getBasketItems( basketView, item );
      this.basketItemIds = Immutable.map( basketItems, c -> c.getItemId().toString() );
      this.basketItems = Immutable.emptyList();
    }
  }

  private static List<String> getSetArticlePartIds( IBasketItem item )
  {
    ISetArticleItem setArticleItem;
    if( !( item instanceof ISetArticleItem ) )
      return Immutable.emptyList();
    setArticleItem = (ISetArticleItem) item;
    return Immutable.map( setArticleItem.getSetArticlePartIds(), c -> c.toString() );
  }

  // Returns the checksum as a Base64URL string; any other item type, an unknown checksum or a
  // failure while computing it gives null.
  private static String getGeometryId( ILogger logger, IBasketItem item )
  {
    if( item instanceof IOFMLArticleItem ) {
      try {
        IOFMLArticleItem articleItem = (IOFMLArticleItem) item;

        // OnlyIfKnown lets the call return null instead of computing a checksum, and that case is
        // handled just below.
        Digest checksum = articleItem.getGeometryChecksum( new Flags( GeometryChecksumFlag.IncludeSubArticles, GeometryChecksumFlag.OnlyIfKnown, GeometryChecksumFlag.WithTransformation ) );
        if( checksum == null )
          return null;

        return checksum.toBase64URL();
      }
      catch( DataRegistrationException | DatabaseException | OFMLException | BasketException excpt ) {
        // Failures are only logged at debug level, so a missing geometry id never makes the whole
        // item fail.
        logger.debug( excpt );
      }
    }

    return null;
  }

  // Resolves a view item into the basket items it stands for, in breadth-first order, starting
  // from its own basket item ids and adding set-article parts or sub-article ids as it goes.
  private static List<IBasketItem> getBasketItems( IBasketView basketView, IBasketViewItem item )
    throws InconsistentStateException
  {
    try {
      ArrayList<IBasketItem> resultItems = new ArrayList<>();

      IBasket basket = basketView.getBasket();
      boolean sortedView = basketView.getDisplayMode() == DisplayMode.Sorted;
      boolean compactView = basketView.getMergeMode().isCompact();

      ArrayDeque<BItemId> itemIds = new ArrayDeque<BItemId>( item.getBasketItemIds() );
      BItemId itemId;

      // ArrayDeque.poll returns null once the queue is empty, which ends the loop; items added to
      // the queue inside the loop are processed in the same pass.
      while( ( itemId = itemIds.poll() ) != null ) {
        IBasketItem curItem = basket.getItem( itemId );

        boolean expanded;
        // In an unsorted view no item is expanded, so every visited item goes into the result.
        if( !sortedView ) {
          expanded = false;
        }
        else {
          switch( curItem.getItemType() ) {
            case BasketAggregate:
            case OCDArticle:
            case SetArticle:
            case UserArticle:
            case AddText:
            case BasketArticle:
              expanded = false;
              break;

            case BasketFolder:
              expanded = basketView.getExpandBasketFolders();
              break;

            case BasketPartialPlanning:
              // The cast assumes every BasketPartialPlanning item is an IBasketArticleItem; if one
              // is not, a ClassCastException is thrown.
              IBasketArticleItem articleItem = (IBasketArticleItem) curItem;
              expanded = articleItem.isSubArticleItem() || basketView.testExpandPartialPlannings();
              break;

            default:
              expanded = false;
              break;
          }
        }

        // An expanded item is left out of the result, but its set-article parts or sub-articles
        // are still queued below.
        if( !expanded )
          resultItems.add( curItem );

        // Outside compact mode only a collapsed set article adds its parts, using all of its part
        // ids; in compact mode a collapsed set article adds its direct part ids, and every other
        // article item adds its sub-article ids.
        if( !compactView ) {
          if( curItem instanceof ISetArticleItem ) {
            ISetArticleItem setArticleItem = (ISetArticleItem) curItem;
            if( setArticleItem.isSetArticleCollapsed( basketView ) )
              itemIds.addAll( setArticleItem.getAllSetArticlePartIds() );
          }
        }
        else {
          if( curItem instanceof ISetArticleItem ) {
            ISetArticleItem setArticleItem = (ISetArticleItem) curItem;
            if( setArticleItem.isSetArticleCollapsed( basketView ) )
              itemIds.addAll( setArticleItem.getSetArticlePartIds() );
          }
          else if( curItem instanceof IBasketArticleItem ) {
            IBasketArticleItem articleItem = (IBasketArticleItem) curItem;
            itemIds.addAll( articleItem.getSubArticleItemIds() );
          }
        }
      }

      return resultItems;
    }
    catch( UnknownItemIdException excpt ) {
      // An id that the basket cannot resolve means the view and the basket disagree, so it is
      // reported as an inconsistent state.
      throw new InconsistentStateException( excpt, "referenced basket item not found" );
    }
  }

  // Passes the GetAllItemsOptions on as BasketItemOptions, so the nested items use the same text
  // and id settings; their order matches the traversal above.
  private static List<BasketItem> getBasketItems( ILogger logger, IBasketView basketView, IBasketViewItem item, LanguageList locales, GetAllItemsOptions options ) throws InconsistentStateException
  {
    assert options != null;

    List<IBasketItem> basketItems = getBasketItems( basketView, item );

    ArrayList<BasketItem> result = new ArrayList<>( basketItems.size() );
    for( IBasketItem basketItem : basketItems )
      result.add( new BasketItem( logger, basketItem, locales, options ) );

    return result;
  }

}
