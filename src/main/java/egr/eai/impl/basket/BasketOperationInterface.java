package egr.eai.impl.basket;

/** Interface from basket operations to a basket. */
abstract class BasketOperationInterface {

   /** Gets the basket instance on which the operations work. */
   abstract Basket getBasket();
}
