package egr.eai.basket;

/**
 * Interface of the Text Manager instance for non-article objects in Baskets.
 */
public interface IBasketTextManager extends ITextManager {
}
