package egr.eai.basket;

/**
 * View item type for a price sum.
 */
public interface IPriceSumViewItem extends IBasketViewItem
{
}
