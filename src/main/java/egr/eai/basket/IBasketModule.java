/*
 * Declares the basket module's entry points. Setup takes two calls, initialize1 with the
 * application, GF manager, product and planning modules, and initialize2; the module then exposes
 * the basket, its configuration, the current view and text managers.
 */
package egr.eai.basket;

import egr.eai.fw.IApplication;
import egr.eai.fw.IModule;
import egr.eai.gf.IGFManager;
import egr.eai.planner.IPlanningModule;
import egr.eai.product.IProductModule;

/**
 * Module interface for the Basket module
 */
public interface IBasketModule extends IModule {
    public void initialize1(IApplication application, IGFManager gfMgr, IProductModule product, IPlanningModule planning);
    void initialize2();
    IBasket getBasket();
    IBasketConfig getBasketConfig();
    void setCurrentBasketView(IBasketView basketView);
    IBasketView getCurrentBasketView();
    IArticleTextManager getArticleTextManager();
    IBasketTextManager getBasketTextManager();
}
