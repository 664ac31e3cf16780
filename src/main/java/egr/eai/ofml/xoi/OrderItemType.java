package egr.eai.ofml.xoi;

/**
 * Used as possible return values for {@link OrderData#getType()}.
 */
public enum OrderItemType
{
    /**
     * OrderData.getType() returns none of these until setType() is called.
     */
    Article,

    Group,

    Folder,

    Label;

}
