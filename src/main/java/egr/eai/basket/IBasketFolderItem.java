/*
 * Subtype of IFolderItem that declares no members of its own.
 */
package egr.eai.basket;

public interface IBasketFolderItem extends IFolderItem
{

}
