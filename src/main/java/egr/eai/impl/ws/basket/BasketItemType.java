/*
 * Maps the internal basket item types to the names used by the web service, in both directions.
 * Each constant holds its internal counterpart. Undefined has none and stands in for any internal
 * type without a mapping.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ItemType;

import javax.xml.bind.annotation.XmlType;

@XmlType( name = "BasketItemType" )
public enum BasketItemType
{
  /**
   * Undefined overrides convert() to throw, because it holds null and has no internal type to
   * return.
   */
  Undefined( null )
  {
    @Override
    ItemType convert()
    {
      throw new IllegalArgumentException( "cannot convert 'Unknown' to basket item type" );
    }
  },

  Folder( ItemType.BasketFolder ),

  Article( ItemType.BasketArticle ),

  Aggregate( ItemType.BasketAggregate ),

  PartialPlanning( ItemType.BasketPartialPlanning ),

  UserArticle( ItemType.UserArticle ),

  SetArticle( ItemType.SetArticle ),

  OCDArticle( ItemType.OCDArticle ),

  Text( ItemType.AddText );

  BasketItemType( ItemType itemType )
  {
    this.m_itemType = itemType;
  }

  ItemType convert() throws IllegalArgumentException
  {
    return m_itemType;
  }

  /**
   * Every internal type without a case here maps to Undefined; a null itemType throws a
   * NullPointerException from the switch.
   */
  static BasketItemType convert( ItemType itemType )
  {
    switch( itemType ) {
      case BasketFolder:
        return Folder;

      case AddText:
        return Text;

      case BasketArticle:
        return Article;

      case BasketAggregate:
        return Aggregate;

      case BasketPartialPlanning:
        return PartialPlanning;

      case SetArticle:
        return SetArticle;

      case UserArticle:
        return UserArticle;

      case OCDArticle:
        return OCDArticle;

      default:
        return Undefined;
    }
  }

  private final ItemType m_itemType;
}
