package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

/** 
 * Item type
 */
public enum ItemType 
{
    /**
     * Not defined
     */
    Undefined,
    /**
     * Normal article
     */
    Article,
    /**
     * Article group
     */
    Group,
    /**
     * Partial planning
     */
    PartialPlanning,
    /**
     * Aggregate
     */
    Aggregate,
    /**
     * Folder
     */
    Folder,
    /**
     * Additional text
     */
    AddText,
    /**
     * Price sum
     */
    PriceSum,
    /**
     * Basket article
     */
    BasketArticle,
    /**
     * Deprecated basket sub article
     */
    deprBasketSubArticle,
    /**
     * Basket partial planning
     */
    BasketPartialPlanning,
    /**
     * Basket aggregate
     */
    BasketAggregate,
    /**
     * Basket folder
     */
    BasketFolder,
    /**
     * User article
     */
    UserArticle,
    /**
     * Set article
     */
    SetArticle,
    /**
     * OCD article
     */
    OCDArticle,
    /**
     * OCDArticle has no OBX string. toOBXString writes "Undef", which fromOBXString reads back as
     * Undefined, so it does not round-trip.
     */
    ;
    
    // Public Methods
    
    /**
     * Checks if the item type is a partial planning
     *
     * @return True if the item type is a partial planning; otherwise false
     */
    public boolean isPartialPlanning()
    {
        return (this == BasketPartialPlanning || this == PartialPlanning);
    }

    /**
     * Checks if the item type is one of the BasketXXXXX article types
     *
     * @return True if it is a basket article type; otherwise false
     */
    public boolean isBasketArticle() 
    {
        // BasketFolder is not counted, although its name starts with Basket.
        switch (this)
        {
        case BasketArticle:
        case deprBasketSubArticle:
        case BasketPartialPlanning:
        case BasketAggregate:
            return true;
        default:
            return false;
        }
    }

    /**
     * Checks if the ItemType is a deprecated ItemType
     *
     * @return True if this is a deprecated item type; otherwise false
     */
    public boolean isDeprecated()
    {
        return this == deprBasketSubArticle;
    }
    
    /**
     * Converts an ItemType-object to a string representation
     * 
     * @return ItemType string; "Undef" for types without an own representation
     */
    public String toOBXString() 
    {
        String s;
        
        switch(this) {
        case Article:
            s = "Article";
            break;
        case Group:
            s = "Group";
            break;
        case PartialPlanning:
            s = "PartialPlanning";
            break;
        case Aggregate:
            s = "Aggregate";
            break;
        case Folder:
            s = "Folder";
            break;
        case AddText:
            s = "AddText";
            break;
        case PriceSum:
            s = "PriceSum";
            break;
        case BasketArticle:
            s = "BasketArticle";
            break;
        // The deprecated constant keeps the name "BasketSubArticle" in OBX text, and fromOBXString
        // maps that name back to it.
        case deprBasketSubArticle:
            s = "BasketSubArticle";
            break;
        case BasketPartialPlanning:
            s = "BasketPartialPlanning";
            break;
        case BasketAggregate:
            s = "BasketAggregate";
            break;
        case BasketFolder:
            s = "BasketFolder";
            break;
        case UserArticle:
            s = "UserArticle";
            break;
        case SetArticle:
            s = "SetArticle";
            break;
        case Undefined:           
        // Undefined, OCDArticle and any constant without its own case land here. Keep this switch
        // and fromOBXString in step when adding types.
        default:
            s = "Undef";
            break;
        }
        
        return s;
    }
    
    /**
     * Converts a string representation to an ItemType
     * 
     * @param str Item type string
     * @return Item type. Never null.
     * @throws IllegalArgumentException if {@code str} is not a valid ItemType.
     * @throws NullPointerException if {@code str == null}.
     */
    public static ItemType fromOBXString(String str) 
            throws IllegalArgumentException
    {
        ItemType it;

        // Exact, case-sensitive match. A null str throws NullPointerException from the string
        // switch.
        switch (str)
        {
        case "Undef":
            it = Undefined;
            break;
        case "Article":
            it = Article;
            break;
        case "Group":
            it = Group;
            break;
        case "PartialPlanning":
            it = PartialPlanning;
            break;
        case "Aggregate":
            it = Aggregate;
            break;
        case "Folder":
            it = Folder;
            break;
        case "AddText":
            it = AddText;
            break;
        case "PriceSum":
            it = PriceSum;
            break;
        case "BasketArticle":
            it = BasketArticle;
            break;
        case "BasketPartialPlanning":
            it = BasketPartialPlanning;
            break;
        case "BasketAggregate":
            it = BasketAggregate;
            break;
        case "BasketSubArticle":
            it = deprBasketSubArticle;
            break;
        case "BasketFolder":
            it = BasketFolder;
            break;
        case "UserArticle":
            it = UserArticle;
            break;
        case "SetArticle":
            it = SetArticle;
            break;
        default:
            throw new IllegalArgumentException("str: invalid item type: " + str);
        }
      
        return it;
    }
    
    /**
     * Gets an ItemType attribute parser
     * 
     * @return Attribute parser instance; never null
     */
    public static AttributeParser<ItemType> parser()
    {
        // Racy lazy initialization: concurrent first calls may each build a parser, and the last
        // write wins. Every instance only delegates to fromOBXString.
        AttributeParser<ItemType> parser = s_parser;
        if (parser == null)
        {
            parser = new AttributeParser<ItemType>() 
            {
                @Override
                public ItemType parse(String str) 
                        throws IllegalArgumentException
                {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
    
    // Private Data

    private static volatile AttributeParser<ItemType> s_parser;
}
